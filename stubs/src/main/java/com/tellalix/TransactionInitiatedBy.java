/*
 * Stand-in for the gateway library: who starts a credential-on-file transaction. name() is the value on the wire.
 */
package com.tellalix;

public enum TransactionInitiatedBy {
    CardHolder
}
