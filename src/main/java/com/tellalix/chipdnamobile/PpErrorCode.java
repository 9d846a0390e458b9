/*
 * Processor error codes of a declined gateway answer. Those that say the processor could not be
 * reached or did not answer allow the transaction to be taken offline or deferred.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class PpErrorCode {
    // processor unavailable, processor timeout, issuer unavailable, system malfunction
    private static final Set<String> OFFLINE_ALLOWED = new HashSet<>(Arrays.asList("91", "96", "PP-TIMEOUT", "PP-UNAVAILABLE"));

    static boolean allowsOffline(String ppErrorCode) {
        return ppErrorCode != null && OFFLINE_ALLOWED.contains(ppErrorCode.trim().toUpperCase());
    }
}
