/*
 * Models a linked refund reply that carries only the transaction_id of the refund.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
data class ResponseLinkedRefundTransaction(
    @Contextual
    @SerialName("transaction_id")
    val transactionId: UUID,
)
