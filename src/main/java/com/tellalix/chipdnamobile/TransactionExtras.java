/*
 * Extra data a transaction may carry beyond its parameters; PinPad starts each transaction and
 * card read with a new, empty one.
 */
package com.tellalix.chipdnamobile;

class TransactionExtras {
}
