/*
 * What is still needed to complete a transaction later, kept with its register entry: the kind of
 * request to send (confirmation, void, offline or deferred authorisation, voice referral, delayed
 * online processing), the card's ICC tags and extended properties, the encrypted track 2 or keyed
 * card data, the PIN pad's terminal properties, the masked PAN, and when these were captured.
 * Stored with Java serialization, so the serialVersionUID stays fixed.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

class CompletionDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private TransactionRegisterEntry.CompletionDetailsType type;
    private ArrayList<ICCTag> iccTags;
    private ArrayList<ExtendedProperty> extendedProperties;
    private String encryptedTrack2;
    private String panKeyEntryData;
    private PinPad.PinPadTerminalProperties terminalProperties;
    private String maskedPan;
    private final Date completionDate = new Date();

    TransactionRegisterEntry.CompletionDetailsType getType() { return type; }
    void setType(TransactionRegisterEntry.CompletionDetailsType type) { this.type = type; }

    ArrayList<ICCTag> getIccTags() { return iccTags; }
    void setIccTags(ArrayList<ICCTag> iccTags) { this.iccTags = iccTags; }

    ArrayList<ExtendedProperty> getExtendedProperties() { return extendedProperties; }
    void setExtendedProperties(ArrayList<ExtendedProperty> extendedProperties) { this.extendedProperties = extendedProperties; }

    String getEncryptedTrack2() { return encryptedTrack2; }
    void setEncryptedTrack2(String encryptedTrack2) { this.encryptedTrack2 = encryptedTrack2; }

    String getPANKeyEntryData() { return panKeyEntryData; }
    void setPANKeyEntryData(String panKeyEntryData) { this.panKeyEntryData = panKeyEntryData; }

    PinPad.PinPadTerminalProperties getTerminalProperties() { return terminalProperties; }
    void setTerminalProperties(PinPad.PinPadTerminalProperties terminalProperties) { this.terminalProperties = terminalProperties; }

    void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }

    /** When these completion details were captured. */
    Date getCompletionDate() { return completionDate; }

    /** A confirmation's amount and reference, and the card hash information and completion data it carries. */
    private String completionAmount;
    private String completionReference;
    private Object hashInformation;
    private Object completionData;

    void setCompletionAmount(String completionAmount) { this.completionAmount = completionAmount; }
    void setCompletionReference(String completionReference) { this.completionReference = completionReference; }
    void setHashInformation(Object hashInformation) { this.hashInformation = hashInformation; }
    void setCompletionData(Object completionData) { this.completionData = completionData; }
}
