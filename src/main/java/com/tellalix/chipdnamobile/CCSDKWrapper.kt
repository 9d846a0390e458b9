/*
 * Wraps CPoS SDK calls in RxJava Single and Observable streams. Each call is deferred, so the SDK
 * work only starts on subscription, and every error is passed through toCloudCommerceError. A
 * payment runs in this order: prepare (and refreshToken when needed), then initiatePayment, which
 * builds an InitPaymentRequest and stores it in tokenSingleHolder, then performTransaction, which
 * reuses that stored request and maps each SDK outcome to CposOutcome. abortTransaction and
 * clearSession both drop the stored request, so performTransaction fails until initiatePayment
 * runs again.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import com.mastercard.cpos.facade.CPosSdk
import com.mastercard.cpos.facade.exception.PaymentException
import com.mastercard.cpos.facade.exception.PosException
import com.mastercard.cpos.facade.model.InitPaymentRequest
import com.mastercard.cpos.facade.model.MerchantSettingsData
import com.mastercard.cpos.facade.model.PaymentOutcomeResponse
import com.mastercard.cpos.nfc.listener.NfcEventListener
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import timber.log.Timber

/**
 * Cloud Commerce adapter around the CPoS SDK; SDK errors are mapped to Cloud Commerce errors.
 */
object CCSDKWrapper {
    /**
     * This is the request built by the latest startPayment, shared with runTransaction. It is null
     * at start and after abortTransaction or clearSession. It is assigned as soon as the request
     * is built, before the SDK reports whether initiation succeeded.
     */
    private var tokenSingleHolder: InitPaymentRequest? = null

    /**
     * Prepares the SDK with the merchant settings and returns its upgrade flags.
     */
    fun prepare(
        context: Context,
        token: String,
        countryCode: String,
        currencyCode: String,
        categoryCode: String
    ): Single<SdkUpgradeResponse> = Single.defer {
        // Because of defer, a synchronous throw from prepareSdk or the SDK instance becomes an
        // error signal, which onErrorResumeNext can then map to a Cloud Commerce error.
        prepareSdk(context, token, countryCode, currencyCode, categoryCode)
    }.onErrorResumeNext { Single.error(it.toCloudCommerceError()) }

    /**
     * Refreshes the SDK authorization token.
     */
    fun refreshToken(token: String): Single<String> = Single.defer {
        // The SDK returns the refreshed token string unchanged, and any failure is mapped the same
        // way as in prepare.
        refreshAuthToken(token)
    }.onErrorResumeNext { Single.error(it.toCloudCommerceError()) }

    /**
     * Initiates the payment and keeps its request for [performTransaction].
     */
    fun initiatePayment(activity: Activity, payment: CloudCommercePayment): Single<Boolean> =
        Single.defer {
            // Building the request and storing it both happen on each subscription, so subscribing
            // twice rebuilds and overwrites the held request.
            startPayment(payment, activity)
        }.onErrorResumeNext {
            Single.error(it.toCloudCommerceError())
        }

    /**
     * Starts the NFC transaction for the request from a prior [initiatePayment]
     * and returns an Observable of outcome events.
     */
    fun performTransaction(activity: Activity): Observable<CposOutcome> =
        Observable.defer {
            // When no request is held, the checkNotNull in runTransaction throws inside defer. The
            // caller then receives an onError carrying the mapped error, not an exception thrown
            // from performTransaction itself.
            runTransaction(activity)
        }.onErrorResumeNext { error -> Observable.error(error.toCloudCommerceError()) }

    /** Cancels an in-progress transaction; failures are only logged. */
    fun abortTransaction() {
        // Only PaymentException is caught and logged; any other exception still propagates, but
        // only after the finally block runs.
        try {
            CPosSdk.sINSTANCE.paymentManager().abortTransaction()
        } catch (exception: PaymentException) {
            Timber.w("abortTransaction failed with ${exception.toCloudCommerceError()}")
        } finally {
            // The held request is cleared whether the abort succeeds or fails, so
            // performTransaction needs a new initiatePayment afterwards.
            tokenSingleHolder = null
        }
    }

    /**
     * Drops the pending payment request and clears the current SDK session.
     */
    fun clearSession() {
        // The request is cleared before the SDK call, so it is dropped even if clearSession
        // throws.
        tokenSingleHolder = null
        try {
            CPosSdk.sINSTANCE.posManager().clearSession()
        } catch (exception: PosException) {
            Timber.w("clearSession failed with ${exception.toCloudCommerceError()}")
        }
    }

    /** Returns the SDK version string. */
    fun getVersion(): String = CPosSdk.version()

