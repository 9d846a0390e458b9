/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each tms update event.
 */
package com.tellalix.chipdnamobile;

public interface ITmsUpdateListener {
    void onTmsUpdate(Parameters parameters);
}
