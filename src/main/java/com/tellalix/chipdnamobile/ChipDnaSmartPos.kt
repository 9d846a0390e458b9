/*
 * Classifies errors from the card-read flow and validates its timeout setting.
 * cardReadPollingErrorCode checks an exception in a fixed order, where the first match wins: HTTP
 * status, cancellation text, Bluetooth exception types, then free-text message matching, with
 * TransactionErrorMapper as the last resort. Card-entry timeouts are recognised either from an
 * HTTP 408 or from a transaction in ERROR state with a device_timeout entry. CARD_ENTRY_TIMEOUT is
 * checked against MAX_CARD_ENTRY_TIMEOUT_SECONDS.
 */
package com.tellalix.chipdnamobile

import com.tellalix.chipdnamobile.smartpos.domain.model.Transaction
import com.tellalix.chipdnamobile.smartpos.domain.model.TransactionState
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionErrorTypeEnum

/**
 * Returns true when the error is an [HttpException] with status 408 (card entry timed out).
 */
internal fun Exception.isCardEntryTimeout(): Boolean =
    (this as? HttpException)?.httpStatusCode == 408

/**
 * Maps a polling exception during card-read calls to the
 * [AbstractChipDnaMobileErrorCode] to surface to the consumer.
 *
 * - **HTTP 408** is mapped to [PaymentDeviceErrorCode.TimeOut].
 * - **HTTP 404** is mapped to [TransactionErrorCode.PinPadUserCancelled].
 * - **Connection errors** are mapped to [TransactionErrorCode.PinpadConnectionClosed].
 * - All other exceptions are mapped by [TransactionErrorMapper].
 */
internal fun cardReadPollingErrorCode(error: Exception): AbstractChipDnaMobileErrorCode =
    when {
        // The card-read poll returned HTTP 408.
        error.isCardEntryTimeout() -> PaymentDeviceErrorCode.TimeOut

        // The card-read poll returned HTTP 404.
        (error as? HttpException)?.httpStatusCode == 404 ->
            TransactionErrorCode.PinPadUserCancelled

        // The transaction was cancelled.
        error.message?.contains("was cancelled") == true ->
            TransactionErrorCode.MerchantTerminatedTransaction

        // Bluetooth disconnect during transaction
        error is BluetoothIOException || error is BluetoothLeIOException ->
            TransactionErrorCode.PinpadConnectionClosed

        // Initialisation failed because Bluetooth is not enabled.
        error is ChipDnaMobileInitialisationException &&
            error.message?.contains("BluetoothNotEnabled") == true ->
            TransactionErrorCode.PinpadConnectionClosed

        // This is a case-insensitive text fallback, reached only after the typed checks fail. For
        // example, a plain exception with the message "Bluetooth socket closed" maps to
        // PinpadConnectionClosed. By contrast, the earlier "was cancelled" check is
        // case-sensitive.
        error.message?.contains("connection", ignoreCase = true) == true ||
            error.message?.contains("disconnected", ignoreCase = true) == true ||
            error.message?.contains("bluetooth", ignoreCase = true) == true ->
            TransactionErrorCode.PinpadConnectionClosed

        else -> TransactionErrorMapper.mapException(error)
    }

/**
 * Returns true when CARD_ENTRY_TIMEOUT is present and not blank but not an integer
 * from 1 to [MAX_CARD_ENTRY_TIMEOUT_SECONDS].
 * An absent or blank value is treated as valid.
 */
internal fun Parameters.hasInvalidCardEntryTimeout(): Boolean {
    // If the parameter is missing, or present but blank, the function returns false at once, so no
    // value counts as valid.
    val raw = getValue("CARD_ENTRY_TIMEOUT")
        ?.takeIf { it.isNotBlank() }
        ?: return false
    // A value passes only if it parses as an integer in range. For example, "30" is in 1..3600 and
    // gives false, while "0", "3601" and "abc" (which parses to null, and null is not true) all
    // give true.
    return raw.toIntOrNull()?.let { it in 1..MAX_CARD_ENTRY_TIMEOUT_SECONDS } != true
}

/**
 * Returns true when a transaction in the [TransactionState.ERROR] state has a
 * [TransactionErrorTypeEnum.device_timeout] error entry.
 */
internal fun Transaction.isCardEntryTimeout(): Boolean =
    state == TransactionState.ERROR &&
        errors.orEmpty().any { it.errorType == TransactionErrorTypeEnum.device_timeout.value }

/**
 * Upper limit (inclusive) for CARD_ENTRY_TIMEOUT, in seconds.
 */
const val MAX_CARD_ENTRY_TIMEOUT_SECONDS = 3600
