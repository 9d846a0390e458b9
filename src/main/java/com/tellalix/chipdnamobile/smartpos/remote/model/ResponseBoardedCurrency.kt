/*
 * Carries one boarded currency's codes, exponent and symbol, decoded from JSON.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so a missing key fails decoding.
 */
@Serializable
data class ResponseBoardedCurrency(
    @SerialName("numeric_code")
    val numericCode: Int,
    @SerialName("char_code")
    val charCode: String,
    val exponent: Int,
    val symbol: String
)
