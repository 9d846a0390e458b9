/*
 * Describes the body of a sale request as an immutable value that kotlinx.serialization encodes
 * and decodes under snake_case keys. Only the amounts, currency and user reference must be given.
 * Every other field is optional and defaults to null, so callers set just the options a sale
 * needs.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

/**
 * The two enum fields are marked Contextual, so their serializers are looked up at run time in the
 * format's SerializersModule. If none is registered there, encoding or decoding this class fails.
 * With Json's default settings, optional fields left at null are omitted from the output and may
 * be absent from the input.
 */
@kotlinx.serialization.Serializable
data class RequestTransactionSale(
    @kotlinx.serialization.SerialName("transaction_amounts")
    val transactionAmounts: com.tellalix.chipdnamobile.smartpos.remote.model.TransactionAmounts,
    @kotlinx.serialization.SerialName("currency")
    val currency: com.tellalix.chipdnamobile.smartpos.remote.model.Currency,
    @kotlinx.serialization.SerialName("user_reference")
    val userReference: kotlin.String,
    @kotlinx.serialization.SerialName("customer_vault_id")
    val customerVaultId: kotlin.String? = null,
    @kotlinx.serialization.SerialName("customer_vault_command")
    val customerVaultCommand: kotlin.String? = null,
    @kotlinx.serialization.SerialName("credential_on_file")
    val credentialOnFile: com.tellalix.chipdnamobile.smartpos.remote.model.CredentialOnFile? = null,
    @kotlinx.serialization.SerialName("feature_tokens")
    val featureTokens: kotlin.collections.List<kotlin.String>? = null,
    @kotlinx.serialization.SerialName("merchant_defined_fields")
    val merchantDefinedFields: kotlin.collections.Map<kotlin.String, kotlin.String>? = null,
    @kotlinx.serialization.SerialName("customer_billing_details")
    val customerBillingDetails: com.tellalix.chipdnamobile.smartpos.remote.model.BillingDetails? = null,
    @kotlinx.serialization.SerialName("transaction_auth_preference")
    @kotlinx.serialization.Contextual val transactionAuthPreference: com.tellalix.chipdnamobile.smartpos.remote.model.TransactionAuthPreferenceEnum? = null,
    @kotlinx.serialization.SerialName("offline_transaction_upload_mode")
    @kotlinx.serialization.Contextual val offlineTransactionUploadMode: com.tellalix.chipdnamobile.smartpos.remote.model.OfflineTransactionUploadModeEnum? = null,
    @kotlinx.serialization.SerialName("transaction_settings")
    val transactionSettings: com.tellalix.chipdnamobile.smartpos.remote.model.TransactionSettings? = null
)
