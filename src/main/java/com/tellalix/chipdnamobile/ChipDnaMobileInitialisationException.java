/*
 * Unchecked exception thrown when the SDK, or a store it needs, is used before it is initialised.
 */
package com.tellalix.chipdnamobile;

public class ChipDnaMobileInitialisationException extends RuntimeException {

    public ChipDnaMobileInitialisationException(String message) {
        super(message);
    }
}
