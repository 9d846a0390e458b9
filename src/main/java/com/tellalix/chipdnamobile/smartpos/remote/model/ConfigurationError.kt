/*
 * Decodes an error report holding an optional code and error string, and leaves either one null
 * when its key is missing.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationError(
    @SerialName("code") val code: String? = null,
    @SerialName("error") val error: String? = null,
)
