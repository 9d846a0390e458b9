/*
 * Models an admin passcode error response for kotlinx.serialization, pairing a code with its error
 * message text.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import com.tellalix.chipdnamobile.smartpos.remote.api.adapter.FallbackAdminPasscodeErrorCodeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminPasscodeError(
    @SerialName("code")
    val code: Code,
    @SerialName("error")
    val error: String
) {
    /**
     * Codes are decoded through FallbackAdminPasscodeErrorCodeSerializer instead of the default
     * enum serializer.
     */
    @Serializable(with = FallbackAdminPasscodeErrorCodeSerializer::class)
    enum class Code(val value: String) {
        MALFORMED_REQUEST("MALFORMED_REQUEST"),
        PASSCODE_NOT_DIGITS("PASSCODE_NOT_DIGITS"),
        PASSCODE_TOO_SHORT("PASSCODE_TOO_SHORT"),
        PASSCODE_TOO_LONG("PASSCODE_TOO_LONG"),
        PASSCODE_IS_DEFAULT("PASSCODE_IS_DEFAULT"),
        PASSCODE_TOO_SIMPLE("PASSCODE_TOO_SIMPLE"),
        UNKNOWN("UNKNOWN")
    }
}
