/*
 * How the payment was taken: chip (ICC), magnetic stripe, contactless (Visa's own kernel apart),
 * keyed card number, cash or cheque.
 */
package com.tellalix.chipdnamobile;

enum ProcessTypeEnum {
    ICC,
    MAG,
    CONTACTLESS,
    CONTACTLESS_VISA,
    KEYED,
    CASH,
    CHEQUE
}
