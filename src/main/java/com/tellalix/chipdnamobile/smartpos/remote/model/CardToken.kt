/*
 * Carries a card token as three serialized strings (algorithm, key and value), each under its
 * same-named JSON key.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import android.annotation.SuppressLint
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class CardToken(
    @SerialName("algorithm") @Required val algorithm: String,
    @SerialName("key") @Required val key: String,
    @SerialName("value") @Required val value: String,
)
