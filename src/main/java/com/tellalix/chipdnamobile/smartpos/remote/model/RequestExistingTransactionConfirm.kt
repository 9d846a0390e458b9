/*
 * Confirm request body for an existing transaction, mapped to snake_case JSON keys; neither field
 * has a default, so transactionAmounts must be passed even when null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestExistingTransactionConfirm(
    @SerialName("transaction_amounts")
    val transactionAmounts: TransactionAmounts?,
    @SerialName("finalize_capture")
    val finalizeCapture: Boolean,
)
