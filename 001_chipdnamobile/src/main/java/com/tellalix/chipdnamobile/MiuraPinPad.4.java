/*
 * Drives a PIN pad through a card transaction by reacting to what the device reports.
 * processCommandResponse turns the status byte of a failed command into a transaction error, a
 * state change or a queued prompt, and then either voids an approved online authorisation or moves
 * to termination. parseTransactionTags and processUnsolicitedMessage decode TLV payloads from the
 * device into scheme checks, card-status handling, PIN-entry updates and contactless tones. They
 * share the state field, the command queue and the transaction flags. The inner MessageQueue
 * passes one message at a time to a consumer, whose wait also depends on the command queue and on
 * the comms-ready flag set by an unsolicited message.
 */
package com.tellalix.chipdnamobile;

import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {

    private static final String initialisingSecurityMessage = "Initialising Security\nConfiguration\n";

    /**
     * Current step of the transaction state machine, changed through changeState and read in
     * processCommandResponse, for example by the online-auth-complete check for status 38.
     */
    @VisibleForTesting
    protected volatile MiuraPinPad.State state;
    /**
     * Outgoing commands and prompts waiting to be sent; the response and TLV handlers append to
     * it, and MessageQueue.take stops waiting once it is non-empty and comms are ready.
     */
    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;
    /**
     * Set true only when an unsolicited 230 message carries c3 with first byte 1; until then take
     * keeps waiting even with commands queued, and nothing here sets it back to false.
     */
    private volatile boolean deviceCommsReady;
    /**
     * Boxed, so it stays null until set; the code here only sets it true, when status 35 reports
     * no card in the slot.
     */
    @VisibleForTesting
    protected Boolean smartcardRemoved;

    /**
     * Computed once per instance from createLayout with a null argument.
     */
    @VisibleForTesting
    protected MiuraPinPad.IntPair bounds = createLayout((String)null);

    /**
     * Retry prompt formats for a rejected contactless tap; createPrompt fills the chosen one with
     * the configured retry count.
     */
    private static final String[] INSERT_OR_SWIPE_ANOTHER_FORMAT;
    private static final String[] INSERT_ANOTHER_FORMAT;
    private static final String[] SWIPE_ANOTHER_FORMAT;
    private static final String[] PRESS_ANOTHER_FORMAT;

    /**
     * Codes 67, 68, 193, 194 and 195 return early and leave the transaction active; every other
     * code records what happened and reaches the shared end, which clears transactionActive. For
     * example 42 adds MissingFileError and then goes to StateTerminate unless an online result of
     * Approved or PartialApproval exists.
     */
    @VisibleForTesting
    protected void processCommandResponse(int resultCode) {
        Timber.i("Process Command Response Code In Transaction - SW2=0x%02X", new Object[]{Integer.valueOf(resultCode)});
        switch(resultCode) {
            case 33:
                this.transactionErrors.add(TransactionErrorCode.InvalidDataInCommandError);
                break;
            case 34:
                this.transactionErrors.add(TransactionErrorCode.TerminalNotReadyError);
                break;
            // The card is gone, so the inserted flag is cleared and the listener told before the
            // error is recorded.
            case 35:
                this.notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                this.transactionFlags.smartcardInserted = false;
                this.smartcardRemoved = true;
                this.transactionErrors.add(TransactionErrorCode.NoSmartcardInSlotError);
                break;
            case 37:
                this.transactionErrors.add(TransactionErrorCode.InvalidCardResponseError);
                break;
            // A removal is reported only in the online-auth-complete state with a card still
            // marked inserted; the in-progress error is recorded in every case.
            case 38:
                if (this.state == MiuraPinPad.State.StateOnlineAuthComplete && this.transactionFlags.smartcardInserted) {
                    this.notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                    this.transactionFlags.smartcardInserted = false;
                }

                this.transactionErrors.add(TransactionErrorCode.TransactionAlreadyInProgressError);
                break;
            case 66:
                this.transactionErrors.add(TransactionErrorCode.TimeOutErrorContactless);
                break;
            // Ignored: no error, no state change, and the transaction stays active.
            case 67:
            case 68:
                return;
            // With no SCA requirement known, the interface type is reset to Unknown before
            // switching to the ICC-or-swipe state.
            case 193:
                if (this.contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    this.interfaceType = PinPad.InterfaceType.Unknown;
                }

                this.changeState(MiuraPinPad.State.StateICCOrSwipeRequestedByContactless);
                return;
            // The error tone plays at most once per transaction through
            // contactlessErrorToneSounded; if playing throws SecurityException the flag is reset
            // so a later rejection can try again.
            case 194:
                DeviceCapabilities capabilities = this.getDeviceCapabilities();
                if (!capabilities.audioDisabled && !this.transactionFlags.contactlessErrorToneSounded && AudioUtils.isAudioAvailable()) {
                    this.transactionFlags.contactlessErrorToneSounded = true;

                    try {
                        AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                    } catch (SecurityException e) {
                        Timber.wtf(e);
                        this.transactionFlags.contactlessErrorToneSounded = false;
                    }
                }

                // With retry prompts enabled the prompt follows the enabled interfaces, e.g.
                // contact and magstripe both on gives the insert-or-swipe format and contact alone
                // the insert format, and the state is left unchanged; otherwise fixed text is
                // queued and contactless restarts.
                this.transactionFlags.contactlessTapRejected = true;
                if (this.configFeatures.isCardRetryPromptEnabled()) {
                    if (this.configFeatures.isContactEnabled() && this.configFeatures.isMagstripeEnabled()) {
                        this.commandQueue.add(PromptMessages.createPrompt(INSERT_OR_SWIPE_ANOTHER_FORMAT, this.configFeatures.getCardRetryCount()));
                    } else if (this.configFeatures.isContactEnabled()) {
                        this.commandQueue.add(PromptMessages.createPrompt(INSERT_ANOTHER_FORMAT, this.configFeatures.getCardRetryCount()));
                    } else if (this.configFeatures.isMagstripeEnabled()) {
                        this.commandQueue.add(PromptMessages.createPrompt(SWIPE_ANOTHER_FORMAT, this.configFeatures.getCardRetryCount()));
                    } else {
                        this.commandQueue.add(PromptMessages.createPrompt(PRESS_ANOTHER_FORMAT, this.configFeatures.getCardRetryCount()));
                    }
                } else {
                    this.commandQueue.add(this.createCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Try Another\nCard"));
                    this.changeState(MiuraPinPad.State.StateContactlessStart);
                }
                return;
            case 195:
                this.changeState(MiuraPinPad.State.StateICCRequestedByContactless);
                return;
            case 207:
                this.transactionErrors.add(TransactionErrorCode.ContactlessHardwareError);
                break;
            case 39:
                this.transactionErrors.add(TransactionErrorCode.MissingDataInCommandError);
                break;
            // Magstripe fallback happens only before online processing starts and when magstripe
            // is enabled; otherwise a transaction with a known SCA requirement reports a chip read
            // failure and the rest report that fallback is not possible.
            case 40:
            case 48:
                if (!this.transactionFlags.onlineStarted && this.configFeatures.isMagstripeEnabled()) {
                    this.changeState(MiuraPinPad.State.StateEmvMsrFallback);
                    return;
                }

                if (this.contactlessScaRequired != PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    Timber.w("Terminal cannot fallback for an SCA transaction", new Object[0]);
                    this.transactionErrors.add(TransactionErrorCode.ChipReadFailure);
                } else {
                    this.transactionErrors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                }
                break;
            case 42:
                this.transactionErrors.add(TransactionErrorCode.MissingFileError);
                break;
            case 64:
                this.transactionErrors.add(TransactionErrorCode.InvalidIssuerPublicKeyError);
                break;
            case 65:
                this.transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
                break;
            // Any code not listed ends the transaction with PinPadTransactionTerminated.
            default:
                this.transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
        }

        // The transaction cannot continue: void an approved online authorisation, otherwise terminate
        this.transactionFlags.transactionActive = false;
        // A void needs online processing to have started, a non-null handler and an Approved or
        // PartialApproval result; any other combination goes straight to StateTerminate.
        if (this.transactionFlags.onlineStarted && this.onlineHandler != null && (this.onlineHandler.getOnlineResult() == OnlineResult.Approved || this.onlineHandler.getOnlineResult() == OnlineResult.PartialApproval)) {
            this.performAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
        } else {
            this.changeState(MiuraPinPad.State.StateTerminate);
        }

    }

    /**
     * Index 0 of configData is skipped; the TLV header starts at index 1 and its entries follow
     * the header bytes for the header's declared length. dfae03 and dfae02 are kept as upper-case
     * hex, dfa208 as the scheme id string.
     */
    private void parseTransactionTags(ArrayList<Integer> configData) {
        TlvParser.TlvHeader tlvHeader = TlvParser.parseHeader(configData, 1);

        for (TlvParser.TlvEntry entry : TlvParser.parseEntries(configData, 1 + tlvHeader.getHeaderLength(), tlvHeader.getLength())) {
            if (entry.getTag().equalsIgnoreCase("dfae03")) {
                ArrayList tlv = entry.getValue();
                this.dfae03Value = TlvParser.toHexString(tlv, tlv.size()).toUpperCase(Locale.US);
            } else if (entry.getTag().equalsIgnoreCase("dfae02")) {
                ArrayList tlv = entry.getValue();
                this.dfae02Value = TlvParser.toHexString(tlv, tlv.size()).toUpperCase(Locale.US);
            } else if (entry.getTag().equalsIgnoreCase("dfa208")) {
                this.cardSchemeId = TlvParser.valueToString(entry.getValue());
                // An unsupported scheme ends the parse at once: later entries are not read, the
                // transaction is deactivated and a not-supported prompt is queued.
                if (!AmountFormatter.isCardSchemeSupported((String)null, this.cardSchemeId, this.configFeatures)) {
                    this.transactionErrors.add(TransactionErrorCode.CardSchemeNotSupported);
                    this.transactionFlags.transactionActive = false;
                    this.commandQueue.add(PromptMessages.cardNotSupported());
                    return;
                }

                // Card details go out only if the scheme has not already been checked.
                if (!this.transactionFlags.schemeChecked) {
                    this.sendCardDetails();
                }
            }
        }

    }

    /**
     * The first element selects the message type; both handled types carry one TLV container from
     * index 1, parsed into a tag-keyed table, and other types are ignored.
     */
    void processUnsolicitedMessage(ArrayList<Integer> configData) {
        Timber.i("processUnsolicitedMessage", new Object[0]);
        switch(((Integer)configData.get(0)).intValue()) {
            case 225:
                TlvParser.TlvHeader tlv = TlvParser.parseHeader(configData, 1);
                Hashtable tlvs = TlvParser.parseTags(configData, 1 + tlv.getHeaderLength(), tlv.getLength());
                // An empty container has nothing to act on.
                if (tlvs.size() == 0) {
                    return;
                }

                ArrayList value = null;
                // Tag 48 takes priority, so dfa205 is not looked at when both are present.
                if (tlvs.get("48") != null) {
                    this.processCardStatusChange(tlvs);
                } else if ((value = (ArrayList)tlvs.get("dfa205")) != null) {
                    this.handleKeyMessage(value);
                }
                break;
            case 230:
                TlvParser.TlvHeader tlv2 = TlvParser.parseHeader(configData, 1);
                Hashtable tlvs2 = TlvParser.parseTags(configData, 1 + tlv2.getHeaderLength(), tlv2.getLength());
                if (tlvs2.size() == 0) {
                    return;
                }

                ArrayList value2 = null;
                // The first byte of c3 selects the event; dfa101 and dfa102 are read only when it
                // is 2.
                if ((value2 = (ArrayList)tlvs2.get("c3")) != null) {
                    switch((Integer)value2.get(0)) {
                        case 1:
                            this.deviceCommsReady = true;
                            Timber.i("deviceCommsReady = true", new Object[0]);
                            break;
                        case 2:
                            if ((value2 = (ArrayList)tlvs2.get("dfa101")) != null) {
                                // pinEntryStarted is set whenever dfa101 is present, but the
                                // listener is notified only when its first byte is 255.
                                this.transactionFlags.pinEntryStarted = true;
                                if ((Integer)value2.get(0) == 255) {
                                    this.notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
                                }
                            }

                            if ((value2 = (ArrayList)tlvs2.get("dfa102")) != null) {
                                // Values 2, 4 and any unlisted value produce no update.
                                switch((Integer)value2.get(0)) {
                                    case 1:
                                        this.notifyTransactionUpdate(TransactionUpdate.LastPinEntry);
                                        break;
                                    case 2:
                                    case 4:
                                    default:
                                        break;
                                    case 3:
                                        this.notifyTransactionUpdate(TransactionUpdate.PinEntryIncorrect);
                                        break;
                                    case 5:
                                        this.notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                                }
                            }
                            break;
                        case 3:
                            this.notifyTransactionUpdate(TransactionUpdate.ApplicationSelectionStarted);
                            break;
                        // 192 plays the error tone once and clears contactlessSuccessSounded so a
                        // later success tone can play; 203 plays the success tone once; 206 uses
                        // the separate contactlessErrorToneSounded flag shared with status 194 in
                        // processCommandResponse.
                        case 192:
                            DeviceCapabilities capabilities = this.getDeviceCapabilities();
                            if (!capabilities.audioDisabled && !this.transactionFlags.contactlessErrorSounded && AudioUtils.isAudioAvailable()) {
                                this.transactionFlags.contactlessErrorSounded = true;
                                this.transactionFlags.contactlessSuccessSounded = false;
                                AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                            }
                            break;
                        case 203:
                            DeviceCapabilities capabilities2 = this.getDeviceCapabilities();
                            if (!capabilities2.audioDisabled && !this.transactionFlags.contactlessSuccessSounded && AudioUtils.isAudioAvailable()) {
                                this.transactionFlags.contactlessSuccessSounded = true;
                                AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessSuccess);
                            }
                            break;
                        case 206:
                            DeviceCapabilities capabilities3 = this.getDeviceCapabilities();
                            if (!capabilities3.audioDisabled && !this.transactionFlags.contactlessErrorToneSounded && AudioUtils.isAudioAvailable()) {
                                this.transactionFlags.contactlessErrorToneSounded = true;
                                AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                            }
                    }
                }
                break;
            default:
        }
    }

    // Hands a single message from the device reader to the consumer, one at a time
    private class MessageQueue {
        /**
         * Holds at most one message; empty tells take and put which side must wait.
         */
        private QueuedMessage message;
        private boolean empty = true;

        /**
         * Blocks while no message is held, the pad is connected, and either no command is queued
         * or comms are not ready. It returns null when the loop ends with nothing held, such as
         * after disconnection or once a command is queued with comms ready, so callers must handle
         * null; taking a message wakes a waiting put.
         */
        synchronized QueuedMessage take() {
            while(this.empty && MiuraPinPad.this.isConnected() && (MiuraPinPad.this.commandQueue.isEmpty() || !MiuraPinPad.this.deviceCommsReady)) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }

            if (!this.empty) {
                this.empty = true;
                this.notifyAll();
                return this.message;
            } else {
                return null;
            }
        }

        /**
         * Waits until the held message has been taken, so a second put never overwrites an unread
         * one; notifyAll then releases a waiting take.
         */
        synchronized void put(QueuedMessage m) {
            while(!this.empty) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }

            this.empty = false;
            this.message = m;
            Timber.d("Message:setMessage", new Object[0]);
            this.notifyAll();
        }

        /**
         * Wakes waiters so they re-check their conditions; a taker whose condition still holds
         * goes back to waiting.
         */
        synchronized void stopWaiting() {
            Timber.d("Message:stopWait", new Object[0]);
            this.notifyAll();
        }
    }

    /**
     * Immutable pair of ints, the type of bounds returned by createLayout.
     */
    private class IntPair {
        private final int first;
        private final int second;

        public IntPair(int f, int s) {
            this.first = f;
            this.second = s;
        }

        public int getFirst() {
            return this.first;
        }

        public int getSecond() {
            return this.second;
        }
    }

    /**
     * Wraps a mutable int bitmask; the constants name the values 0, 1, 2 and 4, and the
     * no-argument constructor leaves bits at 0.
     */
    private class Flags {
        private static final int NONE = 0;
        private static final int BIT_1 = 1;
        private static final int BIT_2 = 2;
        private static final int BIT_4 = 4;
        int bits;

        Flags(int f) {
            this.bits = f;
        }

        Flags() {
        }
    }
}
