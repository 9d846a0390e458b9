/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each verify id event.
 */
package com.tellalix.chipdnamobile;

public interface IVerifyIdListener {
    void onVerifyId(Parameters parameters);
}
