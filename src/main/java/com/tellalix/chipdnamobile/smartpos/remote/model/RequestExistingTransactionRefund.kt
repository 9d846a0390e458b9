/*
 * Refund request body for an existing transaction, mapped to snake_case JSON keys.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only amount is required; each reference defaults to null when omitted.
 */
@Serializable
data class RequestExistingTransactionRefund(
    @SerialName("amount")
    val amount: Long,
    @SerialName("user_reference")
    val userReference: String? = null,
    @SerialName("gateway_id")
    val gatewayId: String? = null,
    @SerialName("sale_reference")
    val saleReference: String? = null,
)
