/*
 * Runs the BBPOS reader through the SDK as an app would. Most SDK tests start AppFixture's servers
 * and set the SDK to a BLE reader (sdkSetToTheReader). readerConnected then feeds the reader
 * object into Robolectric's Bluetooth shadows through a GATT connection interceptor, and the tests
 * drive sales with startSale and standIn.insertCard, reading each outcome from an
 * AppFixture.Events queue. The update tests skip connectAndConfigure: padByHand builds a
 * BbposDevice directly, and the tests poll its device status, because configuration results arrive
 * on another thread. The last tests call the BLE port, the packet splitter and the online-result
 * command directly. Whether standIn is set decides how dispose tears down.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static com.tellalix.chipdnamobile.AppFixture.sdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.tellalix.PointOfInteraction;
import com.tellalix.standin.BleCardReaderDevice;
import com.tellalix.standin.GatewayServer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The BBPOS reader: card sales, card details, terminate and the merchant's prompts through
 * ChipDnaMobile as an app makes them, against the reader stand-in (BleCardReaderDevice) on
 * Robolectric's Bluetooth LE shadows and AppFixture's gateway and TMS; updates through the vendor
 * controller, on a pad PinPad.createPinPad makes from properties set by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class BbposDeviceTest {

    /**
     * Used as the bonded device's name, as PIN_PAD_NAME, for the pad's properties and in
     * BleCardReaderDevice's constructor, so these all carry the same name.
     */
    private static final String NAME = "CHB3000000001";
    /**
     * The shadow adapter's remote device, sent as BLUETOOTH_DEVICE_ID.
     * connectsThroughTheVendorControllerForAnUpdate checks it against the device the controller
     * selected.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The firmware file name that setBBPosFirmwareFile stores and that updateFirmware is asked
     * for. In anUpdateWithoutOtaServerSettingsFailsBeforeTheController, neither the file nor the
     * OTA settings are stored.
     */
    private static final String FIRMWARE = "BBPOSSoftware_Firmware";
    /** TMS settings the reader's configuration needs: the country, contact EMV with default capabilities and floor limit and the TACs, a CA key. */
    private static final String SETTINGS = "Config.TerminalCountryCode=826\nFile.TerminalConfiguration=<ConfigGroup version=\"2\"><Config type=\"Default\"><Terminal>"
            + "<Tag id=\"9F33\">E0F8C8</Tag><Tag id=\"9F1B\">00002710</Tag></Terminal></Config><Config type=\"EMV\" interface=\"contact\" state=\"enabled\">"
            + "<Application aid=\"A0000000031010\" name=\"VISA\"><Tag id=\"DF8120\">DC4000A800</Tag><Tag id=\"DF8121\">0010000000</Tag>"
            + "<Tag id=\"DF8122\">DC4004F800</Tag></Application></Config></ConfigGroup>\nFile.CAPublicKeys=<CAPublicKeys><CAPublicKey rid=\"A000000003\" "
            + "index=\"99\" modulus=\"AB12CD34EF56AB12CD34EF56AB12CD34\" exponent=\"03\" checksum=\"0123456789ABCDEF0123456789ABCDEF01234567\"/></CAPublicKeys>";

    /**
     * The Robolectric application, which is also where padByHand places the SDK database.
     */
    private Context context;
    /**
     * Its adapter, LE scanner and GATT device list are the shadows that each test fills in.
     */
    private BluetoothManager manager;
    private BluetoothDevice reader;
    /**
     * Stays null unless sdkSetToTheReader ran. dispose uses it to tell an SDK test from the
     * others.
     */
    private BleCardReaderDevice standIn;
    /**
     * Set only by padByHand, like device, for the update tests.
     */
    private ChipDnaMobileProperties properties;
    private BbposDevice device;
    /** The deferred authorization and forced acceptance prompts the app heard. */
    private final AppFixture.Events prompts = new AppFixture.Events();

    @Before
    public void bondedReader() {
        // Permissions are granted first, so checks on BLUETOOTH_CONNECT and BLUETOOTH_SCAN pass in
        // every test.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        context = application;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // The adapter is enabled and the reader is made the only bonded device. The vendor
        // controller finds the reader among these bonded devices by name.
        shadowOf(adapter).setEnabled(true);
        reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName(NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
    }

    @After
    public void dispose() {
        // A set standIn means AppFixture.start ran. stop then destroys the SDK and closes the
        // servers, and afterwards the reader closes.
        if (standIn != null) {
            AppFixture.stop();
            standIn.close();
        } else {
            // Otherwise only the singletons that padByHand initialises are disposed. The port and
            // packet tests never set standIn, so they also take this branch.
            ChipDnaMobileProperties.dispose();
            DatabaseHelper.dispose();
        }
    }

    @Test
    public void cardSaleThroughTheSdkIsApprovedByTheGateway() throws Exception {
        // The reader's request to go online goes to the gateway, whose "00" the card accepts.
        AppFixture.Events finished = readerConnected(SETTINGS);
        // Passing null asks for the default status. The test only needs it to report no error once
        // the reader is connected.
        Parameters status = sdk().getStatus(null);
        assertEquals(status.getValue("ERRORS"), "True", status.getValue("RESULT"));
        startSale("BB-1");
        standIn.insertCard();
        Parameters result = finished.next();
        assertEquals(result.getValue("ERRORS"), "APPROVED", result.getValue("TRANSACTION_RESULT"));
        // The receipt must show the PAN masked. For example, 4761739001010010 keeps its first six
        // digits, 476173, and its last four, 0010.
        assertTrue(result.getValue("RECEIPT_DATA"), result.getValue("RECEIPT_DATA").contains("476173******0010"));
    }

    @Test
    public void cardDetailsOfAnInsertedCardEndWithTheSdkIdle() throws Exception {
        // The reader's batch data after "please wait" carries the card's masked PAN and expiry date.
        readerConnected(SETTINGS);
        AppFixture.Events details = new AppFixture.Events();
        sdk().addCardDetailsListener(details::add);
        Parameters started = sdk().getCardDetails(request());
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
        standIn.insertCard();
        Parameters card = details.next();
        assertEquals("476173******0010", card.getValue("MASKED_PAN"));
        // Expected as two-digit year, then 1231. For example, in 2026: 26 + 3 = 29, giving
        // "291231".
        assertEquals(String.format("%02d1231", LocalDate.now().getYear() % 100 + 3), card.getValue("EXPIRY_DATE")); // the stand-in card's expiry
        AppFixture.awaitIdle();
    }

    @Test
    public void terminateWhileTheReaderWaitsForACardEndsTheTransaction() throws Exception {
        // The reader's cancel ends the transaction as the merchant's.
        AppFixture.Events finished = readerConnected(SETTINGS);
        AppFixture.Events updates = new AppFixture.Events();
        sdk().addTransactionUpdateListener(updates::add);
        startSale("BB-2");
        // Updates are drained until CardEntryPrompted arrives, so the terminate lands while the
        // reader waits for a card. If that update never comes, updates.next() fails the test after
        // 60 s.
        while (!TransactionUpdate.CardEntryPrompted.getValue().equals(updates.next().getValue("TRANSACTION_UPDATE"))) {
            // the reader asks for the card
        }
        assertEquals("True", sdk().terminateTransaction(request()).getValue("RESULT"));
        Parameters result = finished.next();
        // The transaction ends with the merchant's termination error, not with a
        // TRANSACTION_RESULT.
        assertEquals(TransactionErrorCode.MerchantTerminatedTransaction.getErrorString(), result.getValue("ERRORS"));
        AppFixture.awaitIdle();
    }

    @Test
    public void theApplicationTheMerchantSelectsRunsTheSaleAndAnUnknownOneEndsIt() throws Exception {
        // The card's two Visa applications are both set up, so the reader lists them.
        String visa = SETTINGS.substring(SETTINGS.indexOf("<Application"), SETTINGS.indexOf("</Config></ConfigGroup>"));
        // The element is followed by a copy with the other AID and name, so the terminal
        // configuration holds two contact applications.
        AppFixture.Events finished = readerConnected(SETTINGS.replace(visa, visa + visa.replace("A0000000031010\" name=\"VISA", "A0000000032010\" name=\"VISA ELECTRON")));
        AppFixture.Events selection = new AppFixture.Events();
        sdk().addApplicationSelectionListener(selection::add);
        startSale("BB-3");
        standIn.insertCard();
        // AVAILABLE_APPLICATIONS is a JSON array in the order offered, so index 1 is the copied
        // application.
        JSONArray offered = new JSONArray(selection.next().getValue("AVAILABLE_APPLICATIONS"));
        assertEquals(2, offered.length());
        String electron = offered.getJSONObject(1).getString("name");
        // Only the trimmed name is compared, but the untrimmed name goes back in
        // SELECTED_APPLICATION, as offered.
        assertEquals("VISA ELECTRON", electron.trim());
        assertEquals("True", sdk().continueApplicationSelection(request("RESULT", "True", "SELECTED_APPLICATION", electron)).getValue("RESULT"));
        Parameters result = finished.next();
        assertEquals(result.getValue("ERRORS"), "APPROVED", result.getValue("TRANSACTION_RESULT"));
        // The receipt carries the selected AID, which proves the second application ran the sale.
        assertTrue(result.getValue("RECEIPT_DATA"), result.getValue("RECEIPT_DATA").contains("A0000000032010"));

        // The SDK must be idle again before the second sale can start.
        AppFixture.awaitIdle();
        startSale("BB-4");
        standIn.insertCard();
        // This waits for the second sale's list. The no-op selection listener from readerConnected
        // also receives it.
        selection.next();
        // AMEX is not among the offered names, so the continuation is not checked here. The
        // failure shows up as the transaction's error.
        sdk().continueApplicationSelection(request("RESULT", "True", "SELECTED_APPLICATION", "AMEX"));
        assertEquals(TransactionErrorCode.ApplicationNotSelected.getErrorString(), finished.next().getValue("ERRORS"));
    }

    @Test
    public void aSaleTheGatewayDoesNotAnswerIsApprovedByDeferredAuthorization() throws Exception {
        // With offline processing on, no answer leaves the card's decline to the merchant.
        AppFixture.Events finished = readerConnected(SETTINGS + "\nConfig.OfflineSupport=2\nConfig.DeferredAuthsSupported=Y");
        // The extra settings lines go after SETTINGS, so writeSettings appends them after the
        // terminal configuration.
        unansweredSale("BB-5");
        assertEquals("CommunicationFailed", prompts.next().getValue("DEFERRED_AUTHORIZATION_REASON"));
        // The operator PIN matches the Config.OperatorPin line that AppFixture.writeSettings
        // writes.
        assertEquals("True", sdk().continueDeferredAuthorization(request("RESULT", "True", "OPERATOR_PIN", AppFixture.OPERATOR_PIN)).getValue("RESULT"));
        Parameters result = finished.next();
        assertEquals(result.getValue("ERRORS"), "APPROVED", result.getValue("TRANSACTION_RESULT"));
    }

    @Test
    public void aSaleTheGatewayDoesNotAnswerIsApprovedByForcedAcceptance() throws Exception {
        // Without deferred authorization the merchant may force the sale through.
        AppFixture.Events finished = readerConnected(SETTINGS + "\nConfig.OfflineSupport=2\nConfig.ForcedAcceptanceSupported=Y");
        unansweredSale("BB-6");
        // Only the force acceptance prompt's arrival matters here, so its parameters are dropped.
        prompts.next();
        assertEquals("True", sdk().continueForceAcceptance(request("RESULT", "True", "OPERATOR_PIN", AppFixture.OPERATOR_PIN)).getValue("RESULT"));
        assertEquals("APPROVED", finished.next().getValue("TRANSACTION_RESULT"));
    }

    @Test
    public void aScanTimeInSecondsEndsTheSearchForAnAbsentReader() throws Exception {
        // BLE_SCAN_TIME=1 is one second of scanning: nothing advertises, so the connection fails soon.
        sdkSetToTheReader(SETTINGS);
        // No scan result and no GATT interceptor were added, so the scan finds nothing.
        Parameters configured = connectAndConfigure();
        assertEquals("False", configured.getValue("RESULT"));
        assertEquals(PaymentDeviceErrorCode.ConnectionFailed.getErrorString(), configured.getValue("ERRORS"));
    }

    /** The stand-ins started, the SDK initialised and set to the reader over BLE. */
    private void sdkSetToTheReader(String settings) throws Exception {
        // start already wrote the default settings. They are rewritten with the extra lines before
        // connectAndConfigure makes the TMS read them.
        AppFixture.start();
        AppFixture.writeSettings(settings);
        // Set right after start, so dispose calls AppFixture.stop even if a later assertion fails.
        standIn = new BleCardReaderDevice(NAME, "CHB30", AppFixture.PAN);
        assertEquals("True", AppFixture.initialize(AppFixture.PASSWORD).getValue("RESULT"));
        Parameters set = AppFixture.setProperties(NAME, "BLUETOOTH_LE_CONNECTION_TYPE", ADDRESS);
        assertEquals(set.getValue("ERRORS"), "True", set.getValue("RESULT"));
    }

    /**
     * The SDK connected to the advertising reader and configured with these TMS settings, with the
     * prompts an app must take (those of an unanswered sale into prompts); returns the queue of
     * finished transactions.
     */
    private AppFixture.Events readerConnected(String settings) throws Exception {
        sdkSetToTheReader(settings);
        // Gives the LE scan one result for the bonded reader, at an RSSI of -50.
        shadowOf(manager.getAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(reader, null, -50, 0));
        // Runs when a GATT connection to the reader is made. It exposes standIn's service, allows
        // notifications on its characteristic, and lists the reader as connected under the GATT
        // profile. It then installs the callback that standIn.attach builds from the gatt and the
        // SDK's callback.
        shadowOf(reader).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.addDiscoverableService(standIn.service());
            link.allowCharacteristicNotification(standIn.notifier());
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, reader);
            link.setGattCallback(standIn.attach(gatt, link.getGattCallback()));
        });
        Parameters configured = connectAndConfigure();
        // Connection, registration, TMS update and reader configuration must all succeed before
        // any sale starts.
        assertEquals(configured.getValue("ERRORS"), "True", configured.getValue("RESULT"));

        AppFixture.Events finished = new AppFixture.Events();
        sdk().addTransactionFinishedListener(finished::add);
        // These listeners are registered after configuration, so only transaction prompts reach
        // them.
        sdk().addSignatureVerificationListener(parameters -> { }); // an app must take these prompts, which this card never needs
        sdk().addUserNotificationListener(parameters -> { });
        sdk().addApplicationSelectionListener(parameters -> { });
        // Deferred authorization and force acceptance prompts share the one prompts queue. Each
        // unanswered-sale test expects only one of them.
        sdk().addDeferredAuthorizationListener(prompts::add);
        sdk().addForceAcceptanceListener(prompts::add);
        return finished;
    }

    private static void startSale(String reference) {
        Parameters started = sdk().startTransaction(request("AMOUNT", "1234", "CURRENCY", "GBP", "USER_REFERENCE", reference,
                "TRANSACTION_TYPE", "SALE", "PAYMENT_METHOD", "CARD"));
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
    }

    /** A card sale whose request the gateway takes and never answers. */
    private void unansweredSale(String reference) {
        // Only the gateway's next request is taken and left unanswered. Requests before it get
        // answers.
        AppFixture.gateway.failNext(GatewayServer.Failure.NO_ANSWER);
        startSale(reference);
        standIn.insertCard();
    }

    /**
     * Unlike AppFixture.connectAndConfigure, this version sends BLE_SCAN_TIME and leaves its
     * listener registered.
     */
    private static Parameters connectAndConfigure() throws InterruptedException {
        AppFixture.Events finished = new AppFixture.Events();
        sdk().addConnectAndConfigureFinishedListener(finished::add);
        Parameters started = sdk().connectAndConfigure(request("BLE_SCAN_TIME", "1"));
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
        return finished.next();
    }

    /** The pad PinPad.createPinPad makes for a BLE reader, from a database and properties set by hand. */
    private void padByHand() throws Exception {
        // The database file's parent directory is created before the database is initialised in
        // it.
        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs();
        DatabaseHelper.initialise("password", context);
        ChipDnaMobileProperties.initialise();
        properties = ChipDnaMobileProperties.fetch();
        // A BLE pad has no IP address or port, so both are null. The reader is found by name and
        // by the Bluetooth id set next.
        properties.setPinPad(NAME, "BLUETOOTH_LE_CONNECTION_TYPE", null, null);
        properties.setBluetoothDeviceId(ADDRESS);
        PointOfInteraction poi = new PointOfInteraction();
        // The model given here is the one BleCardReaderDevice reports. The assertion below checks
        // that createPinPad chooses BbposDevice for it.
        poi.setModel("CHB30");
        properties.setPoiInformation(poi);

        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        assertTrue(pinPad instanceof BbposDevice);
        device = (BbposDevice) pinPad;
        // The device holds the same properties object that the test later changes with the OTA
        // settings and firmware file.
        device.properties = properties;
    }

    @Test
    public void connectsThroughTheVendorControllerForAnUpdate() throws Exception {
        padByHand();
        try {
            // Only ConnectionFailed is accepted if this throws. The test goes on either way.
            device.connectWithManager(manager, 1000, 0); // the link an update closes: no reader advertises over BLE
        } catch (PaymentDeviceException e) {
            assertEquals(PaymentDeviceErrorCode.ConnectionFailed.getErrorString(), e.getErrorCode().getErrorString());
        }
        // Supplies the OTA server URL and the vendor and app credentials that the update needs.
        properties.parseBbposTmsConfiguration("{\"url\":\"https://ota.localhost\",\"credentials\":"
                + "{\"vendorID\":\"v\",\"vendorSecret\":\"vs\",\"appID\":\"a\",\"appSecret\":\"as\"}}");
        properties.setBBPosFirmwareFile(FIRMWARE, "2", "RklSTVdBUkU=");

        // The file is requested by the same name it was stored under.
        device.updateFirmware(new ArrayList<>(Collections.singletonList(FIRMWARE)), false);

        // The controller found the bonded reader by name and connected it; the OTA request then
        // reached it with the reader connected, and the stand-in cannot run a remote update.
        assertEquals(ADDRESS, device.selectedDevice.getAddress());
        assertEquals(PaymentDeviceErrorCode.UnsupportedCommand.getErrorString(), awaitErrorMessage(PaymentDeviceErrorCode.UnsupportedCommand));
    }

    @Test
    public void anUpdateWithoutOtaServerSettingsFailsBeforeTheController() throws Exception {
        padByHand();
        device.updateFirmware(new ArrayList<>(Collections.singletonList(FIRMWARE)), false);

        assertEquals(ConfigurationErrorCode.FirmwareFileDataMissing.getErrorString(), awaitErrorMessage(ConfigurationErrorCode.FirmwareFileDataMissing));
        // A null controller shows that the missing data stopped the update before the controller
        // was created.
        assertNull(device.deviceController);
    }

    @Test
    public void aWriteTheLinkRefusesDoesNotBlockTheNextWrite() throws Exception {
        BleCardReaderDevice pad = new BleCardReaderDevice(NAME, "CHB30", AppFixture.PAN);
        // A one-element array, because the lambda cannot assign a local. It captures the shadow
        // gatt for later write results.
        ShadowBluetoothGatt[] link = new ShadowBluetoothGatt[1];
        shadowOf(manager.getAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(reader, null, -50, 0));
        shadowOf(reader).setGattConnectionInterceptor(gatt -> {
            link[0] = shadowOf(gatt);
            link[0].addDiscoverableService(pad.service());
            link[0].allowCharacteristicNotification(pad.notifier());
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, reader);
            link[0].setGattCallback(pad.attach(gatt, link[0].getGattCallback()));
        });
        // Released on the first connected(true), so writes start only on an established link.
        CountDownLatch up = new CountDownLatch(1);
        BluetoothLePortComms port = new BluetoothLePortComms(context, NAME, ADDRESS, 1000, manager, new PortCommsListener() {
            @Override public void connected(boolean connected) { if (connected) up.countDown(); }
            @Override public void disconnected() { }
        });
        try {
            assertTrue(up.await(5, TimeUnit.SECONDS));
            // The refused write gets no write callback, so the port must not wait for one.
            link[0].setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN); // refused: no write callback follows
            port.write(new byte[]{0});
            link[0].setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
            // The second write runs on its own thread, so a blocked write fails the test through
            // get's TimeoutException instead of hanging it.
            FutureTask<Void> next = new FutureTask<>(() -> { port.write(new byte[]{0}); return null; });
            new Thread(next).start();
            next.get(2, TimeUnit.SECONDS);
        } finally {
            port.close();
            pad.close();
        }
    }

    @Test
    public void aLongCommandIsSplitIntoPacketsHoldingExactlyItsBytes() {
        // No listener or port is needed to split packets. A 255-byte command is expected to become
        // three packets.
        ArrayList<byte[]> packets = new TransportBBPOS(null, null).getMultiPacketData(new byte[4 + 250 + 1]);

        assertEquals(3, packets.size());
        assertEquals(4 + 50 + 1, packets.get(2).length);
    }

    @Test
    public void anApprovalWithoutIccTagsTellsTheReaderItIsApproved() {
        AuthResponse approved = new AuthResponse();
        approved.setOnlineResultCode(OnlineResult.Approved);

        // HexFormat gives lowercase hex, so the expected bytes are written in lowercase.
        String command = HexFormat.of().formatHex(BBPOSDriver.returnOnlineProcessResult(approved).getCommandData());
        assertTrue(command, command.contains("df3b048a023030"));
    }

    /** notifyConfigurationResult reports on its own thread. */
    private String awaitErrorMessage(AbstractChipDnaMobileErrorCode expected) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (5 s). It returns the last message either way, so a
        // failing assertion shows the actual one.
        for (int i = 0; i < 50 && !expected.getErrorString().equals(device.getDeviceStatus().getErrorMessage()); i++) {
            Thread.sleep(100);
        }
        return device.getDeviceStatus().getErrorMessage();
    }
}
