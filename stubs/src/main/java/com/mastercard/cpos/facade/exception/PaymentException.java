/*
 * Stand-in for the tap-to-pay SDK (com.mastercard.cpos): a payment failure with the HTTP-like status
 * the SDK's backend would give.
 */
package com.mastercard.cpos.facade.exception;

public class PaymentException extends Exception {
    private final int statusCode;

    public PaymentException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
