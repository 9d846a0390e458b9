/*
 * Carries the outcome of deleting one deferred transaction, keyed by its UUID, as JSON with
 * snake_case field names.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteDeferredTransaction(
    @SerialName("transaction_id")
    @Contextual val transactionId: UUID,

    @SerialName("success")
    val success: Boolean,

    @SerialName("delete_transaction_error")
    val deleteTransactionError: TransactionError? = null
)
