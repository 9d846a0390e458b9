/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each transaction finished event.
 */
package com.tellalix.chipdnamobile;

public interface ITransactionFinishedListener {
    void onTransactionFinishedListener(Parameters parameters);
}
