/*
 * Whether a receipt field must be printed (Mandatory) or may be left out (Optional).
 */
package com.tellalix.chipdnamobile;

enum ReceiptFieldInclusion {
    Mandatory,
    Optional
}
