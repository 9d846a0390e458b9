/*
 * Serializable queue snapshot: pending request count, plus an optional oldest request time mapped
 * from snake_case JSON keys.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestQueueStatusInfo(
    @SerialName("pending_request_count")
    val pendingRequestCount: Int,
    @SerialName("oldest_request_time")
    @Contextual
    val oldestRequestTime: OffsetDateTime? = null
)
