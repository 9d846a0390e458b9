/*
 * Holds a receipt decoded from JSON by kotlinx.serialization, with merchant and customer formatted
 * text, structured receipt data and a deprecated shared formatted field.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON lacking any of these snake_case keys still decodes.
 */
@Serializable
data class Receipt(
		// Used for forwards compatibility with old AAIO versions
		@Deprecated(
				message = "Used for forwards compatibility with old AAIO versions, until unsupported"
		)
		@SerialName("formatted_receipt")
		val formattedReceipt: String? = null,
		@SerialName("merchant_formatted_receipt")
		val merchantFormattedReceipt: String? = null,
		@SerialName("customer_formatted_receipt")
		val customerFormattedReceipt: String? = null,
		@SerialName("receipt_data")
		val receiptData: List<ReceiptDataObject>? = null
)
