/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each process receipt finished event.
 */
package com.tellalix.chipdnamobile;

public interface IProcessReceiptFinishedListener {
    void onProcessReceiptFinishedListener(Parameters parameters);
}
