/*
 * Maps any string to null; its Nothing? return fits any nullable mapper type.
 */
package com.tellalix.chipdnamobile.smartpos.domain.repository

private object NullMapper : (String) -> Nothing? {
    override fun invoke(p1: String) = null
}
