/*
 * Builds one shared kotlinx.serialization Json instance for Bluetooth messages. It is created on
 * first access of json and reused after that. It tolerates unknown keys, writes default values,
 * leaves out null properties, and resolves OffsetDateTime and UUID through contextual adapters.
 */
package com.tellalix.chipdnamobile.smartpos.utils

import com.tellalix.chipdnamobile.smartpos.remote.api.adapter.OffsetDateTimeAdapter
import com.tellalix.chipdnamobile.smartpos.remote.api.adapter.UUIDAdapter
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Utilities for Bluetooth JSON serialization operations.
 *
 * Uses shared serializers from the remote API module.
 */
internal object BluetoothJsonUtils {

    /**
     * Shared JSON configuration for Bluetooth message serialization.
     *
     * Configuration:
     * - ignoreUnknownKeys: Forward compatibility with new fields
     * - serializersModule: Uses shared serializers from remote/api/adapter for OffsetDateTime and UUID
     */
    val json: Json by lazy {
        // The lazy delegate runs this builder only once, so every caller shares the same
        // configuration object.
        Json {
            ignoreUnknownKeys = true
            // Always write properties that hold their default values
            encodeDefaults = true
            // Reduce payload size by not sending null fields
            explicitNulls = false
            serializersModule = SerializersModule {
                // Because these are contextual registrations, the adapters apply where a property
                // of that type is marked for contextual serialization.
                contextual(OffsetDateTime::class, OffsetDateTimeAdapter)
                contextual(UUID::class, UUIDAdapter)
            }
        }
    }
}
