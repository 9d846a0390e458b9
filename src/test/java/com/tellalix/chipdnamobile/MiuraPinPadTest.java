/*
 * Talks at two levels to an in-process MiuraDeviceServer on 127.0.0.1. Before each test, a
 * TransportMiura over TcpIpComms is opened and the test waits for the device's unsolicited ready
 * message. The first three tests send commands and parse frames and TLV data through that
 * transport. The last test closes it and drives a MiuraPinPad on its own connection through PIN
 * pad information and a card sale, over a database and ChipDnaMobileProperties built by
 * configuredTerminal, then checks the device server's command log.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellalix.standin.MiuraDeviceServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Miura link over TCP/IP against the device stand-in: TcpIpComms and TransportMiura, and a
 * MiuraPinPad reading its PIN pad information and taking a card sale to the online step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class MiuraPinPadTest {

    /**
     * Built with the serial number that the reset and information tests expect back.
     */
    private MiuraDeviceServer device;
    private TransportMiura transport;
    /**
     * Released by the transport's message handler when the ready message arrives; connect waits on
     * it.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    @Before
    public void connect() throws Exception {
        device = new MiuraDeviceServer("20431234", "4761739001010119");
        // The listener does nothing: readiness is judged by the ready message, not by connection
        // callbacks.
        PortComms port = new TcpIpComms("127.0.0.1", device.getPort(), new PortCommsListener() {
            @Override public void connected(boolean connected) { }
            @Override public void disconnected() { }
        });
        // Every incoming message passes through this handler, but only an exact match of the ready
        // bytes counts the latch down.
        transport = new TransportMiura(port, message -> {
            if (message.getRawData().equals(new ArrayList<>(Arrays.asList(0xE6, 0x03, 0xC3, 0x01, 0x01)))) {
                ready.countDown();
            }
        });
        // The port is opened before the read and write threads start on it.
        transport.openPort();
        transport.startReadThread();
        transport.startWriteThread();
        // If the ready message does not arrive within 5 seconds, the test fails here, before any
        // command is sent.
        assertTrue("device announces itself ready", ready.await(5, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() throws Exception {
        transport.close();
        device.close();
    }

    /**
     * Parses the TLV data of a response after skipping its first two bytes; tag keys come back as
     * lower-case hex strings such as "9f1e".
     */
    private static Hashtable<String, ArrayList<Integer>> tags(TransportResponse response) {
        ArrayList<Integer> data = response.getRawData();
        return Tlv.extractTagValues(data, 2, data.size() - 2);
    }

    @Test
    public void readsTheDeviceSerialAndVersions() {
        MiuraCommand reset = new MiuraCommand(MiuraCommand.MiuraCommandType.ResetDevice);
        // The command takes its four parameter bytes one at a time through add, before getBytes
        // builds the request.
        for (int b : new int[]{0xD0, 0x00, 0x00, 0x00}) {
            reset.add(b);
        }
        // Blocks until the answer arrives or the 2000 timeout passes.
        TransportResponse response = transport.sendSynchronous(reset.getBytes(), 2000);

        ArrayList<Integer> raw = response.getRawData();
        // Only the answer's last two bytes are compared here; the serial number is read from tag
        // 9f1e.
        assertEquals(Arrays.asList(0x90, 0x00), raw.subList(raw.size() - 2, raw.size()));
        assertEquals("20431234", Tlv.dataToASCII(tags(response).get("9f1e")));
    }

    @Test
    public void takesTwoFramesOfOneReadOneAtATime() {
        // 01 00 02 90 00 93 then 01 40 05 E6 03 C3 01 01 62
        ArrayList<Integer> read = new ArrayList<>(Arrays.asList(0x01, 0x00, 0x02, 0x90, 0x00, 0x93,
                0x01, 0x40, 0x05, 0xE6, 0x03, 0xC3, 0x01, 0x01, 0x62));

        // Given one read that holds two whole frames, getCompleteMessage returns only the first:
        // the six bytes up to and including 0x93.
        assertEquals(Arrays.asList(0x01, 0x00, 0x02, 0x90, 0x00, 0x93), transport.getCompleteMessage(read));
    }

    @Test
    public void aTagWhoseLongLengthIsCutOffEndsTheList() {
        // 9F1E 02 "AB", then 9F1F with a two-byte length of which one byte came
        ArrayList<Integer> data = new ArrayList<>(Arrays.asList(0x9F, 0x1E, 0x02, 0x41, 0x42, 0x9F, 0x1F, 0x82, 0x01));

        // The cut-off length makes the parser stop at the second tag without throwing, so only the
        // first tag is kept.
        Hashtable<String, ArrayList<Integer>> tags = Tlv.extractTagValues(data, 0, data.size());
        assertEquals("AB", Tlv.dataToASCII(tags.get("9f1e")));
        assertEquals(1, tags.size());
    }

    /**
     * Sets things up in this order: the directory, then the database, then the properties, which
     * are fetched only after initialise. It then gives them one merchant account, one contact EMV
     * application and the currency.
     */
    private ChipDnaMobileProperties configuredTerminal(Context context) throws Exception {
        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs();
        DatabaseHelper.initialise("pw", context);
        ChipDnaMobileProperties.initialise();
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        properties.parseMerchantAccounts("<MerchantAccounts><MerchantAccount><MerchantDetails identifier=\"M1\"/>"
                + "<Currency numericCode=\"826\" symbol=\"£\" charCode=\"GBP\" exponent=\"2\"/><CardScheme id=\"1\"/></MerchantAccount></MerchantAccounts>");
        properties.parseTerminalConfiguration("<ConfigGroup version=\"2\"><Config type=\"EMV\" interface=\"contact\" state=\"enabled\">"
                + "<Application aid=\"A0000000031010\" name=\"VISA\"></Application></Config></ConfigGroup>");
        properties.setCurrency(new Currency("826", "£", "GBP", 2));
        return properties;
    }

    @Test
    public void readsPinPadInformationAndTakesACardSaleOnline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ChipDnaMobileProperties properties = configuredTerminal(context);
        transport.close(); // the device takes one connection at a time
        MiuraPinPad pinPad = new MiuraPinPad(device.getDeviceName(), "127.0.0.1", device.getPort(), context);
        // Waits up to 5000 for the PIN pad connection.
        pinPad.connectAndWait(5000);

        PinPadInformationResponse info = pinPad.getPinPadInfo(properties);
        assertTrue(info.isSuccess());
        // The serial number comes from the device server's constructor argument; the model is the
        // one that server reports.
        assertEquals("20431234", info.getDeviceStatus().getSerialNumber());
        assertEquals("M020", info.getDeviceStatus().getModel());
        // Polls every 50 ms for up to 100 rounds, about 5 seconds, and goes on even if Idle is
        // never reached.
        for (int i = 0; i < 100 && pinPad.state != MiuraPinPad.State.StateIdle; i++) {
            Thread.sleep(50); // the information run ends in Idle, where a transaction may start
        }

        Parameters sale = new Parameters();
        sale.add("AMOUNT", "1234");
        sale.add("CURRENCY", "GBP");
        sale.add("USER_REFERENCE", "REF1");
        sale.add("TRANSACTION_TYPE", "SALE");
        // The fixed sleeps give the PIN pad time to reach the point where it awaits each
        // unsolicited device message.
        pinPad.startTransaction(sale, properties);
        Thread.sleep(1500);
        device.sendUnsolicited(new byte[]{(byte) 0xE1, 0x04, 0x48, 0x02, 0x03, 0x00});             // card inserted
        Thread.sleep(1500);
        device.sendUnsolicited(new byte[]{(byte) 0xE1, 0x05, (byte) 0xDF, (byte) 0xA2, 0x05, 0x01, 0x0D}); // amount confirmed
        // Polls the device's command log every 100 ms, for up to about 10 seconds, until the
        // continue command appears.
        for (int i = 0; i < 100 && !device.getCommands().contains("DED20000"); i++) {
            Thread.sleep(100);
        }

        assertTrue(device.getCommands().contains("DED10000"));   // start transaction, answered E4 (go online)
        assertTrue(device.getCommands().contains("DED20000"));   // continue transaction with the online result
        // Closes in the reverse order of set-up: the PIN pad, then the properties, then the
        // database.
        pinPad.close();
        ChipDnaMobileProperties.dispose();
        DatabaseHelper.dispose();
    }
}
