/*
 * The transaction types a merchant account can be set up for, by the number used in the merchant
 * settings; numbers of no known type give null.
 */
package com.tellalix.chipdnamobile;

class TransactionTypeID {
    static final TransactionTypeID Sale = new TransactionTypeID(1, "Sale");
    static final TransactionTypeID Refund = new TransactionTypeID(2, "Refund");
    static final TransactionTypeID AccountVerification = new TransactionTypeID(3, "AccountVerification");

    private final int id;
    private final String name;

    private TransactionTypeID(int id, String name) {
        this.id = id;
        this.name = name;
    }

    static TransactionTypeID getTransactionTypeIDForInt(int id) {
        for (TransactionTypeID type : new TransactionTypeID[]{Sale, Refund, AccountVerification}) {
            if (type.id == id) return type;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
