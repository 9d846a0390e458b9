/*
 * Decodes an application-update JSON reply; status and mandatoryAfter are optional strings that
 * become null when omitted.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResponseApplicationUpdate(
    @SerialName("status")
    val status: String? = null,
    @SerialName("mandatory_after")
    val mandatoryAfter: String? = null,
)
