/*
 * Holds the body of a transaction authorisation request as a kotlinx.serialization data class,
 * with @SerialName mapping each property to a snake_case JSON key. Only the amounts and currency
 * are required; every other field is nullable and defaults to null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestTransactionAuth(
    @SerialName("transaction_amounts")
    val transactionAmounts: TransactionAmounts,

    @SerialName("currency")
    val currency: Currency,

    @SerialName("billing_details")
    val billingDetails: BillingDetails? = null,

    @SerialName("user_reference")
    val userReference: String? = null,

    @SerialName("customer_vault_id")
    val customerVaultId: String? = null,

    @SerialName("customer_vault_command")
    val customerVaultCommand: String? = null,

    @SerialName("credential_on_file")
    val credentialOnFile: CredentialOnFile? = null,

    @SerialName("feature_tokens")
    val featureTokens: List<String>? = null,

    @SerialName("merchant_defined_fields")
    val merchantDefinedFields: Map<String, String>? = null,

    @SerialName("transaction_settings")
    val transactionSettings: TransactionSettings? = null,

    @SerialName("transaction_auth_preference")
    @Contextual
    val transactionAuthPreference: TransactionAuthPreferenceEnum? = null,

    @SerialName("offline_transaction_upload_mode")
    @Contextual
    val offlineTransactionUploadMode: OfflineTransactionUploadModeEnum? = null
)
