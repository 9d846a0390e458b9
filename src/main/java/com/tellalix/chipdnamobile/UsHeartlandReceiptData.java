/*
 * The receipt of a US Heartland merchant account, chosen by ReceiptData.getReceiptData when the account's
 * acquirer and provider GUIDs match the live or the staging pair below (made-up GUIDs: the real
 * ones are not in the sources).
 */
package com.tellalix.chipdnamobile;

class UsHeartlandReceiptData extends UsReceiptData {
    static final String AcquirerGuidLive = "3F98E277-4CBD-47AD-9C90-A9587403E430";
    static final String ProviderGuidLive = "C7A2EA20-B2F1-4C94-AE05-319ACB5C7427";
    static final String AcquirerGuidStaging = "4CDD2055-930D-4EAF-94F4-733F3E7D1BFB";
    static final String ProviderGuidStaging = "57EE05CD-E009-42C7-BEBF-F20686734721";

    UsHeartlandReceiptData(TransactionDetails details) {
        super(details, false);
    }
}
