/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each force acceptance event.
 */
package com.tellalix.chipdnamobile;

public interface IForceAcceptanceListener {
    void onForceAcceptance(Parameters parameters);
}
