/*
 * Listener that an app registers with ChipDnaMobile; it is called when the SDK needs a live Activity (Tap to Mobile).
 */
package com.tellalix.chipdnamobile;

public interface IRequestActivityListener {
    void onRequestActivity();
}
