/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each voice referral event.
 */
package com.tellalix.chipdnamobile;

public interface IVoiceReferralListener {
    void onVoiceReferral(Parameters parameters);
}
