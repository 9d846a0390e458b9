package com.tellalix.chipdnamobile.smartpos.domain.model

/**
 * User identity data.
 *
 * @property userId User's unique identifier
 * @property userApiKey User's personal API key
 * @property userTerminalId User's terminal identifier
 * @property userTransactionKey User's transaction key
 * @property paymentsApiKey Bearer token for Payments API calls
 */
data class UserIdentity(
    val userId: Long,
    val userApiKey: String?,
    val userTerminalId: String?,
    val userTransactionKey: String?,
    val paymentsApiKey: String,
    val requestedApiLevel: Int? = null,
)
