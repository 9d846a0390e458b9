/*
 * Keeps one set of registered callbacks per ChipDNA listener interface and delivers a single
 * Parameters object to every callback in the set chosen by a type argument. Code elsewhere adds or
 * removes entries in the public sets, then calls notify with the interface type to deliver an
 * event. Delivery is synchronous and holds no lock, so each event reaches its listeners on the
 * thread that calls notify.
 */
package com.tellalix.chipdnamobile.smartpos.util

import com.tellalix.chipdnamobile.IAvailablePinPadsListener
import com.tellalix.chipdnamobile.ICardDetailsListener
import com.tellalix.chipdnamobile.IConfigurationUpdateListener
import com.tellalix.chipdnamobile.IConnectAndConfigureFinishedListener
import com.tellalix.chipdnamobile.IDeviceUpdateListener
import com.tellalix.chipdnamobile.IPartialApprovalListener
import com.tellalix.chipdnamobile.IProcessReceiptFinishedListener
import com.tellalix.chipdnamobile.ISignatureVerificationListener
import com.tellalix.chipdnamobile.ISurchargeListener
import com.tellalix.chipdnamobile.ITmsUpdateListener
import com.tellalix.chipdnamobile.ITransactionFinishedListener
import com.tellalix.chipdnamobile.ITransactionUpdateListener
import com.tellalix.chipdnamobile.Parameters

class ListenersHandler {

    /**
     * Each HashSet keeps a listener at most once by equals/hashCode, so registering the same
     * object twice still gives one callback per event, and iteration order is unspecified. The
     * sets are public because the public inline notify reads them, and Kotlin forbids a public
     * inline function from touching non-public members.
     */
    val availablePinPadsListeners = HashSet<IAvailablePinPadsListener>()
    val cardDetailsListeners = HashSet<ICardDetailsListener>()
    val deviceUpdateListeners = HashSet<IDeviceUpdateListener>()
    val configurationUpdateListeners = HashSet<IConfigurationUpdateListener>()
    val connectAndConfigureFinishedListeners = HashSet<IConnectAndConfigureFinishedListener>()
    val transactionUpdateListeners = HashSet<ITransactionUpdateListener>()
    val transactionFinishedListeners = HashSet<ITransactionFinishedListener>()
    val partialApprovalListener = HashSet<IPartialApprovalListener>()
    val surchargeListeners = HashSet<ISurchargeListener>()
    val requestTmsUpdateListener = HashSet<ITmsUpdateListener>()
    val signatureVerificationListeners = HashSet<ISignatureVerificationListener>()
    val processReceiptFinishedListeners = HashSet<IProcessReceiptFinishedListener>()

    /**
     * Because T is reified, the caller names the interface explicitly. For example,
     * notify<ISurchargeListener>(params) calls onSurcharge(params) on every surcharge listener,
     * and an empty set makes the call a no-op. An exception thrown by one callback stops the loop,
     * so later listeners miss the event. A callback that adds to or removes from the set being
     * iterated makes the HashSet iterator throw ConcurrentModificationException.
     */
    inline fun <reified T : Any> notify(parameters: Parameters) {
        // Matching is by exact KClass equality, so passing an implementing class or a subinterface
        // of a listener interface reaches the else branch and throws a generic Exception instead
        // of being routed.
        when (T::class) {
            IAvailablePinPadsListener::class -> availablePinPadsListeners.forEach { it.onAvailablePinPads(parameters) }
            ICardDetailsListener::class -> cardDetailsListeners.forEach { it.onCardDetails(parameters) }
            IConnectAndConfigureFinishedListener::class -> connectAndConfigureFinishedListeners.forEach { it.onConnectAndConfigureFinished(parameters) }
            IDeviceUpdateListener::class -> deviceUpdateListeners.forEach { it.onDeviceUpdate(parameters) }
            IConfigurationUpdateListener::class -> configurationUpdateListeners.forEach { it.onConfigurationUpdateListener(parameters) }
            ITransactionUpdateListener::class -> transactionUpdateListeners.forEach { it.onTransactionUpdateListener(parameters) }
            ITransactionFinishedListener::class -> transactionFinishedListeners.forEach { it.onTransactionFinishedListener(parameters) }
            IPartialApprovalListener::class -> partialApprovalListener.forEach { it.onPartialApproval(parameters) }
            ISurchargeListener::class -> surchargeListeners.forEach { it.onSurcharge(parameters) }
            ITmsUpdateListener::class -> requestTmsUpdateListener.forEach { it.onTmsUpdate(parameters) }
            ISignatureVerificationListener::class -> signatureVerificationListeners.forEach { it.onSignatureVerification(parameters) }
            IProcessReceiptFinishedListener::class -> processReceiptFinishedListeners.forEach { it.onProcessReceiptFinishedListener(parameters) }
            else -> throw Exception("Invalid listener.")
        }
    }

    /**
     * Routes exactly like notify, with the same exact-type matching and the same Exception for an
     * unlisted type. Being private, it can be called only from inside ListenersHandler.
     */
    private inline fun <reified T : Any> dispatchToListeners(parameters: Parameters) {
        when (T::class) {
            IAvailablePinPadsListener::class -> availablePinPadsListeners.forEach { it.onAvailablePinPads(parameters) }
            ICardDetailsListener::class -> cardDetailsListeners.forEach { it.onCardDetails(parameters) }
            IConnectAndConfigureFinishedListener::class -> connectAndConfigureFinishedListeners.forEach { it.onConnectAndConfigureFinished(parameters) }
            IDeviceUpdateListener::class -> deviceUpdateListeners.forEach { it.onDeviceUpdate(parameters) }
            IConfigurationUpdateListener::class -> configurationUpdateListeners.forEach { it.onConfigurationUpdateListener(parameters) }
            ITransactionUpdateListener::class -> transactionUpdateListeners.forEach { it.onTransactionUpdateListener(parameters) }
            ITransactionFinishedListener::class -> transactionFinishedListeners.forEach { it.onTransactionFinishedListener(parameters) }
            IPartialApprovalListener::class -> partialApprovalListener.forEach { it.onPartialApproval(parameters) }
            ISurchargeListener::class -> surchargeListeners.forEach { it.onSurcharge(parameters) }
            ITmsUpdateListener::class -> requestTmsUpdateListener.forEach { it.onTmsUpdate(parameters) }
            ISignatureVerificationListener::class -> signatureVerificationListeners.forEach { it.onSignatureVerification(parameters) }
            IProcessReceiptFinishedListener::class -> processReceiptFinishedListeners.forEach { it.onProcessReceiptFinishedListener(parameters) }
            else -> throw Exception("Invalid listener.")
        }
    }
}
