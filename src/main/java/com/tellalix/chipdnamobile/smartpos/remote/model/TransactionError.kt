/*
 * Describes a failed transaction as JSON: an error type, a message and, when known, its UUID.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionError(
    @SerialName("error_type") @Contextual val errorType: TransactionErrorTypeEnum,
    @SerialName("error_message") val errorMessage: String,
    @SerialName("transaction_id") @Contextual val transactionId: UUID? = null
)
