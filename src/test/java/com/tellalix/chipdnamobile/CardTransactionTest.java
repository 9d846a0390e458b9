/*
 * Runs card transactions through the ChipDnaMobile instance returned by AppFixture.ready(). The
 * tests drive the PIN pad with unsolicited messages and answer prompts with the continue* calls.
 * Each listener feeds either the events queue, with update names and prompt names, or the finished
 * and cardDetails Events. That lets await() step through a transaction in order while
 * finished.next() waits for the end result. Assertions then read the result parameters, the
 * gateway's record of the transaction and the commands the PIN pad received, and AppFixture.stop()
 * ends every test.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tellalix.standin.GatewayServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Card transactions through ChipDnaMobile on the Miura PIN pad stand-in over TCP/IP, authorised
 * by the gateway stand-in (AppFixture): the sale to its TRANSACTION_RESULT, the prompts the app
 * answers with the continue* calls, an abort while the PIN pad waits for the card, and a card read
 * without payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class CardTransactionTest {

    /**
     * Sent to the SDK as an unsolicited PIN pad message once CardEntryPrompted has been seen. The
     * bytes are passed through as given.
     */
    private static final byte[] CARD_INSERTED = {(byte) 0xE1, 0x04, 0x48, 0x02, 0x03, 0x00};
    /**
     * Sent as an unsolicited message once AmountConfirmationStarted has been seen. After that the
     * sale goes on with no further app call until a prompt or the result arrives.
     */
    private static final byte[] ENTER_KEY = {(byte) 0xE1, 0x05, (byte) 0xDF, (byte) 0xA2, 0x05, 0x01, 0x0D};

    /**
     * Set in connect() from AppFixture.ready(), and every listener below is added to it before a
     * test body runs.
     */
    private ChipDnaMobile sdk;
    /** Transaction updates and the prompts raised, by name, in the order they came. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Receives the transaction-finished parameters. The tests call next() to wait for the final
     * result.
     */
    private final AppFixture.Events finished = new AppFixture.Events();
    /**
     * Receives the parameters from getCardDetails, which arrive after the card has been read.
     */
    private final AppFixture.Events cardDetails = new AppFixture.Events();

    @Before
    public void connect() throws Exception {
        sdk = AppFixture.ready();
        sdk.addTransactionFinishedListener(finished::add);
        sdk.addCardDetailsListener(cardDetails::add);
        // Updates are queued by their TRANSACTION_UPDATE value and prompts by a fixed name, so
        // await() can match both kinds with one string comparison.
        sdk.addTransactionUpdateListener(p -> events.add(p.getValue("TRANSACTION_UPDATE")));
        // Prompt listeners only record that the prompt came. The test answers it later with the
        // matching continue* call.
        sdk.addSignatureVerificationListener(p -> events.add("SignatureVerification"));
        sdk.addVoiceReferralListener(p -> events.add("VoiceReferral"));
        sdk.addPartialApprovalListener(p -> events.add("PartialApproval"));
        sdk.addDeferredAuthorizationListener(p -> events.add("DeferredAuthorization"));
        sdk.addForceAcceptanceListener(p -> events.add("ForceAcceptance"));
        sdk.addVerifyIdListener(p -> events.add("VerifyId"));
        sdk.addSignatureCaptureListener(p -> events.add("SignatureCapture"));
    }

    @After
    public void disconnect() {
        AppFixture.stop();
    }

    /** Waits for an event (a transaction update or a prompt), dropping those before it. */
    private void await(String event) throws InterruptedException {
        String seen;
        do {
            // Each poll waits up to 15 seconds, and a null means nothing came in time, which fails
            // with the awaited name. Events before the wanted one are taken off the queue, so a
            // later await cannot see them.
            seen = events.poll(15, TimeUnit.SECONDS);
            assertNotNull("no " + event, seen);
        } while (!seen.equals(event));
    }

    /** Starts a sale, inserts the card when the PIN pad asks for it and confirms the amount. */
    private void saleWithCardInserted(String amount) throws Exception {
        // USER_REFERENCE is R followed by the amount, so a sale of 1234 carries R1234.
        Parameters started = sdk.startTransaction(request("AMOUNT", amount, "CURRENCY", "GBP", "USER_REFERENCE", "R" + amount,
                "TRANSACTION_TYPE", "SALE", "PAYMENT_METHOD", "CARD"));
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
        // Each PIN pad message waits for the step that reads it: the card for the card entry
        // prompt, the key for the amount confirmation.
        await("CardEntryPrompted");
        AppFixture.pinPad.sendUnsolicited(CARD_INSERTED);
        await("AmountConfirmationStarted");
        AppFixture.pinPad.sendUnsolicited(ENTER_KEY);
    }

    /**
     * Waits for the signature prompt, accepts it with the fixture's operator PIN and returns the
     * SDK's answer to that call.
     */
    private Parameters verifySignature() throws InterruptedException {
        await("SignatureVerification");
        return sdk.continueSignatureVerification(request("RESULT", "True", "OPERATOR_PIN", AppFixture.OPERATOR_PIN));
    }

    @Test
    public void anApprovedSaleAsksToVerifyTheSignature() throws Exception {
        saleWithCardInserted("1234");
        assertEquals("True", verifySignature().getValue("RESULT"));

        Parameters result = finished.next();
        assertEquals("APPROVED", result.getValue("TRANSACTION_RESULT"));
        assertEquals("476173******0010", result.getValue("MASKED_PAN"));
        assertEquals("VISA", result.getValue("CARD_SCHEME_ID"));
        // PAR must be P followed by 28 uppercase hex digits, 29 characters in all. The assertion
        // message shows the actual value when the match fails.
        assertTrue(result.getValue("PAR"), result.getValue("PAR").matches("P[0-9A-F]{28}")); // the gateway's PAR
        assertTrue(AppFixture.pinPad.getCommands().contains("DED20000")); // the card took the gateway's answer
    }

    @Test
    public void theGatewayDeclinesAnAmountEndingIn05() throws Exception {
        // This amount is expected to be declined, and no prompt is answered before the result
        // arrives.
        saleWithCardInserted("1205");

        assertEquals("DECLINED", finished.next().getValue("TRANSACTION_RESULT"));
    }

    @Test
    public void aVoiceReferralIsApprovedWithTheAuthCodeGiven() throws Exception {
        saleWithCardInserted("1202");
        await("VoiceReferral");
        // The auth code is given in lower case, and the result is expected to carry it
        // upper-cased, as AB12C.
        Parameters answered = sdk.continueVoiceReferral(request("RESULT", "True", "AUTH_CODE", "ab12c", "OPERATOR_PIN", AppFixture.OPERATOR_PIN));
        assertEquals("True", answered.getValue("RESULT"));
        // The signature prompt still follows the referral and has to be answered before the sale
        // can finish.
        verifySignature();

        Parameters result = finished.next();
        assertEquals("APPROVED", result.getValue("TRANSACTION_RESULT"));
        assertEquals("AB12C", result.getValue("AUTH_CODE"));
    }

    @Test
    public void aWrongOperatorPinIsRefusedAndTheAnswerCanBeGivenAgain() throws Exception {
        saleWithCardInserted("1234");
        await("SignatureVerification");
        // A PIN other than the fixture's is refused with OperatorPinIncorrect. The prompt stays
        // open, so the next call can still answer it and the sale completes.
        Parameters refused = sdk.continueSignatureVerification(request("RESULT", "True", "OPERATOR_PIN", "9999"));
        assertEquals(TransactionErrorCode.OperatorPinIncorrect.getErrorString(), refused.getValue("ERRORS"));

        sdk.continueSignatureVerification(request("RESULT", "True", "OPERATOR_PIN", AppFixture.OPERATOR_PIN));
        assertEquals("APPROVED", finished.next().getValue("TRANSACTION_RESULT"));
    }

    @Test
    public void aPartialApprovalTheCardDeclinesIsVoidedAtTheGateway() throws Exception {
        // This amount is expected to end voided without any prompt being answered. The result's
        // CARD_EASE_REFERENCE finds the matching record at the gateway, which must also read
        // voided.
        saleWithCardInserted("150000");

        Parameters result = finished.next();
        assertEquals("VOIDED", result.getValue("TRANSACTION_STATE"));
        assertEquals("voided", AppFixture.gateway.transaction(result.getValue("CARD_EASE_REFERENCE")).state);
    }

    @Test
    public void withSignatureCaptureTheSignatureIsCapturedBeforeGoingOnline() throws Exception {
        // The setting is written first and then applied with a full TMS update. awaitIdle waits
        // for the SDK to finish that update before the sale starts.
        AppFixture.writeSettings("Config.SignatureCaptureSupported=Y");
        AppFixture.Events updated = new AppFixture.Events();
        sdk.addTmsUpdateListener(updated::add);
        sdk.requestTmsUpdate(request("FULL_TMS_UPDATE", "True"));
        assertEquals("True", updated.next().getValue("RESULT"));
        AppFixture.awaitIdle();

        saleWithCardInserted("1234");
        await("SignatureCapture");
        // The capture is answered with base64 signature data, and signature verification is still
        // prompted afterwards.
        assertEquals("True", sdk.continueSignatureCapture(request("SIGNATURE_DATA", "c2lnbmF0dXJl")).getValue("RESULT"));
        verifySignature();

        assertEquals("APPROVED", finished.next().getValue("TRANSACTION_RESULT"));
    }

    @Test
    public void withoutAGatewayAnswerTheCardDeclinesOffline() throws Exception {
        // Only the next gateway request fails with HTTP 500. With no online answer, the
        // transaction is expected to be declined and the PIN pad to still receive the checked
        // command.
        AppFixture.gateway.failNext(GatewayServer.Failure.HTTP_500);
        saleWithCardInserted("1234");

        assertEquals("DECLINED", finished.next().getValue("TRANSACTION_RESULT"));
        assertTrue(AppFixture.pinPad.getCommands().contains("DED20000")); // continued with no online data
    }

    @Test
    public void terminateTransactionAbortsWhileThePinPadWaitsForTheCard() throws Exception {
        // Unlike saleWithCardInserted, this request has no PAYMENT_METHOD, and no card is ever
        // sent, so the transaction is still waiting for a card when it is terminated.
        sdk.startTransaction(request("AMOUNT", "1000", "CURRENCY", "GBP", "USER_REFERENCE", "T1", "TRANSACTION_TYPE", "SALE"));
        await("CardEntryPrompted");

        assertEquals("True", sdk.terminateTransaction(null).getValue("RESULT"));
        assertEquals(TransactionErrorCode.MerchantTerminatedTransaction.getErrorString(), finished.next().getValue("ERRORS"));
        // The PIN pad's command log must contain the command string this test expects after
        // termination.
        assertTrue(AppFixture.pinPad.getCommands().contains("D0FF0000"));
    }

    @Test
    public void getCardDetailsReadsTheInsertedCard() throws Exception {
        // getCardDetails answers at once. The card details arrive later through the listener, once
        // the card message has been sent.
        assertEquals("True", sdk.getCardDetails(request("CURRENCY", "GBP")).getValue("RESULT"));
        await("CardEntryPrompted");
        AppFixture.pinPad.sendUnsolicited(CARD_INSERTED);

        assertEquals("476173******0010", cardDetails.next().getValue("MASKED_PAN"));
    }

    @Test
    public void answersWithoutTheirPromptAreRefused() {
        // None of these calls follows its own prompt, and each is expected to fail with its own
        // error: an invalid state, a closed session, a missing RESULT and a RESULT value that is
        // not accepted.
        assertEquals(PaymentDeviceErrorCode.InvalidState.getErrorString(),
                sdk.continueSignatureCapture(request("SIGNATURE_DATA", "c2lnbg==")).getValue("ERRORS"));
        assertEquals(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString(), sdk.continueRequestedActivity(null).getValue("ERRORS"));
        assertEquals(TransactionErrorCode.ResultMissing.getErrorString(), sdk.continueIdVerification(request()).getValue("ERRORS"));
        assertEquals(TransactionErrorCode.ResultInvalid.getErrorString(),
                sdk.continueApplicationSelection(request("RESULT", "yes")).getValue("ERRORS"));
    }
}
