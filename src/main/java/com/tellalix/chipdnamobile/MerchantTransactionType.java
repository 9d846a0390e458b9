/*
 * A transaction type a merchant account allows, by its numeric TransactionTypeID.
 */
package com.tellalix.chipdnamobile;

class MerchantTransactionType {
    private final int transactionTypeId;

    MerchantTransactionType(int transactionTypeId) {
        this.transactionTypeId = transactionTypeId;
    }

    int getTransactionTypeId() {
        return transactionTypeId;
    }
}
