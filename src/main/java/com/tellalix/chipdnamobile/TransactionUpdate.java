/*
 * A step of a transaction in progress, reported to ITransactionUpdateListener as the
 * TRANSACTION_UPDATE parameter (its getValue, the constant's name).
 */
package com.tellalix.chipdnamobile;

/**
 * Each constant's name is the exact text listeners receive, so renaming a constant changes the
 * value apps see.
 */
enum TransactionUpdate {
    AmountConfirmationStarted,
    AmountConfirmationCompleted,
    ApplicationSelectionStarted,
    AttemptingToReconnect,
    /**
     * mapToTransactionUpdate reports this when the outcome's uirdMessageID is "PRESENT_CARD".
     */
    CardEntryPrompted,
    CardSwiped,
    /**
     * Reported for the uirdMessageID "CARD_READ_OK_REMOVED_CARD".
     */
    CardTapped,
    DeferredAuthorizationStarted,
    DeferredAuthorizationCompleted,
    ForcedAcceptanceStarted,
    ForcedAcceptanceCompleted,
    GetCardDetailsStarted,
    GetCardDetailsCompleted,
    GratuityStarted,
    GratuityCompleted,
    IdVerificationStarted,
    IdVerificationCompleted,
    LastPinEntry,
    /**
     * Reported for the uirdMessageID "AUTHORISING".
     */
    OnlineAuthorisation,
    PANKeyEntryStarted,
    PANKeyEntryCompleted,
    PartialApprovalConfirmationStarted,
    PartialApprovalConfirmationCompleted,
    PinEntryStarted,
    PinEntryCompleted,
    PinEntryIncorrect,
    PinEntryAborted,
    PinEntryTimedOut,
    SignatureCaptureStarted,
    SignatureCaptureComplete,
    SignatureVerificationStarted,
    SignatureVerificationCompleted,
    SmartcardInserted,
    SmartcardRemovePrompted,
    SmartcardRemoved,
    StartingTransaction,
    VoiceReferralStarted,
    VoiceReferralCompleted;

    /**
     * Returns name(), so the value matches the constant exactly and case-sensitively: CardTapped
     * gives "CardTapped".
     */
    String getValue() {
        return name();
    }
}
