/*
 * Stand-in for the gateway library: a link from a transaction to an earlier one, by its GUID.
 */
package com.tellalix;

import java.io.Serializable;

public class TransactionLink implements Serializable {
    private static final long serialVersionUID = 1L;

    String guid;
    TransactionLinkType type;

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTransactionLinkType(TransactionLinkType type) {
        this.type = type;
    }
}
