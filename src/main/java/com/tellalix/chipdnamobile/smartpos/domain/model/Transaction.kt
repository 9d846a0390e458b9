/*
 * Holds one payment transaction as a single record, with its state and amounts open to in-place
 * updates, alongside its card details, receipts, references, refund links, tokens and update
 * history.
 */
package com.tellalix.chipdnamobile.smartpos.domain.model

import com.tellalix.chipdnamobile.TransactionUpdate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Kotlin's generated equals, hashCode and copy cover every constructor property, including the var
 * fields state, amount, tipAmount and amountApproved, so changing one alters equality. Nullable
 * properties without defaults, such as currency, errors or refundIds, must still be passed
 * explicitly, even as null. transactionTime carries no zone offset, unlike
 * offlineCompletionDateTime.
 */
data class Transaction(
    val identifier: UUID,
    val transactionTime: LocalDateTime,
    var state: TransactionState,
    var amount: Number?,
    var tipAmount: Number?,
    var amountApproved: Number?,
    val currency: Currency?,
    val entryType: String?,
    val authCode: String?,
    val acquirerResponseCode: String? = null,
    val errors: List<TransactionError>?,
    val merchantFormattedReceipt: String?,
    val customerFormattedReceipt: String?,
    val references: References,
    val result: TransactionResultEnum?,
    val signature:Signature?,
    val type: TransactionType,
    val isDeferred: Boolean,
    val isOffline: Boolean,
    val receiptData: ReceiptData? = null,
    val cardHash: String? = null,
    val cardReference: String? = null,
    val par: String? = null,
    val maskedPan: String? = null,
    val merchantDefinedFields: Map<String, String>? = null,
    val expiryDate: String? = null,
    val transactionUpdates: List<TransactionUpdate>? = null,
    val originalTransactionId: String?,
    val refundIds: List<String>?,
    val environment: String? = null,
    val partiallyCommitted: Boolean = false,
    val offlineCompletionDateTime: OffsetDateTime? = null,
    val customerVaultId: String? = null,
    val customerVaultCommand: String? = null,
    val cardTokens: List<CardToken>? = null,
    val fundingCardTokens: List<CardToken>? = null
)
