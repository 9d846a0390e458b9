/*
 * Holds a decoded device login reply with account IDs, a payments token, and optional terminal and
 * API-level details.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without userId, merchantId or paymentsApiToken; other fields default to null, and
 * both API levels read snake_case keys.
 */
@Serializable
data class ResponseDeviceLogin(
    val userId: Long,
    val merchantId: Long,
    val merchantApiKey: String? = null,
    val terminalId: String? = null,
    val transactionKey: String? = null,
    val paymentsApiToken: String,
    val environment: String? = null,
    @SerialName("api_level") val apiLevel: Int? = null,
    @SerialName("max_api_level") val maxApiLevel: Int? = null,
)
