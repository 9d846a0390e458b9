/*
 * Holds one receipt entry for JSON exchange; id and requirementType are @Contextual, so
 * serialization needs their serializers registered at runtime, and label may be null.
 */
package com.tellalix.chipdnamobile.smartpos.remote.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptDataObject(
        @SerialName("id")  @Contextual val id: ReceiptItemEnum,
        @SerialName("requirement_type")  @Contextual val requirementType: ReceiptItemRequirementEnum,
        @SerialName("data")  val data: String,
        @SerialName("label")  val label: String?
)
