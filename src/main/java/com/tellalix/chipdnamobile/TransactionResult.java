/*
 * Holds the outcome of one payment transaction and lets Android pass it between components as a
 * Parcelable. The constructor sets the result, gateway reference, amount, local and UTC times,
 * receipt and currency. Package-private setters later fill in the card scheme, acquirer response
 * code, amount and receipt, and a public setter fills in the transaction ID. writeToParcel and the
 * Parcel constructor move the core values in one fixed order.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the result of a transaction
 */
class TransactionResult implements Parcelable {

    private TransactionResultEnum transactionResult;                    // Transaction result string
    private String cardEaseReference;                                 // Reference obtained from the payment gateway
    private String amount;                                          // Amount string
    private String dateTime;                                        // Date-time string
    private String dateTimeUTC;                                     // Date-Time of the transaction in UTC
    private ReceiptData receiptData;                                // Object containing transaction receipt data
    private CardSchemeIdEnum cardSchemeId;                          // The card scheme
    private String acquirerResponseCode;                            // The response code from the card transaction
    private Currency transactionCurrency;                           // Currency of transaction.
    private String transactionId;                                   // Transaction ID. May be null.
    
    // Constructor
    TransactionResult(TransactionResultEnum transactionResult, 
    					String cardEaseReference, String amount, 
    					String dateTime, String dateTimeUTC, 
    					ReceiptData receiptData, Currency currency) {
        // Card scheme, acquirer response code and transaction ID are not constructor arguments and
        // stay null until their setters are called.
        this.transactionResult = transactionResult;
        this.cardEaseReference = cardEaseReference;
        this.amount = amount;
        this.dateTime = dateTime;
        this.dateTimeUTC = dateTimeUTC;
        this.receiptData = receiptData;
        this.transactionCurrency = currency;
    }
    
    public Currency getTransactionCurrency() {
		return transactionCurrency;
	}

	// Property getters
    public TransactionResultEnum transactionResult() { return transactionResult; } 
    public String cardEaseReference() { return cardEaseReference; } 
    public String amount() { return amount; } 
    public String dateTime() { return dateTime; } 
    public String dateTimeUTC() { return dateTimeUTC; } 
    public ReceiptData getReceiptData() { return receiptData; } 

    /**
     * Setters are package-private, so only code in this package can fill in the scheme and
     * response code; outside code can only read them.
     */
    void setCardSchemeId(CardSchemeIdEnum cardSchemeId) { this.cardSchemeId = cardSchemeId; }
    public  CardSchemeIdEnum getCardSchemeId() { return this.cardSchemeId; }

    void setAcquirerResponseCode(String responseCode) { this.acquirerResponseCode = responseCode; }
    public  String getAcquirerResponseCode() { return this.acquirerResponseCode; }
    
    public void setTransactionId(String transactionId) {
    	this.transactionId = transactionId;
    }
    
    public String getTransactionId() {
    	return transactionId;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //////// PARCEABLE
    ////////////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
		
		// The field order here must match the Parcel constructor exactly, because Parcel reads by
		// position. Card scheme, acquirer response code and transaction ID are not written, so an
		// instance rebuilt from a parcel has them null.
		out.writeSerializable(transactionResult);
		out.writeSerializable(transactionCurrency);
		out.writeString(cardEaseReference);
        out.writeString(amount);
        out.writeString(dateTime);
        out.writeString(dateTimeUTC);
        out.writeParcelable(receiptData, flags);
    }
 
    /**
     * Android requires this public static CREATOR to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<TransactionResult> CREATOR
            = new Parcelable.Creator<TransactionResult>() {
        @Override
        public TransactionResult createFromParcel(Parcel in) {
            return new TransactionResult(in);
        }
 
        @Override
        public TransactionResult[] newArray(int size) {
            return new TransactionResult[size];
        }
    };
 
    protected TransactionResult(Parcel in) {
    	
        // Reads back in the same order writeToParcel wrote.
        transactionResult = (TransactionResultEnum) in.readSerializable(); 
        transactionCurrency = (Currency) in.readSerializable();      
        cardEaseReference = in.readString();
        amount = in.readString();
        dateTime = in.readString();
        dateTimeUTC = in.readString();
        // ReceiptData's own class loader is passed so its Parcelable class can be found while
        // unparcelling.
        receiptData = (ReceiptData) in.readParcelable(ReceiptData.class.getClassLoader());        
    }
    
	/**
	 * Lets package code replace the amount after construction; the new value is carried in later
	 * parcels.
	 */
	void setAmount(String amount) {
		this.amount = amount;
	}

	void setReceiptData(ReceiptData receiptData) {
		this.receiptData = receiptData;		
	}    
}
