/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each partial approval event.
 */
package com.tellalix.chipdnamobile;

public interface IPartialApprovalListener {
    void onPartialApproval(Parameters parameters);
}
