/*
 * Maps JSON admin-settings payloads onto properties through snake_case serial names.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when a flag is missing, but settingsApplied becomes null when absent.
 */
@Serializable
data class ResponseAdminSettings(
    @SerialName("kiosk_mode_enabled")
    val kioskModeEnabled: Boolean,
    @SerialName("notification_panel_allowed")
    val notificationPanelAllowed: Boolean,
    @SerialName("admin_passcode_is_default")
    val adminPasscodeIsDefault: Boolean,
    @SerialName("settings_applied")
    val settingsApplied: Boolean? = null,
)
