/*
 * The kinds of transaction the SDK starts: a sale, a refund, or an account verification.
 */
package com.tellalix.chipdnamobile;

enum TransactionTypeEnum {
    SALE,
    REFUND,
    ACCOUNT_VERIFICATION
}
