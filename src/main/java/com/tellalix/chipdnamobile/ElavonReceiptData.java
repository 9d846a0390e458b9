/*
 * The receipt of an Elavon merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class ElavonReceiptData extends ReceiptData {
    static final String AcquirerGuidLive = "6B0D549B-6F03-475A-9600-A35A099950D8";
    static final String ProviderGuidLive = "8D116ECE-1738-47D9-BD9C-172411E20B8F";
    static final String AcquirerGuidStaging = "90C192CF-D3AC-44AF-8F21-DDB66CAD4A26";
    static final String ProviderGuidStaging = "A170B338-3926-4059-B28C-105D1FB17C23";

    ElavonReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
