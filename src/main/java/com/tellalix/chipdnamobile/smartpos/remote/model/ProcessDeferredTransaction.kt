/*
 * Holds a processed deferred transaction or its error; either field is null when its JSON key is
 * missing.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProcessDeferredTransaction(

	@SerialName("transaction") val transaction: Transaction? = null,

	@SerialName("process_transaction_error") val processTransactionError: TransactionError? = null

)
