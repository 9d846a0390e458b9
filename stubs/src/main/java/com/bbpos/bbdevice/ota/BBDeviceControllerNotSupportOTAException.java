/*
 * Stand-in for the card reader vendor's OTA SDK exception BBDeviceControllerNotSupportOTAException (com.bbpos.bbdevice.ota).
 */
package com.bbpos.bbdevice.ota;

public class BBDeviceControllerNotSupportOTAException extends Exception {
    public BBDeviceControllerNotSupportOTAException(String message) {
        super(message);
    }
}
