/*
 * Checked exception for a failed update from the terminal management server.
 */
package com.tellalix.chipdnamobile;

public class TmsUpdateException extends Exception {

    private final ChipDnaMobileErrorCode tmsErrorCode;

    public TmsUpdateException(ChipDnaMobileErrorCode tmsErrorCode) {
        super(tmsErrorCode.getErrorString());
        this.tmsErrorCode = tmsErrorCode;
    }

    public ChipDnaMobileErrorCode getTmsErrorCode() {
        return tmsErrorCode;
    }

    public AbstractChipDnaMobileErrorCode getErrorCode() {
        return tmsErrorCode;
    }
}
