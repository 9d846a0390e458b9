/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each available pin pads event.
 */
package com.tellalix.chipdnamobile;

public interface IAvailablePinPadsListener {
    void onAvailablePinPads(Parameters parameters);
}
