/*
 * Maps a transaction's requested, authorised and tip amounts to snake_case JSON keys as
 * whole-number values.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload missing any key still decodes.
 */
@Serializable
data class TransactionAmounts(
    @SerialName("total_amount_requested") val totalAmountRequested: Long? = null,
    @SerialName("total_amount_authorised") val totalAmountAuthorised: Long? = null,
    @SerialName("tipping") val tipping: Long? = null,
)
