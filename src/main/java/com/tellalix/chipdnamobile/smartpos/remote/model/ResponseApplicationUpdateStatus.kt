/*
 * Carries an application-update status reply decoded from JSON.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only result is required; the other keys decode to null when missing.
 */
@Serializable
data class ResponseApplicationUpdateStatus(
    val result: Boolean,
    val status: String? = null,
    @SerialName("mandatory_after")
    val mandatoryAfter: String? = null,
    val errors: List<String>? = null
)
