/*
 * Checked exception for a transaction that can't go on, carrying a TransactionErrorCode.
 */
package com.tellalix.chipdnamobile;

public class TransactionException extends Exception {

    private final TransactionErrorCode transactionErrorCode;

    public TransactionException(TransactionErrorCode transactionErrorCode) {
        super(transactionErrorCode.getErrorString());
        this.transactionErrorCode = transactionErrorCode;
    }

    public TransactionErrorCode getTransactionErrorCode() {
        return transactionErrorCode;
    }

    public AbstractChipDnaMobileErrorCode getErrorCode() {
        return transactionErrorCode;
    }
}
