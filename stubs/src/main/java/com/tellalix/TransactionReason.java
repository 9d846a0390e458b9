/*
 * Stand-in for the gateway library: the reason of a credential-on-file transaction. name() is the value on the wire.
 */
package com.tellalix;

public enum TransactionReason {
    Unscheduled, Installment, Incremental, Resubmission, DelayedCharge, ReAuth, NoShow, Empty
}
