/*
 * Stand-in for the gateway library: the unit of an amount. name() is the value on the wire.
 */
package com.tellalix;

public enum AmountUnit {
    Minor
}
