package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.tellalix.ExtendedProperty;
import com.tellalix.standin.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ID TECH reader: made by PinPad.createPinPad for a BLE reader, card sales through the SDK stand-in and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdTechPinPadTest {

    private Context context;
    private BluetoothManager manager;
    private GatewayServer gateway;
    private ChipDnaMobileProperties properties;

    @Before
    public void registeredTerminal() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        context = application;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs();
        DatabaseHelper.initialise("password", context);
        ChipDnaMobileProperties.initialise();
        TmsUpdateProperty.initialise();
        properties = ChipDnaMobileProperties.fetch();
        gateway = registerTerminal(properties);
        properties.setPinPad("IDTECH-VP3350-01", "BLUETOOTH_LE_CONNECTION_TYPE", null, null);
    }

    /** A terminal in GBP registered with a gateway stand-in (which the caller closes), its settings saved. */
    static GatewayServer registerTerminal(ChipDnaMobileProperties properties) throws Exception {
        GatewayServer gateway = new GatewayServer(0, false);
        properties.setRegistrationUrl(gateway.url("/gw.cex"));
        properties.setServerUrl(gateway.url("/generic.cex"));
        properties.parseMerchantAccounts("<MerchantAccount><MerchantDetails identifier=\"m1\"/>"
                + "<Currency numericCode=\"826\" charCode=\"GBP\" exponent=\"2\"/><CardScheme id=\"1\"/></MerchantAccount>");
        properties.setCurrency(new Currency("826", "£", "GBP", 2));
        properties.parseCountryCode("826");
        properties.parseTestReceiptSelectorOverride("acquirer,provider");
        properties.parseTerminalConfiguration("<ConfigGroup version=\"1\"><Config type=\"EMV\" interface=\"contact\"/></ConfigGroup>");
        RequestResponse registration = new CardEaseXML(properties).performPaymentGatewayRegisterRequest(false);
        for (ExtendedProperty property : registration.getExtendedProperties()) {
            if (property.getName().equals("terminalid")) properties.setCardEaseTerminalId(property.getValue());
            if (property.getName().equals("transactionkey")) properties.setTransactionKey(property.getValue());
        }
        properties.saveInternalProperties(true);
        return gateway;
    }

    @After
    public void stop() {
        gateway.close();
        TmsUpdateProperty.dispose();
        ChipDnaMobileProperties.dispose();
        DatabaseHelper.dispose();
    }

    private IdTechPinPad connectedReader() throws Exception {
        properties.setBluetoothDeviceId("00:11:22:33:44:66");
        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        assertTrue(pinPad instanceof IdTechPinPad);
        pinPad.connectWithManager(manager, 5, 0);
        assertTrue(pinPad.isConnected());
        // job 4: the reader's information, which also hands the pin pad its properties.
        assertTrue(pinPad.getPinPadInfo(properties).isSuccess());
        assertEquals(10, pinPad.getDeviceStatus().getSerialNumber().length());
        return (IdTechPinPad) pinPad;
    }

    /** Runs a sale with a card in the reader and returns the register entry it leaves. */
    private TransactionRegisterEntry sale(IdTechPinPad reader, String amount, String reference) throws Exception {
        reader.reader.insertCard("4761739001010010", "271231");
        return sale(reader, properties, amount, reference);
    }

    /** Starts a sale on the pin pad and waits for its entry in the transaction register. */
    static TransactionRegisterEntry sale(PinPad pinPad, ChipDnaMobileProperties properties, String amount, String reference) throws Exception {
        Parameters parameters = new Parameters();
        parameters.add("TRANSACTION_TYPE", "SALE");
        parameters.add("AMOUNT", amount);
        parameters.add("USER_REFERENCE", reference);
        pinPad.startTransaction(parameters, properties);
        for (int i = 0; i < 200; i++) {
            TransactionRegisterEntry entry = DatabaseHelper.fetch().getTransactionRegisterEntryByUserReference(reference);
            if (entry != null) {
                return entry;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no result for " + reference);
    }

    @Test
    public void cardSaleGoesOnlineWithTheAmountTheReaderWasAskedToTake() throws Exception {
        // job 11: the reader's cryptogram request carries 12.34; the gateway approves, the card accepts.
        TransactionRegisterEntry entry = sale(connectedReader(), "1234", "idt-1");
        assertEquals(TransactionRegisterEntry.TransactionResult.Approved, entry.getTransactionResult());
        assertEquals("1234", entry.getTransactionDetails().getAmount());
        assertNotNull(entry.getTransactionDetails().getMaskedPan());
    }

    @Test
    public void hostDeclineMakesTheCardDecline() throws Exception {
        // The gateway declines amounts ending in 05; the reader gets a non-"00" response code.
        TransactionRegisterEntry entry = sale(connectedReader(), "1205", "idt-2");
        assertEquals(TransactionRegisterEntry.TransactionResult.Declined, entry.getTransactionResult());
    }

    @Test
    public void aReaderThatCannotBeReachedFailsTheConnect() throws Exception {
        properties.setBluetoothDeviceId("not an address");
        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        try {
            pinPad.connectWithManager(manager, 1, 0);
            fail("the SDK refused the address");
        } catch (PaymentDeviceException e) {
            assertEquals(PaymentDeviceErrorCode.ConnectionFailed.getErrorString(), e.getErrorCode().getErrorString());
        }
    }
}
