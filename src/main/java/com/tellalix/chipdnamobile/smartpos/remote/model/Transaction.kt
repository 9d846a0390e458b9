/*
 * Holds one transaction record as exchanged in JSON, mapping each snake_case key through
 * @SerialName onto a Kotlin property. The first seven properties (date, references, state, type
 * and the three flags) have no default, so every one must be present when decoding. All later
 * properties are nullable and default to null, so an absent key decodes to null. Every @Contextual
 * property, including the elements of transactionUpdates, is resolved at runtime through the
 * SerializersModule of the Json instance in use, so a serializer for each such type must be
 * registered there before encoding or decoding.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import android.annotation.SuppressLint
import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class Transaction(
    @SerialName("date")
    @Contextual
    val date: OffsetDateTime,

    @SerialName("references")
    val references: TransactionReferences,

    @SerialName("state")
    @Contextual
    val state: TransactionStateEnum,

    @SerialName("type")
    @Contextual
    val type: TransactionTypeEnum,

    @SerialName("is_deferred")
    val isDeferred: Boolean,

    @SerialName("is_offline")
    val isOffline: Boolean,

    @SerialName("is_offline_manual_processing")
    val isOfflineManualProcessing: Boolean,

    @SerialName("amounts")
    val amounts: TransactionAmounts? = null,

    @SerialName("billing_address")
    val billingAddress: BillingDetails? = null,

    @SerialName("currency")
    val currency: Currency? = null,

    @SerialName("entry_type")
    @Contextual
    val entryType: EntryTypesEnum? = null,

    @SerialName("errors")
    val errors: List<TransactionError>? = null,

    @SerialName("receipt")
    val receipt: Receipt? = null,

    @SerialName("result")
    @Contextual
    val result: TransactionResultEnum? = null,

    @SerialName("signature")
    val signature: Signature? = null,

    @SerialName("card_details")
    val cardDetails: CardDetails? = null,

    @SerialName("auth_code")
    val authCode: String? = null,

    @SerialName("acquirer_response_code")
    val acquirerResponseCode: String? = null,

    @SerialName("customer_vault_id")
    val customerVaultId: String? = null,

    @SerialName("card_tokens")
    val cardTokens: List<CardToken>? = null,

    @SerialName("funding_card_tokens")
    val fundingCardTokens: List<CardToken>? = null,

    @SerialName("card_hash")
    val cardHash: String? = null,

    @SerialName("card_reference")
    val cardReference: String? = null,

    @SerialName("par")
    val par: String? = null,

    @SerialName("masked_pan")
    val maskedPan: String? = null,

    @SerialName("expiry_date")
    val expiryDate: String? = null,

    @SerialName("original_transaction_id")
    val originalTransactionId: String? = null,

    @SerialName("refund_ids")
    val refundIds: List<String>? = null,

    @SerialName("transaction_updates")
    val transactionUpdates: List<@Contextual TransactionUpdateEnum>? = null,

    @SerialName("environment")
    @Contextual
    val environment: String? = null,

    @SerialName("merchant_defined_fields")
    val merchantDefinedFields: Map<String, String>? = null,

    @SerialName("partially_committed")
    val partiallyCommitted: Boolean? = null,

    @SerialName("offline_completion_date_time")
    @Contextual
    val offlineCompletionDateTime: OffsetDateTime? = null

)
