/*
 * The state of a finished transaction as reported to the app: committed, not yet committed, waiting
 * to be voided, voided, or authorised later (deferred authorisation).
 */
package com.tellalix.chipdnamobile;

enum TransactionStateEnum {
    Committed,
    UnCommitted,
    UnCommittedVoid,
    Void,
    DelayedAuth
}
