/*
 * Serializable body for continuing a transaction, carrying an optional operator_pin that defaults
 * to null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestTransactionContinue(
    @SerialName("operator_pin")
    val operatorPin: String? = null,
)
