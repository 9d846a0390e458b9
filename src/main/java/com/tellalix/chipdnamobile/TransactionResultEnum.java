/*
 * The outcome of a transaction: approved, declined, or approved for part of the amount.
 */
package com.tellalix.chipdnamobile;

enum TransactionResultEnum {
    Approved,
    Declined,
    PartialApproval
}
