/*
 * Models a health-check reply decoded with kotlinx.serialization: a pass or warn status, version
 * and time strings, and optional notes that stay null when absent.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse (

    @SerialName("status")
    val status: Status,

    @SerialName("version")
    val version: String,

    @SerialName("time")
    val time: String,

    @SerialName("notes")
    val notes: List<String>? = null
) {

    /**
     * Decoding maps only the SerialName strings "pass" and "warn", so any other status string
     * fails.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("pass")
        PASS("pass"),

        @SerialName("warn")
        WARN("warn")
    }
}
