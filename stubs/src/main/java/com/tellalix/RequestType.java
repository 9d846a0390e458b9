/*
 * Stand-in for the gateway library: the gateway message types. name() is the value on the wire.
 */
package com.tellalix;

public enum RequestType {
    Auth, PreAuth, Refund, Conf, PartialConfirm, Void, Offline, DeferredAuth, VoiceReferralNotification, Query, Test, Event
}
