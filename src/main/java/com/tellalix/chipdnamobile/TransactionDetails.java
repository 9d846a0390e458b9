/*
 * The details of one transaction as the SDK keeps them after it ran: amounts in minor units with
 * the currency, the gateway's answers (auth code, references, transaction id, card hashes, response
 * code and time), the card data read (masked PAN, PAR, application, PAN sequence number, ICC
 * tags), how it was taken (process, interface and payment type, fallback, delayed online
 * processing) and how the cardholder was verified. Receipts are built from it, the register keeps
 * it with Java serialization (so the serialVersionUID stays fixed), and receipt data carries it in
 * a Parcel through that same serialized form.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.CredentialOnFile;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TransactionDetails implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    /** EMV tags read back from the card's tags: application identifier and available offline spending amount. */
    private static final String TAG_APPLICATION_IDENTIFIER = "0x4F";
    private static final String TAG_AVAILABLE_OFFLINE_SPENDING_AMOUNT = "0x9F5D";

    private final String amount;
    private long gratuityAmount;
    private final Currency currency;
    private String authCode;
    private String cardEaseReference;
    private String maskedPan;
    private String par;
    private String applicationPreferredName;
    private final String dateTime;
    private TransactionResultEnum result;
    private TransactionStateEnum state;
    private ProcessTypeEnum processType;
    private final TransactionTypeEnum transactionType;
    /** The amount the gateway authorised, which is less than requested after a partial approval. */
    private final String amountAuthorised;
    private String saleAmountMinor;
    private ChipDnaMobileAmountTypeEnum amountType = ChipDnaMobileAmountTypeEnum.Actual;
    private PinPad.InterfaceType interfaceType;
    private PaymentType paymentType;
    private final ArrayList<ICCTag> tags = new ArrayList<>();
    private String tagString;
    private String applicationIdentifier;
    private String panSequenceNumber;
    private String issuerCountry;
    private String formFactor;
    /** The card's terminal action codes (default, denial, online). */
    private String tacDefault;
    private String tacDenial;
    private String tacOnline;
    private List<CardHash> cardHashes;
    private String cardReference;
    private String cardSchemeReference;
    private String customerVaultId;
    private String transactionId;
    private String terminalIdentifier;
    private String merchantIdentifier;
    private String userReference;
    private String responseCode;
    private String responseTimestamp;
    private boolean voiceReferral;
    private boolean fallback;
    private boolean delayOnlineProcessing;
    private ChipDnaMobileTippingEnum tippingUsed;
    private HashMap<String, String> merchantDefinedFields;
    private PurchaseLevel2Data purchaseLevel2Data;
    private CredentialOnFile credentialOnFile;
    /** Only read while building a receipt; not kept with the stored details. */
    private transient MerchantAccount merchantAccount;
    private String additionalReceiptData;
    private boolean pinVerified;
    private boolean offlinePinVerified;
    private boolean signatureVerified;
    private boolean signatureCaptured;
    private boolean verificationFailed;
    private boolean consumerDeviceVerificationCarriedOut;
    private String surchargeAmount;
    private boolean surchargeApplied;
    private int surchargeMaximumAmount;
    private String surchargeMaximumPercentage;

    /**
     * amount and amountAuthorised are in minor units as text; tipAmount is the gratuity in minor
     * units and dateTime is in the public date format.
     */
    TransactionDetails(String amount, long tipAmount, Currency currency, String authCode, String cardEaseReference,
                       String maskedPan, String par, String applicationPreferredName, String dateTime,
                       TransactionResultEnum result, TransactionStateEnum state, ProcessTypeEnum processType,
                       TransactionTypeEnum transactionType, String amountAuthorised) {
        this.amount = amount;
        this.gratuityAmount = tipAmount;
        this.currency = currency;
        this.authCode = authCode;
        this.cardEaseReference = cardEaseReference;
        this.maskedPan = maskedPan;
        this.par = par;
        this.applicationPreferredName = applicationPreferredName;
        this.dateTime = dateTime;
        this.result = result;
        this.state = state;
        this.processType = processType;
        this.transactionType = transactionType;
        this.amountAuthorised = amountAuthorised;
        this.saleAmountMinor = amount;
    }

    String getAmount() { return amount; }

    /** The sale amount before any surcharge. */
    String getSubtotalAmount() { return amount; }

    Currency getCurrency() { return currency; }

    long getGratuityAmount() { return gratuityAmount; }
    void setGratuityAmount(long gratuityAmount) { this.gratuityAmount = gratuityAmount; }

    String getGratuityAmountMajor() {
        return TransactionUtils.getGratuityAmountMajor(currency.getExponent(), gratuityAmount);
    }

    /** Amount plus gratuity, in minor units. */
    String getTotalAmountMinor() {
        return TransactionUtils.getTotalAmountMinor(amount, gratuityAmount);
    }

    String getTotalAmountMajor() {
        return TransactionUtils.getTotalAmountMajor(amount, currency.getExponent(), gratuityAmount);
    }

    String getAmountPartiallyAuthorisedMinor() { return amountAuthorised; }

    String getAmountPartiallyAuthorisedMajor() {
        return amountAuthorised == null ? null : TransactionUtils.getTotalAmountMajor(amountAuthorised, currency.getExponent(), 0L);
    }

    /** The amount confirmed for the sale; the original amount until a confirmation changes it. */
    String getSaleAmountMinor() { return saleAmountMinor; }
    void setSaleAmountMinor(String saleAmountMinor) { this.saleAmountMinor = saleAmountMinor; }

    ChipDnaMobileAmountTypeEnum getAmountType() { return amountType; }
    void setAmountType(ChipDnaMobileAmountTypeEnum amountType) { this.amountType = amountType; }

    String getAuthCode() { return authCode; }
    void setAuthCode(String authCode) { this.authCode = authCode; }

    String getCardEaseReference() { return cardEaseReference; }
    void setCardEaseReference(String cardEaseReference) { this.cardEaseReference = cardEaseReference; }

    String getMaskedPan() { return maskedPan; }
    void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }

    String getPAR() { return par; }
    void setPAR(String par) { this.par = par; }

    String getApplicationPreferredName() { return applicationPreferredName; }
    void setApplicationName(String applicationName) { this.applicationPreferredName = applicationName; }

    /** In the public date format. */
    String getDateTime() { return dateTime; }

    TransactionResultEnum getResult() { return result; }
    void setResult(TransactionResultEnum result) { this.result = result; }

    TransactionStateEnum getState() { return state; }
    void setState(TransactionStateEnum state) { this.state = state; }

    ProcessTypeEnum getProcessType() { return processType; }
    void setProcessType(ProcessTypeEnum processType) { this.processType = processType; }

    TransactionTypeEnum getTransactionType() { return transactionType; }

    PinPad.InterfaceType getInterfaceType() { return interfaceType; }
    void setInterfaceType(PinPad.InterfaceType interfaceType) { this.interfaceType = interfaceType; }

    PaymentType getPaymentType() { return paymentType; }
    void setPaymentType(PaymentType paymentType) { this.paymentType = paymentType; }

    /** Keeps a card tag; the tags answer getApplicationIdentifier and the offline spending amount. */
    void addTag(ICCTag tag) { tags.add(tag); }

    private String tagValue(String id) {
        for (ICCTag tag : tags) {
            if (id.equalsIgnoreCase(tag.getID())) return tag.getValue();
        }
        return null;
    }

    /** The AID set for the transaction, else the one in the card tags. */
    String getApplicationIdentifier() {
        return applicationIdentifier != null ? applicationIdentifier : tagValue(TAG_APPLICATION_IDENTIFIER);
    }

    void setApplicationIdentifier(String applicationIdentifier) { this.applicationIdentifier = applicationIdentifier; }

    /** Tag 9F5D as a decimal amount in minor units, or null when the card gave none. */
    String getAvailableOfflineSpendingAmount() {
        String value = tagValue(TAG_AVAILABLE_OFFLINE_SPENDING_AMOUNT);
        return value == null ? null : new BigInteger(value).toString();
    }

    String getAvailableOfflineSpendingAmountMajor() {
        String amountMinor = getAvailableOfflineSpendingAmount();
        return amountMinor == null ? null : TransactionUtils.getTotalAmountMajor(amountMinor, currency.getExponent(), 0L);
    }

    /** The card tags as id=value pairs joined by ';', as kept with the details. */
    String buildTagString(ArrayList<ICCTag> cardTags) {
        StringBuilder builder = new StringBuilder();
        for (ICCTag tag : cardTags) {
            if (builder.length() > 0) builder.append(';');
            builder.append(tag.getID()).append('=').append(tag.getValue());
        }
        return builder.toString();
    }

    void setTagString(String tagString) { this.tagString = tagString; }

    String getIssueNumber() { return panSequenceNumber; }
    void setPanSequenceNumber(String panSequenceNumber) { this.panSequenceNumber = panSequenceNumber; }

    void setIssuerCountry(String issuerCountry) { this.issuerCountry = issuerCountry; }

    /** The contactless form factor indicator read from the card. */
    void setFormFactor(String formFactor) { this.formFactor = formFactor; }

    void setTacDefault(String tacDefault) { this.tacDefault = tacDefault; }
    void setTacDenial(String tacDenial) { this.tacDenial = tacDenial; }
    void setTacOnline(String tacOnline) { this.tacOnline = tacOnline; }

    List<CardHash> getCardHashes() { return cardHashes; }
    void setCardHashes(List<CardHash> cardHashes) { this.cardHashes = cardHashes; }

    /** The first card hash, or null when there is none. */
    CardHash getCardHash() {
        return cardHashes == null || cardHashes.isEmpty() ? null : cardHashes.get(0);
    }

    String getCardReference() { return cardReference; }
    void setCardReference(String cardReference) { this.cardReference = cardReference; }

    void setCardSchemeReference(String cardSchemeReference) { this.cardSchemeReference = cardSchemeReference; }

    String getCustomerVaultId() { return customerVaultId; }
    void setCustomerVaultId(String customerVaultId) { this.customerVaultId = customerVaultId; }

    String getTransactionId() { return transactionId; }
    void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    String getTerminalIdentifier() { return terminalIdentifier; }
    void setTerminalIdentifier(String terminalIdentifier) { this.terminalIdentifier = terminalIdentifier; }

    String getMerchantIdentifier() { return merchantIdentifier; }
    void setMerchantIdentifier(String merchantIdentifier) { this.merchantIdentifier = merchantIdentifier; }

    void setUserReference(String userReference) { this.userReference = userReference; }

    void setResponseCode(String responseCode) { this.responseCode = responseCode; }

    String getResponseTimestamp() { return responseTimestamp; }
    void setResponseTimestamp(String responseTimestamp) { this.responseTimestamp = responseTimestamp; }

    void setVoiceReferral(boolean voiceReferral) { this.voiceReferral = voiceReferral; }

    boolean isFallback() { return fallback; }
    void setFallback(boolean fallback) { this.fallback = fallback; }

    boolean getDelayedOnlineProcessing() { return delayOnlineProcessing; }
    void setDelayOnlineProcessing(boolean delayOnlineProcessing) { this.delayOnlineProcessing = delayOnlineProcessing; }

    /** Whether the transaction is confirmed without the app calling confirmTransaction. */
    private boolean autoConfirm;
    void setAutoConfirm(boolean autoConfirm) { this.autoConfirm = autoConfirm; }

    /** The tipping mode in force when the transaction ran. */
    ChipDnaMobileTippingEnum getTippingUsed() { return tippingUsed; }
    void setTippingSupported(ChipDnaMobileTippingEnum tippingSupported) { this.tippingUsed = tippingSupported; }

    HashMap<String, String> getMerchantDefinedFields() { return merchantDefinedFields; }
    void setMerchantDefinedFields(HashMap<String, String> merchantDefinedFields) { this.merchantDefinedFields = merchantDefinedFields; }

    PurchaseLevel2Data getPurchaseLevel2Data() { return purchaseLevel2Data; }
    void setPurchaseLevel2Data(PurchaseLevel2Data purchaseLevel2Data) { this.purchaseLevel2Data = purchaseLevel2Data; }

    CredentialOnFile getCredentialOnFile() { return credentialOnFile; }
    void setCredentialOnFile(CredentialOnFile credentialOnFile) { this.credentialOnFile = credentialOnFile; }

    /** When not set, the SDK's merchant account for the card's application and PAN, the payment method and the currency. */
    MerchantAccount getMerchantAccount() {
        MerchantAccounts accounts = merchantAccount == null && ChipDnaMobileProperties.isInitialised() ? ChipDnaMobileProperties.fetch().getMerchantAccounts() : null;
        if (accounts != null && !accounts.merchantAccounts.isEmpty()) {
            merchantAccount = accounts.findMerchantAccount(getApplicationIdentifier(), maskedPan, processType == ProcessTypeEnum.CASH ? PaymentMethod.Cash
                    : processType == ProcessTypeEnum.CHEQUE ? PaymentMethod.Cheque : PaymentMethod.Card, currency);
        }
        return merchantAccount;
    }
    void setMerchantAccount(MerchantAccount merchantAccount) { this.merchantAccount = merchantAccount; }

    /** Extra receipt lines as XML, or null. */
    String getAdditionalReceiptData() { return additionalReceiptData; }
    void setAdditionalReceiptData(String additionalReceiptData) { this.additionalReceiptData = additionalReceiptData; }

    boolean isPinVerified() { return pinVerified; }
    void markPinVerified() { pinVerified = true; }
    void markOfflinePinVerified() { pinVerified = true; offlinePinVerified = true; }

    boolean isSignatureVerified() { return signatureVerified; }
    void markSignatureVerified() { signatureVerified = true; }
    void setSignatureCaptured(boolean signatureCaptured) { this.signatureCaptured = signatureCaptured; }
    void setVerificationFailed(boolean verificationFailed) { this.verificationFailed = verificationFailed; }

    /** A captured signature that the merchant did not accept. */
    boolean isSignatureDecline() { return signatureCaptured && verificationFailed; }

    boolean isConsumerDeviceVerificationCarriedOut() { return consumerDeviceVerificationCarriedOut; }
    void setConsumerDeviceVerificationCarriedOut(boolean carriedOut) { this.consumerDeviceVerificationCarriedOut = carriedOut; }

    String getSurchargeAmount() { return surchargeAmount; }
    void setSurchargeAmount(String surchargeAmount) { this.surchargeAmount = surchargeAmount; }
    boolean hasSurcharge() { return surchargeApplied; }
    void setSurchargeApplied(boolean surchargeApplied) { this.surchargeApplied = surchargeApplied; }
    void setSurchargeMaximumAmount(int surchargeMaximumAmount) { this.surchargeMaximumAmount = surchargeMaximumAmount; }
    void setSurchargeMaximumPercentage(String surchargeMaximumPercentage) { this.surchargeMaximumPercentage = surchargeMaximumPercentage; }

    /** Parcelled in its serialized form. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TransactionDetails> CREATOR = new Parcelable.Creator<TransactionDetails>() {
        @Override
        public TransactionDetails createFromParcel(Parcel in) {
            return (TransactionDetails) in.readSerializable();
        }

        @Override
        public TransactionDetails[] newArray(int size) {
            return new TransactionDetails[size];
        }
    };

    /** The card scheme's account type, the masked PAN the gateway answered with, and a completion's amount and reference. */
    private String cardSchemeAccountType;
    private String responseMaskedPan;
    private String completionAmount;
    private String completionReference;

    void setCardSchemeAccountType(String cardSchemeAccountType) { this.cardSchemeAccountType = cardSchemeAccountType; }
    void setResponseMaskedPan(String responseMaskedPan) { this.responseMaskedPan = responseMaskedPan; }
    String getCompletionAmount() { return completionAmount; }
    String getCompletionReference() { return completionReference; }
}
