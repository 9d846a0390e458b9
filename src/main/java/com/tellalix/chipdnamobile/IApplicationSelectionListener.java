/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each application selection event.
 */
package com.tellalix.chipdnamobile;

public interface IApplicationSelectionListener {
    void onApplicationSelection(Parameters parameters);
}
