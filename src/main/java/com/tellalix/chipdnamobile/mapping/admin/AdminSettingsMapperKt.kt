/*
 * Gives the admin mappers a text form for boolean flags: parsing accepts True or False in any
 * case, and writing always emits the capitalised form.
 */
@file:JvmName("AdminSettingsMapperKt")

package com.tellalix.chipdnamobile.mapping.admin

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.InvalidParameterValueException

@Throws(InvalidParameterValueException::class)
fun Parameters.getFlagOrNull(key: String): Boolean? {
    // A missing key yields null and "TRUE" parses as true, while "1" throws with the key attached.
    return getValue(key)
        ?.let { value ->
            when {
                value.equals("True", true) -> true
                value.equals("False", true) -> false
                else -> throw InvalidParameterValueException(key, "Parameter '$key' must be True or False")
            }
        }
}

fun Boolean.toParameterValue(): String {
    return if (this)
        "True"
    else
        "False"
}
