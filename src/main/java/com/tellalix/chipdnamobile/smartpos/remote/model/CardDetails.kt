/*
 * Holds masked card data read from snake_case JSON keys; every field defaults to null, so absent
 * keys still decode.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardDetails(
    @SerialName("masked_pan") val maskedPan: String? = null,
    @SerialName("masked_track2") val maskedTrack2: String? = null,
    @SerialName("expiry_date") val expiryDate: String? = null,
)
