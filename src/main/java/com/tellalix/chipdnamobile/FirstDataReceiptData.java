/*
 * The receipt of a First Data merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class FirstDataReceiptData extends ReceiptData {
    static final String AcquirerGuidLive = "6513270E-269E-4D37-B2A7-4DE452E6B438";
    static final String ProviderGuidLive = "D23F0824-128B-4F33-8C5C-7FD0A6A3A450";
    static final String AcquirerGuidStaging = "9531985D-5D9D-49F8-9818-E811892F902B";
    static final String ProviderGuidStaging = "36F675CC-81E7-4EF5-A8E2-5D940ED90475";

    FirstDataReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
