/*
 * Checked exception for a setting whose text is not in the expected format.
 */
package com.tellalix.chipdnamobile;

class ChipDnaMobileFormatException extends Exception {

    ChipDnaMobileFormatException() {
        super();
    }

    ChipDnaMobileFormatException(String message) {
        super(message);
    }
}
