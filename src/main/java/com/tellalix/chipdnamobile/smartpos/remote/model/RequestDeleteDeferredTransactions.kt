/*
 * Serializable request body listing the transaction UUIDs to delete, under the key
 * transaction_ids.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestDeleteDeferredTransactions(
    @SerialName("transaction_ids")
    val transactionIds: List<@Contextual UUID>,
)
