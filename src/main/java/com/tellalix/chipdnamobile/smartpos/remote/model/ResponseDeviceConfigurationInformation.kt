/*
 * Holds device configuration state decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys to properties; every field defaults to null, so absent keys decode without
 * error.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both timestamps are contextual, so the Json instance that decodes this needs an OffsetDateTime
 * serializer registered in its serializers module, or serialization fails.
 */
@Serializable
data class ResponseDeviceConfigurationInformation(
    @SerialName("last_updated")
    @Contextual
    val lastUpdated: OffsetDateTime? = null,
    @SerialName("last_update_requested")
    @Contextual
    val lastUpdateRequested: OffsetDateTime? = null,
    @SerialName("application_update")
    val applicationUpdate: ResponseApplicationUpdate? = null,
    @SerialName("currencies")
    val currencies: List<ResponseBoardedCurrency>? = null,
    @SerialName("configuration_error")
    val configurationError: ConfigurationError? = null,
)
