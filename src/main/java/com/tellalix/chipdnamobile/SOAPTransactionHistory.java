/*
 * The SOAP transaction history cache. Nothing in the SDK builds a history, so only
 * dispose(), which drops the cached history after the SOAP settings change, is here.
 */
package com.tellalix.chipdnamobile;

class SOAPTransactionHistory {
    private static SOAPTransactionHistory instance;

    static synchronized void dispose() {
        instance = null;
    }
}