    /**
     * Copies the payment fields into a fresh SDK request. It is called only from startPayment.
     */
    private fun buildPaymentRequest(payment: CloudCommercePayment): InitPaymentRequest {
        val request = InitPaymentRequest().apply {
            amountAuthorizedNumeric = payment.amount.toAmountAuthorizedNumeric()
            // The tip is formatted in major units with the payment's currency exponent.
            tip = TransactionUtils.getGratuityAmountMajor(
                payment.currencyExponent,
                payment.tipAmount
            )
            orderId = payment.orderId
            transactionCurrencyCode = payment.currencyCode
            // The country code is always sent through configData under the key "country".
            configData = hashMapOf("country" to payment.countryCode)
            // merchantCustomData is set only when there is custom data. The HashMap constructor
            // copies the map, so the request does not share the payment's map instance.
            if (payment.customData.isNotEmpty()) {
                merchantCustomData = HashMap(payment.customData)
            }
        }
        Timber.i(
            "initiatePayment - " +
                    "amountAuthorizedNumeric = ${request.amountAuthorizedNumeric}, " +
                    "tip = ${request.tip}, " +
                    "currencyExponent = ${payment.currencyExponent}, " +
                    "orderId = ${request.orderId}, " +
                    "transactionCurrencyCode = ${request.transactionCurrencyCode}, " +
                    "configData = ${request.configData}, " +
                    "merchantCustomData = ${request.merchantCustomData}"
        )
        return request
    }

    /**
     * A single listener is reused for every transaction, and it only logs NFC tag discovery and
     * loss.
     */
    private val nfcListener = object : NfcEventListener {
        override fun onTagDiscovered() { Timber.d("onTagDiscovered") }
        override fun onTagLost() { Timber.d("onTagLost") }
    }

    /**
     * Nullable text fields become empty strings, and the authorizedAmount bytes are decoded as
     * UTF-8 text or become an empty string when absent. The remaining fields are passed through
     * unchanged.
     */
    private fun toCposOutcome(outcome: PaymentOutcomeResponse) = CposOutcome(
        uirdMessageID = outcome.uirdMessageID,
        transactionOutcome = outcome.transactionOutcome,
        transactionId = outcome.transactionId ?: "",
        authorizedAmount = outcome.authorizedAmount?.decodeToString() ?: "",
        authorizationCode = outcome.authorizationCode,
        authorizationResponseCode = outcome.authorizationResponseCode,
        cardBrandName = outcome.cardBrandName ?: "",
        maskedCardNumber = outcome.maskedCardNumber ?: "",
        externalReferenceId = outcome.externalReferenceId ?: "",
        message = outcome.message ?: "",
        issuer = outcome.issuer ?: "",
        partnerDataMap = outcome.partnerDataMap,
        applicationPreferredName = outcome.applicationPreferredName,
        applicationIdentifier = outcome.applicationIdentifier,
        applicationCryptogram = outcome.applicationCryptogram,
        applicationTransactionCounter = outcome.applicationTransactionCounter,
        terminalVerificationResults = outcome.terminalVerificationResults,
        issuerApplicationData = outcome.issuerApplicationData,
        applicationPanSequenceNumber = outcome.applicationPANSequenceNumber,
        cvmAction = outcome.cvmAction
    )

    /**
     * Wraps the three codes in MerchantSettingsData, calls the SDK prepare, and keeps only the
     * force and recommended upgrade flags from its response.
     */
    private fun prepareSdk(context: Context, authToken: String, countryCode: String, currencyCode: String, mcc: String): SingleSource<SdkUpgradeResponse> {
        val settings = MerchantSettingsData().apply {
            setMerchantCountryCode(countryCode)
            setMerchantCurrencyCode(currencyCode)
            setMerchantCategoryCode(mcc)
        }
        return CPosSdk.sINSTANCE.posManager()
            .prepare(context, authToken, settings)
            .map { response ->
                SdkUpgradeResponse(
                    response.sdkUpgradeResponse.isForceUpgrade,
                    response.sdkUpgradeResponse.isRecommendedUpgrade
                )
            }
    }

    private fun refreshAuthToken(authToken: String): SingleSource<String> =
        CPosSdk.sINSTANCE.posManager().refreshAuthorizationToken(authToken)

    /**
     * The same request object is stored before it is handed to the SDK, so runTransaction later
     * passes that identical instance to performTransaction.
     */
    private fun startPayment(payment: CloudCommercePayment, activity: Activity): SingleSource<Boolean> {
        val tokenSingle = buildPaymentRequest(payment)
        tokenSingleHolder = tokenSingle
        return CPosSdk.sINSTANCE.paymentManager().initiatePayment(activity, tokenSingle)
    }

    private fun runTransaction(activity: Activity): ObservableSource<CposOutcome> {
        val tokenSingle = checkNotNull(tokenSingleHolder) {
            "performTransaction called before a successful initiatePayment"
        }
        Timber.i(
            "performTransaction - " +
                    "amountAuthorizedNumeric = ${tokenSingle.amountAuthorizedNumeric}, " +
                    "tip = ${tokenSingle.tip}, " +
                    "transactionCurrencyCode = ${tokenSingle.transactionCurrencyCode}, " +
                    "configData = ${tokenSingle.configData}"
        )
        // Each outcome event from the SDK is mapped to a CposOutcome, and tag events go to
        // nfcListener.
        return CPosSdk.sINSTANCE.paymentManager()
            .performTransaction(activity, tokenSingle, nfcListener)
            .map { toCposOutcome(it) }
    }
}
