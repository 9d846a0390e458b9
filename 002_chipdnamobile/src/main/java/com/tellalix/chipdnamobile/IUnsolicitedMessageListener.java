package com.tellalix.chipdnamobile;

/**
 * An interface implemented by those interested in receiving certain unsolicited messages
 * as they are read by the underlying transport.
 */
public interface IUnsolicitedMessageListener {

    /**
     * Called once per unsolicited message as the transport reads it.
     */
    void onUnsolicitedMessage(UnsolicitedMessage message);

}
