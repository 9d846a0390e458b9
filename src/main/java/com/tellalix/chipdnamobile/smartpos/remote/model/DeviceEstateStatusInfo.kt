/*
 * Carries a device's configuration-update status decoded from snake_case JSON; every field is
 * nullable and defaults to null, so missing keys decode cleanly.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceEstateStatusInfo(

    @Contextual
    @SerialName("last_config_update")
    val lastConfigUpdate: OffsetDateTime? = null,

    @Contextual
    @SerialName("last_update_requested")
    val lastUpdateRequested: OffsetDateTime? = null,

    @Contextual
    @SerialName("required_config_update_date_time")
    val requiredConfigUpdateDateTime: OffsetDateTime? = null,

    @SerialName("days_until_update_required")
    val daysUntilUpdateRequired: Int? = null

)
