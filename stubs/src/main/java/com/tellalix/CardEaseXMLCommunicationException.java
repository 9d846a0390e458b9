/*
 * Stand-in for the gateway library: a send that failed on the way. When the request may have
 * reached the server, recoveryAction is Void and operationReference names the send, so the
 * caller can void it later by that reference; otherwise recoveryAction is None.
 */
package com.tellalix;

public class CardEaseXMLCommunicationException extends Exception {
    public String operationReference;
    public RecoveryAction recoveryAction = RecoveryAction.None;

    public CardEaseXMLCommunicationException(String message) {
        super(message);
    }

    CardEaseXMLCommunicationException(String message, Throwable cause, String operationReference, RecoveryAction recoveryAction) {
        super(message, cause);
        this.operationReference = operationReference;
        this.recoveryAction = recoveryAction;
    }
}
