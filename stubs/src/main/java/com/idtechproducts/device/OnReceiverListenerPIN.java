/*
 * Stand-in for the card reader vendor SDK: the callback for data from a reader's keypad.
 */
package com.idtechproducts.device;

public interface OnReceiverListenerPIN {
    void pinpadData(byte[] data);
}
