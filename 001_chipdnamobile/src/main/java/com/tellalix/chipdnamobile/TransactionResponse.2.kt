/*
 * Turns a CposOutcome into the SDK's TransactionResponse and maps its uirdMessageID onto progress
 * updates and user notifications. Card details come from the optional partnerDataMap, and the rest
 * come from the outcome's own fields. Both message mappers return null for any ID they don't list,
 * so callers must treat null as nothing to report.
 */
package com.tellalix.chipdnamobile

import timber.log.Timber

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
        applicationPANSequenceNumber,
        arrayOf(),
        cvmAction
    )
}

fun CposOutcome.mapToTransactionUpdate(): TransactionUpdate? {
    // Matching is exact and case-sensitive: "SEE_PHONE" gives null here, because only
    // mapToUserNotification handles it.
    return when (uirdMessageID) {
        "AUTHORISING" -> TransactionUpdate.OnlineAuthorisation
        "PRESENT_CARD" -> TransactionUpdate.CardEntryPrompted
        "CARD_READ_OK_REMOVED_CARD" -> TransactionUpdate.CardTapped
        else -> null
    }
}

fun CposOutcome.mapToUserNotification(): UserNotification? {
    return when (uirdMessageID) {
        "SEE_PHONE" -> UserNotification.ReferToDevice
        "TRY_AGAIN" -> UserNotification.TryCardAgain
        else -> null
    }
}
