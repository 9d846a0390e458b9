/*
 * Stand-in for the card reader vendor SDK: the result of a magstripe or contactless
 * read handed to OnReceiverListener, with only the members the SDK's callers use.
 */
package com.idtechproducts.device;

import java.util.HashMap;
import java.util.Map;

public class IDTMSRData {
    /** 0 for a good read; other values are the reader's error codes. */
    public int result;
    /** True when the card was read without contact. */
    public boolean isCTLS;
    /** Tags read from the card, keyed by upper-case hex tag id. */
    public Map<String, byte[]> unencryptedTags = new HashMap<>();
    /** Clear track 2 of a swiped card, without sentinels; null when none was read. */
    public String track2;
}
