/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each device update event.
 */
package com.tellalix.chipdnamobile;

public interface IDeviceUpdateListener {
    void onDeviceUpdate(Parameters parameters);
}
