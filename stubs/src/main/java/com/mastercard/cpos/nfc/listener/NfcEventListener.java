/*
 * Stand-in for the tap-to-pay SDK (com.mastercard.cpos): the NFC listener the app hands to a
 * payment, told when the card comes into and leaves the field.
 */
package com.mastercard.cpos.nfc.listener;

public interface NfcEventListener {
    void onTagDiscovered();

    void onTagLost();
}
