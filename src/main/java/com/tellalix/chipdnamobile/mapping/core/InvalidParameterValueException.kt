/*
 * Signals a malformed parameter value and keeps the offending key, so callers can tell which entry
 * failed.
 */
package com.tellalix.chipdnamobile.mapping.core

class InvalidParameterValueException(val key: String, message: String) : MappingException(message)
