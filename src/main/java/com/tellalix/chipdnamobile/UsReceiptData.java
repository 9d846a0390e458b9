/*
 * Base of the US acquirers' receipts: ReceiptData counts a declined signature as a cardholder
 * verification only on receipts that are not a UsReceiptData.
 */
package com.tellalix.chipdnamobile;

abstract class UsReceiptData extends ReceiptData {
    UsReceiptData(TransactionDetails details, boolean isLinkedRefund) {
        super(details, isLinkedRefund);
    }
}
