/*
 * Stand-in for the gateway library: a gateway answer that cannot be read.
 */
package com.tellalix;

public class CardEaseXMLResponseException extends Exception {
    /** The reference of the send whose answer this was. */
    public String operationReference;

    public CardEaseXMLResponseException(String message) {
        super(message);
    }
}
