/*
 * Drives a card-reader PIN pad through a state machine. Device messages pass one at a time through
 * a single-slot blocking box. Responses are dispatched by command type in processResponse, which
 * reads the trailing status bytes, records transaction errors and moves the pad to its next State.
 * Queued actions go through processAction, which sets a state, adds prompts to the shared command
 * queue, or completes online processing through finishOnline and buildCompletionDetails. The state
 * field, the command queue and the message box are shared between threads, so they are volatile.
 * Card values read from the device's tag table feed the completion details.
 */
package com.tellalix.chipdnamobile;

import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {
    @VisibleForTesting
    protected volatile State state;

    @VisibleForTesting
    protected IntPair bounds = createLayout(null);

    protected static final Set<String> KNOWN_KEYS;

    /**
     * Tags received from the device, keyed by tag.
     */
    private Hashtable<String, ArrayList<Integer>> tagData = null;

    /**
     * Queue of commands to be processed
     */
    @VisibleForTesting
    protected volatile Vector<Object> commandQueue = null;

    /**
     * Bit flags held in an int.
     */
    private class Flags {
        /**
         * The constants are single bits (1, 2 and 4), so they can be combined with bitwise OR; for
         * example, BIT_1 | BIT_4 gives 5 in bits.
         */
        private static final int NONE = 0;
        private static final int BIT_1 = 1;
        private static final int BIT_2 = 2;
        private static final int BIT_4 = 4;

        Flags() { bits = NONE; }
        Flags(int bits) {
            this.bits = bits;
        }
        /**
         * Package-visible and mutable, so holders set or test bits on it directly.
         */
        int bits;
    }

    /**
     * A received message and its type.
     */
    private class QueuedMessage {
        QueuedMessage(ArrayList<Integer> payload, MessageType messageType) {
            this.payload = payload;
            this.type = messageType;
        }
        /**
         * The payload list is held by reference; processNextMessage passes this same list to
         * setListFlag and to the unsolicited handler.
         */
        private ArrayList<Integer> payload;
        private MessageType type;
    }

    /**
     * Single-slot producer/consumer hand-off for received messages.
     *
     * Key methods
     *  + take() blocks while no message is held, the device is connected and the command queue is empty or comms are not ready
     *  + put() blocks if message has data
     */
    private class MessageQueue {
        /**
         * Meaningful only while empty is false; take() marks the slot empty but does not clear
         * this reference.
         */
        private QueuedMessage message;
        /**
         * Starts true, so the first take() waits until a put() or another wake-up condition
         * arrives.
         */
        private boolean empty = true;

        /**
         * Waits while all of these hold: no message is held, the pad is connected, and there is
         * nothing ready to send. Commands count as ready only when commandQueue is non-empty and
         * deviceCommsReady is set. The loop re-checks after every notifyAll, so a wake-up on its
         * own never ends the wait.
         */
        synchronized QueuedMessage take() {
            // Example: slot empty, connected, two queued commands, deviceCommsReady false, so the
            // condition is true and the thread keeps waiting. Once deviceCommsReady is true and
            // the thread is woken, the loop exits with the slot still empty and take() returns
            // null.
            while (empty && isConnected() && !(!commandQueue.isEmpty() && deviceCommsReady)) {
                try {
                    // An interrupt is swallowed and the while condition is checked again, so
                    // interruption cannot make take() return early.
                    wait();
                } catch (InterruptedException e) {
                    // needed by Thread.wait()
                }
            }

            // Woken without a message, null is returned
            if(empty == false ) {
                // The slot is freed before notifyAll, so a producer blocked in put() can store the
                // next message as soon as this monitor is released.
                empty = true;
                notifyAll();
                return message;
            } else {
                // Null means the wait ended without a message, either because the pad disconnected
                // or because commands were ready to send.
                return null;
            }
        }

        /**
         * Blocks while an earlier message has not been taken yet, so at most one message is held
         * and none is overwritten.
         */
        synchronized void put(QueuedMessage message) {
            while (empty == false) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            // The slot is filled before notifyAll, so a consumer woken in take() sees empty as
            // false and returns this message.
            empty = false;
            this.message = message;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes every waiter without changing the slot. take() returns only if its wait condition
         * has changed by then (for example, the pad disconnected); otherwise it waits again.
         */
        synchronized void stopWaiting() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }
    /**
     * The box is shared by the thread that fills it and the thread that drains it in
     * processNextMessage, hence volatile.
     */
    private volatile MessageQueue messageBox;  // thread blocking queue

    /**
     * Incremented by each ActionTypeGetNextP2PEFile before the state moves to StateP2PEGetFile.
     */
    private int checkCount;
    /**
     * Holds a pair of ints.
     */
    private class IntPair {
        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() { return first; }
        public int getSecond() { return second; }

        private final int first;
        private final int second;
    }

    /* Display messages */
    private static final String checkingConfigMessage = "Checking\nConfiguration\n";
    private static final String updatingMessage = "Updating...\n";
    private static final String initialisingSecurityMessage = "Initialising Security\nConfiguration\n";
    private static final String UPDATING_SECURITY_MESSAGE = "Updating Security\nConfiguration...\n";
    private static final String CHECKING_DEVICE_MESSAGE = "Checking Device\nInformation\n";
    private static final String PRESS_X_TO_CANCEL = "Press X to cancel";
    private static final String[] INSERT_OR_SWIPE_FORMAT;
    private static final String[] INSERT_OR_SWIPE_ANOTHER_FORMAT;
    private static final String[] INSERT_FORMAT;
    private static final String[] INSERT_ANOTHER_FORMAT;
    private static final String[] SWIPE_FORMAT;
    private static final String[] SWIPE_ANOTHER_FORMAT;
    private static final String[] PRESS_FORMAT;
    /**
     * Static, so every instance shares and sees the same map.
     */
    private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions = new HashMap<>();

    /**
     * Filled from the GetContactlessHashValues response and hashed together with emvHashValues to
     * produce the kernel hash.
     */
    private LinkedHashMap<String, ArrayList<Integer>> configBlocks;
    @VisibleForTesting
    protected Boolean booleanFlag;

    /**
     * Incremented by each ActionTypeGetNextConfigValidationFile before the state moves to
     * StateConfigValidationValidationGetFile.
     */
    private int configFileIndex;
    /**
     * Read by ActionTypeNotifyRebootingDevice; notifyRebooting(true) is called only while this is
     * true.
     */
    private boolean cancelRequested = false;
    /**
     * Cleared when the GetDeviceInfo response carries the 0x9f error status.
     */
    private boolean awaitingResponse;
    /**
     * Stored from the GetEMVHashValues response and read when the GetContactlessHashValues
     * response arrives. The contactless request is queued only after this is stored, which fixes
     * the order of the two calls.
     */
    private ArrayList<Integer> emvHashValues;

    /**
     * Monitor used to release a thread waiting for a USB disconnect; it is notified together with
     * the clearing of usbWaitPending.
     */
    private final Object disconnectLock = new Object();
    private boolean usbWaitPending = false;

    /**
     * Carries out a queued action.
     */
    private void processAction(MiuraAction action) {
        // Each action either changes state, edits the command queue, runs a callback or finishes
        // online processing. Action types without a case here do nothing.
        switch (action.getType()) {
            case ActionTypeNotifyRebootingDevice: {
                Timber.i("Action: NotifyRebootingDevice [full = %s]", Boolean.toString(cancelRequested));
                // Without cancelRequested set, this action only logs.
                if (cancelRequested == true) {
                    notifyRebooting(true);
                }
            } break;
            case ActionTypeOnlineAuthorisation: {
                Timber.i("Action: OnlineAuthorisation");
                // For MasterCard contactless, online auth is not cancelled here; only the default
                // prompt is queued. Other cards cancel online auth and go straight to
                // StateOnlineAuthComplete.
                if (isMasterCardContactless()) {
                    commandQueue.add(PromptMessages.getDefaultPrompt());
                } else {
                    cancelOnlineAuth();
                    setState(State.StateOnlineAuthComplete);
                }
            } break;
            case ActionTypeOnlineConfirmation: {
                Timber.i("Action: OnlineConfirmation");
                // Conf, Void, Offline, DeferredAuth, VoiceReferral and Delayed actions all end in
                // finishOnline with the matching OnlineDataType.
                finishOnline(OnlineDataType.Conf);
            } break;
            case ActionTypeOnlineVoid: {
                Timber.i("Action: OnlineVoid");
                finishOnline(OnlineDataType.Void);
            } break;
            case ActionTypeOfflineNotification: {
                Timber.i("Action: OfflineNotification");
                finishOnline(OnlineDataType.Offline);
            } break;
            case ActionTypeDeferredAuthorizationNotification: {
                Timber.i("Action: DeferredAuthorizationNotification");
                finishOnline(OnlineDataType.DeferredAuth);
            } break;
            case ActionTypeSetKeyboardBacklight: {
                Timber.i("Action: SetKeyboardBacklight");
                setState(State.StateSetKeyboardBacklight);
            } break;
            case ActionTypeCheckConfiguration: {
                Timber.i("Action: CheckConfiguration");
                setState(State.StateGetSoftwareVersion);
            } break;
            case ActionTypeSetIdle: {
                Timber.i("Action: SetIdle");
                setState(State.StateIdle);
            } break;
            case ActionTypeStartTransaction: {
                Timber.i("Action: StartTransaction");
                setState(State.StateStart);
            } break;
            case ActionTypeGetCardDetails: {
                Timber.i("Action: Get Card Details");
                // Set before the state change; a later Abort response in
                // StateGetCardDetailsComplete calls finishCardDetails only when this flag is true.
                TransactionFlags.cardDetailsRequested = true;
                setState(State.StateGetCardDetails);
            } break;
            case ActionTypeCloseConnection: {
                setState(State.StateCloseConnection);
            } break;
            case ActionTypeGetNextP2PEFile: {
                checkCount++;
                setState(State.StateP2PEGetFile);
            } break;
            case ActionTypeGetNextConfigValidationFile: {
                configFileIndex++;
                setState(State.StateConfigValidationValidationGetFile);
            } break;
            case ActionTypeVoiceReferralNotification: {
                Timber.i("Action: ActionTypeVoiceReferralNotification");
                finishOnline(OnlineDataType.VoiceReferral);
            } break;
            case ActionTypeDelayOnlineProcessing:{
                Timber.i("Action: ActionTypeDelayOnlineProcessingNotification");
                finishOnline(OnlineDataType.Delayed);
            } break;
            case ActionTypeMerchantTerminate: {
                Timber.i("Action: ActionTypeCancelTransaction");
                // Without merchantTerminateRequested set, this action does nothing, not even the
                // terminate flag.
                if (TransactionFlags.merchantTerminateRequested) {
                    transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);

                    TransactionFlags.terminateRequested = true;
                    if (TransactionFlags.cancelQueued) {
                        // When a cancel is queued, pending commands are dropped and replaced by
                        // the default prompt alone; for example, three waiting commands become
                        // one. The OnlinePin 0x08 response sets cancelQueued before posting
                        // ActionTypeTerminate, which reaches this path.
                        commandQueue.clear();
                        commandQueue.add(PromptMessages.getDefaultPrompt());
                    }
                }
            } break;
            case ActionTypeTerminate: {
                Timber.i("Action: ActionTypeTerminate");

                // Same handling as the merchant case, but no transaction error is recorded.
                TransactionFlags.terminateRequested = true;
                if (TransactionFlags.cancelQueued) {
                    commandQueue.clear();
                    commandQueue.add(PromptMessages.getDefaultPrompt());
                }
            } break;
            case ActionTypeSignatureVerificationCallback: {
                Timber.i("Action: ActionTypeSignatureVerificationCallback");
                runSignatureVerification();
            } break;
            case ActionTypeVoiceReferralCallback: {
                Timber.i("Action: ActionTypeVoiceReferralCallback");
                runVoiceReferral();
            } break;
            case ActionTypePartialApprovalCallback: {
                Timber.i("Action: ActionTypePartialApprovalCallback");
                runPartialApproval();
            } break;
            case ActionTypeForcedAcceptanceCallback: {
                Timber.i("Action: ActionTypeForcedAcceptanceCallback");
                runForcedAcceptance();
            } break;
            case ActionTypeDeferredAuthCallback: {
                Timber.i("Action: ActionTypeDefferedAuthCallback");
                runDeferredAuthorization();
            } break;
            case ActionTypeIdVerificationCallback: {
                Timber.i("Action: ActionTypeIdVerificationCallback");
                runIdVerification();
            } break;
            case ActionTypeSignatureCaptureCallback: {
                Timber.i("Action: ActionTypeSignatureCaptureCallback");
                runSignatureCapture();
            } break;
            case ActionTypePause: {
                Timber.i("Action: ActionTypePause");
                // The value must be an Integer number of milliseconds; for example, 500 sleeps for
                // half a second. Any other value is logged and skipped.
                if (action.getValue() != null && (action.getValue() instanceof Integer)) {
                    long milliseconds = ((Integer)action.getValue()).longValue();
                    try {
                        // Sleeps on the thread running processAction, so no further action is
                        // processed until the pause ends.
                        Thread.sleep(milliseconds);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the pause early and the remaining time is not slept.
                        Timber.i("Pause interrupted");
                    }
                } else {
                    Timber.w("Object null or is of invalid type");
                }
            } break;
        }
    }

    private void finishOnline(OnlineDataType onlineDataType) {
        // Online state is reset first, even on the offline path that returns early below.
        resetOnlineState();

        // Clear any other flags
        TransactionFlags.merchantTerminateRequested = false;

        // An Offline completion while offlineFlag is set only clears offlineHandled and returns.
        // No completion details are built and the state does not change.
        if (TransactionFlags.offlineFlag == true && onlineDataType == OnlineDataType.Offline ) {
            TransactionFlags.offlineHandled = false;
            return;
        }
        // Build the completion details (and store) for later use
        onlineData = buildOnlineData(buildCompletionDetails(onlineDataType));

        // Transition to complete state
        setState(State.StateComplete);
    }

    /**
     * Collects register and receipt tags, the completion type, the dfae02 value, ICC tags, card
     * tags and any extended properties into one CompletionDetails.
     */
    private CompletionDetails buildCompletionDetails(OnlineDataType onlineDataType) {
        CompletionDetails completionDetails = new CompletionDetails();
        // This local object is separate from the onlineData field set in finishOnline; only its
        // ICC tags and extended properties are used below.
        OnlineData onlineData = buildOnlineData(onlineDataType);

        completionDetails.add(registerTags);
        completionDetails.add(receiptTags);

        // Either flag triggers formatting. The result goes to the formattedDate field, not into
        // completionDetails.
        if (TransactionFlags.requiresDate || TransactionFlags.requiresTime) {
            String amount = AmountFormatter.format(amountDigits,gratuityAmount );
            formattedDate =  DateFormatter.combine(DateFormatter.toDateString(new Date()), amount, getDateFormat());
        }

        // Convert to the register's completion type
        switch (onlineDataType) {
            case Conf:
                completionDetails.add(TransactionRegisterEntry.CompletionDetailsType.Conf);
                break;
            case Void:
                completionDetails.add(TransactionRegisterEntry.CompletionDetailsType.Void);
                break;
            case Offline:
                completionDetails.add(TransactionRegisterEntry.CompletionDetailsType.Offline);
                break;
            case VoiceReferral:
                completionDetails.add(TransactionRegisterEntry.CompletionDetailsType.VoiceReferral);
                break;
            case DeferredAuth:
                completionDetails.add(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
                break;
            case Delayed:
                completionDetails.add(TransactionRegisterEntry.CompletionDetailsType.DelayOnline);
                break;
            // A type with no mapping returns null, and finishOnline then passes that null to
            // buildOnlineData.
            default:
                return null;
        }

        completionDetails.set(dfae02Value);
        completionDetails.add(onlineData.getIccTags());
        completionDetails.addAll(cardTags);
        // Extended properties are copied only when there is at least one.
        if(onlineData.getExtendedProperties().isEmpty() == false) {
            completionDetails.addAll(onlineData.getExtendedProperties());
        }

        return completionDetails;
    }

    /**
     * Extract card data from the tag table (if present)
     * @return true if successfully loaded.
     */
    private boolean loadCardData() {
        // Returns false when no tags have been received.
        if (tagData == null || tagData.isEmpty()) {
            return false;
        }

        ArrayList<Integer> dfae02Data = tagData.get("dfae02");
        ArrayList<Integer> panEntryData = tagData.get("5f22");

        // There are two paths. If 5f22 is missing or empty, the values come from dfae02, dfae03
        // and dfae22, and dfae02 is required. If 5f22 has data, only its hex form is stored and
        // the method returns at once.
        if (panEntryData == null || panEntryData.isEmpty()) {
            if (dfae02Data != null) {
                int dataLength = dfae02Data.size();
                // The whole list length is passed as the value length. Upper-casing uses Locale.US
                // so the hex letters do not change with the device's default locale.
                dfae02Value = TlvParser.readValue(dfae02Data, dataLength).toUpperCase(Locale.US);
            } else {
                return false;
            }

            // Optional at this step, although the final check below still requires dfae03Value to
            // be non-null.
            ArrayList<Integer> dfae03Data = tagData.get("dfae03");
            if (dfae03Data != null) {
                dfae03Value = TlvParser.readValue(dfae03Data, dfae03Data.size()).toUpperCase(Locale.US);
            }

        } else {
            String hex = AmountFormatter.toHex(panEntryData);
            this.tag5f22Value = hex.toUpperCase(Locale.US);
            return (tag5f22Value != null);
        }

        ArrayList<Integer> dfae22Data = tagData.get("dfae22");
        if (dfae22Data != null && dfae22Data.isEmpty() == false) {
            dfae22Value = AmountFormatter.toHex(dfae22Data).toUpperCase(Locale.US);
        }

        // Tests the fields, which this method never clears, so values stored before this call also
        // count toward the result.
        return (dfae02Value != null && dfae03Value != null && dfae22Value != null);
    }

    /**
     * Blocks and waits for the next available item on the queue.
     */
    private boolean processNextMessage() {
        Timber.d("waitForMessage");
        // Blocks until a message arrives or take() gives up with null.
        QueuedMessage queuedMessage = messageBox.take();
        if (queuedMessage != null ) {
            // Every received message is flagged, whatever its type.
            setListFlag(queuedMessage.payload, true);

            // Only unsolicited messages are handled here; other message types are flagged and
            // otherwise left alone.
            switch (queuedMessage.type) {
                case MessageTypeUnsolicited:
                    processUnsolicitedMessage(queuedMessage.payload);
                    break;
            }

            // Returns true when a message was consumed and false when take() returned null.
            return true;
        } else {
            return false;
        }
    }

    /**
     * A reply whose second-to-last byte is 0x9f is treated as an error, with the error code in the
     * last byte. Lists shorter than two entries are not guarded against here.
     */
    private void processResponse(MiuraCommand.MiuraCommandType command, ArrayList<Integer> list) {
        Timber.i("Process Response Message - %s", command);
        // Example: for a reply ending [.., 0x9f, 0x41], size - 2 points at 0x9f and size - 1
        // points at 0x41.
        int size = list.size();
        switch (command) {
            case StartTransaction:
            case StartContactlessTransaction: {
                // A contactless start reply that arrives while idle puts the pad in StateMismatch.
                // A non-error reply queues the default prompt, and the following Abort reply
                // returns the pad to idle. An error reply returns it to idle at once.
                if (command == MiuraCommand.MiuraCommandType.StartContactlessTransaction && state == State.StateIdle) {
                    setState(State.StateMismatch);
                    Timber.w("StartContactlessTransaction response received in idle state");
                    if (list.get(size -2) != 0x9f) {
                        commandQueue.add(PromptMessages.getDefaultPrompt());
                    } else {
                        setState(State.StateIdle);
                    }
                    return;
                } else if (command == MiuraCommand.MiuraCommandType.StartContactlessTransaction && state == State.StateOnlineAuthorisation) {
                    Timber.w("StartContactlessTransaction response received in online state - ignore");
                    return;
                }
                // Otherwise falls through and is handled like the continue responses
            }
            case ContinueTransactionTRM:
            case ContinueTransaction:
                // On an error status, the last byte goes to processCommandResponse; otherwise the
                // whole reply goes to handleTransactionDecision.
                if (list.get(size - 2) == 0x9f) {
                    // error response
                    processCommandResponse(list.get(size - 1));
                } else {
                    handleTransactionDecision(list);
                }
                break;
            case Abort: {
                // The checks run in order. A terminate after an approved or partially approved
                // online result voids the transaction. Contactless fallback states with fallback
                // data hand over to fallback. Mismatch returns to idle. Any state other than
                // StateGetCardDetailsComplete terminates. In that state, card details are finished
                // only if they were requested.
                if (TransactionFlags.terminateRequested && TransactionFlags.onlineRequested && onlineResponse != null
                        && (onlineResponse.getResult() == OnlineResult.Approved
                        || onlineResponse.getResult() == OnlineResult.PartialApproval)) {
                    setState(State.StateOnlineVoid);
                } else if ((state == State.StateICCOrSwipeRequestedByContactless
                        || state == State.StateICCRequestedByContactless) && fallbackData != null) {
                    handleContactlessFallback();
                } else if (state == State.StateMismatch) {
                    setState(State.StateIdle);
                } else if (state != State.StateGetCardDetailsComplete) {
                    setState(State.StateTerminate);
                } else if (TransactionFlags.cardDetailsRequested) {
                    finishCardDetails();
                    setState(State.StateIdle);
                }
                break;
            }
            case P2PEStatus:
                handleP2PEStatus(list);
                break;
            case P2PEInitialise:
                handleP2PEInitialise(list);
                break;
            case P2PEImport:
                handleP2PEImport(list);
                break;
            case SelectFile:
                handleGetFileResponse(list);
                break;
            case ReadBinary:
                storeFileData(list);
                break;
            case GetSystemClock:
                handleSystemClock(list);
                break;
            case GetConfiguration:
                handleConfigUpdate(list);
                break;
            case ResetDevice:
            {
                // Reset replies matter only in the software-version, software-validation and
                // clock-update states and are ignored elsewhere.
                if (state == State.StateGetSoftwareVersion || state == State.StateSoftwareValidationStart) {
                    handleSoftwareUpdate(list);
                }
                else if (state == State.StateSystemClockUpdate) {
                    setState(State.StateSystemClockUpdateComplete);
                }
                break;
            }
            case OnlinePin: {
                // Handle any error response
                if (list.get(size - 2) == 0x9f) {
                    // An error status ends the transaction here, before the three-byte check.
                    transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
                    setState(State.StateTerminate);
                    return;
                }
                else {
                    // A three-byte reply carries a status in its first byte. For example, 0x08
                    // means the user cancelled, and each value maps to a different error code.
                    if (size == 3) {
                        switch (list.get(0)) {
                            case 0x08: {
                                transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
                                // Instead of setting StateTerminate directly, the cancel is routed
                                // through ActionTypeTerminate. With cancelQueued set, that action
                                // clears the command queue down to the default prompt.
                                TransactionFlags.cancelQueued = true;
                                postAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                                break;
                            }
                            case 0x09: {
                                transactionErrors.add(TransactionErrorCode.OnlinePINInternalError1);
                                setState(State.StateTerminate);
                                break;
                            }
                            case 0x0A: {
                                transactionErrors.add(TransactionErrorCode.OnlinePINInternalError2);
                                setState(State.StateTerminate);
                                break;
                            }
                            case 0x0B: {
                                transactionErrors.add(TransactionErrorCode.OnlinePINInternalError3);
                                setState(State.StateTerminate);
                                break;
                            }
                            default: {
                                transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
                                setState(State.StateTerminate);
                            }
                        }
                        // Returning here skips the PinEntryCompleted notification given to
                        // successful replies.
                        return;
                    }
                }
                // Otherwise PIN entry has completed
                notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                // The reply is passed to handleKeyMessage before online authorisation begins.
                handleKeyMessage(list);
                setState(State.StateOnlineAuthorisation);
                break;
            }
            case GetDeviceInfo:
                // Both outcomes end in StateDeviceInfoCheckCompleted; an error only clears
                // awaitingResponse instead of reading the device config.
                if (list.get(size - 2) == 0x9f) {
                    awaitingResponse = false;
                } else {
                    readDeviceConfig(list);
                }
                setState(State.StateDeviceInfoCheckCompleted);
                break;
            case GetSecureData:
            case GetStoredSecureData: {
                if (list.get(size - 2) == 0x9f) {
                    // The last byte selects the error recorded. Codes not listed record nothing,
                    // but the transaction still terminates.
                    switch (list.get(size - 1)) {
                        case 0x0D:
                            transactionErrors.add(PaymentDeviceErrorCode.CommandDataError);
                            break;
                        case 0X41:
                            transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
                            break;
                        case 0x0E1:
                        case 0x0E2:
                        case 0x0E6:
                            transactionErrors.add(TransactionErrorCode.InvalidDataInCommandError);
                            break;
                        case 0x0E3:
                        case 0x0E4:
                            transactionErrors.add(TransactionErrorCode.PinpadDukptKeyFailure);
                            break;
                        case 0x0E0:
                            transactionErrors.add(PaymentDeviceErrorCode.SecurityFailure);
                            break;
                        case 0x0E5:
                            transactionErrors.add(PaymentDeviceErrorCode.FirmwareError);
                            break;
                        case 0x0F:
                            transactionErrors.add(PaymentDeviceErrorCode.UnsupportedCommand);
                            break;
                    }
                    setState(State.StateTerminate);
                } else if (command == MiuraCommand.MiuraCommandType.GetSecureData) {
                    setState(State.StatePanKeyEntryContinue);
                } else {
                    parseTransactionTags(list);
                    setState(State.StateOnlineAuthorisation);
                }
                break;
            }
            case BatteryStatus: {
                // The battery reply leads to StateDeviceInfoCheck, whose GetDeviceInfo reply then
                // ends in StateDeviceInfoCheckCompleted.
                handleDeviceInfo(list);
                setState(State.StateDeviceInfoCheck);
                break;
            }
            case GetNumericData: {
                // Check for error response
                if (list.get(size - 2) == 0x9f) {
                    // On an error during gratuity entry, the gratuity becomes zero and the flow
                    // continues. During credit/debit selection or PAN entry, the error counts as a
                    // user cancel. Other states ignore it.
                    if (state == State.StateRequestGratuity) {
                        gratuityAmount = 0;
                        setState(State.StateGratuityComplete);
                    } else if (state == State.StateRequestCreditOrDebitSelection
                            || state == State.StatePanKeyEntryContinue) {
                        transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
                        setState(State.StateTerminate);
                    }
                } else {
                    if (state == State.StateRequestGratuity) {
                        // Update the state
                        parseAmount(list);
                        setState(State.StateGratuityComplete);
                    } else if (state == State.StateRequestCreditOrDebitSelection) {
                        //parse the response from the device
                        String typeOfSelection = extractStringTag(list);
                        // The reply "1" keeps the default selection, "2" sets the debit flag, and
                        // anything else queues the selection prompt again.
                        if (typeOfSelection.equals("1")) {
                            setState(State.StateCreditOrDebitSelectionCompleted);
                        } else if (typeOfSelection.equals("2")) {
                            TransactionFlags.debitSelected = true;
                            setState(State.StateCreditOrDebitSelectionCompleted);
                        } else {
                            commandQueue.add(PromptMessages.formatPrompt(
                                    ConfigFeatures.getCurrencyCode(), ConfigFeatures.getLocale()));
                        }

                    } else if (state == State.StatePanKeyEntryContinue) {
                        // The first reply fills panEntryOne and the second fills panEntryTwo. Once
                        // both flags are set, further replies are stored nowhere, but the state is
                        // still re-entered.
                        if (!TransactionFlags.panEntryOneDone) {
                            panEntryOne = extractStringTag(list);
                            TransactionFlags.panEntryOneDone = true;
                        } else if (!TransactionFlags.panEntryTwoDone) {
                            panEntryTwo = extractStringTag(list);
                            TransactionFlags.panEntryTwoDone = true;
                        }
                        //update the state machine
                        setState(State.StatePanKeyEntryContinue);
                    }
                }
                break;
            }
            case GetMenuOption: {
                if (state == State.StateRequestGratuity) {
                    // Check for error response
                    if (list.get(size - 2) == 0x9f) {
                        gratuityAmount = 0;
                        setState(State.StateGratuityComplete);
                    } else {
                        // Update the state
                        int menuResponse = list.get(14) - 0x30;
                        // Option 4 does not set an amount; it queues a formatted prompt built from
                        // the currency exponent, symbol, code and locale.
                        if (menuResponse != 4) {
                            setAmountByIndex(menuResponse);
                            setState(State.StateGratuityComplete);
                        } else {
                            commandQueue.add(PromptMessages.formatPrompt(ConfigFeatures.getCurrency().getExponent(),
                                    ConfigFeatures.getCurrency().getSymbol(),
                                    ConfigFeatures.getCurrencyCode(),
                                    ConfigFeatures.getLocale()));

                        }
                    }
                }
                break;
            }
            case GetEMVHashValues: {
                emvHashValues = extractFourByteField(list);
                // The EMV hash reply triggers the contactless hash request, so both replies are
                // available when the fingerprint is computed.
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.GetContactlessHashValues));
                break;
            }
            case GetContactlessHashValues: {
                configBlocks = parseEfTemplates(list);
                // The fingerprint combines the parsed contactless blocks with the stored EMV hash
                // values and is handed to MiuraDevice before the battery check begins.
                String kernelsHash = computeFingerprint(configBlocks, emvHashValues);
                Timber.i("Kernel Hash: %s", kernelsHash);
                MiuraDevice.setKernelsHash(kernelsHash);

                setState(State.StateBatteryStatusCheck);
                break;
            }
            case UsbDisconnect: {
                // Disconnect replies are acted on only over USB. A pending waiter takes priority
                // over any state change.
                if (connectionType == ConnectionType.Usb) {
                    if (usbWaitPending) {
                        // The flag is cleared and waiters are notified inside the lock, so a
                        // thread waiting on disconnectLock sees usbWaitPending as false when it
                        // wakes.
                        synchronized(disconnectLock) {
                            usbWaitPending = false;
                            disconnectLock.notifyAll();
                        }
                    }
                    else if (state == State.StateUpdatingConfigFiles) {
                        setState(State.StateConfigUpdateComplete);
                    } else if (state == State.StateUsbDiconnect) {
                        setState(State.StateUsbDiconnectComplete);
                    }
                }

                break;
            }
            default:
                break;
        }
    }
}
