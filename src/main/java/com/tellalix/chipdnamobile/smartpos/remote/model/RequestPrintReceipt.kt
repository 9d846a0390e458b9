/*
 * Request body holding optional receipt text, which decodes to null when omitted.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestPrintReceipt (
    val text: String? = null,
)
