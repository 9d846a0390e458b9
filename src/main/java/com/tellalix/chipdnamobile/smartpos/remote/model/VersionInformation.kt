/*
 * Serializable model carrying an optional version string.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when the version field is absent.
 */
@Serializable
data class VersionInformation(
    val version: String? = null
)
