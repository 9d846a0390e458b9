/*
 * The receipt of a Global Payments merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class GlobalReceiptData extends ReceiptData {
    static final String AcquirerGuidLive = "92276658-1E27-41C0-8A6A-63EC24EDE6A4";
    static final String ProviderGuidLive = "AE97BA94-D0ED-482F-8F6D-05584EF8AA38";
    static final String AcquirerGuidStaging = "923A7369-94E3-4F91-9A61-DBE22E44158B";
    static final String ProviderGuidStaging = "18F135D2-5F55-4203-B018-50C5A38FD547";

    GlobalReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
