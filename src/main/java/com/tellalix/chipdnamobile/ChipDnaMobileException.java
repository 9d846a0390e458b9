/*
 * Checked exception for failures of the SDK itself, carrying a ChipDnaMobileErrorCode.
 */
package com.tellalix.chipdnamobile;

/**
 * Checked exception whose message is the code's error string, so a null code fails at
 * construction; both getters return the one stored code, one as the concrete type and one as
 * AbstractChipDnaMobileErrorCode.
 */
public class ChipDnaMobileException extends Exception {

    final ChipDnaMobileErrorCode chipDnaMobileErrorCode;

    public ChipDnaMobileException(ChipDnaMobileErrorCode chipDnaMobileErrorCode) {
        super(chipDnaMobileErrorCode.getErrorString());
        this.chipDnaMobileErrorCode = chipDnaMobileErrorCode;
    }

    public ChipDnaMobileErrorCode getChipDnaMobileErrorCode() {
        return chipDnaMobileErrorCode;
    }

    public AbstractChipDnaMobileErrorCode getErrorCode() {
        return chipDnaMobileErrorCode;
    }
}
