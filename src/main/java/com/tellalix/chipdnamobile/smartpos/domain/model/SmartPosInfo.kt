/*
 * Holds mutable terminal setup: credentials, pin pad connection details, configuration status and
 * boarded currencies.
 */
package com.tellalix.chipdnamobile.smartpos.domain.model

import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseBoardedCurrency

/**
 * All fields have defaults, so a no-argument instance is unconfigured, requires login, uses legacy
 * currencies and a TCP/IP pin pad on port 0.
 */
data class SmartPosInfo constructor(
    var merchantApiKey: String = "",
    var terminalId: String = "",
    var transactionKey: String = "",
    var applicationIdentifier: String = "",
    var environment: String = "",
    var pinPadName: String = "",
    var pinPadConnectionType: String = "TCPIP_CONNECTION_TYPE",
    var pinPadIpAddress: String = "",
    var pinPadPort: Int = 0,
    var pinPadMacAddress: String = "",

    var loginRequired: Boolean = true,
    var isConfigured: Boolean = false,
    var lastConfigUpdateUtc: String? = null,
    var boardedCurrencies:List<ResponseBoardedCurrency>? = null,
    var usesLegacyCurrencies:Boolean = true
)
