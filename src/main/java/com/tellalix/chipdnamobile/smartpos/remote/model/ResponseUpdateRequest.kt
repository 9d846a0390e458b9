/*
 * Models the decoded reply to an update request.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing status key decodes as null, but update_id must be present.
 */
@Serializable
data class ResponseUpdateRequest(
    @SerialName("update_id")
    val updateId: String,
    val status: String? = null
)
