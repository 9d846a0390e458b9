/*
 * Decodes a Transaction from raw JSON after filtering its receipt.receipt_data array, so items
 * whose id or requirement_type matches no known enum value are dropped instead of failing the
 * whole decode. parseTransactionWithFlexibleReceipt parses the text into a JsonElement tree and
 * swaps the receipt object for the filtered copy built by processReceiptData. It then decodes the
 * rebuilt tree with the standard Transaction serializer. A failure on one item only drops that
 * item, while any other failure is logged and yields null.
 */
package com.tellalix.chipdnamobile.smartpos.utils

import com.tellalix.chipdnamobile.smartpos.remote.model.ReceiptItemEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.ReceiptItemRequirementEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.Transaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import timber.log.Timber

/**
 * Flexible parser for receipt data that handles unknown enum values gracefully.
 *
 * When new values are added to [ReceiptItemEnum] or [ReceiptItemRequirementEnum] on the server,
 * older client versions won't fail during deserialization - they'll skip unknown items
 * and log warnings for debugging version mismatches.
 *
 * This ensures compatibility with receipts that may contain:
 * - Unknown receipt_item enum IDs
 * - Unknown receipt_item requirement_type values
 *
 * Receipt structure:
 * receipt: {
 *   receipt_data: [
 *     { id: "...", requirement_type: "...", ... },
 *     ...
 *   ]
 * }
 */
internal object FlexibleReceiptParser {

    /**
     * Parses a [Transaction] from JSON with flexible receipt handling.
     *
     * Two-phase parsing approach:
     * 1. Pre-process JSON: strip unknown enum items from the receipt's receipt_data array
     * 2. Parse cleaned JSON into [Transaction] normally
     *
     * This ensures:
     * - Unknown receipt items are gracefully skipped with version warnings
     * - The rest of the transaction parses normally
     * - [Transaction] and its nested objects can still use strict deserialization
     *
     * @param jsonString The raw JSON string
     * @param json The serialization configuration to use for parsing
     * @return The parsed [Transaction], or null if parsing fails completely
     */
    fun parseTransactionWithFlexibleReceipt(jsonString: String, json: Json): Transaction? {
        return try {
            // Parse JSON into mutable structure for pre-processing
            val jsonElement = json.parseToJsonElement(jsonString)
            // jsonObject throws if the root is not an object, such as a top-level array, and the
            // catch turns that into null. The mutable copy lets the receipt entry be replaced.
            val jsonObject = jsonElement.jsonObject.toMutableMap()

            // Pre-process receipt data to remove unknown enums, then parse normally
            (jsonObject["receipt"] as? JsonObject)?.let { receiptObj ->
                if (receiptObj.containsKey("receipt_data")) {
                    // A receipt without a receipt_data key is passed through unchanged.
                    jsonObject["receipt"] = processReceiptData(receiptObj, json)
                }
            }

            // Parse the cleaned JSON using the standard serializer
            json.decodeFromJsonElement(Transaction.serializer(), JsonObject(jsonObject))
        } catch (e: Exception) {
            // This catch also covers strict decode errors inside Transaction, so a receipt that
            // survives filtering can still produce null.
            Timber.e("Failed to parse transaction with flexible receipt handling: ${e.message}")
            null
        }
    }

    /**
     * Pre-processes the receipt JSON to remove items with unknown enum values.
     * Items with recognized enum values are preserved as raw JSON elements.
     */
    private fun processReceiptData(
        receiptObj: JsonObject,
        json: Json
    ): JsonElement {
        // Copying the map keeps every other receipt field and replaces only receipt_data.
        val receiptMap = receiptObj.toMutableMap()

        // If receipt_data is present but not an array, jsonArray throws here, outside the per-item
        // try, so the whole transaction parse returns null.
        receiptObj["receipt_data"]?.jsonArray?.let { dataArray ->
            val validItems = dataArray.mapIndexedNotNull { index, element ->
                try {
                    // A non-object item throws at this point, and the catch below drops just that
                    // item.
                    val itemObj = element.jsonObject

                    // Look up id - null for unknown values
                    val idStr = itemObj["id"]?.jsonPrimitive?.content
                    // Lookup is a linear scan matching on each entry's value. A missing id gives a
                    // null idStr, so knownId is null and the item is dropped.
                    val knownId = idStr?.let { id ->
                        ReceiptItemEnum.entries.firstOrNull { it.value == id }
                    }

                    // Look up requirement_type - null for unknown values
                    val reqStr = itemObj["requirement_type"]?.jsonPrimitive?.content
                    val knownReq = reqStr?.let { req ->
                        ReceiptItemRequirementEnum.entries.firstOrNull { it.value == req }
                    }

                    // Keep only items where BOTH id and requirement_type are known
                    if (knownId != null && knownReq != null) {
                        // The original element is kept untouched, so its other fields reach the
                        // Transaction decoder as sent.
                        element
                    } else {
                        // Log warning for version mismatch on either field
                        if (knownId == null) {
                            // Both warnings can fire for the same item when neither field is
                            // recognised.
                            Timber.w(
                                "Skipping receipt item at index %d due to unknown id: '%s'. " +
                                    "This may indicate a server-client version mismatch.",
                                index, idStr
                            )
                        }
                        if (knownReq == null) {
                            Timber.w(
                                "Skipping receipt item at index %d due to unknown requirement_type: '%s'",
                                index, reqStr
                            )
                        }
                        null
                    }
                } catch (e: Exception) {
                    // This catches items that are not objects, and id or requirement_type values
                    // that are arrays or objects instead of primitives.
                    Timber.w("Error processing receipt item at index $index: ${e.message}")
                    null
                }
            }.let { JsonArray(it) }

            // For example, five items with one unknown requirement_type log "kept 4 of 5".
            Timber.i(
                "Processed receipt data: kept %d of %d items",
                validItems.size,
                dataArray.size
            )

            // Kept items stay in their original order. If every item is dropped, the array is
            // empty rather than absent.
            receiptMap["receipt_data"] = validItems
        }

        return JsonObject(receiptMap)
    }
}
