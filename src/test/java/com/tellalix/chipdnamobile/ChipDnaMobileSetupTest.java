/*
 * Runs the set-up calls an app makes on ChipDnaMobile through AppFixture, which provides the
 * gateway, TMS and PIN pad servers and is stopped after every test. Tests that need a working
 * terminal call AppFixture.ready(). The others take only the steps they need (initialize, then
 * setProperties and connectAndConfigure), so a failure can be tied to one step. Answers come back
 * either directly as Parameters or later through a listener whose results are collected in
 * AppFixture.Events, where next() returns the next one.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static com.tellalix.chipdnamobile.AppFixture.sdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The set-up jobs an app runs through ChipDnaMobile (unlock, properties, PIN pad search, connect
 * and configure, TMS update, status, merchant data, currencies) against the gateway, TMS and Miura
 * PIN pad stand-ins (AppFixture).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class ChipDnaMobileSetupTest {

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    @Test
    public void aChangedPasswordIsTheOnlyOneThatUnlocks() {
        assertEquals("True", AppFixture.initialize("Secret-1").getValue("RESULT"));
        // The password change is passed to initialize on an SDK that is already unlocked, together
        // with the context.
        assertEquals("True", ChipDnaMobile.initialize(AppFixture.context(), request("CHANGE_PASSWORD", "Secret-2")).getValue("RESULT"));
        ChipDnaMobile.dispose(null);

        // After the change and a dispose, the old password gives IncorrectPassword and only the
        // new one unlocks.
        assertEquals(ConfigurationErrorCode.IncorrectPassword.getErrorString(), AppFixture.initialize("Secret-1").getValue("ERRORS"));
        assertEquals("True", AppFixture.initialize("Secret-2").getValue("RESULT"));
    }

    @Test
    public void theLastWrongPasswordWipesTheDatabase() {
        AppFixture.initialize("Secret-1");
        assertEquals("True", sdk().setProperties(request("APPLICATION_IDENTIFIER", "STANDIN-APP")).getValue("RESULT"));
        ChipDnaMobile.dispose(null);

        Parameters refused = null;
        // Five wrong attempts are made, and the last answer must report 0 remaining attempts.
        for (int attempt = 0; attempt < 5; attempt++) refused = AppFixture.initialize("wrong");
        assertEquals("0", refused.getValue("REMAINING_ATTEMPTS"));

        // the database is gone: any password opens a new, empty one
        assertEquals("True", AppFixture.initialize("Another-1").getValue("RESULT"));
        // The identifier set before the wipe reads back as empty from the new database.
        assertEquals("", sdk().getStatus(null).getValue("APPLICATION_IDENTIFIER"));
    }

    @Test
    public void destroyDeletesTheDatabase() {
        AppFixture.initialize("Secret-1");
        // DESTROY passed through initialize leaves the SDK uninitialized, and a new password is
        // accepted afterwards.
        assertEquals("True", ChipDnaMobile.initialize(AppFixture.context(), request("DESTROY", "True")).getValue("RESULT"));
        assertFalse(ChipDnaMobile.isInitialized());
        assertEquals("True", AppFixture.initialize("Another-1").getValue("RESULT"));
    }

    @Test
    public void setPropertiesKeepsThePinPadAndRefusesTwoIdentifiers() {
        AppFixture.initialize(AppFixture.PASSWORD);
        Parameters set = sdk().setProperties(request("PIN_PAD_NAME", "MIURA 234", "PIN_PAD_CONNECTION_TYPE", "TCPIP_CONNECTION_TYPE",
                "PIN_PAD_IP_ADDRESS", "127.0.0.1", "PIN_PAD_IP_PORT", "20001"));
        assertEquals("True", set.getValue("RESULT"));
        Parameters status = sdk().getStatus(request("PIN_PAD_NAME", "True", "PIN_PAD_IP_PORT", "True"));
        assertEquals("Miura 234", status.getValue("PIN_PAD_NAME")); // a TCP/IP Miura's name prefix is normalised
        // The port is read back as the same string it was set with.
        assertEquals("20001", status.getValue("PIN_PAD_IP_PORT"));

        // Setting an API key and a terminal id in one call is refused as AmbiguousIdentifier.
        Parameters both = sdk().setProperties(request("API_KEY", "other-key", "TERMINAL_ID", "21212121"));
        assertEquals(ChipDnaMobileErrorCode.AmbiguousIdentifier.getErrorString(), both.getValue("ERRORS"));
    }

    @Test
    public void availablePinPadsArriveThroughTheListener() throws Exception {
        AppFixture.initialize(AppFixture.PASSWORD);
        AppFixture.Events found = new AppFixture.Events();
        sdk().addAvailablePinPadsListener(found::add);
        // Both Bluetooth and USB searches are requested, and the single answer must list both
        // connection types.
        sdk().getAvailablePinPads(request("SEARCH_PIN_PADS_BLUETOOTH", "True", "SEARCH_PIN_PADS_USB", "True"));
        String pinPads = found.next().getValue("AVAILABLE_PIN_PADS");
        assertTrue(pinPads, pinPads.contains("BLUETOOTH_CONNECTION_TYPE") && pinPads.contains("USB_CONNECTION_TYPE"));
    }

    @Test
    public void aBluetoothLeSearchWithBluetoothOffReportsIt() throws Exception {
        AppFixture.initialize(AppFixture.PASSWORD);
        AppFixture.Events found = new AppFixture.Events();
        sdk().addAvailablePinPadsListener(found::add);
        // A Bluetooth LE search with a one-second scan time is expected to end with
        // BluetoothNotEnabled, since nothing in this test turns Bluetooth on.
        sdk().getAvailablePinPads(request("SEARCH_PIN_PADS_BLUETOOTH_LE", "True", "BLE_SCAN_TIME", "1"));
        assertEquals(PaymentDeviceErrorCode.BluetoothNotEnabled.getErrorString(), found.next().getValue("ERRORS"));
    }

    @Test
    public void connectAndConfigureRegistersUpdatesAndConfiguresThePinPad() throws Exception {
        AppFixture.ready();
        String terminal = sdk().getStatus(request("TERMINAL_STATUS", "True")).getValue("TERMINAL_STATUS");
        // The TERMINAL_STATUS JSON must hold a terminalId of 9 followed by seven digits, such as
        // 91234567.
        assertTrue(terminal, terminal.matches(".*\"terminalId\":\"9\\d{7}\".*"));   // issued by the gateway
        // The payment device status must name the fixture's serial number.
        assertTrue(sdk().getStatus(null).getValue("PAYMENT_DEVICE_STATUS").contains(AppFixture.SERIAL));
    }

    @Test
    public void thePaymentPlatformTestReachesTheDevGateway() throws Exception {
        AppFixture.ready();
        // The platform test's JSON must report the state Available.
        String platform = sdk().getStatus(request("PAYMENT_PLATFORM_TEST", "True")).getValue("PAYMENT_PLATFORM_STATUS");
        assertTrue(platform, platform.contains("\"state\":\"Available\""));
    }

    @Test
    public void aPinPadWithAnotherNameIsRefused() throws Exception {
        // The steps of ready() are taken one at a time so the name can be changed between
        // setProperties and connecting. The port is the PIN pad server's own, and only the name
        // differs.
        AppFixture.start();
        AppFixture.initialize(AppFixture.PASSWORD);
        AppFixture.setProperties();
        sdk().setProperties(request("PIN_PAD_NAME", "Miura 999", "PIN_PAD_CONNECTION_TYPE", "TCPIP_CONNECTION_TYPE",
                "PIN_PAD_IP_ADDRESS", "127.0.0.1", "PIN_PAD_IP_PORT", String.valueOf(AppFixture.pinPad.getPort())));
        assertEquals(ChipDnaMobileErrorCode.PinPadNameMismatch.getErrorString(), AppFixture.connectAndConfigure().getValue("ERRORS"));
    }

    @Test
    public void aRegistrationTheGatewayFailsIsReportedOnceTheSdkIsIdle() throws Exception {
        AppFixture.start();
        AppFixture.initialize(AppFixture.PASSWORD);
        AppFixture.setProperties();
        // Only the next gateway request fails. The listener reads CHIPDNA_STATUS from inside its
        // callback, so the check sees the state the SDK is in at the moment it reports.
        AppFixture.gateway.failNext(com.tellalix.standin.GatewayServer.Failure.HTTP_500);
        AppFixture.Events statusHeard = new AppFixture.Events();
        sdk().addConnectAndConfigureFinishedListener(result -> statusHeard.add(sdk().getStatus(request("CHIPDNA_STATUS", "True"))));

        String errors = AppFixture.connectAndConfigure().getValue("ERRORS");
        assertTrue(errors, errors.contains(TransactionErrorCode.RegistrationRequired.getErrorString()));
        assertEquals("a retry from the listener would be accepted", "IDLE", statusHeard.next().getValue("CHIPDNA_STATUS"));
    }

    @Test
    public void aTerminalTheTmsDisablesLeavesThePinPadDisconnected() throws Exception {
        AppFixture.ready();
        // TerminalState is written with writeSettings and applied by a full TMS update, which is
        // expected to report TerminalDisabled.
        AppFixture.writeSettings("TerminalState=0|0|0");
        AppFixture.Events updated = new AppFixture.Events();
        sdk().addTmsUpdateListener(updated::add);
        sdk().requestTmsUpdate(request("FULL_TMS_UPDATE", "True"));
        assertEquals("TerminalDisabled", updated.next().getValue("ERRORS"));
        AppFixture.awaitIdle();

        // the SDK closed the PIN pad: the status follows, and a TMS update wants a PIN pad again
        String device = sdk().getStatus(null).getValue("PAYMENT_DEVICE_STATUS");
        assertTrue(device, device.contains("\"status\":\"DeviceStatusDisconnected\""));
        // Called with null, the update is refused with PinPadNotConnected.
        assertEquals(ConfigurationErrorCode.PinPadNotConnected.getErrorString(), sdk().requestTmsUpdate(null).getValue("ERRORS"));
    }

    @Test
    public void requestTmsUpdateReportsThroughTheListener() throws Exception {
        AppFixture.ready();
        AppFixture.Events updated = new AppFixture.Events();
        sdk().addTmsUpdateListener(updated::add);
        // The call only reports that the request was accepted. The update's own result arrives
        // through the listener.
        assertEquals("True", sdk().requestTmsUpdate(request("FULL_TMS_UPDATE", "True")).getValue("RESULT"));
        Parameters result = updated.next();
        assertEquals(result.getValue("ERRORS"), "True", result.getValue("RESULT"));
    }

    @Test
    public void requestTmsUpdateNeedsRegistrationAndLeavesTheSdkIdle() {
        AppFixture.initialize(AppFixture.PASSWORD);
        // An identifier and API key are set, but connectAndConfigure is never run, so no
        // registration has taken place.
        sdk().setProperties(request("APPLICATION_IDENTIFIER", "STANDIN-APP", "API_KEY", "standin-api-key"));
        assertEquals(TransactionErrorCode.RegistrationRequired.getErrorString(), sdk().requestTmsUpdate(null).getValue("ERRORS"));
        // The refused request must leave the SDK IDLE rather than busy.
        assertEquals("IDLE", sdk().getStatus(request("CHIPDNA_STATUS", "True")).getValue("CHIPDNA_STATUS"));
    }

    @Test
    public void merchantDataAndCurrenciesComeFromTheTms() throws Exception {
        AppFixture.ready();
        Parameters merchant = sdk().getMerchantData(null);
        // Merchant data and currencies are checked only by substring, and the assertion message
        // shows the full value when the check fails.
        assertTrue(merchant.getValue("MERCHANT_DATA"), merchant.getValue("MERCHANT_DATA").contains("Stand-in Shop"));
        Parameters currencies = sdk().getAvailableCurrencies(null);
        assertTrue(currencies.getValue("AVAILABLE_CURRENCIES"), currencies.getValue("AVAILABLE_CURRENCIES").contains("GBP"));
    }

    @Test
    public void merchantDataNeedsRegistrationFirst() {
        AppFixture.initialize(AppFixture.PASSWORD);
        sdk().setProperties(request("APPLICATION_IDENTIFIER", "STANDIN-APP", "API_KEY", "standin-api-key"));
        // As with the TMS update, an SDK that has not registered refuses the request with
        // RegistrationRequired.
        assertEquals(TransactionErrorCode.RegistrationRequired.getErrorString(), sdk().getMerchantData(null).getValue("ERRORS"));
    }
}
