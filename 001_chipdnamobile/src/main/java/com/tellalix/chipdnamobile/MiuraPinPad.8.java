/*
 * Runs the card-reader side of a payment transaction as a state machine. Incoming device data (key
 * presses, card-status changes, online responses and card-data tags) is parsed into tag tables.
 * Each handler then picks the next State through setState, adds errors to errorSet and appends
 * display commands or pauses to commandQueue. buildCommand turns a command type into a
 * PromptSelector command and uses the display bounds to lay out text. A one-slot MessageQueue
 * passes messages between threads. transactionFlags is shared by every handler, so the order in
 * which flags are set decides which branch a later handler takes.
 */
package com.tellalix.chipdnamobile;

import androidx.annotation.VisibleForTesting;

import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {
    private static final String checkingConfigMessage = "Checking\nConfiguration\n";
    private static final String updatingMessage = "Updating...\n";
    private static final String pinBlockedMessage = "PIN Blocked";
    private static final String[] displayStrings;

    private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions = new HashMap<>();
    /**
     * Display geometry from createLayout. buildCommand compares message length with three times
     * first, and needs second to be above 3 before it adds a leading blank line.
     */
    @VisibleForTesting
    protected IntPair bounds = createLayout((String) null);

    protected static final Set<String> supportedTags;

    /**
     * Bit mask wrapper. The no-argument constructor leaves bits at 0, so processCardDataTags
     * ignores the 0xdfae04 tag until BIT_2 is set.
     */
    private class Flags {
        private static final int NONE = 0;
        private static final int BIT_1 = 0x01;
        private static final int BIT_2 = 0x02;
        int bits;
        private static final int BIT_4 = 0x04;

        Flags(int flags) {
            bits = flags;
        }

        Flags() {

        }
    }

    /**
     * Pending outbound work, kept in order. Handlers append commands and MiuraAction pauses, so a
     * text followed by a pause shows the text first. A non-empty queue also releases
     * MessageQueue.take once deviceCommsReady is true.
     */
    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;

    /**
     * Volatile, so a value written by setState is seen by any other thread that reads it. Every
     * handler branches on it.
     */
    @VisibleForTesting
    protected volatile State state;
    /**
     * Tag table of the card read that led to StateCardSwiped. It is set by handleSwipeFallback and
     * processMagstripeData.
     */
    private Hashtable<String, ArrayList<Integer>> tagData;
    private Flags flags = new Flags();
    /**
     * Counts remove-card prompts that were not in swipe-only mode. At 3 or more,
     * handleSmartcardRemoved and processContactlessCardData stop asking for insertion and move to
     * swipe fallback or termination.
     */
    private int cardRemovalCount;
    /**
     * Checked only in end-of-transaction states. When both slots read empty, a false value lets
     * SmartcardRemoved be notified, and it is then reset to false, so a true value suppresses
     * exactly one notification.
     */
    @VisibleForTesting
    protected Boolean booleanFlag;
    /**
     * Must be true before the confirm key can move StateStart to StateContactlessStart, or move
     * card-details collection to its contactless start.
     */
    private boolean awaitingResponse;

    /**
     * Pairs a raw payload with its MessageType for the handoff through MessageQueue.
     */
    private class QueuedMessage {
        private ArrayList<Integer> payload;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> payload, MessageType type) {
            this.payload = payload;
            this.type = type;
        }
    }

    /**
     * Holds at most one message. The empty flag is the slot state, and every access goes through
     * this object's monitor.
     */
    private class MessageQueue {
        private QueuedMessage message;
        private boolean empty = true;

        /**
         * Blocks while the slot is empty, the device is connected, and there is no queued command
         * or comms are not ready. A null return means the wait ended because of a disconnect or
         * because commands became sendable, not because a message arrived.
         */
        synchronized QueuedMessage take() {
            while (empty && isConnected() && (commandQueue.isEmpty() || !deviceCommsReady)) {
                try {
                    // An interrupt is ignored here and the loop just checks its condition again.
                    wait();
                } catch (InterruptedException e) {
                }
            }

            if(!empty) {
                QueuedMessage message = this.message;
                empty = true;

                // Wakes a put that is blocked because the slot was full.
                notifyAll();

                return message;
            }

            return null;
        }

        /**
         * Never overwrites a message. A second put waits until take has emptied the slot, so
         * producers are throttled to the consumer's pace.
         */
        synchronized void put(QueuedMessage message) {
            while (!empty) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            empty = false;
            this.message = message;
            Timber.d("Message:setMessage", new Object[0]);

            notifyAll();
        }

        /**
         * Leaves the slot unchanged. isConnected, commandQueue and deviceCommsReady change outside
         * this monitor, so this call makes blocked callers check their loop conditions again.
         */
        synchronized void stopWaiting() {
            Timber.d("Message:stopWait", new Object[0]);
            notifyAll();
        }
    }

    private class IntPair {
        private final int first;
        private final int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Decides the outcome after an online response. The parsed tags become accountTags and are
     * also kept locally for applyOnlineData. Example: a contactless SALE with result Approved, no
     * contact required and no SCA fallforward goes through applyOnlineData and ends in
     * StateOnlineVoid. The same card with result Declined ends in StateComplete with approved
     * false.
     */
    private void processOnlineResponse(ArrayList<Integer> data) {
        Hashtable<String, ArrayList<Integer>> tags;
        tags = new Hashtable<>();
        accountTags = parseTagData(data, tags);
        OnlineResult result = OnlineResult.Empty;
        if(onlineProcessor != null) {
            result = onlineProcessor.getResult();
        }

        boolean isValidCard = false;
        boolean voidRequired = false;
        // && binds tighter than ||. A contact EMV card needs validateExpiry, and a contactless
        // card needs validateCardData.
        if(interfaceType == InterfaceType.ContactEMV && validateExpiry() || interfaceType.isContactless() && validateCardData()) {
            isValidCard = true;
        }

        // A void is needed only when there is no online result, offline approval is allowed, the
        // card is valid, forced acceptance is on and the transaction is not a REFUND.
        if(result == OnlineResult.Empty && deviceSettings.isOfflineApprovalAllowed() && isValidCard) {
            if (deviceSettings.isForcedAcceptanceEnabled() && transactionType != TransactionTypeEnum.REFUND) {
                voidRequired = true;
            }
        }

        // Grouping is (contact required, not deferred and a SALE) or an SCA fallforward to
        // contact. The return skips applyOnlineData, so no signature or approval flags are set on
        // this path.
        if(interfaceType.isContactless() && (HexUtils.isContactRequired(onlineProcessor, accountTags)
                && !transactionFlags.deferredAuthorization && transactionType == TransactionTypeEnum.SALE
                || contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact)) {
            prepareContactFallforward();

            if(contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact) {
                setState(State.StateICCRequestedByContactless);
            } else {
                setState(State.StateICCOrSwipeRequestedByContactless);
            }

            return;
        }

        applyOnlineData(tags);

        // The pin-blocked text is queued before the 2000 pause, so the message stays visible for
        // that pause.
        if (isPinBlocked(tags)) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, pinBlockedMessage));
            commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, 2000));
        }

        // Set before the outcome branches. A REFUND with no online result therefore reaches
        // StateOfflineNotification and not StateOnlineConfirmation.
        if(result == OnlineResult.Empty) {
            transactionFlags.offline = true;
        }

        // forcedAcceptance is set just above, so the last else-if is always true when it is
        // reached. Unless amount confirmation or signature verification is pending, the state
        // becomes StateForcedAcceptance.
        if(voidRequired) {
            transactionFlags.forcedAcceptance = true;

            if(canStart()) {
                setState(State.StateAmountConfirmation);
            } else if(transactionFlags.signatureRequired && !transactionFlags.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if(transactionFlags.forcedAcceptance) {
                setState(State.StateForcedAcceptance);
            }
        } else if(result == OnlineResult.Declined) {
            transactionFlags.approved = false;
            setState(State.StateComplete);
        } else if(result == OnlineResult.VoiceReferralRequired) {
            if (transactionType == TransactionTypeEnum.SALE) {
                setState(State.StateVoiceReferral);
            } else {
                transactionFlags.approved = false;
                setState(State.StateComplete);
            }
        } else if (transactionType == TransactionTypeEnum.REFUND) {
            if(canStart()) {
                setState(State.StateAmountConfirmation);
            } else if(transactionFlags.signatureRequired && !transactionFlags.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if(transactionFlags.offline) {
                setState(State.StateOfflineNotification);
            } else {
                transactionFlags.approved = true;
                setState(State.StateOnlineConfirmation);
            }
        } else if(result == OnlineResult.Approved
                || result == OnlineResult.PartialApproval) {
            setState(State.StateOnlineVoid);
        } else {
            setState(State.StateComplete);
        }
    }

    /**
     * Maps the online processor's result to the next state. It also handles partial approval.
     * Example: PartialApproval with partial approval enabled, not auto-confirmed and
     * partialApprovalConfirmed false goes to StatePartialApprovalConfirmation. With
     * partialApprovalConfirmed true and no signature pending, the same input sets approved and
     * goes to StateOnlineConfirmation.
     */
    private void handleOnlineOutcome(Hashtable<String, ArrayList<Integer>> tags) {
        // With no result, a SALE is declined offline and returns before applyOnlineData unless
        // offline approval is allowed. Other transaction types continue to the offline checks
        // below.
        if (onlineProcessor == null || onlineProcessor.getResult() == OnlineResult.Empty) {
            if(!deviceSettings.isOfflineApprovalAllowed() && transactionType == TransactionTypeEnum.SALE) {
                transactionFlags.approved = false;
                transactionFlags.offline = true;
                setState(State.StateComplete);
                return;
            }
        } else if (onlineProcessor != null && onlineProcessor.getResult() == OnlineResult.Declined) {
            transactionFlags.approved = false;
            setState(State.StateComplete);
            return;
        }

        applyOnlineData(tags);

        if (isPinBlocked(tags)) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, pinBlockedMessage));
            commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, 2000));
        }

        if (onlineProcessor != null && onlineProcessor.getResult() == OnlineResult.PartialApproval) {
            if (deviceSettings.isPartialApprovalEnabled()) {
                if(deviceSettings.isPartialApprovalAutoConfirmed() || transactionFlags.partialApprovalConfirmed) {
                    if(transactionFlags.signatureRequired && !transactionFlags.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        transactionFlags.approved = true;
                        setState(State.StateOnlineConfirmation);
                    }
                } else {
                    setState(State.StatePartialApprovalConfirmation);
                }
            } else {
                // Partial approval arrived but the setting is off, so the transaction goes to
                // StateOnlineVoid instead of being accepted.
                setState(State.StateOnlineVoid);
            }
        } else {
            if(onlineProcessor == null || onlineProcessor.getResult() == OnlineResult.Empty) {
                transactionFlags.offline = true;
            }

            // An offline account verification is not accepted. With ProcessType.OfflineApproval it
            // is retried as online authorisation, and otherwise it is declined.
            if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && transactionFlags.offline) {
                if (processType == ProcessType.OfflineApproval) {
                    Timber.i("Forcing Online Authorisation for Account Verification", new Object[0]);
                    setState(State.StateOnlineAuthorisation);
                } else {
                    transactionFlags.approved = false;
                    transactionFlags.offline = true;
                    setState(State.StateComplete);
                }
            } else {
                // Priority order: amount confirmation, then signature, then ID check (SALE only),
                // then offline notice. Only when none applies is the transaction approved online.
                if (canStart()) {
                    setState(State.StateAmountConfirmation);
                } else if (transactionFlags.signatureRequired && !transactionFlags.signatureVerified) {
                    setState(State.StateSignatureVerification);
                } else if (transactionFlags.idVerificationRequired && transactionType == TransactionTypeEnum.SALE) {
                    setState(State.StateIdVerification);
                } else if (transactionFlags.offline) {
                    setState(State.StateOfflineNotification);
                } else {
                    transactionFlags.approved = true;
                    setState(State.StateOnlineConfirmation);
                }
            }
        }
    }

    /**
     * Handles deferred authorisation. If checkAccountNumber flags the card, it records
     * AtmCashOnlyCard and queues an abort. Otherwise it marks the transaction deferred and offline
     * and applies the tags. parseTagData's return value is dropped here, so accountTags keeps its
     * earlier contents, unlike in processOnlineResponse.
     */
    private void processDeferredAuthorisation(ArrayList<Integer> data) {
        Hashtable<String, ArrayList<Integer>> tags;
        if (checkAccountNumber(accountTags, null)) {
            errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
            transactionFlags.approved = false;
            commandQueue.add(PromptSelector.abortTransaction());
        } else {
            transactionFlags.deferredAuthorization = true;
            transactionFlags.offline = true;

            tags = new Hashtable<>();
            parseTagData(data, tags);
            applyOnlineData(tags);

            if (canStart()) {
                setState(State.StateAmountConfirmation);
            } else if (transactionFlags.signatureRequired && !transactionFlags.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if (transactionFlags.deferredAuthorization) {
                // deferredAuthorization was just set to true, so this branch always runs when
                // neither earlier branch applies.
                setState(State.StateDeferredAuthorization);
            }
        }
    }

    // Checks bit 0x20 of the third byte of tag 95
    private boolean isPinBlocked(Hashtable<String, ArrayList<Integer>> tags) {
        // A null table or a missing tag 95 counts as not blocked.
        if (tags != null && tags.containsKey("95")) {
            int val = tags.get("95").get(2);
            if ((val & 0x20) == 0x20) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void applyOnlineData(Hashtable<String, ArrayList<Integer>> tags) {
        ArrayList<Integer> tagValue = tags.get("df28");
        Integer flag = null;
        if(tagValue != null) {
            flag = tagValue.get(0);

            if(interfaceType.isContactless()) {
                if (flag == null || flag != 2 && flag != 3 && deviceSettings.isSignatureVerificationEnabled()) {
                    transactionFlags.signatureRequired = true;
                }
            } else {
                if (flag == null || flag != 1 && flag != 2 && flag != 4 && deviceSettings.isSignatureVerificationEnabled()) {
                    transactionFlags.signatureRequired = true;
                }
            }

            super.applyOnlineData(tags);
        } else {
            transactionFlags.signatureRequired = true;
        }
    }

    /**
     * The first byte is the key code. 0x1B takes the cancel paths and 13 takes the confirm paths,
     * and each path depends on the current state.
     */
    private void handleKeyMessage(ArrayList<Integer> data) {
        switch (data.get(0)) {
            case 0x1B: {
                if (state == State.StateAmountConfirmation) {
                    errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    // In amount confirmation, a contactless cancel is sent to the reader as an
                    // abort. A contact cancel goes through StateTerminate.
                    if(interfaceType.isContactless()) {
                        transactionFlags.approved = false;
                        commandQueue.add(PromptSelector.abortTransaction());
                    } else {
                        setState(State.StateTerminate);
                    }
                } else if ((state == State.StateICCOrSwipeRequestedByContactless
                        || state == State.StateICCRequestedByContactless)
                        && paymentDevice != null) {
                    errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    transactionFlags.cancelledByUser = true;
                    completeTransaction();
                } else if (state == State.StateStart
                        || state == State.StateContactlessStart
                        || state == State.StateEmvMsrFallback
                        || state == State.StateICCRequestedByContactless
                        || state == State.StateICCOrSwipeRequestedByContactless
                        || state == State.StateGetCardDetails
                        || state == State.StateGetCardDetailsContactlessStart) {
                    errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    setState(State.StateTerminate);
                } else if (state == State.StateStartGratuity || state == State.StateRequestGratuity) {
                    setState(State.StateGratuityComplete);
                }

                break;
            } case 13: {
                if ((state == State.StateStart
                        || state == State.StateContactlessStart)
                        && awaitingResponse) {
                    setState(State.StateContactlessStart);
                } else if (state == State.StateAmountConfirmation) {
                    setState(State.StateAmountConfirmed);
                } else if(state == State.StateStartGratuity) {
                    setState(State.StateRequestGratuity);
                } else if ((transactionFlags.gettingCardDetails && awaitingResponse
                        && transactionFlags.contactlessPromptPending
                        && state == State.StateGetCardDetails)
                        || state == State.StateGetCardDetailsContactlessStart) {
                    transactionFlags.contactlessPromptPending = false;
                    setState(State.StateGetCardDetailsContactlessStart);
                }
            }
        }
    }

    @VisibleForTesting
    protected void processCardStatusChange(Hashtable<String, ArrayList<Integer>> tags) {
        ArrayList<Integer> statuses = tags.get("48");
        int contactStatus = statuses.get(0).intValue();
        int contactlessStatus = statuses.get(1).intValue();

        switch (state) {
            case StateStart:
            case StateGetCardDetails:
            case StateGetCardDetailsContactlessStart:
            case StateContactlessStart:
            case StateICCRequestedByContactless:
            case StateICCOrSwipeRequestedByContactless: {
                // Both slots empty counts as a removal only if a card was marked inserted, which
                // avoids repeated removal prompts.
                if (contactStatus == 0) {
                    if (contactlessStatus == 0) {
                        if (transactionFlags.cardInserted) {
                            handleSmartcardRemoved();
                        }
                    } else if ((contactlessStatus & 0x05) == 0x05) {
                        processContactlessCardData(tags);
                    }
                } else if (contactStatus == 1) {
                    handleSmartcardRemovePrompt();
                } else if (contactStatus == 3) {
                    handleSmartcardInserted();
                }

                break;
            } case StateEmvMsrFallback: {
                if (contactStatus == 0) {
                    if (contactlessStatus == 0) {
                        transactionFlags.cardInserted = false;
                    } else if ((contactlessStatus & 0x05) == 0x05) {
                        processMagstripeData(tags);
                    }
                }

                break;
            } case StateTerminate:
              case StateComplete:
              case StateIdle:
              case StateGetCardDetailsComplete: {
                Timber.i("processCardStatusChangeMessage - Processing end-of-transaction state: %s", state);

                if (contactStatus == 0 && contactlessStatus == 0) {
                    Timber.i("processCardStatusChangeMessage - Card not present detected", new Object[0]);
                    Timber.d("Card removed during transaction: %s", booleanFlag);
                    transactionFlags.cardInserted = false;

                    if(!booleanFlag) {
                        notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                    }

                    booleanFlag = false;
                }

                break;
            }
        }
    }

    /**
     * An inserted card is used as EMV only when contact is enabled and the transaction is not
     * swipe-only. Otherwise it asks for removal when swipe fallback is allowed, and terminates
     * when it is not.
     */
    private void handleSmartcardInserted() {
        transactionFlags.cardInserted = true;

        if (deviceSettings.isContactEnabled() && !transactionFlags.swipeOnly) {
            interfaceType = InterfaceType.ContactEMV;

            // During card-details collection the insert starts that flow instead of a payment.
            if (transactionFlags.gettingCardDetails) {
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                setState(State.StateGetCardDetailsStart);
            } else {
                setState(State.StateCardInserted);
            }
        } else if (deviceSettings.isSwipeEnabled() && deviceSettings.isSwipeFallbackAllowed()) {
            notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card\n\n\nPress X to cancel"));
        } else {
            errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
            setState(State.StateTerminate);
        }
    }

    /**
     * Each prompt here counts toward the removal threshold of 3, except in swipe-only mode.
     */
    private void handleSmartcardRemovePrompt() {
        transactionFlags.cardInserted = true;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);

        if(!transactionFlags.swipeOnly) {
            cardRemovalCount++;
        }

        commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card\n\n\nPress X to cancel"));
    }

    /**
     * Below 3 removals, a prompt matching the enabled interfaces is queued. At 3 or more, a known
     * SCA requirement terminates with ChipReadFailure because fallback is not allowed. Otherwise a
     * swipe is requested. When neither contact nor swipe is enabled and the mode is not
     * swipe-only, only the CardEntryPrompted update is sent.
     */
    private void handleSmartcardRemoved() {
        transactionFlags.cardInserted = false;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);

        if(cardRemovalCount >= 3) {
            if(contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                Timber.w("Terminal cannot fallback for an SCA transaction", new Object[0]);
                errorSet.add(TransactionErrorCode.ChipReadFailure);
                setState(State.StateTerminate);
            } else {
                if (deviceSettings.isSwipeEnabled()) {
                    notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                    commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
                } else {
                    errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(State.StateTerminate);
                }
            }

        } else {
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);

            // Asking for insertion alone takes priority when contactless requested ICC or an SCA
            // requirement is known, even in swipe-only mode.
            if(state == State.StateICCRequestedByContactless
                    || contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
            } else if (transactionFlags.swipeOnly) {
                if (deviceSettings.isSwipeEnabled()) {
                    commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
                } else {
                    errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(State.StateTerminate);
                }
            } else if (deviceSettings.isContactEnabled() && deviceSettings.isSwipeEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\nPress X to cancel"));
            } else if (deviceSettings.isContactEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
            } else if (deviceSettings.isSwipeEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
            }
        }
    }

    /**
     * Handles contactless card data. terminalId is the ASCII form of tag 5f20, and merchantId and
     * terminalIdBytes are split from it. Action is taken only when dfae22 is present and non-empty
     * and the SCA requirement is unknown. A magstripe-only service code or hasTagKey sends the
     * transaction straight to swipe fallback. Otherwise insertion is requested until 3 removals,
     * and after that a technical fallback to swipe is used.
     */
    private void processContactlessCardData(Hashtable<String, ArrayList<Integer>> tags) {
        ArrayList<Integer> subTags;

        terminalId = HexUtils.toAsciiString(tags.get("5f20"));
        merchantId = HexUtils.parseFirstPart(terminalId);
        terminalIdBytes = HexUtils.parseSecondPart(terminalId);

        subTags = tags.get("dfae22");

        if(subTags != null && !subTags.isEmpty()
                && contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {
            if (ChipDnaMobileUtils.isMagstripeOnlyServiceCode(HexUtils.getServiceCode(HexUtils.toAsciiString(subTags)))
                    || hasTagKey(tags)) {
                if(!handleSwipeFallback(tags)) {
                    errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(State.StateTerminate);
                }

                return;
            }

            if (deviceSettings.isContactEnabled() && !transactionFlags.swipeOnly) {
                if(cardRemovalCount < 3) {
                    commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else {
                    transactionFlags.technicalFallback = true;

                    if(!handleSwipeFallback(tags)) {
                        errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                        setState(State.StateTerminate);
                    }
                }
            } else if (deviceSettings.isSwipeEnabled() && deviceSettings.isSwipeFallbackAllowed()) {
                // Used when contact is off or swipe-only applies. A failure here reports
                // EMVInterfaceNotEnabled instead of the magstripe fallback error.
                if(!handleSwipeFallback(tags)) {
                    errorSet.add(TransactionErrorCode.EMVInterfaceNotEnabled);
                    setState(State.StateTerminate);
                }
            }
        }
    }

    /**
     * Returns false without changing state when swipe is disabled, so each caller can choose its
     * own error code. On success it stores the tags and moves to StateCardSwiped.
     */
    private boolean handleSwipeFallback(Hashtable<String, ArrayList<Integer>> tags) {
        if (deviceSettings.isSwipeEnabled()) {
            this.tagData = tags;
            setState(State.StateCardSwiped);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only acts when dfae22 is present and non-empty. It marks a technical fallback, switches to
     * ContactMag and starts accountTags empty before loadCardData decides between swiped and
     * terminate.
     */
    private void processMagstripeData(Hashtable<String, ArrayList<Integer>> tags) {
        ArrayList<Integer> subTags = tags.get("dfae22");

        if(subTags != null && !subTags.isEmpty()) {
            transactionFlags.technicalFallback = true;
            tagData = tags;
            accountTags = new ArrayList<>();
            interfaceType = InterfaceType.ContactMag;

            if (loadCardData()) {
                setState(State.StateCardSwiped);
            } else {
                errorSet.add(TransactionErrorCode.CardDetailsUnavailable);
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * The header is parsed from offset 1, skipping byte 0, and the nested tags are read over its
     * value length. If a tag ID repeats, the last match wins. Without a matching tag, trueResponse
     * and truePipa stay null and are used as such below.
     */
    private void processCardDataTags(ArrayList<Integer> data) {
        TlvParser.TlvHeader header;
        ArrayList<ICCTag> subTags;
        ICCTag trueResponse;
        ICCTag truePipa;

        header = TlvParser.parseHeader(data, 1);
        subTags = TlvParser.parseTags(data, 1 + header.getHeaderLength(), header.getValueLength());

        trueResponse = null;
        truePipa = null;

        for(ICCTag tag : subTags) {
            // 0xdfae04 is taken only when BIT_2 is set, and 0xdfae05 is always taken.
            if(tag.getID().equalsIgnoreCase("0xdfae04") && (flags.bits & Flags.BIT_2) == Flags.BIT_2) {
                transactionFlags.responseTagFound = true;
                trueResponse = tag;
            } else if(tag.getID().equalsIgnoreCase("0xdfae05")) {
                truePipa = tag;
            }
        }

        // When the processor requested card data, both tags are appended to accountTags. Otherwise
        // only the response value is copied, into both primaryTagValue and secondaryTagValue.
        if(onlineProcessor != null && onlineProcessor.isCardDataRequested()) {
            accountTags.add(trueResponse);
            accountTags.add(truePipa);
        } else {
            if(trueResponse != null) {
                primaryTagValue = trueResponse.getValue();
                secondaryTagValue = trueResponse.getValue();
            }
        }
    }

    /**
     * Maps each command type to its PromptSelector factory. A type that is not listed returns
     * null. P2PEImport falls through into default, which only breaks, so its command is still
     * returned.
     */
    private MiuraCommand buildCommand(MiuraCommand.MiuraCommandType commandType, String message, boolean picture) {
        MiuraCommand miuraCommand = null;

        switch (commandType) {
            case DisplayText: {
                String displayMessage;

                // A null message is shown as empty text and does not fail.
                if(message == null) {
                    displayMessage = "";
                } else {
                    // Short messages get a leading blank line when the display has room for it
                    if (message.startsWith("\\n") || message.length() >= 3 * bounds.first) {
                        displayMessage = message;
                    } else if (bounds.second > 3 && message.split("\\n").length < 4) {
                        displayMessage = "\n" + message;
                    } else {
                        displayMessage = message;
                    }
                }

                miuraCommand = PromptSelector.displayText(displayMessage, deviceSettings.getDisplayOptions(), picture);
                break;
            } case StartTransaction: {
                // Account verification recomputes formattedAmount from the configured verification
                // amount. Other types use the value already set.
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                    formattedAmount = formatAmount();
                }

                miuraCommand = PromptSelector.startTransaction(formattedAmount, currencyCode, transactionType, deviceSettings.getCurrency().getCode(), deviceSettings.getCurrency().getExponent(), getAidSelection(), isPinBypassEnabled());
                break;
            } case StartContactlessTransaction: {
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                    formattedAmount = formatAmount();
                }

                miuraCommand = PromptSelector.startContactlessTransaction(formattedAmount, currencyCode, transactionType, deviceSettings.getCurrency().getCode(), deviceSettings.getCurrency().getExponent(), getAidSelection(), isPinBypassEnabled());
                break;
            } case GetDeviceInfo: {
                miuraCommand = PromptSelector.getDeviceInfo();

                break;
            } case CardStatus: {
                miuraCommand = PromptSelector.cardStatus();
                break;
            } case GetSystemClock: {
                miuraCommand = PromptSelector.getSystemClock();
                break;
            } case SetSystemClock: {
                miuraCommand = PromptSelector.setSystemClock();

                break;
            } case GetEMVHashValues: {
                miuraCommand = PromptSelector.getEmvHashValues();
                break;
            } case GetContactlessHashValues: {
                miuraCommand = PromptSelector.getContactlessHashValues();

                break;
            } case KeyboardStatus: {
                miuraCommand = PromptSelector.keyboardStatus();
                break;
            } case GetConfiguration: {
                miuraCommand = PromptSelector.getConfiguration();
                break;
            } case ContinueTransactionTRM: {
                miuraCommand = PromptSelector.continueTransactionTrm(getTerminalRiskData(), getTagValueBytes());
                break;
            } case ResetDevice: {
                // The reset argument is false only while updating config files or the system
                // clock, and true in every other state.
                if(state == State.StateUpdatingConfigFiles || state == State.StateSystemClockUpdate) {
                    miuraCommand = PromptSelector.resetDevice(Boolean.valueOf(false));
                } else {
                    miuraCommand = PromptSelector.resetDevice(Boolean.valueOf(true));
                }

                break;
            } case BatteryStatus: {
                miuraCommand = PromptSelector.batteryStatus();

                break;
            } case SelectFile: {
                miuraCommand = PromptSelector.selectFile(message, state, deviceSettings.getSelectFileOptions());
                break;
            } case ContinueTransaction: {
                // An extra fixed code is passed only when SCA fallback is allowed and the SCA
                // requirement is known. Online PIN gets one value and any other requirement gets
                // the other.
                if(scaFallbackAllowed && contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {

                    if(contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredOnlinePIN) {
                        miuraCommand = PromptSelector.continueTransaction(state, onlineProcessor, "3730");
                    } else {
                        miuraCommand = PromptSelector.continueTransaction(state, onlineProcessor, "3141");
                    }
                } else {
                    miuraCommand = PromptSelector.continueTransaction(state, onlineProcessor, null);
                }

                break;
            } case P2PEStatus: {
                miuraCommand = PromptSelector.p2peStatus();

                break;
            } case P2PEInitialise: {
                miuraCommand = PromptSelector.p2peInitialise();

                break;
            } case P2PEImport: {
                miuraCommand = PromptSelector.p2peImport();
            } default:
                break;
        }

        return miuraCommand;
    }

    @VisibleForTesting
    protected String formatAmount() {
        // Converts to minor units by multiplying by 10 to the currency exponent, and the long cast
        // truncates. Example: exponent 2 and amount 1.5 give 150. Exponent 2 and amount 0.019 give
        // 1.
        return HexUtils.formatAmount((long)(Math.pow(10, deviceSettings.getCurrency().getExponent()) * deviceSettings.getVerificationAmount()));
    }

    /**
     * Shorthand for text without a picture.
     */
    private MiuraCommand buildCommand(MiuraCommand.MiuraCommandType commandType, String message) {
        return buildCommand(commandType, message, false);
    }

}
