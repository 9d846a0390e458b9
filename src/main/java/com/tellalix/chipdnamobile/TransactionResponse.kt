/*
 * Carries the result of one card transaction as read-only fields: identifiers, outcome, authorized
 * amount, card details and EMV application data, with the nullable fields allowed to be absent.
 */
package com.tellalix.chipdnamobile

import com.tellalix.ICCTag
import timber.log.Timber

/**
 * The generated equals and hashCode compare cvmTags by array reference, not by contents, so two
 * responses whose tags sit in separate but equal arrays are unequal.
 */
data class TransactionResponse (
    val transactionId: String,
    val transactionOutcome : String,
    val authorizedAmount : String,
    val authorizationCode : String?,
    val authorizationResponseCode : String?,
    val cardBrandName : String,
    val maskedCardNumber : String,
    val externalReferenceId : String,
    val message : String,
    val issuer : String,
    val cardHash : String?,
    val issueNumber : String?,
    val cardReference : String?,
    val cardSchemeAccountType : String?,
    val cardSchemeId : String?,
    val primaryAccountReference : String?,
    val customerVaultId : String?,
    val applicationPreferredName : String?,
    val applicationIdentifier : String?,
    val applicationCryptogram : String?,
    val applicationTransactionCounter : String?,
    val terminalVerificationResults : String?,
    val issuerApplicationData : String?,
    val applicationPANSequenceNumber : String?,
    val cvmTags : Array<ICCTag>?,
    val cvmAction : String?
)

/*
 * Turns a CposOutcome into the SDK's TransactionResponse and maps its uirdMessageID onto progress
 * updates and user notifications. Card details come from the optional partnerDataMap, and the rest
 * come from the outcome's own fields. Both message mappers return null for any ID they don't list,
 * so callers must treat null as nothing to report.
 */

/**
 * One event of an SDK payment, as CCSDKWrapper maps it: the user-interface message ID, and on the
 * last event the outcome with the card's data.
 */
data class CposOutcome(
    val uirdMessageID: String?,
    val transactionOutcome: String?,
    val transactionId: String,
    val authorizedAmount: String,
    val authorizationCode: String?,
    val authorizationResponseCode: String?,
    val cardBrandName: String,
    val maskedCardNumber: String,
    val externalReferenceId: String,
    val message: String,
    val issuer: String,
    val partnerDataMap: Map<String, Any?>?,
    val applicationPreferredName: String?,
    val applicationIdentifier: String?,
    val applicationCryptogram: String?,
    val applicationTransactionCounter: String?,
    val terminalVerificationResults: String?,
    val issuerApplicationData: String?,
    val applicationPanSequenceNumber: String?,
    val cvmAction: String?
)

/**
 * Arguments are passed by position, so their order must match the TransactionResponse constructor
 * exactly. A null transactionOutcome becomes an empty string, and the second-to-last argument is
 * always an empty array.
 */
fun CposOutcome.toTransactionResponse(): TransactionResponse {

    Timber.d(
        "%s%s","Partner Data Map: ",partnerDataMap?.toString() ?: "null"
    )

    // A missing map or key gives null here, but a non-String value under the key makes the cast
    // throw ClassCastException.
    val cardHash = partnerDataMap?.get("cardHash") as String?
    val issueNumber = partnerDataMap?.get("issueNumber") as String?
    val cardReference = partnerDataMap?.get("cardReference") as String?
    val cardSchemeAccountType = partnerDataMap?.get("cardSchemeAccountType") as String?
    val cardSchemeId = partnerDataMap?.get("cardSchemeId") as String?
    val primaryAccountReference = partnerDataMap?.get("primaryAccountReference") as String?
    val customerVaultId = partnerDataMap?.get("customerVaultId") as String?
    return TransactionResponse(
        transactionId,
        transactionOutcome ?: "",
        authorizedAmount,
        authorizationCode,
        authorizationResponseCode,
        cardBrandName,
        maskedCardNumber,
        externalReferenceId,
        message,
        issuer,
        cardHash,
        issueNumber,
        cardReference,
        cardSchemeAccountType,
        cardSchemeId,
        primaryAccountReference,
        customerVaultId,
        applicationPreferredName,
        applicationIdentifier,
        applicationCryptogram,
        applicationTransactionCounter,
        terminalVerificationResults,
        issuerApplicationData,
        applicationPanSequenceNumber,
        arrayOf(),
        cvmAction
    )
}

internal fun CposOutcome.mapToTransactionUpdate(): TransactionUpdate? {
    // Matching is exact and case-sensitive: "SEE_PHONE" gives null here, because only
    // mapToUserNotification handles it.
    return when (uirdMessageID) {
        "AUTHORISING" -> TransactionUpdate.OnlineAuthorisation
        "PRESENT_CARD" -> TransactionUpdate.CardEntryPrompted
        "CARD_READ_OK_REMOVED_CARD" -> TransactionUpdate.CardTapped
        else -> null
    }
}

internal fun CposOutcome.mapToUserNotification(): UserNotification? {
    return when (uirdMessageID) {
        "SEE_PHONE" -> UserNotification.ReferToDevice
        "TRY_AGAIN" -> UserNotification.TryCardAgain
        else -> null
    }
}
