/*
 * The SDK's outcome of a gateway request: Empty until an answer is mapped (and for a request that
 * got no usable answer), then Approved, Declined, PartialApproval or VoiceReferralRequired.
 */
package com.tellalix.chipdnamobile;

enum OnlineResult {
    Empty,
    Approved,
    Declined,
    PartialApproval,
    VoiceReferralRequired
}
