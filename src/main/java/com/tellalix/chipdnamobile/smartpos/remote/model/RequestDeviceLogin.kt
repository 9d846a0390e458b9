/*
 * Carries a device's login credentials, terminal and transaction identifiers, environment and API
 * level as one serializable record.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input decode as null. Only apiLevel is
 * serialized under a different key, "api_level".
 */
@Serializable
data class RequestDeviceLogin(
    val merchantApiKey:String? = null,
    val userName: String? = null,
    val password: String? = null,
    val terminalId: String? = null,
    val transactionKey: String? = null,
    val environment: String? = null,
    @SerialName("api_level")
    val apiLevel:Int? = null

)
