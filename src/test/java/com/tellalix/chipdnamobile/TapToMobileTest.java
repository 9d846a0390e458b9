/*
 * Drives TapToMobile directly against a local token server. Set-up unlocks the SDK and writes
 * merchant, currency, country and client credentials into ChipDnaMobileProperties. It also hooks
 * listeners that collect results and updates and that hand over an Activity when the SDK asks for
 * one. configure fetches a JWT and then configures TapToMobile; sale starts a transaction and
 * waits for its result. The tests cover an approved sale and a declined one, terminating only
 * while a card is awaited, a refused token, and requests rejected by exception.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.tellalix.standin.TokenServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tap to Mobile: a JWT from the token stand-in, the SDK stand-in prepared, and sales on its card. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class TapToMobileTest {

    /**
     * One merchant account with its currency and a card scheme; the numeric code, char code and
     * exponent match the currency set below.
     */
    private static final String MERCHANT = "<MerchantAccounts><MerchantAccount>"
            + "<MerchantDetails identifier=\"M1\" name=\"Shop\" categoryCode=\"5812\"/>"
            + "<AcquirerDetails guid=\"00000000-0000-0000-0000-00000000000a\"/><ProviderDetails guid=\"00000000-0000-0000-0000-00000000000b\"/>"
            + "<Currency numericCode=\"826\" symbol=\"&#163;\" charCode=\"GBP\" exponent=\"2\"/>"
            + "<CardScheme id=\"1\"/></MerchantAccount></MerchantAccounts>";

    private TokenServer tokens;
    private Context context;
    private ChipDnaMobileProperties properties;
    private TapToMobile tapToMobile;
    /**
     * Filled by the transaction-finished listener; sale and the terminate test poll it.
     */
    private final BlockingQueue<Parameters> results = new LinkedBlockingQueue<>();
    /**
     * Holds each TRANSACTION_UPDATE value in arrival order; the contains checks and awaitUpdate
     * read it.
     */
    private final BlockingQueue<String> updates = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // The client id and secret must match the ones set on properties below for a token to be
        // issued, as aWrongClientSecretGetsNoToken shows.
        tokens = new TokenServer("ttm-client", "ttm-secret", 3600);
        context = RuntimeEnvironment.getApplication();
        Parameters init = new Parameters();
        init.add("PASSWORD", "password1");
        assertEquals("True", ChipDnaMobile.initialize(context, init).getValue("RESULT"));
        // Fetched only after initialize has succeeded.
        properties = ChipDnaMobileProperties.fetch();
        properties.parseMerchantAccounts(MERCHANT);
        properties.setCurrency(new Currency("826", "£", "GBP", 2));
        properties.parseCountryCode("826");
        properties.setTtmClientId("ttm-client");
        properties.setTtmClientSecret("ttm-secret");
        properties.parseJwtAuthenticationUrl(tokens.url());
        properties.saveInternalProperties(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChipDnaMobile.getInstance().addTransactionFinishedListener(results::add);
        ChipDnaMobile.getInstance().addTransactionUpdateListener(p -> updates.add(p.getValue("TRANSACTION_UPDATE")));
        // The lambda reads the field only when the SDK asks for an activity, so it sees the
        // TapToMobile created on the line after it.
        ChipDnaMobile.getInstance().addRequestActivityListener(() -> {
            try {
                tapToMobile.setActivity(activity);
            } catch (ConfigurationException e) {
                fail(e.toString());
            }
        });
        tapToMobile = TapToMobile.getNewTapToMobile(context);
    }

    @After
    public void tearDown() {
        // TapToMobile is disposed before the SDK, and the token server is closed last.
        tapToMobile.dispose();
        ChipDnaMobile.dispose(null);
        tokens.close();
    }

    private void configure() throws Exception {
        // updateJwt fetches the token before configure runs.
        tapToMobile.updateJwt(properties);
        // A one-element array is used because the callback cannot assign a local; it returns
        // Unit.INSTANCE, as a Kotlin function type requires.
        String[] outcome = new String[1];
        tapToMobile.configure(context, properties, (ok, error) -> {
            outcome[0] = ok ? "ok" : error;
            return Unit.INSTANCE;
        });
        // Checked right after configure returns, so the test expects the callback to have run by
        // then.
        assertEquals("ok", outcome[0]);
        assertFalse(tapToMobile.isUpdateRequired(properties));
    }

    private Parameters sale(String amount, String userReference) throws Exception {
        Parameters request = new Parameters();
        request.add("AMOUNT", amount);
        request.add("TRANSACTION_TYPE", "SALE");
        request.add("USER_REFERENCE", userReference);
        tapToMobile.startTransaction(request, properties);
        // Waits up to 10 seconds; a missing result fails the test instead of being returned as
        // null.
        Parameters result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no transaction result", result);
        return result;
    }

    @Test
    public void configuresAndPaysOnTheCard() throws Exception {
        configure();
        Parameters result = sale("1250", "ref-1");
        assertEquals(result.getLoggableString(), "APPROVED", result.getValue("TRANSACTION_RESULT"));
        assertEquals("COMMITTED", result.getValue("TRANSACTION_STATE"));
        assertEquals("1250", result.getValue("AMOUNT"));
        assertEquals("599999******4321", result.getValue("MASKED_PAN"));
        // Only the auth code's length, six characters, is checked.
        assertEquals(6, result.getValue("AUTH_CODE").length());
        assertEquals("GBP", result.getValue("CURRENCY"));
        assertTrue(updates.contains("CardEntryPrompted") && updates.contains("CardTapped"));
        assertNotNull(DatabaseHelper.fetch().getTransactionRegisterEntryByUserReference("ref-1"));
    }

    @Test
    public void anAmountAboveTheCardsFundsIsDeclined() throws Exception {
        configure();
        // 60000 is expected to be declined as above the card's funds, which leaves the transaction
        // uncommitted.
        Parameters result = sale("60000", "ref-2");
        assertEquals("DECLINED", result.getValue("TRANSACTION_RESULT"));
        assertEquals("UNCOMMITTED", result.getValue("TRANSACTION_STATE"));
    }

    @Test
    public void terminateIsAllowedOnlyWhileTheCardIsAwaited() throws Exception {
        configure();
        try {
            // No transaction has started, so there is no card prompt and terminating is refused
            // with InvalidState.
            tapToMobile.terminateTransaction();
            fail("terminated with no card prompt");
        } catch (PaymentDeviceException e) {
            assertEquals(PaymentDeviceErrorCode.InvalidState, e.getPaymentDeviceErrorCode());
        }
        Parameters request = new Parameters();
        request.add("AMOUNT", "500");
        request.add("TRANSACTION_TYPE", "SALE");
        request.add("USER_REFERENCE", "ref-3");
        tapToMobile.startTransaction(request, properties);
        // Terminating is tried only after the CardEntryPrompted update is seen, the state in which
        // it is allowed.
        assertEquals("CardEntryPrompted", awaitUpdate("CardEntryPrompted"));
        tapToMobile.terminateTransaction();
        Parameters result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(TransactionErrorCode.MerchantTerminatedTransaction.getErrorString(), result.getValue("ERRORS"));
        // After termination, the result carries MerchantTerminatedTransaction and no transaction
        // remains in progress.
        assertFalse(tapToMobile.isTransactionInProgress());
    }

    private String awaitUpdate(String wanted) throws InterruptedException {
        // Takes updates in order, skipping others, until the wanted one; returns null after 10
        // seconds with no update.
        for (String update; (update = updates.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (wanted.equals(update)) {
                return update;
            }
        }
        return null;
    }

    @Test
    public void aWrongClientSecretGetsNoToken() throws Exception {
        // Only the secret differs from the token server's; the client id is unchanged.
        properties.setTtmClientSecret("other");
        try {
            tapToMobile.updateJwt(properties);
            fail("token with a wrong secret");
        } catch (ChipDnaMobileException e) {
            assertEquals(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest, e.getChipDnaMobileErrorCode());
        }
        // With no token fetched, the JWT counts as expired.
        assertTrue(tapToMobile.isJwtExpired(false));
        // This sale, started without a valid token and without configure, ends with
        // TransactionAbortedError.
        assertEquals(TransactionErrorCode.TransactionAbortedError.getErrorString(), sale("100", "ref-4").getValue("ERRORS"));
    }

    @Test
    public void requestsTapToMobileCannotServeAreRejected() throws Exception {
        Parameters request = new Parameters();
        request.add("AMOUNT", "100");
        // Neither request reaches a card step, because startTransaction throws straight away.
        request.add("TRANSACTION_TYPE", "REFUND");
        try {
            tapToMobile.startTransaction(request, properties);
            fail("refund accepted");
        } catch (TransactionException e) {
            assertEquals(TransactionErrorCode.TransactionTypeNotSupported, e.getTransactionErrorCode());
        }
        // The second attempt expects the type check to pass with SALE, so that the end-of-day
        // tipping check is reached.
        request.add("TRANSACTION_TYPE", "SALE");
        request.add("TIPPING_TYPE", "END_OF_DAY");
        try {
            tapToMobile.startTransaction(request, properties);
            fail("end-of-day tipping accepted");
        } catch (ConfigurationException e) {
            assertEquals(ConfigurationErrorCode.EndOfDayTippingNotSupported, e.getConfigurationErrorCode());
        }
    }
}
