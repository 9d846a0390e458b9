/*
 * Request body for reading card details; currency and timeouts are both optional and default to
 * null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestGetCardDetails (
    val currency: Currency? = null,
    val timeouts: TransactionSettingsTimeouts? = null
)
