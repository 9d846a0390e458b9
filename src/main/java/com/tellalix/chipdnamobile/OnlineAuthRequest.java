/*
 * Carries every input an online authorisation needs: the transaction type and amounts, card data
 * from the tracks, ICC tags or keyed entry, and optional billing, level-2, terminal,
 * linked-transaction, credential-on-file, address and feature-token details. The constructor is
 * the only place the fields are written, and each getter returns its field as stored. Lists and
 * maps are kept by reference, not copied, so a caller who changes them after construction sees
 * those changes through the getters.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.BillingInformation;
import com.tellalix.CredentialOnFile;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.TerminalCapabilities;
import com.tellalix.TransactionLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* OnlineAuthRequest - holds the request data for an online auth */
class OnlineAuthRequest {
	private TransactionTypeEnum transactionType;
	/**
	 * Amount and gratuity are kept as the strings passed in; nothing here parses or checks them.
	 */
	private String amount;
	private ChipDnaMobileAmountTypeEnum amountType;
	private String gratuity;
	private String reference;
	private String track1;
	private String track2;
	/**
	 * The masked track 2 is held next to the full one, and each has its own getter.
	 */
	private String maskedTrack2;
	private String offlineAuthCode;
	private PinPad.InterfaceType interfaceType;
	private List<ICCTag> iccTags;
	private List<ExtendedProperty> extendedProperties;
	/**
	 * Declared as a HashMap, and transactionLinks as an ArrayList, so callers must pass those
	 * concrete types rather than any Map or List.
	 */
	private HashMap<String, String> merchantDefinedFields;
	
	private boolean iccFallback;
	
	private String panKeyEntryData;
	private boolean autoConfirm;
	private BillingInformation billingInformation;
	private PurchaseLevel2Data purchaseLevel2Data;
	private TerminalCapabilities terminalCapabilities;
	private ArrayList<TransactionLink> transactionLinks;
	private CredentialOnFile credentialOnFile;
	private String address;
	private String zipCode;
	private List<FeatureToken> featureTokens;
	private String surchargeAmount;
	
	/**
	 * Arguments are stored as given, with no null checks, so any object argument may be null and
	 * its getter then returns null. merchantFields is stored in merchantDefinedFields.
	 * terminalCapabilities comes before transactionLinks in the argument list, so callers must
	 * pass them in that order.
	 */
	public OnlineAuthRequest(TransactionTypeEnum transactionType, String amount, ChipDnaMobileAmountTypeEnum amountType,
			String gratuity, String reference, String track1, String track2, String maskedTrack2, String offlineAuthCode,
			PinPad.InterfaceType interfaceType, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties,
			HashMap<String, String> merchantFields, boolean iccFallback, String panKeyEntryData, boolean autoConfirm, 
			BillingInformation billingInformation, PurchaseLevel2Data purchaseLevel2Data, TerminalCapabilities terminalCapabilities,
			ArrayList<TransactionLink> transactionLinks, CredentialOnFile credentialOnFile, String address, String zipCode, List<FeatureToken> featureTokens) {
		this.transactionType = transactionType;
		this.amount = amount;
		this.amountType = amountType;
		this.gratuity = gratuity;
		this.reference = reference;
		this.track1 = track1;
		this.track2 = track2;
		this.maskedTrack2 = maskedTrack2;
		this.offlineAuthCode = offlineAuthCode;
		this.interfaceType = interfaceType;
		this.iccTags = iccTags;
		this.extendedProperties = extendedProperties;
		this.merchantDefinedFields = merchantFields;
		this.iccFallback = iccFallback;
		this.panKeyEntryData = panKeyEntryData;
		this.autoConfirm = autoConfirm;
		this.billingInformation = billingInformation;
		this.purchaseLevel2Data = purchaseLevel2Data;
		this.transactionLinks = transactionLinks;
		this.terminalCapabilities = terminalCapabilities;
		this.credentialOnFile = credentialOnFile;
		this.address = address;
		this.zipCode = zipCode;
		this.featureTokens = featureTokens;
	}

	public TransactionTypeEnum getTransactionType() {
		return transactionType;
	}

	public String getAmount() {
		return amount;
	}

	public ChipDnaMobileAmountTypeEnum getAmountType() {
		return amountType;
	}

	public String getGratuity() {
		return gratuity;
	}

	public String getReference() {
		return reference;
	}

	public String getTrack1() {
		return track1;
	}

	public String getTrack2() {
		return track2;
	}

	public String getMaskedTrack2() {
		return maskedTrack2;
	}

	public String getOfflineAuthCode() {
		return offlineAuthCode;
	}

	public PinPad.InterfaceType getInterfaceType() {
		return interfaceType;
	}

	public List<ICCTag> getIccTags() {
		return iccTags;
	}

	public List<ExtendedProperty> getExtendedProperties() {
		return extendedProperties;
	}
	
	public HashMap<String, String> getMerchantDefinedFields() {
		return merchantDefinedFields;
	}

	public boolean isIccFallback() {
		return iccFallback;
	}
	
	public String getPANKeyEntryData() {
		return panKeyEntryData;
	}

	public boolean getAutoConfirm() {
		return autoConfirm;
	}

	public BillingInformation getBillingInformation() {
		return billingInformation;
	}

	public PurchaseLevel2Data getPurchaseLevel2Data() {
		return purchaseLevel2Data;
	}

	public TerminalCapabilities getTerminalCapabilities() {
		return terminalCapabilities;
	}

	public ArrayList<TransactionLink> getTransactionLinks() {
		return transactionLinks;
	}

	public CredentialOnFile getCredentialOnFile() {
		return credentialOnFile;
	}

	public String getAddress() {
		return address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public List<FeatureToken> getFeatureTokens() {
		return featureTokens;
	}

	/**
	 * PinPad records a positive surcharge here; the surcharge feature is not ported, so nothing
	 * sends it.
	 */
	void setSurchargeAmount(String surchargeAmount) {
		this.surchargeAmount = surchargeAmount;
	}
}
