/*
 * Maps a RequestAdminSettings to and from Parameters, storing each of its two optional flags as
 * True or False under its own key. The flags are independent: an absent key reads back as null and
 * a null field is not written, so a partial settings update round-trips without inventing values.
 */
package com.tellalix.chipdnamobile.mapping.admin

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminSettings

class AdminSettingsMapper : ParameterMapper<RequestAdminSettings> {
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestAdminSettings {
        return parameters
            .run {
                // A value other than True or False (case ignored), such as "yes", throws
                // InvalidParameterValueException naming the key.
                RequestAdminSettings(
                    kioskModeEnabled = getFlagOrNull("KIOSK_MODE_ENABLED"),
                    notificationPanelAllowed = getFlagOrNull("NOTIFICATION_PANEL_ALLOWED"),
                )
            }
    }

    @Throws(MappingException::class)
    override fun toParameters(target: RequestAdminSettings): Parameters {
        return Parameters()
            .apply {
                // If neither flag is set, the returned Parameters is empty.
                target.kioskModeEnabled?.let {
                    add("KIOSK_MODE_ENABLED", it.toParameterValue())
                }
                target.notificationPanelAllowed?.let {
                    add("NOTIFICATION_PANEL_ALLOWED", it.toParameterValue())
                }
            }
    }
}
