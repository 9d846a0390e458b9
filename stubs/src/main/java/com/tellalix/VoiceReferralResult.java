/*
 * Stand-in for the gateway library: the outcome of a voice referral. name() is the value on the wire.
 */
package com.tellalix;

public enum VoiceReferralResult {
    Approved, Declined
}
