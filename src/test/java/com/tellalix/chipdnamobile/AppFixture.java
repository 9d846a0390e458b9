/*
 * Shared set-up for tests that use the SDK as an app does, through ChipDnaMobile, against the
 * stand-ins started in-process on 127.0.0.1. Use it from a Robolectric test with
 * @Config(instrumentedPackages = "com.tellalix.chipdnamobile"); all methods are static:
 *   start()                starts the stand-ins: gateway (HTTP, any free port, and HTTPS on the port of
 *                          the code's dev gateway URL, 44300, for the payment platform test), TMS (the dev TMS host
 *                          of the test hosts file, port 22443, reading the settings file below) and
 *                          a Miura PIN pad (TCP, any free port). Call it in @Before.
 *   writeSettings(extra)   rewrites the TMS settings file: the gateway's URL, timeouts, currency (GBP),
 *                          one merchant account (cards, cash, cheque), terminal configuration
 *                          (contact EMV and magstripe), operator PIN OPERATOR_PIN, cash and cheque
 *                          supported, plus the extra lines given (TmsServer settings lines).
 *   initialize(password)   ChipDnaMobile.initialize with PASSWORD; returns its response.
 *   setProperties()        points the SDK at the stand-ins: APPLICATION_IDENTIFIER, API_KEY and
 *                          REGISTRATION_URL (gateway registration), ENVIRONMENT=DEV (TMS through the
 *                          hosts file) and the PIN pad: the Miura over TCPIP_CONNECTION_TYPE at its
 *                          127.0.0.1 port; returns the response.
 *   setProperties(name, connectionType, bluetoothAddress)
 *                          the same with a Bluetooth or Bluetooth LE PIN pad at its address.
 *   connectAndConfigure()  runs connectAndConfigure (PIN pad, registration, TMS update, PIN pad
 *                          configuration) and returns what IConnectAndConfigureFinishedListener heard.
 *   ready()                start, initialize, setProperties and connectAndConfigure, failing the test
 *                          if any of them fails; returns the ChipDnaMobile instance.
 *   stop()                 destroys the SDK (DESTROY=True: dispose and delete its database) and
 *                          closes the stand-ins. Call it in @After.
 *   insertCard()           the card (PAN) goes into the PIN pad stand-in and the amount is confirmed on
 *                          its keypad: call it after startTransaction of a card sale.
 *   sdk()                  ChipDnaMobile.getInstance().
 *   awaitIdle()            waits (60 s at most) until the SDK is idle again: a listener hears a TMS
 *                          update's result before the SDK ends the operation.
 *   Events                 a listener queue: sdk().addTransactionFinishedListener(events::add), then
 *                          events.next() waits (60 s at most) for the next callback's parameters.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.tellalix.standin.GatewayServer;
import com.tellalix.standin.MiuraDeviceServer;
import com.tellalix.standin.TmsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

final class AppFixture {

    static final String PASSWORD = "Secret-1";
    static final String SERIAL = "20431234";
    static final String PAN = "4761739001010010";
    static final String OPERATOR_PIN = "1234";

    static GatewayServer gateway;
    static TmsServer tms;
    static MiuraDeviceServer pinPad;
    static File settings;

    private AppFixture() {
    }

    /** Callbacks of one listener, in the order they came. */
    static final class Events {
        private final LinkedBlockingQueue<Parameters> queue = new LinkedBlockingQueue<>();

        void add(Parameters parameters) {
            queue.add(parameters == null ? new Parameters() : parameters);
        }

        Parameters next() throws InterruptedException {
            Parameters parameters = queue.poll(60, TimeUnit.SECONDS);
            assertNotNull("no listener callback within 60 s", parameters);
            return parameters;
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ChipDnaMobile sdk() {
        return ChipDnaMobile.getInstance();
    }

    static void start() throws Exception {
        gateway = new GatewayServer(0, false);
        gateway.alsoServe(44300, true);
        settings = File.createTempFile("tms", ".properties", context().getCacheDir());
        writeSettings("");
        tms = new TmsServer(settings, TmsServer.DEV_PORT);
        pinPad = new MiuraDeviceServer(SERIAL, PAN);
    }

    static void writeSettings(String extra) throws Exception {
        String merchant = "<MerchantAccounts><MerchantAccount><MerchantDetails identifier=\"M1\" name=\"Stand-in Shop\" categoryCode=\"5999\"/>"
                + "<AcquirerDetails guid=\"00000000-0000-0000-0000-00000000000a\"/><ProviderDetails guid=\"00000000-0000-0000-0000-00000000000b\"/>"
                + "<Currency numericCode=\"826\" symbol=\"GBP\" charCode=\"GBP\" exponent=\"2\"/><CardScheme id=\"1\"/><CardScheme id=\"2\"/><CardScheme id=\"5\"/><CardScheme id=\"6\"/>"
                + "<TransactionType id=\"1\"/><TransactionType id=\"2\"/></MerchantAccount></MerchantAccounts>";
        String terminal = "<ConfigGroup version=\"2\"><Config type=\"EMV\" interface=\"contact\" state=\"enabled\"><Terminal>"
                + "<Tag name=\"Miura.AACDOL\">8A02,9F0206</Tag><Tag name=\"Miura.ARQCDOL\">9F0206,5F2A02</Tag>"
                + "<Tag name=\"Miura.TCDOL\">9F0206</Tag><Tag name=\"Miura.TRMDOL\">9F0206</Tag><Tag id=\"9F33\">E0F8C8</Tag></Terminal>"
                + "<Application aid=\"A0000000031010\" name=\"VISA\"></Application></Config></ConfigGroup>";
        Files.write(settings.toPath(), ("ConfigUtc=20260101120000\n"
                + "Config.ServerUrl=" + gateway.url("/generic.cex") + "\n"
                + "Config.ServerTimeout=45\nConfig.MaximumDaysBetweenTmsUpdates=30\nConfig.MinimumMinutesBetweenStatusChecks=15\n"
                + "Config.TerminalCurrency=826,GBP,2,Pound Sterling\nConfig.CardDataInputCapability=1,1,0,0\nConfig.OperatorPin=" + OPERATOR_PIN + "\nConfig.CashSupported=Y\nConfig.ChequeSupported=Y\n"
                + "Config.MerchantNameAndLocation=Stand-in Shop, 1 High Street\n"
                + "Config.MerchantAccounts=" + merchant + "\n"
                + "File.TerminalConfiguration=" + terminal + "\n"
                + extra + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    static Parameters request(String... keysAndValues) {
        Parameters parameters = new Parameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            parameters.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    static Parameters initialize(String password) {
        return ChipDnaMobile.initialize(context(), request("PASSWORD", password));
    }

    static Parameters setProperties() {
        return sdk().setProperties(request(
                "APPLICATION_IDENTIFIER", "STANDIN-APP",
                "API_KEY", "standin-api-key",
                "REGISTRATION_URL", gateway.url("/gw.cex"),
                "ENVIRONMENT", "DEV",
                "PIN_PAD_NAME", pinPad.getDeviceName(),
                "PIN_PAD_CONNECTION_TYPE", "TCPIP_CONNECTION_TYPE",
                "PIN_PAD_IP_ADDRESS", "127.0.0.1",
                "PIN_PAD_IP_PORT", String.valueOf(pinPad.getPort())));
    }

    /** As setProperties(), with the PIN pad a Bluetooth or Bluetooth LE one at its address. */
    static Parameters setProperties(String pinPadName, String connectionType, String bluetoothAddress) {
        return sdk().setProperties(request(
                "APPLICATION_IDENTIFIER", "STANDIN-APP",
                "API_KEY", "standin-api-key",
                "REGISTRATION_URL", gateway.url("/gw.cex"),
                "ENVIRONMENT", "DEV",
                "PIN_PAD_NAME", pinPadName,
                "PIN_PAD_CONNECTION_TYPE", connectionType,
                "BLUETOOTH_DEVICE_ID", bluetoothAddress));
    }

    static Parameters connectAndConfigure() throws InterruptedException {
        Events finished = new Events();
        IConnectAndConfigureFinishedListener listener = finished::add;
        sdk().addConnectAndConfigureFinishedListener(listener);
        try {
            Parameters started = sdk().connectAndConfigure(request());
            assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
            return finished.next();
        } finally {
            sdk().removeConnectAndConfigureFinishedListener(listener);
        }
    }

    static void insertCard() throws Exception {
        Thread.sleep(1500);
        pinPad.sendUnsolicited(new byte[]{(byte) 0xE1, 0x04, 0x48, 0x02, 0x03, 0x00});                      // card inserted
        Thread.sleep(1500);
        pinPad.sendUnsolicited(new byte[]{(byte) 0xE1, 0x05, (byte) 0xDF, (byte) 0xA2, 0x05, 0x01, 0x0D});  // amount confirmed (Enter)
    }

    static void awaitIdle() throws InterruptedException {
        String status = null;
        for (int i = 0; i < 1200 && !"IDLE".equals(status); i++) {
            Thread.sleep(50);
            status = sdk().getStatus(request("CHIPDNA_STATUS", "True")).getValue("CHIPDNA_STATUS");
        }
        assertEquals("IDLE", status);
    }

    static ChipDnaMobile ready() throws Exception {
        start();
        assertEquals("True", initialize(PASSWORD).getValue("RESULT"));
        Parameters set = setProperties();
        assertEquals(set.getValue("ERRORS"), "True", set.getValue("RESULT"));
        Parameters configured = connectAndConfigure();
        assertEquals(configured.getValue("ERRORS"), "True", configured.getValue("RESULT"));
        return sdk();
    }

    static void stop() {
        if (ChipDnaMobile.isInitialized()) {
            Parameters destroyed = ChipDnaMobile.initialize(context(), request("DESTROY", "True"));
            if (!"True".equals(destroyed.getValue("RESULT")) && ChipDnaMobile.isInitialized()) {
                ChipDnaMobile.dispose(null);
            }
        }
        try {
            if (pinPad != null) pinPad.close();
        } catch (IOException ignored) {
            // the PIN pad stand-in is gone either way
        }
        if (tms != null) tms.close();
        if (gateway != null) gateway.close();
        pinPad = null;
        tms = null;
        gateway = null;
    }
}
