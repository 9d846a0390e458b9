/*
 * Holds a decoded processing service status response: a required result flag plus optional errors
 * and per-component status details.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without result; the other properties become null when their keys are missing.
 */
@Serializable
data class ResponseProcessingServiceStatus(
    val result: Boolean,
    val errors: List<String>? = null,
    @SerialName("processing_service_status") val processingServiceStatus: String? = null,
    @SerialName("request_queue_status") val requestQueueStatus: RequestQueueStatusInfo? = null,
    @SerialName("payment_platform_status") val paymentPlatformStatus: PaymentPlatformStatusInfo? = null,
)
