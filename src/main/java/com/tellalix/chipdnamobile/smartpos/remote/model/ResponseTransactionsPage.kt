/*
 * Carries one decoded page of transactions along with its paging counts.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every JSON key is present.
 */
@Serializable
data class ResponseTransactionsPage(
    val page: Int,
    @SerialName("page_size")
    val pageSize: Int,
    @SerialName("total_transactions_count")
    val totalTransactionsCount: Int,
    val transactions: List<Transaction>
)
