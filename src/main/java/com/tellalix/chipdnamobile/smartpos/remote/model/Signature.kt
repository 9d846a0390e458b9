/*
 * Models a captured signature as a data string paired with its format, serialized under the names
 * "data" and "signature_format".
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Signature(
    /**
     * The captured signature data.
     */
    @SerialName("data") val data: String,

    /**
     * The format of the `data` field.
     */
    @SerialName("signature_format") val signatureFormat: SignatureFormat
) {
    /**
     * Signature format enumeration.
     */
    @Serializable
    enum class SignatureFormat(val value: String) {
        /**
         * PNG is the only format; it serializes as "png", and its value property holds the same
         * string.
         */
        @SerialName("png") png("png");
    }
}
