/*
 * The receipt of a US Worldpay (Vantiv) merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class UsWorldpayVantivReceiptData extends UsReceiptData {
    static final String AcquirerGuidLive = "13DEEF86-AB10-41D0-B646-E1F40A097C97";
    static final String ProviderGuidLive = "CA02135E-92B1-43F2-8EDE-0D7AC3BAEA9E";
    static final String AcquirerGuidStaging = "57124242-5051-41CC-917F-9ACAE01F5057";
    static final String ProviderGuidStaging = "7F26144B-9828-4FCD-99A5-4A7BB1FEE08F";

    UsWorldpayVantivReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
