/*
 * Holds the fields of a transaction-validation request as a kotlinx.serialization data class, with
 * the @SerialName annotations mapping camelCase properties to snake_case keys.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only currency and userReference must be given. If the Json instance does not encode defaults, an
 * amount left at 0 and fields left null are omitted from the output.
 */
@Serializable
data class RequestTransactionValidate (
    val currency: Currency,
    @SerialName("user_reference") val userReference : String,
    val amount : Long? = 0,
    @SerialName("customer_vault_id") val customerVaultId : String? = null,
    @SerialName("customer_vault_command")  val customerVaultCommand : String? = null,
    @SerialName("billing_details") val billingDetails : BillingDetails? = null,
    @SerialName("feature_tokens") val featureTokens : List<String>? = null,
    @SerialName("merchant_defined_fields") val merchantDefinedFields : Map<String, String>? = null,
    @SerialName("transaction_settings")  val transactionSettings : TransactionSettings? = null
)
