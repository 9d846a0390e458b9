/*
 * Handles a device configuration response. It stores the reported currencies and returns the
 * operation status to Idle. It then reports failure or success to TMS update listeners. Success
 * requires at least one boarded currency after persisting; it also records the current UTC time in
 * the dispatcher's properties and sends that time to listeners. Failure marks the device
 * unconfigured and disconnects it before listeners are told.
 */
package com.tellalix.chipdnamobile

import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseDeviceConfigurationInformation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

/**
 * Implements a function type, so an instance can be passed directly wherever a callback taking the
 * configuration response is expected.
 */
internal class TmsUpdateResponseHandler(private val dispatcher: ChipDnaSmartPos) :
    (ResponseDeviceConfigurationInformation) -> Unit {

    /**
     * Delegates to the named method, so calling the instance as a function and calling the method
     * directly behave the same.
     */
    override fun invoke(information: ResponseDeviceConfigurationInformation) {
        handleTmsUpdateResponse(information)
    }

    fun handleTmsUpdateResponse(information: ResponseDeviceConfigurationInformation) {
        // Persist the boarded currencies reported by the configuration response.
        dispatcher.persistBoardedCurrencies(information.currencies, information.configurationError)

        // The status is set under the shared OperationStatus lock and before either outcome is
        // reported, so a listener reacting to the result finds the status already Idle.
        synchronized(OperationStatus.lock) {
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle)
        }

        // Report a failed update if no boarded currencies were found.
        if (dispatcher.hasNoBoardedCurrencies()) {
            // The device is marked unconfigured and disconnected before listeners are notified, so
            // a listener reacting to the failure sees the device already in that state.
            dispatcher.markUnconfigured()
            dispatcher.disconnectDeviceOnError()

            val parsedResult = Parameters()
            parsedResult.add("RESULT", "False")
            parsedResult.addErrorMessage(ConfigurationErrorCode.CurrencyNotFound.errorString)
            notifyTmsUpdateListeners(parsedResult)

            // Returning here skips the timestamp update, so the last config update time changes
            // only on success.
            return
        }

        // The pattern yields a 14-digit, zero-padded string, and Locale.US keeps the digits ASCII
        // whatever the device locale.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        // UTC is forced so the value does not depend on the device time zone; a moment at 14:05:09
        // UTC gives a string ending in 140509 on any device.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val utcDateTime = dateFormat.format(Date())

        dispatcher.properties.setLastConfigUpdateUtc(utcDateTime)
        // save is called after the setter, so the new timestamp is included in what is saved.
        dispatcher.properties.save()

        val parsedResult = Parameters()
        parsedResult.add("RESULT", "True")
        // The pattern is sent with the value so listeners can parse TMS_UPDATE_UTC without knowing
        // the format in advance.
        parsedResult.add("DATE_TIME_FORMAT", "yyyyMMddHHmmss")
        parsedResult.add("TMS_UPDATE_UTC", utcDateTime)
        notifyTmsUpdateListeners(parsedResult)
    }

    private fun notifyTmsUpdateListeners(parsedResult: Parameters) {
        // Both failure and success results are logged in full before dispatch.
        Timber.i("TmsUpdateListener: ${parsedResult.toDisplayString()}")

        val handler = dispatcher.listenersHandler

        // The subject is the fixed class ITmsUpdateListener, and KClass equality compares the
        // underlying classes, so only the ITmsUpdateListener branch matches here.
        when (ITmsUpdateListener::class) {
            IAvailablePinPadsListener::class -> handler.availablePinPadsListeners.forEach { listeners ->
                listeners.onAvailablePinPads(
                    parsedResult
                )
            }
            ICardDetailsListener::class -> handler.cardDetailsListeners.forEach { listeners ->
                listeners.onCardDetails(
                    parsedResult
                )
            }
            IConnectAndConfigureFinishedListener::class -> handler.connectAndConfigureFinishedListeners.forEach { listeners ->
                listeners.onConnectAndConfigureFinished(
                    parsedResult
                )
            }
            IDeviceUpdateListener::class -> handler.deviceUpdateListeners.forEach { listeners ->
                listeners.onDeviceUpdate(
                    parsedResult
                )
            }
            IConfigurationUpdateListener::class -> handler.configurationUpdateListeners.forEach { listeners ->
                listeners.onConfigurationUpdateListener(
                    parsedResult
                )
            }
            ITransactionUpdateListener::class -> handler.transactionUpdateListeners.forEach { listeners ->
                listeners.onTransactionUpdateListener(
                    parsedResult
                )
            }
            ITransactionFinishedListener::class -> handler.transactionFinishedListeners.forEach { listeners ->
                listeners.onTransactionFinishedListener(
                    parsedResult
                )
            }
            IPartialApprovalListener::class -> handler.partialApprovalListener.forEach { listeners ->
                listeners.onPartialApproval(
                    parsedResult
                )
            }
            ISurchargeListener::class -> handler.surchargeListeners.forEach { listeners ->
                listeners.onSurcharge(
                    parsedResult
                )
            }
            // Each registered listener is called in turn on the calling thread, and all of them
            // receive the same Parameters instance.
            ITmsUpdateListener::class -> handler.requestTmsUpdateListener.forEach { listeners ->
                listeners.onTmsUpdate(
                    parsedResult
                )
            }
            ISignatureVerificationListener::class -> handler.signatureVerificationListeners.forEach { listeners ->
                listeners.onSignatureVerification(
                    parsedResult
                )
            }
            IProcessReceiptFinishedListener::class -> handler.processReceiptFinishedListeners.forEach { listeners ->
                listeners.onProcessReceiptFinishedListener(
                    parsedResult
                )
            }
            else -> throw Exception("Invalid listener.")
        }
    }
}
