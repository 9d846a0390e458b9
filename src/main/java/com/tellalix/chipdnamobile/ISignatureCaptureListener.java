/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each signature capture event.
 */
package com.tellalix.chipdnamobile;

public interface ISignatureCaptureListener {
    void onSignatureCapture(Parameters parameters);
}
