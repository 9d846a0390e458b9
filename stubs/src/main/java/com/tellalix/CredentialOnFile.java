/*
 * Stand-in for the gateway library: credential-on-file data of a transaction (who started it,
 * why, the scheme reference of the first transaction, whether the credential is stored now).
 */
package com.tellalix;

import java.io.Serializable;

public class CredentialOnFile implements Serializable {
    private static final long serialVersionUID = 1L;

    final TransactionInitiatedBy initiatedBy;
    final TransactionReason reason;
    final String schemeReference;
    final TransactionFirstStore firstStore;

    public CredentialOnFile(TransactionInitiatedBy initiatedBy, TransactionReason reason, String schemeReference, TransactionFirstStore firstStore) {
        this.initiatedBy = initiatedBy;
        this.reason = reason;
        this.schemeReference = schemeReference;
        this.firstStore = firstStore;
    }
}
