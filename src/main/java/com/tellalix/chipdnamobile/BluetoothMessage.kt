/*
 * Holds a serializable message record with an id, a type, optional request-style fields (method,
 * endpoint, headers, body) and optional response-style fields (status code, error).
 */
package com.tellalix.chipdnamobile

import kotlinx.serialization.Serializable

/**
 * Any field left out defaults to null, and timestamp defaults to the current epoch milliseconds
 * when each instance is built without one.
 */
@Serializable
data class BluetoothMessage(
    val id: String,
    val type: MessageType,
    val method: HttpMethod? = null,
    val endpoint: String? = null,
    val headers: Map<String, String>? = null,
    val body: String? = null,
    val statusCode: Int? = null,
    val error: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
