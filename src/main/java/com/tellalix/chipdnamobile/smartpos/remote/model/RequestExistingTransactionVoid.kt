/*
 * Request body giving the reason an existing transaction is voided; the reason is written under
 * the key void_reason and its serializer is looked up contextually.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestExistingTransactionVoid(
    @SerialName("void_reason")
    @Contextual
    val voidReason : VoidReasonEnum
)
