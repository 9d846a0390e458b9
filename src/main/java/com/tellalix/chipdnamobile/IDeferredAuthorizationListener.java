/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each deferred authorization event.
 */
package com.tellalix.chipdnamobile;

public interface IDeferredAuthorizationListener {
    void onDeferredAuthorizationListener(Parameters parameters);
}
