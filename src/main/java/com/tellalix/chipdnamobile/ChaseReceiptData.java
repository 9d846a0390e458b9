/*
 * The receipt of a Chase merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class ChaseReceiptData extends ReceiptData {
    static final String AcquirerGuidLive = "907A70C3-1012-4037-B64C-E4228C38FB29";
    static final String ProviderGuidLive = "7F150524-34B9-45DF-9E77-69B10F4205B4";
    static final String AcquirerGuidStaging = "C6F87718-6D76-407E-881E-D162AE2EB154";
    static final String ProviderGuidStaging = "EC66A787-95E7-41D1-B731-AF10506BF2EF";

    ChaseReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
