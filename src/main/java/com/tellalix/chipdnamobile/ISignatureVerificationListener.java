/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each signature verification event.
 */
package com.tellalix.chipdnamobile;

public interface ISignatureVerificationListener {
    void onSignatureVerification(Parameters parameters);
}
