/*
 * Why an authorisation that failed online might be deferred: the connection could not be made, the
 * request may have reached the gateway without an answer, or the processor failed to process it.
 */
package com.tellalix.chipdnamobile;

enum DeferredAuthorizationReason {
    None,
    ConnectionFailed,
    CommunicationFailed,
    ProcessingFailed
}
