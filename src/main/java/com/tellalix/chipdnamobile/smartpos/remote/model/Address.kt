/*
 * Holds a postal address that kotlinx.serialization maps to and from JSON with snake_case keys.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if address_line_1, city or country is missing, while absent optional keys become
 * null.
 */
@Serializable
data class Address (
    @SerialName("address_line_1")
    val addressLine1:String,
    val city:String,
    val country:String,
    @SerialName("address_line_2")
    val addressLine2:String? = null,
    val state:String? = null,
    @SerialName("post_code")
    val postCode: String? = null,
    @SerialName("zip_code")
    val zipCode: String? = null
        )
