/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each configuration update event.
 */
package com.tellalix.chipdnamobile;

public interface IConfigurationUpdateListener {
    void onConfigurationUpdateListener(Parameters parameters);
}
