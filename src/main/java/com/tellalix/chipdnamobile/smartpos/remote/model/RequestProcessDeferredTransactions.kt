/*
 * Serializable request body holding a list of transaction UUIDs under the key transaction_ids.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUIDs need a contextual serializer registered in the format's serializers module.
 */
@Serializable
data class RequestProcessDeferredTransactions (
    @SerialName("transaction_ids")
    val transactionIds: List<@Contextual UUID>,
)
