/*
 * Pairs a read's UUID with optional card details; decoding needs a contextual UUID serializer
 * registered in the Json module.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardReadResponse(
    @SerialName("read_id") @Contextual val readId: UUID,
    @SerialName("card_details") val cardDetails: CardDetails? = null,
)
