/*
 * Unchecked exception for an operation made on an SDK instance that is no longer the current one.
 */
package com.tellalix.chipdnamobile;

class InvalidInstanceException extends RuntimeException {

    InvalidInstanceException() {
        super();
    }
}
