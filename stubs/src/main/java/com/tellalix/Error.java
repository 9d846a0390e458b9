/*
 * Stand-in for the gateway library: one error of a gateway answer, its code and message.
 */
package com.tellalix;

public class Error {
    private final ErrorCode code;
    private final String message;

    Error(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
