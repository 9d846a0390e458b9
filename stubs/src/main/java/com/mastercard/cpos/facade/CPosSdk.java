/*
 * Stand-in for the tap-to-pay SDK (com.mastercard.cpos): a session prepared with a token and the
 * merchant settings, and payments read from one simulated contactless card. The card approves
 * amounts up to its funds and asks for verification on the phone (CDCVM) above the CVM limit; its
 * cryptogram and counter come from the request. The card is tapped a moment after the prompt, and an
 * abort in between ends the payment's stream without an outcome.
 */
package com.mastercard.cpos.facade;

import android.app.Activity;
import android.content.Context;
import com.mastercard.cpos.facade.exception.PaymentException;
import com.mastercard.cpos.facade.exception.PosException;
import com.mastercard.cpos.facade.model.InitPaymentRequest;
import com.mastercard.cpos.facade.model.MerchantSettingsData;
import com.mastercard.cpos.facade.model.PaymentOutcomeResponse;
import com.mastercard.cpos.nfc.listener.NfcEventListener;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CPosSdk {
    public static final CPosSdk sINSTANCE = new CPosSdk();

    static final String CARD_PAN = "5999990000004321";
    static final long CARD_FUNDS = 50000;
    static final long CVM_LIMIT = 3000;
    static final long TAP_DELAY_MS = 1000;

    private final PosManager posManager = new PosManager();
    private final PaymentManager paymentManager = new PaymentManager();
    private String authToken;
    private MerchantSettingsData settings;
    private InitPaymentRequest pending;
    private PublishSubject<Boolean> abort;
    private int transactionCounter;

    public static String version() {
        return "1.0.0-standin";
    }

    public PosManager posManager() {
        return posManager;
    }

    public PaymentManager paymentManager() {
        return paymentManager;
    }

    public static class SdkUpgradeResponse {
        private final boolean forceUpgrade, recommendedUpgrade;

        SdkUpgradeResponse(boolean forceUpgrade, boolean recommendedUpgrade) {
            this.forceUpgrade = forceUpgrade;
            this.recommendedUpgrade = recommendedUpgrade;
        }

        public boolean isForceUpgrade() { return forceUpgrade; }
        public boolean isRecommendedUpgrade() { return recommendedUpgrade; }
    }

    public static class PrepareResponse {
        private final SdkUpgradeResponse sdkUpgradeResponse;

        PrepareResponse(SdkUpgradeResponse sdkUpgradeResponse) { this.sdkUpgradeResponse = sdkUpgradeResponse; }

        public SdkUpgradeResponse getSdkUpgradeResponse() { return sdkUpgradeResponse; }
    }

    public class PosManager {
        /** A token of three dot-separated parts and a 4-digit currency and category open a session. */
        public Single<PrepareResponse> prepare(Context context, String token, MerchantSettingsData merchant) {
            return Single.fromCallable(() -> {
                if (token == null || token.split("\\.").length != 3) {
                    throw new PosException(401, "invalid authorization token");
                }
                if (!isDigits(merchant.getMerchantCurrencyCode(), 4) || !isDigits(merchant.getMerchantCategoryCode(), 4)) {
                    throw new PosException(400, "invalid merchant settings");
                }
                synchronized (CPosSdk.this) {
                    authToken = token;
                    settings = merchant;
                }
                return new PrepareResponse(new SdkUpgradeResponse(false, false));
            });
        }

        public Single<String> refreshAuthorizationToken(String token) {
            return Single.fromCallable(() -> {
                synchronized (CPosSdk.this) {
                    if (authToken == null) {
                        throw new PosException(401, "no session");
                    }
                    authToken = token;
                    return token;
                }
            });
        }

        public void clearSession() throws PosException {
            synchronized (CPosSdk.this) {
                authToken = null;
                settings = null;
                pending = null;
            }
        }
    }

    public class PaymentManager {
        /** Accepts a 12-digit amount in the session's currency. */
        public Single<Boolean> initiatePayment(Activity activity, InitPaymentRequest request) {
            return Single.fromCallable(() -> {
                synchronized (CPosSdk.this) {
                    if (authToken == null) {
                        throw new PaymentException(401, "no session");
                    }
                    if (!isDigits(request.getAmountAuthorizedNumeric(), 12)
                            || !settings.getMerchantCurrencyCode().equals(request.getTransactionCurrencyCode())) {
                        throw new PaymentException(400, "invalid payment request");
                    }
                    pending = request;
                    return true;
                }
            });
        }

        public Observable<PaymentOutcomeResponse> performTransaction(Activity activity, InitPaymentRequest request, NfcEventListener listener) {
            return Observable.defer(() -> {
                PublishSubject<Boolean> aborted = PublishSubject.create();
                synchronized (CPosSdk.this) {
                    if (pending != request) {
                        throw new PaymentException(400, "payment not initiated");
                    }
                    pending = null;
                    abort = aborted;
                }
                Observable<PaymentOutcomeResponse> tap = Observable.timer(TAP_DELAY_MS, TimeUnit.MILLISECONDS).flatMap(t -> {
                    listener.onTagDiscovered();
                    PaymentOutcomeResponse outcome = readCard(request);
                    listener.onTagLost();
                    return Observable.just(new PaymentOutcomeResponse("CARD_READ_OK_REMOVED_CARD"),
                            new PaymentOutcomeResponse("AUTHORISING"), outcome);
                });
                return Observable.just(new PaymentOutcomeResponse("PRESENT_CARD")).concatWith(tap).takeUntil(aborted)
                        .doFinally(() -> { synchronized (CPosSdk.this) { if (abort == aborted) abort = null; } });
            });
        }

        /** Allowed while a payment waits for its card. */
        public void abortTransaction() throws PaymentException {
            PublishSubject<Boolean> aborted;
            synchronized (CPosSdk.this) {
                aborted = abort;
            }
            if (aborted == null) {
                throw new PaymentException(409, "no transaction in progress");
            }
            aborted.onNext(true);
        }
    }

    private PaymentOutcomeResponse readCard(InitPaymentRequest request) throws Exception {
        long amount = Long.parseLong(request.getAmountAuthorizedNumeric());
        boolean approved = amount <= CARD_FUNDS;
        int atc;
        synchronized (this) {
            atc = ++transactionCounter;
        }
        PaymentOutcomeResponse o = new PaymentOutcomeResponse(approved ? "APPROVED" : "NOT_AUTHORISED");
        o.transactionOutcome = approved ? "APPROVED" : "DECLINED";
        o.transactionId = UUID.randomUUID().toString();
        o.externalReferenceId = UUID.randomUUID().toString();
        o.authorizedAmount = (approved ? request.getAmountAuthorizedNumeric() : "000000000000").getBytes(StandardCharsets.UTF_8);
        o.authorizationCode = approved ? sha256(o.transactionId).replaceAll("[^0-9]", "").concat("000000").substring(0, 6) : null;
        o.authorizationResponseCode = approved ? "00" : "51";
        o.message = approved ? "Approved" : "Insufficient funds";
        o.cardBrandName = "TESTCARD";
        o.issuer = "Stand-in Issuer";
        o.maskedCardNumber = CARD_PAN.substring(0, 6) + "******" + CARD_PAN.substring(12);
        Map<String, Object> partner = new HashMap<>();
        partner.put("cardHash", sha256(CARD_PAN));
        partner.put("cardReference", UUID.nameUUIDFromBytes(CARD_PAN.getBytes(StandardCharsets.UTF_8)).toString());
        partner.put("primaryAccountReference", sha256("PAR" + CARD_PAN).substring(0, 29).toUpperCase());
        partner.put("cardSchemeAccountType", "credit");
        o.partnerDataMap = partner;
        o.applicationPreferredName = "TEST CREDIT";
        o.applicationIdentifier = "A0000009990101";
        o.applicationPANSequenceNumber = "01";
        o.applicationTransactionCounter = String.format("%04X", atc);
        o.applicationCryptogram = sha256(request.getAmountAuthorizedNumeric() + request.getTransactionCurrencyCode()
                + o.applicationTransactionCounter + o.transactionId).substring(0, 16).toUpperCase();
        o.terminalVerificationResults = "0000000000";
        o.issuerApplicationData = "0110A" + (approved ? "0" : "8") + "0000" + o.applicationTransactionCounter;
        o.cvmAction = amount > CVM_LIMIT ? "CDCVM" : "NO_CVM";
        return o;
    }

    private static boolean isDigits(String value, int length) {
        return value != null && value.length() == length && value.chars().allMatch(Character::isDigit);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
