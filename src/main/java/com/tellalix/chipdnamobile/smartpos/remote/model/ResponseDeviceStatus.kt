/*
 * Models a device-status reply decoded with kotlinx.serialization: only result is required, and
 * every other field becomes null when its key is absent.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ResponseDeviceStatus(
    @SerialName("result")
        val result: Boolean,
    @SerialName("errors")
        val errors: List<String>? = null,
    @SerialName("version_information")
        val versionInformation: VersionInformation? = null,
    @SerialName("environment")
        val environment: Environment? = null,
    @SerialName("device_status")
        val deviceStatus: DeviceStatusInfo? = null

) {
    /**
     * Each constant is matched to the lowercase string in its SerialName, and value holds that
     * same string.
     */
    @Serializable
    enum class Environment(val value: String) {
        @SerialName("staging")
        STAGING("staging"),

        @SerialName("production")
        PRODUCTION("production"),

        @SerialName("development")
        DEVELOPMENT("development");
    }
}
