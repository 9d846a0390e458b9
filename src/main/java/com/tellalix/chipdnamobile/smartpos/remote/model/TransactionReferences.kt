/*
 * Holds the identifiers of one transaction as a serializable model with snake_case keys; only the
 * transaction id is required, and the other fields default to null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionReferences(
    @SerialName("transaction_id")
    @Contextual
    val transactionId: UUID,

    @SerialName("user_reference")
    val userReference: String? = null,

    @SerialName("gateway_id")
    @Contextual
    val gatewayId: UUID? = null,

    @SerialName("platform_id")
    val platformId: String? = null
)
