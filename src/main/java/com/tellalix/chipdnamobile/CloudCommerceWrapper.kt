/*
 * Joins CloudCommerceTapToMobile's listener API to the RxJava streams of CCSDKWrapper, with the
 * small types both sides share. A payment is initiated, then its SDK events go out as progress
 * updates and user notifications until the first event with an outcome, which finishes it once.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

data class SdkUpgradeResponse(val isForceUpgrade: Boolean, val isRecommendedUpgrade: Boolean)

/** What the SDK was prepared with; a change in any field requires preparing again. */
data class CloudCommerceConfig(
    val token: String,
    val countryCode: String,
    val currencyCode: String,
    val currencyExponent: Int,
    val categoryCode: String,
)

data class CloudCommercePayment(
    val amount: Long,
    val tipAmount: Long,
    val currencyCode: String,
    val currencyExponent: Int,
    val countryCode: String,
    val orderId: String,
    val customData: Map<String, String>,
)

interface ICloudCommercePrepareListener {
    fun onPrepareFinished(sdkUpgradeResponse: SdkUpgradeResponse)
    fun onPrepareFailed(error: CloudCommerceError)
}

interface ICloudCommerceRefreshTokenListener {
    fun onRefreshSuccess()
    fun onRefreshFailed(error: CloudCommerceError)
}

internal interface ICloudCommerceTransactionListener {
    fun onTransactionUpdate(transactionUpdate: TransactionUpdate)
    fun onUserNotification(userNotification: UserNotification)
    fun onTransactionError(error: CloudCommerceError)
    fun onTransactionFinished(transactionResponse: TransactionResponse)
}

/** The merchant-defined fields 1 to 20 travel as custom data under their full keys. */
fun Parameters.toCloudCommerceCustomData(): Map<String, String> =
    (1..20).mapNotNull { n -> getValue("MERCHANT_DEFINED_FIELD_$n")?.let { "MERCHANT_DEFINED_FIELD_$n" to it } }.toMap()

/** The EMV numeric amount: minor units padded to 12 digits. */
fun Long.toAmountAuthorizedNumeric(): String = toString().padStart(12, '0')

internal class CloudCommerceWrapper {
    /** The running payment; disposed when it is aborted or the session is cleared. */
    private var transaction: Disposable? = null

    fun prepareSDK(context: Context, token: String, countryCode: String, currencyCode: String, categoryCode: String, listener: ICloudCommercePrepareListener) {
        CCSDKWrapper.prepare(context, token, countryCode, currencyCode, categoryCode)
            .subscribe({ listener.onPrepareFinished(it) }, { listener.onPrepareFailed(it.toCloudCommerceError()) })
    }

    fun refreshToken(token: String, listener: ICloudCommerceRefreshTokenListener) {
        CCSDKWrapper.refreshToken(token)
            .subscribe({ listener.onRefreshSuccess() }, { listener.onRefreshFailed(it.toCloudCommerceError()) })
    }

    fun performTransaction(activity: Activity, payment: CloudCommercePayment, listener: ICloudCommerceTransactionListener) {
        transaction?.dispose()
        transaction = CCSDKWrapper.initiatePayment(activity, payment)
            .flatMapObservable { initiated ->
                if (initiated) CCSDKWrapper.performTransaction(activity)
                else Observable.error(CloudCommerceError.GenericError())
            }
            .takeUntil { it.transactionOutcome != null }
            .subscribe({ outcome ->
                outcome.mapToTransactionUpdate()?.let(listener::onTransactionUpdate)
                outcome.mapToUserNotification()?.let(listener::onUserNotification)
                if (outcome.transactionOutcome != null) {
                    listener.onTransactionFinished(outcome.toTransactionResponse())
                }
            }, { listener.onTransactionError(it.toCloudCommerceError()) })
    }

    fun abortTransaction() {
        CCSDKWrapper.abortTransaction()
        transaction?.dispose()
    }

    fun clearSession() {
        transaction?.dispose()
        CCSDKWrapper.clearSession()
    }
}
