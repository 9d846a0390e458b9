/*
 * Serializable request body holding two optional admin flags under snake_case JSON keys; either
 * flag may stay null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestAdminSettings(
    @SerialName("kiosk_mode_enabled")
    val kioskModeEnabled: Boolean? = null,
    @SerialName("notification_panel_allowed")
    val notificationPanelAllowed: Boolean? = null
)
