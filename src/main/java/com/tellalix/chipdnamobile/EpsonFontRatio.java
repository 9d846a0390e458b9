/*
 * Character font of an ESC/POS printer: the n of ESC M n (font A 12x24, font B 9x17).
 */
package com.tellalix.chipdnamobile;

enum EpsonFontRatio {
    FontA(0),
    FontB(1);

    private final int value;

    EpsonFontRatio(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
