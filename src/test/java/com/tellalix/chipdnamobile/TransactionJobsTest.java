/*
 * Runs ChipDnaMobile as an app would, through AppFixture's local gateway, TMS and PIN pad, and
 * reads results from the listener queues of AppFixture.Events. Each test begins from ready():
 * start, write the extra TMS settings, initialise, set properties, connect and configure, then add
 * a transaction-finished listener that feeds finished. Payment calls return at once with RESULT
 * True and their outcome arrives later on a listener, so tests take it with next() before
 * asserting. A lookup by USER_REFERENCE then shows the stored state, and the gateway's own record
 * shows what it was sent.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static com.tellalix.chipdnamobile.AppFixture.sdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellalix.standin.TmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Cash and cheque payments, their look-up, void, linked refund and receipts, the idle message and
 * the disconnect, as an app calls them on ChipDnaMobile against the stand-ins of AppFixture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class TransactionJobsTest {

    /**
     * Queue of transaction-finished events, filled by the listener ready() adds and read in
     * arrival order by next().
     */
    private final AppFixture.Events finished = new AppFixture.Events();

    /** AppFixture.ready() with extra TMS settings lines; the finished listener goes to events. */
    static void ready(AppFixture.Events events, String extra) throws Exception {
        AppFixture.start();
        // Written before initialize and connectAndConfigure so the configuration fetched includes
        // the linked-refund and receipt-source settings the refund and receipt tests use; extra is
        // appended last.
        AppFixture.writeSettings("Config.LinkedRefundsSupported=Y\nConfig.ReceiptSourceSms=2\nConfig.ReceiptSourceEmail=2\n" + extra);
        assertEquals("True", AppFixture.initialize(AppFixture.PASSWORD).getValue("RESULT"));
        assertEquals("True", AppFixture.setProperties().getValue("RESULT"));
        Parameters configured = AppFixture.connectAndConfigure();
        // ERRORS is the assertion message, so a failed connect shows its reason.
        assertEquals(configured.getValue("ERRORS"), "True", configured.getValue("RESULT"));
        // events::add pushes each finished result onto the queue that pay and the tests read from.
        sdk().addTransactionFinishedListener(events::add);
    }

    /** Starts a cash or cheque payment and returns what the finished listener hears. */
    static Parameters pay(AppFixture.Events events, String method, String type, String amount, String reference) throws Exception {
        Parameters started = sdk().startTransaction(request("PAYMENT_METHOD", method, "TRANSACTION_TYPE", type,
                "AMOUNT", amount, "CURRENCY", "GBP", "USER_REFERENCE", reference));
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
        // startTransaction only accepts the job, so next() waits for the finished event that
        // carries the outcome.
        return events.next();
    }

    /**
     * Looks a transaction up by the app's own reference; an unknown reference returns
     * TransactionNotFound in ERRORS.
     */
    static Parameters information(String reference) {
        return sdk().getTransactionInformation(request("USER_REFERENCE", reference));
    }

    @Before
    public void setUp() throws Exception {
        ready(finished, "");
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    @Test
    public void cashSaleIsApprovedAndRecorded() throws Exception {
        Parameters result = pay(finished, "CASH", "SALE", "1250", "CASH-1");
        assertEquals(result.getValue("ERRORS"), "APPROVED", result.getValue("TRANSACTION_RESULT"));
        assertEquals("CASH", result.getValue("PAYMENT_METHOD"));
        String reference = result.getValue("CARD_EASE_REFERENCE");
        // The gateway's record for the reference shows the cash sale confirmed there, not just
        // approved locally.
        assertEquals("confirmed", AppFixture.gateway.transaction(reference).state);

        Parameters stored = information("CASH-1");
        // The cash sale is COMMITTED straight away, while the card sale below stays UNCOMMITTED
        // until confirmTransaction.
        assertEquals("COMMITTED", stored.getValue("TRANSACTION_STATE"));
        assertEquals("SALE", stored.getValue("TRANSACTION_TYPE"));
        assertEquals("1250", stored.getValue("AMOUNT"));
        assertEquals(reference, stored.getValue("CARD_EASE_REFERENCE"));
    }

    @Test
    public void declinedCashSaleIsNotRecorded() throws Exception {
        assertEquals("DECLINED", pay(finished, "CASH", "SALE", "1205", "CASH-2").getValue("TRANSACTION_RESULT"));
        // The declined sale leaves no record, so the lookup fails with TransactionNotFound.
        assertEquals(TransactionErrorCode.TransactionNotFound.getErrorString(), information("CASH-2").getValue("ERRORS"));
    }

    @Test
    public void voidsACashSaleOnlyOnce() throws Exception {
        String reference = pay(finished, "CASH", "SALE", "900", "CASH-3").getValue("CARD_EASE_REFERENCE");

        Parameters voided = sdk().voidTransaction(request("USER_REFERENCE", "CASH-3"));
        assertEquals(voided.getValue("ERRORS"), "APPROVED", voided.getValue("TRANSACTION_RESULT"));
        assertEquals("voided", AppFixture.gateway.transaction(reference).state);
        // The void changes both the gateway's record and the local state.
        assertEquals("VOIDED", information("CASH-3").getValue("TRANSACTION_STATE"));

        // A second void of the same reference is declined with TransactionAlreadyVoided.
        Parameters again = sdk().voidTransaction(request("USER_REFERENCE", "CASH-3"));
        assertEquals("DECLINED", again.getValue("TRANSACTION_RESULT"));
        assertEquals(TransactionErrorCode.TransactionAlreadyVoided.getErrorString(), again.getValue("ERRORS"));
    }

    @Test
    public void refundsPartOfAChequeSale() throws Exception {
        assertEquals("APPROVED", pay(finished, "CHEQUE", "SALE", "5000", "CHQ-1").getValue("TRANSACTION_RESULT"));

        Parameters voucher = sdk().linkedRefundTransaction(request("SALE_REFERENCE", "CHQ-1",
                "USER_REFERENCE", "CHQ-1-V", "AMOUNT", "100", "PAYMENT_METHOD", "VOUCHER"));
        // A voucher refund against a cheque sale is refused with PaymentMethodInvalid; the cheque
        // refund below, 2000 of the 5000 sale, is approved.
        assertEquals(TransactionErrorCode.PaymentMethodInvalid.getErrorString(), voucher.getValue("ERRORS"));
        Parameters refund = sdk().linkedRefundTransaction(request("SALE_REFERENCE", "CHQ-1",
                "USER_REFERENCE", "CHQ-1-R", "AMOUNT", "2000", "PAYMENT_METHOD", "CHEQUE"));
        assertEquals(refund.getValue("ERRORS"), "APPROVED", refund.getValue("TRANSACTION_RESULT"));
        assertEquals("Refund", AppFixture.gateway.transaction(refund.getValue("CARD_EASE_REFERENCE")).messageType);
        // The sale's record lists the refund's user reference, and the refund is stored as its own
        // REFUND transaction.
        assertEquals("CHQ-1-R", information("CHQ-1").getValue("LINKED_REFUND_REFERENCES"));
        assertEquals("REFUND", information("CHQ-1-R").getValue("TRANSACTION_TYPE"));
    }

    @Test
    public void confirmsACardSale() throws Exception {
        // With no PAYMENT_METHOD given, the sale waits for the card that insertCard presents;
        // RESULT True only means it started.
        assertEquals("True", sdk().startTransaction(request("TRANSACTION_TYPE", "SALE", "AMOUNT", "1500",
                "CURRENCY", "GBP", "USER_REFERENCE", "CARD-1")).getValue("RESULT"));
        // The signature listener is added before the card goes in, so the verification request is
        // queued, not missed.
        AppFixture.Events signature = new AppFixture.Events();
        sdk().addSignatureVerificationListener(signature::add);
        AppFixture.insertCard();
        signature.next();
        // The signature is accepted with the operator PIN, and only then does the sale finish.
        sdk().continueSignatureVerification(request("RESULT", "True", "OPERATOR_PIN", AppFixture.OPERATOR_PIN));
        Parameters sale = finished.next();
        assertEquals(sale.getValue("ERRORS"), "APPROVED", sale.getValue("TRANSACTION_RESULT"));
        // The approved card sale stays UNCOMMITTED until confirmTransaction commits it and marks
        // it confirmed at the gateway.
        assertEquals("UNCOMMITTED", information("CARD-1").getValue("TRANSACTION_STATE"));

        Parameters confirmed = sdk().confirmTransaction(request("USER_REFERENCE", "CARD-1"));
        assertEquals(confirmed.getValue("ERRORS"), "APPROVED", confirmed.getValue("TRANSACTION_RESULT"));
        assertEquals("confirmed", AppFixture.gateway.transaction(sale.getValue("CARD_EASE_REFERENCE")).state);
        assertEquals("COMMITTED", information("CARD-1").getValue("TRANSACTION_STATE"));
    }

    @Test
    public void refusesAnotherOperationWhileASaleWaitsForTheGateway() throws Exception {
        // The port is kept so the silent socket can take the gateway's place at the same address.
        int port = AppFixture.gateway.getPort();
        AppFixture.gateway.close();
        // a gateway that takes the connection and never answers, until it is closed
        try (ServerSocket silent = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("True", sdk().startTransaction(request("PAYMENT_METHOD", "CASH", "TRANSACTION_TYPE", "SALE",
                    "AMOUNT", "300", "CURRENCY", "GBP", "USER_REFERENCE", "CASH-5")).getValue("RESULT"));
            // The sale is still waiting on the silent gateway, so the void is refused with
            // AnotherOperationBeingProcessed.
            Parameters refused = sdk().voidTransaction(request("USER_REFERENCE", "CASH-5"));
            assertEquals(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString(), refused.getValue("ERRORS"));
        }
        // Closing the socket ends the sale's wait, and next() takes its finished event.
        finished.next();
    }

    @Test
    public void sendsReceiptsBySmsAndEmail() throws Exception {
        pay(finished, "CASH", "SALE", "450", "CASH-6");
        AppFixture.Events receipts = new AppFixture.Events();
        sdk().addProcessReceiptFinishedListener(receipts::add);

        // One request asks for both an SMS and an email receipt.
        Parameters sent = sdk().processReceipt(request("USER_REFERENCE", "CASH-6", "RECEIPT_TEXT", "Cash 4.50",
                "RECEIPT_SOURCE_NAME", "Shop", "SMS_RECEIPT", "True", "PHONE_NUMBER", "+447700900123",
                "EMAIL_RECEIPT", "True", "EMAIL_ADDRESS", "buyer@example.com", "RECEIPT_SOURCE_EMAIL", "shop@example.com",
                "RECEIPT_EMAIL_SUBJECT", "Your receipt"));
        assertEquals(sent.getValue("ERRORS"), "True", sent.getValue("RESULT"));
        // Each channel sends its own finished event in no fixed order, so each is checked by
        // whichever result key it carries.
        for (int i = 0; i < 2; i++) {
            Parameters done = receipts.next();
            assertEquals(done.toString(), "True", done.containsKey("SMS_RECEIPT_RESULT") ? done.getValue("SMS_RECEIPT_RESULT") : done.getValue("EMAIL_RECEIPT_RESULT"));
        }
        // The TMS receives one message per channel, each with the receipt text as its body.
        assertEquals(2, AppFixture.tms.messages.size());
        for (TmsServer.Message message : AppFixture.tms.messages) assertEquals("Cash 4.50", message.body);
    }

    @Test
    public void showsTheIdleMessagePrintsNothingAndDisconnects() throws Exception {
        assertEquals("True", sdk().setIdleMessage(request("IDLE_MESSAGE", "Welcome")).getValue("RESULT"));
        // The idle message reaches the PIN pad display asynchronously, so this polls up to 50
        // times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && !AppFixture.pinPad.getDisplayedText().toString().contains("Welcome"); i++) Thread.sleep(100);
        assertTrue(AppFixture.pinPad.getDisplayedText().toString(), AppFixture.pinPad.getDisplayedText().toString().contains("Welcome"));

        pay(finished, "CASH", "SALE", "100", "CASH-7");
        AppFixture.Events receipts = new AppFixture.Events();
        sdk().addProcessReceiptFinishedListener(receipts::add);
        assertEquals("True", sdk().processReceipt(request("USER_REFERENCE", "CASH-7", "RECEIPT_TEXT", "Cash 1.00",
                "RECEIPT_SOURCE_NAME", "Shop", "PRINT_RECEIPT", "True")).getValue("RESULT"));
        Parameters printed = receipts.next();
        // The print request still finishes through the receipt listener, with result False and
        // PrintingNotSupported in ERRORS.
        assertEquals("False", printed.getValue("PRINT_RECEIPT_RESULT"));
        assertEquals(PaymentDeviceErrorCode.PrintingNotSupported.getErrorString(), printed.getValue("ERRORS"));

        assertEquals("True", sdk().disconnect(null).getValue("RESULT"));
        // After disconnect, a PIN pad call such as setIdleMessage is refused with
        // PinPadNotConnected.
        Parameters after = sdk().setIdleMessage(request("IDLE_MESSAGE", "Closed"));
        assertEquals(ConfigurationErrorCode.PinPadNotConnected.getErrorString(), after.getValue("ERRORS"));
    }
}
