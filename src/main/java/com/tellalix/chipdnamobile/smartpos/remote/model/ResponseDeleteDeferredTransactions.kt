/*
 * Decodes a JSON body whose "delete_deferred_transactions" key holds a list of
 * DeleteDeferredTransaction entries.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list has no default, so decoding fails when that key is missing.
 */
@Serializable
data class ResponseDeleteDeferredTransactions(
    @SerialName("delete_deferred_transactions") val deleteDeferredTransactions: List<DeleteDeferredTransaction>
)
