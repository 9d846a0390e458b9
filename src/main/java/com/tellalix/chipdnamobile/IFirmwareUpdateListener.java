/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each firmware update event.
 */
package com.tellalix.chipdnamobile;

public interface IFirmwareUpdateListener {
    void onFirmwareUpdate(Parameters parameters);
}
