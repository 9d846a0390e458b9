/*
 * How a transaction is paid: by card, in cash or by cheque.
 */
package com.tellalix.chipdnamobile;

enum PaymentMethod {
    Card,
    Cash,
    Cheque
}
