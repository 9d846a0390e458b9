/*
 * Exercises CardEaseXML against a local GatewayServer. Before each test it unlocks the encrypted
 * database, loads ChipDnaMobileProperties, points the registration and server URLs at the server
 * and registers, copying the returned terminal id and transaction key into the properties before
 * it builds the CardEaseXML the tests use. The sale helper sends a contact EMV sale with fixed
 * track data. The tests read the AuthResponse, confirm it or void it, and check the server's
 * record of each transaction's state. Teardown closes the server and disposes the properties and
 * database singletons in the reverse order of their set-up.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellalix.ExtendedProperty;
import com.tellalix.standin.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Gateway requests built by CardEaseXML, sent by the library's Client to the gateway stand-in and read back. */
@RunWith(RobolectricTestRunner.class)
public class CardEaseXMLTest {

    /**
     * Created for each test and closed in stop(). Tests queue failures on it with failNext and
     * look up its recorded transactions by CardEase reference.
     */
    private GatewayServer gateway;
    private ChipDnaMobileProperties properties;
    private CardEaseXML cardEaseXML;

    @Before
    public void registerTerminal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // File.mkdirs returns false when the directory already exists, so this assertion expects a
        // fresh application directory for each test.
        assertTrue(DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs());
        // The database is initialised before the properties and disposed after them in stop(), the
        // same nesting in both places.
        DatabaseHelper.initialise("password", context);
        ChipDnaMobileProperties.initialise();
        gateway = new GatewayServer(0, false);
        properties = ChipDnaMobileProperties.fetch();
        // Registration and transaction requests go to two different paths on the same server.
        properties.setRegistrationUrl(gateway.url("/gw.cex"));
        properties.setServerUrl(gateway.url("/generic.cex"));

