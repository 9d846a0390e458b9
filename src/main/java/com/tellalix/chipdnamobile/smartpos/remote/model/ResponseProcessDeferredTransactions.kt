/*
 * Decodes a JSON object whose process_deferred_transactions array becomes a list of
 * ProcessDeferredTransaction values.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list has no default, so decoding fails when the JSON omits that key.
 */
@Serializable
data class ResponseProcessDeferredTransactions(
    @SerialName("process_deferred_transactions")
    val processDeferredTransactions: List<ProcessDeferredTransaction>,
)
