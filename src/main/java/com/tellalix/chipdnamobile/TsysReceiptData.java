/*
 * The receipt of a TSYS merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class TsysReceiptData extends ReceiptData {
    static final String AcquirerGuidLive = "0FD630F1-F29D-4DA9-953F-48F1A09F76B5";
    static final String ProviderGuidLive = "0CB1E29C-658C-4A14-95E6-0AF593BD04CF";
    static final String AcquirerGuidStaging = "8E81973E-0BEC-47B0-B898-D190F9EBDACC";
    static final String ProviderGuidStaging = "6B4CB242-4A23-4596-A217-BEADDBC496CB";

    TsysReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
