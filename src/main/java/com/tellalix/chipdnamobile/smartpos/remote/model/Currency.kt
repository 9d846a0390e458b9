/*
 * Describes a currency for JSON exchange; no field has a default, so decoding fails if any key is
 * missing.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    @SerialName("currency_code")
    val currencyCode: String,
    @SerialName("numeric_code")
    val numericCode: Int,
    @SerialName("exponent")
    val exponent: Int,
)
