/*
 * Where a receipt for email or SMS is produced: on the device, centrally by the server, both, or
 * neither.
 */
package com.tellalix.chipdnamobile;

enum ReceiptSourceEnum {
    Neither,
    Device,
    Central,
    Both
}
