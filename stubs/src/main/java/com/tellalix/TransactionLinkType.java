/*
 * Stand-in for the gateway library: how a transaction links to an earlier one. name() is the value on the wire.
 */
package com.tellalix;

public enum TransactionLinkType {
    OnlinePinRequiredInitiator, FallForwardToContactInitiator
}
