/*
 * Stand-in for the gateway library: a request that cannot be built or serialised.
 */
package com.tellalix;

public class CardEaseXMLRequestException extends Exception {
    /** The reference of the send this failure belongs to, null before any send. */
    public String operationReference;

    public CardEaseXMLRequestException(String message) {
        super(message);
    }
}
