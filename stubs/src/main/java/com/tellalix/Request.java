/*
 * Stand-in for the gateway library: one gateway request. Setters fill it; write() serialises it
 * as XML whose TransactionDetails holds MessageType (attribute autoconfirm), Amount (attribute
 * tip), the user Reference and CardEaseReference, the names the SDK edits in stored requests.
 */
package com.tellalix;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
    private RequestType requestType;
    private String subType;
    // Terminal, in attribute order
    private final String[] terminal = new String[9];
    private static final String[] TERMINAL_NAMES = {"id", "key", "software", "softwareVersion", "machine", "apiKey", "appId", "posGuid", "certification"};
    private PointOfInteraction pointOfInteraction;
    private String amount, amountTip, currencyCode, userReference, cardEaseReference, transactionId, authCode;
    private AmountType amountType;
    private AmountUnit amountUnit;
    private Boolean autoConfirm, confirmAllowMultiple, omniSale, iccFallback, contactless;
    private String iccType, offlineDateTime, offlineDateTimeFormat;
    private VoidReason voidReason;
    private VoiceReferralResult voiceReferralResult;
    private List<ICCTag> iccTags;
    private String track1, track2, encryptedPANKeyEntryData, address, zipCode;
    private List<ExtendedProperty> extendedProperties = new ArrayList<>();
    private HashMap<String, String> merchantDefinedFields;
    private BillingInformation billingInformation;
    private PurchaseLevel2Data purchaseLevel2Data;
    private TerminalCapabilities terminalCapabilities;
    private ArrayList<TransactionLink> transactionLinks;
    private CredentialOnFile credentialOnFile;
    private List<FeatureToken> featureTokens;

    public void setRequestType(RequestType requestType) { this.requestType = requestType; }
    public void setSubType(String subType) { this.subType = subType; }
    public void setTerminalID(String value) { terminal[0] = value; }
    public void setTransactionKey(String value) { terminal[1] = value; }
    public void setSoftwareName(String value) { terminal[2] = value; }
    public void setSoftwareVersion(String value) { terminal[3] = value; }
    public void setMachineReference(String value) { terminal[4] = value; }
    public void setApiKey(String value) { terminal[5] = value; }
    public void setApplicationId(String value) { terminal[6] = value; }
    public void setPosGuid(String value) { terminal[7] = value; }
    public void setCertificationIdentifier(String value) { terminal[8] = value; }
    public void setPointOfInteraction(PointOfInteraction pointOfInteraction) { this.pointOfInteraction = pointOfInteraction; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setAmountTip(String amountTip) { this.amountTip = amountTip; }
    public void setAmountType(AmountType amountType) { this.amountType = amountType; }
    public void setAmountUnit(AmountUnit amountUnit) { this.amountUnit = amountUnit; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public void setAutoConfirm(boolean autoConfirm) { this.autoConfirm = autoConfirm; }
    public void setConfirmAllowMultiple(boolean confirmAllowMultiple) { this.confirmAllowMultiple = confirmAllowMultiple; }
    public void setOmniSale(boolean omniSale) { this.omniSale = omniSale; }
    public void setUserReference(String userReference) { this.userReference = userReference; }
    public void setCardEaseReference(String cardEaseReference) { this.cardEaseReference = cardEaseReference; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }
    public void setVoidReason(VoidReason voidReason) { this.voidReason = voidReason; }
    public void setVoiceReferralResult(VoiceReferralResult voiceReferralResult) { this.voiceReferralResult = voiceReferralResult; }
    public void setOfflineDateTime(String offlineDateTime) { this.offlineDateTime = offlineDateTime; }
    public void setOfflineDateTimeFormat(String offlineDateTimeFormat) { this.offlineDateTimeFormat = offlineDateTimeFormat; }
    public void setICCFallback(boolean iccFallback) { this.iccFallback = iccFallback; }
    public void setContactless(boolean contactless) { this.contactless = contactless; }
    public void setICCType(String iccType) { this.iccType = iccType; }
    public void setICCTags(List<ICCTag> iccTags) { this.iccTags = iccTags; }
    public void setTrack1(String track1) { this.track1 = track1; }
    public void setTrack2(String track2) { this.track2 = track2; }
    public void setEncryptedPANKeyEntryData(String data) { this.encryptedPANKeyEntryData = data; }
    public void setAddress(String address) { this.address = address; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }
    public void setMerchantDefinedFields(HashMap<String, String> fields) { this.merchantDefinedFields = fields; }
    public void setBillingInformation(BillingInformation billingInformation) { this.billingInformation = billingInformation; }
    public void setPurchaseLevel2Data(PurchaseLevel2Data purchaseLevel2Data) { this.purchaseLevel2Data = purchaseLevel2Data; }
    public void setTerminalCapabilities(TerminalCapabilities terminalCapabilities) { this.terminalCapabilities = terminalCapabilities; }
    public void setTransactionLinks(ArrayList<TransactionLink> transactionLinks) { this.transactionLinks = transactionLinks; }
    public void setCredentialOnFile(CredentialOnFile credentialOnFile) { this.credentialOnFile = credentialOnFile; }
    public void setFeatureTokens(List<FeatureToken> featureTokens) { this.featureTokens = featureTokens; }

    public void setExtendedProperties(List<ExtendedProperty> extendedProperties) {
        this.extendedProperties = extendedProperties == null ? new ArrayList<>() : new ArrayList<>(extendedProperties);
    }

    public List<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    public void addExtendedProperty(ExtendedProperty extendedProperty) {
        extendedProperties.add(extendedProperty);
    }

    /** The request as XML text; a request without a message type or with a non-numeric amount cannot be built. */
    String write() throws CardEaseXMLRequestException {
        if (requestType == null) throw new CardEaseXMLRequestException("Request has no message type");
        for (String minor : new String[]{amount, amountTip}) {
            if (minor != null && !minor.isEmpty() && !minor.matches("\\d+")) {
                throw new CardEaseXMLRequestException("Amount is not a number of minor units: " + minor);
            }
        }
        StringWriter text = new StringWriter();
        XMLWriter w = new XMLWriter(text);
        try {
            w.writeStartDocument();
            w.writeStartElement("GatewayRequest");
            w.writeStartElement("Terminal");
            for (int i = 0; i < terminal.length; i++) attribute(w, TERMINAL_NAMES[i], terminal[i]);
            w.writeEndElement();
            if (pointOfInteraction != null) {
                w.writeStartElement("PointOfInteraction");
                attribute(w, "make", pointOfInteraction.getMake());
                attribute(w, "model", pointOfInteraction.getModel());
                attribute(w, "serialNumber", pointOfInteraction.getSerialNumber());
                attribute(w, "firmwareName", pointOfInteraction.getFirmwareName());
                attribute(w, "firmwareVersion", pointOfInteraction.getFirmwareVersion());
                w.writeEndElement();
            }

            w.writeStartElement("TransactionDetails");
            w.writeStartElement("MessageType");
            attribute(w, "autoconfirm", autoConfirm);
            attribute(w, "subType", subType);
            attribute(w, "confirmAllowMultiple", confirmAllowMultiple);
            attribute(w, "omniSale", omniSale);
            w.writeString(requestType.name());
            w.writeEndElement();
            if (amount != null || amountTip != null) {
                w.writeStartElement("Amount");
                attribute(w, "tip", amountTip);
                attribute(w, "unit", amountUnit);
                attribute(w, "type", amountType);
                attribute(w, "currency", currencyCode);
                w.writeString(amount);
                w.writeEndElement();
            }
            element(w, "Reference", userReference);
            element(w, "CardEaseReference", cardEaseReference);
            element(w, "TransactionId", transactionId);
            element(w, "AuthCode", authCode);
            element(w, "VoidReason", voidReason);
            element(w, "VoiceReferralResult", voiceReferralResult);
            if (offlineDateTime != null) {
                w.writeStartElement("OfflineDateTime");
                attribute(w, "format", offlineDateTimeFormat);
                w.writeString(offlineDateTime);
                w.writeEndElement();
            }
            w.writeEndElement();

            w.writeStartElement("Card");
            attribute(w, "fallback", iccFallback);
            attribute(w, "contactless", contactless);
            attribute(w, "iccType", iccType);
            element(w, "Track1", track1);
            element(w, "Track2", track2);
            element(w, "EncryptedPANKeyEntryData", encryptedPANKeyEntryData);
            if (address != null || zipCode != null) {
                w.writeStartElement("Avs");
                attribute(w, "address", address);
                attribute(w, "zip", zipCode);
                w.writeEndElement();
            }
            if (iccTags != null) {
                w.writeStartElement("ICCTags");
                for (ICCTag tag : iccTags) {
                    if (tag == null) continue;
                    w.writeStartElement("ICCTag");
                    attribute(w, "id", tag.getID());
                    attribute(w, "type", tag.getType());
                    w.writeString(tag.getValue());
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            w.writeEndElement();

            if (credentialOnFile != null) {
                w.writeStartElement("CredentialOnFile");
                attribute(w, "initiatedBy", credentialOnFile.initiatedBy);
                attribute(w, "reason", credentialOnFile.reason);
                attribute(w, "schemeReference", credentialOnFile.schemeReference);
                attribute(w, "firstStore", credentialOnFile.firstStore);
                w.writeEndElement();
            }
            if (billingInformation != null) {
                w.writeStartElement("BillingInformation");
                for (int i = 0; i < BillingInformation.NAMES.length; i++) {
                    attribute(w, BillingInformation.NAMES[i], billingInformation.values[i]);
                }
                w.writeEndElement();
            }
            if (purchaseLevel2Data != null) {
                w.writeStartElement("PurchaseLevel2Data");
                attribute(w, "poNumber", purchaseLevel2Data.poNumber);
                attribute(w, "taxAmount", purchaseLevel2Data.taxAmount);
                w.writeEndElement();
            }
            if (terminalCapabilities != null) {
                w.writeStartElement("TerminalCapabilities");
                attribute(w, "screen", terminalCapabilities.screen);
                attribute(w, "printer", terminalCapabilities.printer);
                attribute(w, "digitalSignature", terminalCapabilities.digitalSignature);
                attribute(w, "onDeviceTipping", terminalCapabilities.onDeviceTipping);
                w.writeEndElement();
            }
            if (transactionLinks != null) {
                w.writeStartElement("TransactionLinks");
                for (TransactionLink link : transactionLinks) {
                    w.writeStartElement("TransactionLink");
                    attribute(w, "type", link.type);
                    attribute(w, "guid", link.guid);
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            if (featureTokens != null) {
                w.writeStartElement("FeatureTokens");
                for (FeatureToken token : featureTokens) element(w, "FeatureToken", token.value);
                w.writeEndElement();
            }
            if (merchantDefinedFields != null) {
                w.writeStartElement("MerchantDefinedFields");
                for (Map.Entry<String, String> field : merchantDefinedFields.entrySet()) {
                    w.writeStartElement("Field");
                    attribute(w, "name", field.getKey());
                    w.writeString(field.getValue());
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            w.writeStartElement("ExtendedProperties");
            for (ExtendedProperty property : extendedProperties) {
                if (property == null) continue;
                w.writeStartElement("Property");
                attribute(w, "name", property.getName());
                w.writeString(property.getValue());
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndElement();
            w.close();
        } catch (IOException e) {
            throw new CardEaseXMLRequestException("Request could not be written: " + e.getMessage());
        }
        return text.toString();
    }

    private static void attribute(XMLWriter w, String name, Object value) throws IOException {
        if (value != null) w.writeAttributeString(name, value.toString());
    }

    private static void element(XMLWriter w, String name, Object value) throws IOException {
        if (value != null) w.writeElementString(name, value.toString());
    }
}
