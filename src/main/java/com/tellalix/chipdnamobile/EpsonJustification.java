/*
 * Line justification of an ESC/POS printer: the n of ESC a n.
 */
package com.tellalix.chipdnamobile;

enum EpsonJustification {
    Left(0),
    Centre(1),
    Right(2);

    private final int value;

    EpsonJustification(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
