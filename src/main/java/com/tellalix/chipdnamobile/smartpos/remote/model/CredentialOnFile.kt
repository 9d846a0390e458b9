/*
 * Wraps an optional transaction reason; when the key is absent, decoding yields null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CredentialOnFile(
    @SerialName("reason")
    val reason: TransactionReason? = null,
)
