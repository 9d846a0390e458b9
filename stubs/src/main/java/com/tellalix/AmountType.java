/*
 * Stand-in for the gateway library: whether an amount is final. name() is the value on the wire.
 */
package com.tellalix;

public enum AmountType {
    Actual, Estimate, Unknown
}
