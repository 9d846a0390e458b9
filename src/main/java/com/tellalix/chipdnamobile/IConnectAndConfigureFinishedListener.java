/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each connect and configure finished event.
 */
package com.tellalix.chipdnamobile;

public interface IConnectAndConfigureFinishedListener {
    void onConnectAndConfigureFinished(Parameters parameters);
}
