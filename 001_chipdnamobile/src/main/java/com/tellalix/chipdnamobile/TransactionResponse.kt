/*
 * Carries the result of one card transaction as read-only fields: identifiers, outcome, authorized
 * amount, card details and EMV application data, with the nullable fields allowed to be absent.
 */
package com.tellalix.chipdnamobile

import com.tellalix.ICCTag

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
