/*
 * Stand-in for the card reader vendor's OTA SDK exception BBDeviceControllerNotSetException (com.bbpos.bbdevice.ota).
 */
package com.bbpos.bbdevice.ota;

public class BBDeviceControllerNotSetException extends Exception {
    public BBDeviceControllerNotSetException(String message) {
        super(message);
    }
}
