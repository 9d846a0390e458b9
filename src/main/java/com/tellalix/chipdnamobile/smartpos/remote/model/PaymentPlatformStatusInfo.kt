/*
 * Carries a payment platform's online status from JSON; only is_online is required.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding OffsetDateTime needs a contextual serializer registered in the format's module.
 */
@Serializable
data class PaymentPlatformStatusInfo(

	@SerialName("is_online") val isOnline: Boolean,

	@SerialName("last_test_time") @Contextual val lastTestTime: OffsetDateTime? = null,

	@SerialName("http_status_code") val httpStatusCode: Int? = null

)
