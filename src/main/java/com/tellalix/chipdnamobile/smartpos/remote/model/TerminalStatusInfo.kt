/*
 * Serializable terminal status record whose properties map to snake_case keys such as terminal_id.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding accepts payloads that omit any key.
 */
@Serializable
data class TerminalStatusInfo(
    @SerialName("api_key") val apiKey: String? = null,
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("transaction_key") val transactionKey: String? = null,
    @SerialName("is_enabled") val isEnabled: Boolean? = null,
    @SerialName("pos_guid") val posGuid: String? = null,
)
