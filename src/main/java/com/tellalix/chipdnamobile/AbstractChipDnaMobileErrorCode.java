/*
 * Base of every error code class. A code is its error string: two codes with the same string are
 * equal, so a code rebuilt from a stored string matches the constant it was saved from.
 */
package com.tellalix.chipdnamobile;

import java.io.Serializable;

public abstract class AbstractChipDnaMobileErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String errorString;
    private String errorDescription;

    protected AbstractChipDnaMobileErrorCode(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    /** The server's message for this code, set when a gateway error is mapped to it; may be null. */
    public String getErrorDescription() {
        return errorDescription;
    }

    void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbstractChipDnaMobileErrorCode
                && errorString.equals(((AbstractChipDnaMobileErrorCode) other).errorString);
    }

    @Override
    public int hashCode() {
        return errorString.hashCode();
    }

    @Override
    public String toString() {
        return errorString;
    }
}
