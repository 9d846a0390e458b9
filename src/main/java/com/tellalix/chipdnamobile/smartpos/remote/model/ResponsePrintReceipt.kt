/*
 * Decodes a print-receipt reply made of a success flag, result_code and message; none has a
 * default, so all three keys must be in the JSON.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResponsePrintReceipt(
    @SerialName("success")
    val success: Boolean,
    @SerialName("result_code")
    val resultCode: String,
    @SerialName("message")
    val message: String,
)
