/*
 * Carries a new admin passcode under the JSON key new_passcode.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestAdminPasscode (
        @SerialName("new_passcode") val newPasscode: String
) {
    /**
     * Masks the passcode so printing or logging this object never shows it.
     */
    override fun toString(): String {
        return "RequestAdminPasscode(newPasscode=***)"
    }
}
