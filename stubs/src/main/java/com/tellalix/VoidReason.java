/*
 * Stand-in for the gateway library: why a transaction is voided. name() is the value on the wire.
 */
package com.tellalix;

public enum VoidReason {
    TransactionFailure
}
