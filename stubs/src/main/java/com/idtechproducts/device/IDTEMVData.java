/*
 * Stand-in for the card reader vendor SDK: the outcome of one step of an EMV transaction
 * handed to OnReceiverListener.emvTransactionData, with only the members the SDK's callers use.
 */
package com.idtechproducts.device;

import java.util.HashMap;
import java.util.Map;

public class IDTEMVData {
    /** The step's result code (2: go online before authorisation, approved after it; 3: declined; 8: timeout; 16: card inserted). */
    public int result;
    /** The card read as magstripe data, or the interface details of an EMV read. */
    public IDTMSRData msr_cardData = new IDTMSRData();
    /** Tags of the card and the reader, keyed by upper-case hex tag id. */
    public Map<String, byte[]> unencryptedTags = new HashMap<>();
}
