/*
 * Holds the result of a standalone transaction: authorisation code, state, type, masked PAN, par,
 * card hash, card reference and expiry, on top of the shared TransactionResult fields. It can
 * cross Android component boundaries as a Parcelable. writeToParcel writes the superclass part
 * first and then this class's fields, and the private Parcel constructor, reached through CREATOR,
 * reads them back in the same order. User reference and cardholder names are not constructor
 * arguments and are set afterwards through package-private setters.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains information from a transaction
 *
 */
class StandaloneTransactionResult extends TransactionResult implements Parcelable {
    private String authCode;
    private String amountAuthorisedOnline;
    private String par;
    private String maskPan;
    private TransactionStateEnum state;
    private TransactionTypeEnum transactionType;
    /**
     * Assigned only through setUserReference after construction.
     */
    private String userReference;
    private String cardHolderFirstName;
    private String cardHolderLastName;

    private CardHash cardHash;
    private String cardReference;
    private String expiryDate;

    /**
     * The argument order differs from the field order; userReference and cardholder names are not
     * accepted here.
     */
    StandaloneTransactionResult(TransactionResultEnum transactionResult,
                                TransactionStateEnum state,
                                String authCode,
                                TransactionTypeEnum transactionType,
                                String cardEaseReference,
                                String maskPan,
                                String par,
                                String amount,
                                String amountAuthorisedOnline,
                                String date,
                                String dateUTC,
                                ReceiptData receiptData,
                                CardHash cardHash,
                                String cardReference,
                                Currency currency,
                                String expiryDate) {

        // The superclass keeps the result code, reference, amount, both dates, receipt data and
        // currency.
        super(transactionResult, cardEaseReference, amount, date, dateUTC, receiptData, currency);
        this.state = state;

        this.transactionType = transactionType;
        this.maskPan = maskPan;
        this.par = par;

        this.authCode = authCode;
        this.amountAuthorisedOnline = amountAuthorisedOnline;

        this.cardHash = cardHash;
        this.cardReference = cardReference;
        this.expiryDate = expiryDate;
    }

    /**
     * The authorisation code
     * @return the authorisation code
     */
    public String authCode() {
        return this.authCode;
    }

    /**
     * The amount authorised online
     * @return the amount authorised online
     */
    public String amountAuthorisedOnline() {
        return this.amountAuthorisedOnline;
    }

    public TransactionStateEnum state() {
        return this.state;
    }

    public TransactionTypeEnum transactionType() {
        return this.transactionType;
    }

    public String maskPan() {
        return this.maskPan;
    }

    public String par() {
        return this.par;
    }

    public CardHash getCardHash() { return this.cardHash; }

    void setCardHash(CardHash cardHash) { this.cardHash = cardHash; }

    public String getCardReference() { return this.cardReference; }

    public String getExpiryDate() { return this.expiryDate; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must come first because the Parcel constructor calls super(in) before reading anything
        // else; the writes that follow must keep the exact order of the reads in that constructor.
        super.writeToParcel(out, flags);
        out.writeSerializable(this.state);
        out.writeString(this.authCode);
        out.writeString(this.amountAuthorisedOnline);
        out.writeSerializable(this.transactionType);
        out.writeString(this.maskPan);
        out.writeString(this.par);
        // The value is read back with CardHash's class loader so the parcel can resolve the
        // concrete class.
        out.writeParcelable(this.cardHash, flags);
        out.writeString(this.cardReference);
        out.writeString(this.expiryDate);
    }

    /**
     * Android's Parcel framework looks up this static CREATOR field to rebuild instances and to
     * allocate typed arrays.
     */
    public static final Creator<StandaloneTransactionResult> CREATOR = new Creator<StandaloneTransactionResult>() {
        @Override
        public StandaloneTransactionResult createFromParcel(Parcel in) {
            return new StandaloneTransactionResult(in);
        }

        @Override
        public StandaloneTransactionResult[] newArray(int size) {
            return new StandaloneTransactionResult[size];
        }
    };

    private StandaloneTransactionResult(Parcel in) {
        super(in);
        // Each cast assumes that the value written at the same position was that enum type, so a
        // change to the write order breaks these reads.
        this.state = (TransactionStateEnum)in.readSerializable();
        this.authCode = in.readString();
        this.amountAuthorisedOnline = in.readString();
        this.transactionType = (TransactionTypeEnum)in.readSerializable();
        this.maskPan = in.readString();
        this.par = in.readString();
        this.cardHash = in.readParcelable(CardHash.class.getClassLoader());
        this.cardReference = in.readString();
        this.expiryDate = in.readString();
    }

    String getUserReference() { return userReference; }

    void setUserReference(String userReference) {
        this.userReference = userReference;
    }

    /**
     * Both names are replaced together; passing null clears either one.
     */
    void setCardHolderNames(String firstname, String lastname) {
        this.cardHolderFirstName = firstname;
        this.cardHolderLastName = lastname;
    }

    String getCardHolderFirstName() { return cardHolderFirstName; }
    String getCardHolderLastName() { return cardHolderLastName; }
}
