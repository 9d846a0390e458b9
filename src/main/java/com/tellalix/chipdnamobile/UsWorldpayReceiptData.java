/*
 * The receipt of a US Worldpay merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class UsWorldpayReceiptData extends UsReceiptData {
    static final String AcquirerGuidLive = "9BE4BCFC-49B6-4A08-B2E6-CC3ABABCED20";
    static final String ProviderGuidLive = "830E07BC-1E39-4F10-92BD-4ACEFAECBD38";
    static final String AcquirerGuidStaging = "5790F82E-C1D3-4CFF-AA3A-F4D46B0A18E8";
    static final String ProviderGuidStaging = "6BF46C69-7D2C-4F82-AEEA-CBE226E87555";

    UsWorldpayReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
