/*
 * Stand-in for the card reader vendor's OTA SDK exception NoInternetConnectionException (com.bbpos.bbdevice.ota).
 */
package com.bbpos.bbdevice.ota;

public class NoInternetConnectionException extends Exception {
    public NoInternetConnectionException(String message) {
        super(message);
    }
}
