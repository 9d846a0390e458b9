/*
 * Base failure type for parameter mapping; it is open so that specific errors such as
 * InvalidParameterValueException can extend it.
 */
package com.tellalix.chipdnamobile.mapping.core

open class MappingException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
