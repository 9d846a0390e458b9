/*
 * Stand-in for the tap-to-pay SDK (com.mastercard.cpos): one event of a payment. Progress events carry
 * only a user-interface message ID; the last one also carries the outcome and the card's data.
 */
package com.mastercard.cpos.facade.model;

import java.util.Map;

public class PaymentOutcomeResponse {
    public String uirdMessageID, transactionOutcome, transactionId, authorizationCode, authorizationResponseCode;
    public byte[] authorizedAmount;
    public String cardBrandName, maskedCardNumber, externalReferenceId, message, issuer;
    public Map<String, Object> partnerDataMap;
    public String applicationPreferredName, applicationIdentifier, applicationCryptogram,
            applicationTransactionCounter, terminalVerificationResults, issuerApplicationData,
            applicationPANSequenceNumber, cvmAction;

    public PaymentOutcomeResponse(String uirdMessageID) { this.uirdMessageID = uirdMessageID; }

    public String getUirdMessageID() { return uirdMessageID; }
    public String getTransactionOutcome() { return transactionOutcome; }
    public String getTransactionId() { return transactionId; }
    public byte[] getAuthorizedAmount() { return authorizedAmount; }
    public String getAuthorizationCode() { return authorizationCode; }
    public String getAuthorizationResponseCode() { return authorizationResponseCode; }
    public String getCardBrandName() { return cardBrandName; }
    public String getMaskedCardNumber() { return maskedCardNumber; }
    public String getExternalReferenceId() { return externalReferenceId; }
    public String getMessage() { return message; }
    public String getIssuer() { return issuer; }
    public Map<String, Object> getPartnerDataMap() { return partnerDataMap; }
    public String getApplicationPreferredName() { return applicationPreferredName; }
    public String getApplicationIdentifier() { return applicationIdentifier; }
    public String getApplicationCryptogram() { return applicationCryptogram; }
    public String getApplicationTransactionCounter() { return applicationTransactionCounter; }
    public String getTerminalVerificationResults() { return terminalVerificationResults; }
    public String getIssuerApplicationData() { return issuerApplicationData; }
    public String getApplicationPANSequenceNumber() { return applicationPANSequenceNumber; }
    public String getCvmAction() { return cvmAction; }
}
