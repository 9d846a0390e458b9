/*
 * Error codes an ID TECH reader puts in the first byte of tag DFEE02 after a failed contactless
 * read; IdTechListener compares them with that byte. The byte values are not known from the
 * code: each constant holds a value outside the byte range, so no comparison matches and the
 * listener takes its plain interface-reset path instead of a guessed branch.
 */
package com.tellalix.chipdnamobile;

enum IdTechContactlessErrorCode {
    CARD_RETURNED_ERROR_STATUS(0x100), // value not known from the code
    UNSUPPORTED_CARD(0x101), // value not known from the code
    CARD_GENERATED_AAC(0x102); // value not known from the code

    private final int value;

    IdTechContactlessErrorCode(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
