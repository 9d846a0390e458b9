/*
 * What took the card payment: a connected payment device or the phone itself (Tap to Mobile).
 */
package com.tellalix.chipdnamobile;

enum PaymentType {
    PAYMENT_DEVICE,
    TAP_TO_MOBILE
}
