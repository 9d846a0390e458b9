/*
 * Stand-in for the gateway library: whether a credential is stored for the first time. name() is the value on the wire.
 */
package com.tellalix;

public enum TransactionFirstStore {
    True
}
