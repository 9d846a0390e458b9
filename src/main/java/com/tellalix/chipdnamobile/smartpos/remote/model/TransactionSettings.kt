/*
 * Holds optional transaction settings that kotlinx.serialization maps to and from snake_case keys.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionSettings(
    @SerialName("msr_debit_enabled")
    val msrDebitEnabled: Boolean? = null,
    @SerialName("msr_signature_enabled")
    val msrSignatureEnabled: Boolean? = null,
    @SerialName("partial_approval_enabled")
    val partialApprovalEnabled: Boolean? = null,
    @SerialName("pan_key_entry_enabled")
    val panKeyEntryEnabled: Boolean? = null,
    @Contextual
    @SerialName("signature_verification")
    val signatureVerification: SignatureVerificationEnum? = null,
    @SerialName("operator_pin")
    val operatorPin: String? = null,
    @SerialName("timeouts")
    val timeouts: TransactionSettingsTimeouts? = null
)
