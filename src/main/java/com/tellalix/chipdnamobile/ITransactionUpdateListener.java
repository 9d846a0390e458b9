/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each transaction update event.
 */
package com.tellalix.chipdnamobile;

public interface ITransactionUpdateListener {
    void onTransactionUpdateListener(Parameters parameters);
}
