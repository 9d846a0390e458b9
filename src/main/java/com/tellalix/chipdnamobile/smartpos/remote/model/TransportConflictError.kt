/*
 * Serializable error with a code and message; decoding fails unless the JSON code matches a listed
 * enum name.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransportConflictError(
    @SerialName("code")
    val code: Code,
    @SerialName("error")
    val error: String
) {
    @Serializable
    enum class Code(val value: String) {
        /**
         * The JSON text comes from SerialName, and value repeats it.
         */
        @SerialName("BLUETOOTH_INTERFACE_ACTIVE")
        BLUETOOTH_INTERFACE_ACTIVE("BLUETOOTH_INTERFACE_ACTIVE")
    }
}
