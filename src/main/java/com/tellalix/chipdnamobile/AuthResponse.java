/*
 * The SDK's result of an authorisation (or other transaction request): besides what every
 * RequestResponse holds, the values the card flow reads from the gateway answer - acquirer
 * response code, amount approved, issuer data for the card, verification results, card scheme,
 * masked PAN - and the reason a failed send might be deferred.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ICCTag;
import com.tellalix.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AuthResponse extends RequestResponse {
    /** The cardholder's name as the gateway knows it. */
    static class Cardholder {
        private final String firstName;
        private final String lastName;

        Cardholder(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }

        String getFirstName() { return firstName; }

        String getLastName() { return lastName; }
    }

    /** The processor's error code of a declined answer (see PpErrorCode.allowsOffline). */
    String ppErrorCode;
    boolean onlinePinRequired;
    /** A contactless decline that strong customer authentication may turn round. */
    boolean softDeclined;
    boolean scaRequired;
    private boolean cardDataRequested;
    private Cardholder cardholder;
    private String voiceReferralTelephone;
    private String acquirerResponseCode;
    private String amountApproved;
    private AuthorisationEntity authorisationEntity;
    private List<ICCTag> iccTags = new ArrayList<>();
    private String addressVerificationResult;
    private String zipCodeVerificationResult;
    private String cscVerificationResult;
    private String cardScheme;
    private String maskedPan;
    private String pinBlock;
    private HashMap<String, String> cardTokens = new HashMap<>();
    private DeferredAuthorizationReason deferredAuthorizationReason = DeferredAuthorizationReason.None;

    @Override
    void setCEXResponseDetails(Response response, Currency currency) {
        super.setCEXResponseDetails(response, currency);
        ppErrorCode = response.getProcessorErrorCode();
        onlinePinRequired = response.isOnlinePinRequired();
        softDeclined = response.isSoftDeclined();
        scaRequired = response.isScaRequired();
        cardDataRequested = response.isCardDataRequested();
        voiceReferralTelephone = response.getVoiceReferralTelephone();
        if (response.getCardholderFirstName() != null || response.getCardholderLastName() != null) {
            cardholder = new Cardholder(response.getCardholderFirstName(), response.getCardholderLastName());
        }
        acquirerResponseCode = response.getAcquirerResponseCode();
        amountApproved = response.getAmountAuthorised();
        authorisationEntity = response.getAuthorisationEntity();
        iccTags = response.getICCTags();
        addressVerificationResult = response.getAddressResult();
        zipCodeVerificationResult = response.getZipCodeResult();
        cscVerificationResult = response.getCscResult();
        cardScheme = response.getCardScheme();
        maskedPan = response.getMaskedPAN();
        pinBlock = response.getPinBlock();
        cardTokens = response.getCardTokens();
    }

    String getAcquirerResponseCode() { return acquirerResponseCode; }

    /** Minor units; with a partial approval less than the amount asked for. */
    String getAmountApproved() { return amountApproved; }

    AuthorisationEntity getAuthorisationEntity() { return authorisationEntity; }

    /** Issuer data for the card (0x8A, 0x91, IssuerScriptData ...). */
    List<ICCTag> getIccTags() { return iccTags; }

    boolean hasIssuerScripts() {
        for (ICCTag tag : iccTags) {
            if ("IssuerScriptData".equalsIgnoreCase(tag.getID()) || "0x71".equalsIgnoreCase(tag.getID())
                    || "0x72".equalsIgnoreCase(tag.getID())) {
                return true;
            }
        }
        return false;
    }

    String getAddressVerificationResult() { return addressVerificationResult; }

    String getZipCodeVerificationResult() { return zipCodeVerificationResult; }

    String getCscVerificationResult() { return cscVerificationResult; }

    String getCardScheme() { return cardScheme; }

    String getMaskedPan() { return maskedPan; }

    String getPinBlock() { return pinBlock; }

    HashMap<String, String> getCardTokens() { return cardTokens; }

    boolean getOnlinePinRequired() { return onlinePinRequired; }

    boolean isCardDataRequested() { return cardDataRequested; }

    Cardholder getCardholder() { return cardholder; }

    /** The number to call for a voice referral. */
    String getVoiceReferralTelephone() { return voiceReferralTelephone; }

    DeferredAuthorizationReason getDeferredAuthorizationReason() { return deferredAuthorizationReason; }

    void setPotentialDeferredAuthReason(DeferredAuthorizationReason reason) { this.deferredAuthorizationReason = reason; }
}
