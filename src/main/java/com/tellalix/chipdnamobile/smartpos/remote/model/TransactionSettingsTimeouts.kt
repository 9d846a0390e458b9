/*
 * Serializable timeout settings for a transaction, where a missing card_entry value decodes as
 * null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionSettingsTimeouts(
    @SerialName("card_entry")
    val cardEntry: Int? = null
)
