/*
 * One row of the transaction register (transaction_register table): a finished transaction with its
 * amounts, currency, state, type and result, the details and completion data kept to confirm, void
 * or resend it, the environment and credentials it ran with, the user references of refunds
 * linked to it, and the offline request (if any) queued for it. Dates are in the SDK date format.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TransactionRegisterEntry {

    /** The request that still has to be sent to complete the transaction. */
    enum CompletionDetailsType {
        Conf,
        Void,
        Offline,
        VoiceReferral,
        DeferredAuth,
        DelayOnline
    }

    /** What became of the queued request; stored with the time it happened. */
    enum CompletionState {
        RequestProcessed,
        RequestDeleted
    }

    enum TransactionResult {
        Approved,
        Declined,
        PartialApproval,
        Voided
    }

    enum TransactionState {
        Unknown,
        Authorised,
        Confirmed,
        PartiallyConfirmed,
        Delayed,
        Voided
    }

    enum TransactionType {
        Sale,
        Refund,
        AccountVerification
    }

    /** Row id; 0 until the entry has been stored. */
    private long identifier;
    private String userRef;
    private String amount;
    private String gratuity;
    private String environment;
    private Currency currency;
    private TransactionState transactionState;
    private TransactionType transactionType;
    private TransactionDetails transactionDetails;
    private CompletionDetails completionDetails;
    private TransactionResult transactionResult;
    private boolean postCommitCloseRequired;
    private String terminalId;
    private String transactionKey;
    private List<String> linkedRefundRefs = new ArrayList<>();
    private String dateTime;
    private CompletionState completionState;
    private String completionStateDateTime;
    private OfflineQueueEntry offlineRequest;

    long getIdentifier() { return identifier; }
    void setIdentifier(long identifier) { this.identifier = identifier; }

    String getUserRef() { return userRef; }
    void setUserRef(String userRef) { this.userRef = userRef; }

    String getAmount() { return amount; }
    void setAmount(String amount) { this.amount = amount; }

    String getGratuity() { return gratuity; }
    void setGratuity(String gratuity) { this.gratuity = gratuity; }

    /** LIVE, DEV or STAGING. */
    String getEnvironment() { return environment; }
    void setEnvironment(String environment) { this.environment = environment; }

    Currency getCurrency() { return currency; }
    void setCurrency(Currency currency) { this.currency = currency; }

    TransactionState getTransactionState() { return transactionState; }
    void setTransactionState(TransactionState transactionState) { this.transactionState = transactionState; }

    /** When none was set (PinPad records only the details), the type of the transaction details. */
    TransactionType getTransactionType() {
        if (transactionType == null && transactionDetails != null && transactionDetails.getTransactionType() != null) {
            setTransactionType(transactionDetails.getTransactionType());
        }
        return transactionType;
    }
    void setTransactionType(TransactionType transactionType) { this.transactionType = transactionType; }

    /** Records a transaction type as the SDK names it: SALE is Sale, REFUND is Refund. */
    void setTransactionType(TransactionTypeEnum transactionType) {
        this.transactionType = transactionType == TransactionTypeEnum.SALE ? TransactionType.Sale
                : transactionType == TransactionTypeEnum.REFUND ? TransactionType.Refund
                : transactionType == null ? null : TransactionType.AccountVerification;
    }

    TransactionDetails getTransactionDetails() { return transactionDetails; }
    void setTransactionDetails(TransactionDetails transactionDetails) { this.transactionDetails = transactionDetails; }

    /** The receipt of the entry is built from its transaction details. */
    TransactionDetails getReceipt() { return transactionDetails; }
    ReceiptData getReceiptData() { return ReceiptData.getReceiptData(transactionDetails); }

    CompletionDetails getCompletionDetails() { return completionDetails; }
    void setCompletionDetails(CompletionDetails completionDetails) { this.completionDetails = completionDetails; }

    TransactionResult getTransactionResult() { return transactionResult; }
    void setTransactionResult(TransactionResult transactionResult) { this.transactionResult = transactionResult; }

    /** True when a close (confirmation) request must follow once the queued request succeeds. */
    boolean isPostCommitCloseRequired() { return postCommitCloseRequired; }
    void setPostCommitCloseRequired(boolean postCommitCloseRequired) { this.postCommitCloseRequired = postCommitCloseRequired; }

    String getTerminalId() { return terminalId; }
    void setTerminalId(String terminalId) { this.terminalId = terminalId; }

    String getTransactionKey() { return transactionKey; }
    void setTransactionKey(String transactionKey) { this.transactionKey = transactionKey; }

    /** Never null; empty when no refund is linked. */
    List<String> getLinkedRefundRefs() { return linkedRefundRefs; }
    void setLinkedRefundRefs(List<String> linkedRefundRefs) {
        this.linkedRefundRefs = linkedRefundRefs != null ? linkedRefundRefs : new ArrayList<>();
    }

    /** The linked refund references joined by commas, or null when there are none. */
    String getLinkedRefundsAsString() {
        return linkedRefundRefs.isEmpty() ? null : String.join(",", linkedRefundRefs);
    }

    void setLinkedRefundsFromString(String linkedRefunds) {
        linkedRefundRefs = new ArrayList<>();
        if (linkedRefunds != null && linkedRefunds.length() > 0) {
            linkedRefundRefs.addAll(Arrays.asList(linkedRefunds.split(",")));
        }
    }

    String getDateTime() { return dateTime; }
    void setDateTime(String dateTime) { this.dateTime = dateTime; }

    CompletionState getCompletionState() { return completionState; }
    void setCompletionState(CompletionState completionState) { this.completionState = completionState; }

    String getCompletionStateDateTime() { return completionStateDateTime; }
    void setCompletionStateDateTime(String completionStateDateTime) { this.completionStateDateTime = completionStateDateTime; }

    OfflineQueueEntry getOfflineRequest() { return offlineRequest; }
    void setOfflineRequest(OfflineQueueEntry offlineRequest) { this.offlineRequest = offlineRequest; }

    /** The gateway reference, the merchant ID and the masked PAN of the transaction, as recorded with it. */
    private String reference;
    private String merchantId;
    private String maskedPan;

    void setReference(String reference) { this.reference = reference; }
    void setMerchantId(String merchantId) { this.merchantId = merchantId; }
    void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }
}
