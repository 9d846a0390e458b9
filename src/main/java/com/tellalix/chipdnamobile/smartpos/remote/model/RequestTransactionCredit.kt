/*
 * Describes the request body for a credit transaction as a kotlinx-serializable data class, with
 * @SerialName mapping properties to snake_case keys. Only amount, currency and userReference must
 * be given; every other field defaults to null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestTransactionCredit(
    val amount: Long,
    val currency: Currency,
    @SerialName("user_reference") val userReference: String,
    @SerialName("customer_vault_id") val customerVaultId: String? = null,
    @SerialName("customer_vault_command") val customerVaultCommand: String? = null,
    @SerialName("customer_billing_details") val customerBillingDetails: BillingDetails? = null,
    @SerialName("feature_tokens") val featureTokens: List<String>? = null,
    @SerialName("merchant_defined_fields") val merchantDefinedFields: Map<String, String>? = null,
    @SerialName("transaction_auth_preference") @Contextual val transactionAuthPreference: TransactionAuthPreferenceEnum? = null,
    @SerialName("offline_transaction_upload_mode") @Contextual val offlineTransactionUploadMode: OfflineTransactionUploadModeEnum? = null,
    @SerialName("transaction_settings") val transactionSettings: TransactionSettings? = null
)
