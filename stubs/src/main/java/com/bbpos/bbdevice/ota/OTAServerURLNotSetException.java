/*
 * Stand-in for the card reader vendor's OTA SDK exception OTAServerURLNotSetException (com.bbpos.bbdevice.ota).
 */
package com.bbpos.bbdevice.ota;

public class OTAServerURLNotSetException extends Exception {
    public OTAServerURLNotSetException(String message) {
        super(message);
    }
}
