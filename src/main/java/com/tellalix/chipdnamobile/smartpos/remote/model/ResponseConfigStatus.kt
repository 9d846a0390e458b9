/*
 * Models a decoded reply that carries a required result flag and optional errors, terminal status,
 * feature support, estate status, currency and configuration-error details, each read from the
 * snake_case JSON key named in its annotation.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only result has no default, so decoding fails when that key is absent; every other key may be
 * missing and then decodes as null.
 */
@Serializable
data class ResponseConfigStatus(
    val result: Boolean,
    val errors: List<String>? = null,
    @SerialName("terminal_status")
    val terminalStatus: TerminalStatusInfo? = null,
    @SerialName("application_identifier")
    val applicationIdentifier: String? = null,
    @SerialName("merchant_display_name")
    val merchantDisplayName: String? = null,
    @SerialName("feature_support")
    val featureSupport: FeatureSupportInfo? = null,
    @SerialName("device_estate_status")
    val deviceEstateStatus: DeviceEstateStatusInfo? = null,
    @SerialName("available_currencies")
    val availableCurrencies: List<ResponseBoardedCurrency>? = null,
    @SerialName("configuration_error")
    val configurationError: ConfigurationError? = null
)
