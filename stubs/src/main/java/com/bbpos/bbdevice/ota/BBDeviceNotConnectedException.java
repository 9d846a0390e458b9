/*
 * Stand-in for the card reader vendor's OTA SDK exception BBDeviceNotConnectedException (com.bbpos.bbdevice.ota).
 */
package com.bbpos.bbdevice.ota;

public class BBDeviceNotConnectedException extends Exception {
    public BBDeviceNotConnectedException(String message) {
        super(message);
    }
}
