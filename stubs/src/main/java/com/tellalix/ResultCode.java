/*
 * Stand-in for the gateway library: the gateway result of a request. name() is the value on the wire.
 */
package com.tellalix;

public enum ResultCode {
    Approved, Declined, Empty, PartialApproval, VoiceReferralRequired, TestOK
}
