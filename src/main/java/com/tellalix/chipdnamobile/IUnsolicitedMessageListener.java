/*
 * Callback that onUnsolicitedMessage hands a TransportResponse outside the normal request flow.
 */
package com.tellalix.chipdnamobile;

interface IUnsolicitedMessageListener {
    void onUnsolicitedMessage(TransportResponse response);
}