        // Registration hands out the terminal id and transaction key
        RequestResponse registration = new CardEaseXML(properties).performPaymentGatewayRegisterRequest(false);
        assertEquals(OnlineResult.Approved, registration.getOnlineResultCode());
        // Only the two named extended properties are copied. Any others are ignored, and if either
        // one is absent the properties keep whatever value they had.
        for (ExtendedProperty property : registration.getExtendedProperties()) {
            if (property.getName().equals("terminalid")) properties.setCardEaseTerminalId(property.getValue());
            if (property.getName().equals("transactionkey")) properties.setTransactionKey(property.getValue());
        }
        // A new CardEaseXML is built once registration has filled in the terminal id and key, and
        // the tests use this instance rather than the registration one.
        cardEaseXML = new CardEaseXML(properties);
    }

    @After
    public void stop() {
        gateway.close();
        ChipDnaMobileProperties.dispose();
        DatabaseHelper.dispose();
    }

    /**
     * Builds a SALE for the given amount string and user reference with fixed track data on the
     * contact EMV interface, leaves every other request field null or false, and returns the
     * gateway's parsed answer.
     */
    private AuthResponse sale(String amount, String reference) {
        return cardEaseXML.performAuth(new OnlineAuthRequest(TransactionTypeEnum.SALE, amount, ChipDnaMobileAmountTypeEnum.Actual, "0",
                reference, null, "4761739001010010=25122011143804400000", null, null, PinPad.InterfaceType.ContactEMV, null, null, null,
                false, null, false, null, null, null, null, null, null, null, null));
    }

    @Test
    public void saleIsApprovedThenConfirmed() {
        AuthResponse auth = sale("1250", "R1");

        assertEquals(OnlineResult.Approved, auth.getOnlineResultCode());
        // Only the first six and last four digits of the card number are expected in clear.
        assertEquals("476173******0010", auth.getMaskedPan());
        assertEquals("GBP", auth.getCurrency().getCharCode());
        assertEquals("3030", auth.getIccTags().get(0).getValue());
        RequestResponse confirm = cardEaseXML.performConfirm(auth, null, null, null, false, TransactionTypeEnum.SALE);
        assertEquals(OnlineResult.Approved, confirm.getOnlineResultCode());
        assertEquals("confirmed", gateway.transaction(auth.getCardEaseReference()).state);
    }

    @Test
    public void processorFailureMayBeDeferred() {
        // This amount is expected to come back with no online result, the ProcessingFailed
        // deferral reason and acquirer code 91, rather than as a decline.
        AuthResponse auth = sale("1291", "R2");

        assertEquals(OnlineResult.Empty, auth.getOnlineResultCode());
        assertEquals(DeferredAuthorizationReason.ProcessingFailed, auth.getDeferredAuthorizationReason());
        assertEquals("91", auth.getAcquirerResponseCode());
    }

    @Test
    public void gatewayErrorIsMappedAndDeclines() throws Exception {
        // Replacing the registered terminal id with one the server did not issue makes the gateway
        // answer with an error. The test expects that error mapped to TerminalIDUnknown and a
        // decline.
        properties.setCardEaseTerminalId("12345678");

        AuthResponse auth = sale("500", "R4");

        assertEquals(OnlineResult.Declined, auth.getOnlineResultCode());
        assertEquals(TransactionErrorCode.TerminalIDUnknown, auth.getErrorCodes().get(0));
    }

    @Test
    public void aCashOnlyCardIsDeclinedWithoutSending() {
        // Differs from sale() in its track data and in passing a masked track. Only the decline
        // and its error code are asserted.
        AuthResponse auth = cardEaseXML.performAuth(new OnlineAuthRequest(TransactionTypeEnum.SALE, "100", ChipDnaMobileAmountTypeEnum.Actual, "0",
                "R5", null, "4761739001010010=25122041143804400000", "476173******0010=2512204", null, PinPad.InterfaceType.ContactEMV, null, null, null,
                false, null, false, null, null, null, null, null, null, null, null));

        assertEquals(OnlineResult.Declined, auth.getOnlineResultCode());
        assertEquals(TransactionErrorCode.AtmCashOnlyCard, auth.getErrorCodes().get(0));
    }

    @Test
    public void statusCheckGoesToTheDevHostOverTls() throws Exception {
        // The Test message goes to the code's own dev host, which the test hosts file points here
        properties.setLiveMode(false);
        // With live mode off and redirect-to-dev on, the Test message is expected at the fixed
        // port opened below with TLS enabled. Try-with-resources closes that server even when an
        // assertion fails.
        properties.setRedirectToDev(true);
        try (GatewayServer dev = new GatewayServer(44300, true)) {
            // This server is separate from the one that registered the terminal, so the registered
            // terminal id and key are added to it before the Test message is sent.
            dev.addTerminal(properties.getCardEaseTerminalId(), properties.getCardEaseTransactionKey());

            RequestResponse test = new CardEaseXML(properties).performTest();

            assertEquals(OnlineResult.Approved, test.getOnlineResultCode());
            // Only the length of the returned date-time is checked: 14 characters.
            assertEquals(14, test.getDateTime().length());
        }
    }

    @Test
    public void lostAnswerIsVoidedLaterByOperationReference() throws Exception {
        // failNext arms one failure for the next request. Here the sale request gets no answer.
        gateway.failNext(GatewayServer.Failure.NO_ANSWER);

        AuthResponse auth = sale("700", "R3");

        assertEquals(TransactionErrorCode.ServerCommunicationError, auth.getErrorCodes().get(0));
        assertEquals(DeferredAuthorizationReason.CommunicationFailed, auth.getDeferredAuthorizationReason());
        // Reads the pending entries of the offline queue. The first is expected to be a
        // RecoveryVoid that carries the sale's user reference, R3.
        List<OfflineQueueEntry> queued = DatabaseHelper.fetch().getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending);
        assertEquals(OfflineRequest.OfflineRequestType.RecoveryVoid, queued.get(0).getType());
        assertEquals("R3", queued.get(0).getUserRef());
        // The queued void reaches the sale the gateway took, found again by its user reference
        assertEquals(OnlineResult.Approved, cardEaseXML.performStoredRequest(queued.get(0)).getOnlineResultCode());
        // The CardEase reference is looked up again from the user reference alone, and it names
        // the server transaction the stored void reached.
        String reference = cardEaseXML.getCardEaseReference("R3", null);
        assertNotNull(reference);
        assertEquals("voided", gateway.transaction(reference).state);
    }
}
