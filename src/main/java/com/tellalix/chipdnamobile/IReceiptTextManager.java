/*
 * Supplies each label and phrase a receipt needs as a separate string. The getters cover
 * transaction types and amounts, verification methods, outcomes, reference and merchant labels,
 * copy headings and closing text, so layout code holds no fixed wording.
 */
package com.tellalix.chipdnamobile;

interface IReceiptTextManager {
    String getCardText();

    String getSaleText();
    String getRefundText();
    String getAccountVerificationText();
    String getCashText();
    String getChequeText();
    String getContactlessText();
    String getGratuityText();
    String getTotalText();
    String getPartialAmountAuthorisedText();

    String getNoCardholderVerificationText();
    String getPINAndSignatureVerifiedText();
    String getPINVerifiedText();
    String getSignatureVerifiedText();
    String getConsumerDeviceVerificationText();

    String getApprovedText();
    String getPartialApprovalText();
    String getDeclinedText();

    String getReferenceText();

    String getMerchantText();

    String getRetentionReminderString();

    String getPleaseSignBelowText();
    String getPleaseDebitText();
    String getPleaseCreditText();

    String getReceiptText();
    String getAuthCodeText();
    String getPanSequenceNoText();
    String getTacDefaultText();
    String getTacDenialText();
    String getTacOnlineText();
    String getReceiptFromText();
    String getAvailableOfflineSpendingAmountText();
    String getMerchantCopyText();
    String getCustomerCopyText();

    /**
     * These two getters, getRefundPolicy and getTrailerLines, do not follow the Text naming used
     * by the others.
     */
    String getRefundPolicy();
    String getTrailerLines();
}
