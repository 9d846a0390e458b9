/*
 * Drives a card-reading PIN pad through device setup and one card transaction by moving a shared
 * state machine with setState. Setup replies arrive as ArrayList<Integer> buffers whose TLV header
 * starts at index 1; they are parsed into device parameters, clock readings, file lists and
 * amounts. Version checks compare those values with lists from ConfigFeatures' config provider and
 * report the first mismatch. Transaction routing reads the static TransactionFlags, the inherited
 * onlineHandler, cardTags and transactionErrors, and chooses the next state. Device output is
 * queued on commandQueue, while MessageQueue hands one QueuedMessage at a time between threads and
 * wakes waiters when conditions change.
 */
package com.tellalix.chipdnamobile;
import android.util.Pair;

import androidx.annotation.VisibleForTesting;

import com.tellalix.ICCTag;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad{
    private static final String updatingMessage = "Updating...\n";
    private static final String checkingSecurityMessage = "Checking Security\nConfiguration\n";
    private static final String UPDATING_SECURITY_MESSAGE = "Updating Security\nConfiguration...\n";
    private static final String CHECKING_DEVICE_MESSAGE = "Checking Device\nInformation\n";
    private static final String[] INSERT_OR_SWIPE_FORMAT;
    private static final String[] INSERT_FORMAT;
    private static final String[] SWIPE_FORMAT;
    private static final String[] PRESS_FORMAT;

    @VisibleForTesting
    protected IntPair bounds = createLayout(null);
    protected static final Set<String> supportedTags;

    /**
     * Holds a bit set; the constants are powers of two, so they can be ORed together, and the
     * no-argument constructor leaves bits at 0, the same as NONE.
     */
    private class Flags {
        private static final int NONE = 0x00;
        private static final int BIT_1 = 0x01;
        private static final int BIT_2 = 0x02;
        private static final int BIT_4 = 0x04;
        int bits;

        Flags(int bits){
            this.bits=bits;
        }
        Flags(){

        }
    }

    /**
     * Files reported by the device; checkRequiredFiles compares each entry's name and version with
     * the provider's known files.
     */
    private ArrayList<ConfigFileEntry> configFiles3;
    /**
     * Device parameters keyed by names such as "M000-OS", "M000-TESTOS" and "M000-MPI", read by
     * checkSoftwareVersions.
     */
    private HashMap<String, String> configValues;
    // set when the device reports a contactless reader and contactless is enabled
    private boolean awaitingResponse;

    private class QueuedMessage {
        private ArrayList<Integer> payload;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> payload, MessageType type){
            this.payload = payload;
            this.type = type;
        }
    }


    /**
     * The first value is the device clock parsed by updateSystemClock, which may be null if
     * parsing failed; the second is the phone time taken just after.
     */
    private Pair<Date,Date> clockTimes;
    /**
     * A non-empty map makes handleSoftwareUpdate move to StateConfigUpdateRequired instead of
     * StateGetKernels.
     */
    private Map<String, ConfigUpdate> configFiles;

    /**
     * A one-slot hand-off guarded by its own monitor: empty tells whether message holds a value
     * that take has not yet consumed.
     */
    private class MessageQueue {
        private QueuedMessage message;
        private boolean empty = true;

        synchronized QueuedMessage take() {
            // Keeps waiting only while the slot is empty, the link is connected, and there is
            // nothing to send: either commandQueue is empty or deviceCommsReady is false.
            // Interrupts are ignored, and the loop re-checks after every wake-up.
            while ((empty) && (isConnected() && (commandQueue.isEmpty() || !deviceCommsReady))) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            // After disconnection, or when a command becomes ready to send, the loop exits with
            // the slot still empty and take returns null, so callers must handle null.
            if (!empty) {
                empty = true;
                // Marking the slot empty and notifying wakes a put that is blocked on a full slot.
                notifyAll();
                return message;
            }
            return null;
        }

        synchronized void put(QueuedMessage m) {
            // Blocks until the previous message has been taken, so a queued message is never
            // overwritten.
            while (!empty) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            empty = false;
            message = m;
            Timber.d("Message:setMessage");
            // Wakes a take blocked in its wait loop.
            notifyAll();
        }

        /**
         * Wakes all waiters so they re-check their loop conditions, for example after commandQueue
         * or the connection changes; a waiting take then returns null if the slot is still empty.
         */
        synchronized void stopWaiting() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    @VisibleForTesting
    protected volatile State state;

    private class IntPair{
        private final int first;
        private final int second;

        public IntPair(int first, int second){
            this.first=first;
            this.second=second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Commands built by the prompt and contactless methods are appended here; MessageQueue.take
     * stops waiting once this is non-empty and deviceCommsReady is set.
     */
    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;

    /**
     * Accepts a file when the provider has no list for its make, model and name; otherwise name
     * and version must both match one listed entry, ignoring case. For example, a reported version
     * "2" against known versions "1" and "3" is reported with the provider's latest version and
     * returns false. Only the first mismatch is reported, because the loop stops there.
     */
    boolean checkRequiredFiles() {
        for (ConfigFileEntry entry : configFiles3) {
            ArrayList<ConfigFileEntry> acceptableVersions =
                    ConfigFeatures.getConfigProvider().getKnownFiles(
                            ConfigFeatures.getDeviceInfo().getMake(),
                            ConfigFeatures.getDeviceInfo().getModel(),
                            entry.getName());
            boolean foundVersion = false;
            if (acceptableVersions == null || acceptableVersions.isEmpty()) {
                foundVersion = true;
            } else {
                for (ConfigFileEntry available : acceptableVersions) {
                    if (available.getName().equalsIgnoreCase(entry.getName())
                            && available.getVersion().equalsIgnoreCase(entry.getVersion())) {
                        foundVersion = true;
                        break;
                    }
                }
            }

            if (!foundVersion) {
                String preferred = ConfigFeatures.getConfigProvider().getLatestFileVersion(
                        ConfigFeatures.getDeviceInfo().getMake(),
                        ConfigFeatures.getDeviceInfo().getModel(),
                        entry.getName());
                DeviceInitializer.getInstance().reportFileMismatch(entry.getName(), entry.getDisplayVersion(), preferred);
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the "M000-OS" value, or falls back to "M000-TESTOS" and remembers that fact so the
     * mismatch report names the right key. A null or empty acceptable list accepts any value. MPI
     * is checked before OS, so when both differ only the MPI mismatch is reported. If a value is
     * missing, equalsIgnoreCase(null) is false, so it fails unless its list is empty.
     */
    boolean checkSoftwareVersions() {

        boolean testOs = false;
        boolean osMatch = false;
        boolean mpiMatch = false;

        String os = configValues.get("M000-OS");
        if (os == null) {
            os = configValues.get("M000-TESTOS");
            testOs = true;
        }
        ArrayList<String> acceptableOsVersions =
                ConfigFeatures.getConfigProvider().getOsVersions(
                        ConfigFeatures.getDeviceInfo().getMake(), ConfigFeatures.getDeviceInfo().getModel());

        if (acceptableOsVersions == null || acceptableOsVersions.isEmpty()) {
            osMatch = true;
        } else {
            for (String in : acceptableOsVersions) {
                if (in.equalsIgnoreCase(os)) {
                    osMatch = true;
                    break;
                }
            }
        }

        String mpi = configValues.get("M000-MPI");
        ArrayList<String> acceptableMpiVersions =
                ConfigFeatures.getConfigProvider().getMpiVersions(
                        ConfigFeatures.getDeviceInfo().getMake(), ConfigFeatures.getDeviceInfo().getModel());

        if (acceptableMpiVersions == null || acceptableMpiVersions.isEmpty()) {
            mpiMatch = true;
        } else {
            for (String in : acceptableMpiVersions) {
                if (in.equalsIgnoreCase(mpi)) {
                    mpiMatch = true;
                    break;
                }
            }
        }

        if (!mpiMatch) {
            String preferredMpi =
                    ConfigFeatures.getConfigProvider().getLatestMpiVersion(
                            ConfigFeatures.getDeviceInfo().getMake(), ConfigFeatures.getDeviceInfo().getModel());
            DeviceInitializer.getInstance().reportVersionMismatch("M000-MPI", mpi, preferredMpi);
            return false;
        }
        if (!osMatch) {
            String preferredOs =
                    ConfigFeatures.getConfigProvider().getLatestOsVersion(
                            ConfigFeatures.getDeviceInfo().getMake(), ConfigFeatures.getDeviceInfo().getModel());
            DeviceInitializer.getInstance().reportVersionMismatch(testOs ? "M000-TESTOS" : "M000-OS", os, preferredOs);
            return false;
        }
        return true;
    }

    private void finishTransaction() {
        // A merchant termination only adds an error here; the branch below still picks the final
        // state.
        if (TransactionFlags.merchantTerminated) {
            transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);
        }
        if (TransactionFlags.deferredAuth) {
            TransactionFlags.authorised = true;
            setState(State.StateDeferredAuthorizationNotification);
        } else {
            setState(State.StateComplete);
        }
    }

    /**
     * The checks run in priority order: PAN key entry, unless card details are already being
     * fetched; then termination when neither interface is enabled and the device reported no
     * contactless reader; then termination for swipe-only without contactless; otherwise card
     * entry is prompted.
     */
    private void startCardEntry() {

        if (panKeyEntryRequired && state != State.StateGetCardDetails) {
            interfaceType = InterfaceType.PanKeyEntry;
            RootDetector.panKeyEntry = ConfigFeatures.getPanKeyConfig().panKeyEntry;

            // When canStart is true the amount is confirmed at once; otherwise the state waits for
            // PAN key entry to start.
            if (canStart()) {
                setState(State.StateAmountConfirmation);
            } else {
                setState(State.StatePanKeyEntryStarted);
            }
        } else if (!ConfigFeatures.hasContact() && !ConfigFeatures.hasContactless()
                && !awaitingResponse) {

            transactionErrors.add(TransactionErrorCode.NoInterfacesEnabled);
            setState(State.StateTerminate);

        } else if (TransactionFlags.swipeOnly && !ConfigFeatures.hasContactless()) {
            transactionErrors.add(TransactionErrorCode.NoInterfacesEnabled);
            setState(State.StateTerminate);
        } else {

            // The contactless transaction starts directly only when the device reported
            // contactless, gratuity is off and the transaction is not swipe-only.
            // CardEntryPrompted is notified on either branch.
            if (awaitingResponse
                    && !ConfigFeatures.isGratuityEnabled()
                    && !TransactionFlags.swipeOnly) {
                setState(State.StateContactlessStart);
            } else {
                showCardPrompt();
            }

            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
        }
    }

    private void startContactlessTransaction() {
        // Clears read and online flags left from an earlier attempt before the start command is
        // queued.
        TransactionFlags.pendingCardRead = false;
        TransactionFlags.onlineRequired = false;
        TransactionFlags.cardReadPending = false;

        commandQueue.add(createCommand(MiuraCommand.MiuraCommandType.StartContactlessTransaction));
    }

    /**
     * Scans every tag, so a later match overwrites an earlier one. If both 0xdfae57 and 0xdfae6b
     * are present, the one later in cardTags sets trackData. When no 0xdfae5a tag gave panData, it
     * is built from the track with padRight and 6.
     */
    private void parseCardTags() {
        if (cardTags != null && !cardTags.isEmpty()) {
            for (ICCTag tag : cardTags) {
                if (tag.getID().equalsIgnoreCase("0xdfae5a")) {
                    panData = AmountFormatter.padLeft(tag.getValue(), 6);
                }
                if (tag.getID().equalsIgnoreCase("0xdfae57")) {
                    trackData = tag.getValue();
                }
                if (tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    trackData = tag.getValue();
                }
            }
        }

        if (panData == null && trackData != null) {
            panData = AmountFormatter.padRight(trackData, 6);
        }
    }

    private void sendCardDetails() {
        // Card data goes out at most once per transaction, guarded by cardDataSent.
        if (TransactionFlags.cardDataSent) {
            return;
        }
        String expiry = "";
        // Tags are parsed only when panData or trackData is still unset, so values that are
        // already set are kept.
        if (panData == null || trackData == null) {
            parseCardTags();
        }

        if (cardTags != null && !cardTags.isEmpty()) {
            // The last 0x5f24 tag wins; its value may be null, which the check below covers.
            for (ICCTag tag : cardTags) {
                if (tag.getID().equalsIgnoreCase("0x5f24")) {
                    expiry = tag.getValue();
                }
            }
        }
        // Without an expiry tag, the expiry is extracted from the track data; if there is no track
        // either, an empty string is sent.
        if (expiry == null || expiry.length() < 1) {
            if (trackData != null) {
                expiry = ChipDnaMobileUtils.extractExpiry(trackData);
            }
        }
        sendCardData(panData, AmountFormatter.normaliseTrack(trackData), expiry, true, null);
        TransactionFlags.cardDataSent = true;
    }

    private void clearDisplay() {
        commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, ""));
    }

    /**
     * Swipe-only with contactless always gets a fixed swipe prompt. When the device reported
     * contactless, a format array is chosen by the enabled interfaces and filled with the prompt
     * arguments, with PRESS_FORMAT covering no interface. Otherwise fixed texts are used, and
     * nothing is queued when neither interface is enabled.
     */
    private void showCardPrompt() {

        if (TransactionFlags.swipeOnly && ConfigFeatures.hasContactless()) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
        } else if (awaitingResponse) {
            if (ConfigFeatures.hasContact() && ConfigFeatures.hasContactless()) {
                commandQueue.add(PromptMessages.selectPrompt(INSERT_OR_SWIPE_FORMAT, ConfigFeatures.getPromptArgs()));
            } else if (ConfigFeatures.hasContact()) {
                commandQueue.add(PromptMessages.selectPrompt(INSERT_FORMAT, ConfigFeatures.getPromptArgs()));
            } else if (ConfigFeatures.hasContactless()) {
                commandQueue.add(PromptMessages.selectPrompt(SWIPE_FORMAT, ConfigFeatures.getPromptArgs()));
            } else {
                commandQueue.add(PromptMessages.selectPrompt(PRESS_FORMAT, ConfigFeatures.getPromptArgs()));
            }
        } else {
            if (ConfigFeatures.hasContact() && ConfigFeatures.hasContactless()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\nPress X to cancel"));
            } else if (ConfigFeatures.hasContact()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
            } else if (ConfigFeatures.hasContactless()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
            }
        }
    }

    private void showRemoveCardPrompt() {
        // Only EMV interfaces get a removal prompt; the contactless text is wrapped first and sent
        // with the extra true argument.
        if (interfaceType == InterfaceType.ContactEMV) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card"));
        } else if (interfaceType == InterfaceType.ContactlessEMV) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, wrapText(ConfigFeatures.getContactlessPrompt()), true));
        }
    }


    private void routeOnlineResult() {
        // Defaults to Empty when there is no onlineHandler, so a missing handler routes like an
        // empty online result.
        OnlineResult result = OnlineResult.Empty;

        if (onlineHandler != null) {
            result = onlineHandler.getResult();
        }

        // Precedence: a decline ends the transaction; a merchant termination after an approval or
        // partial approval, with void allowed, goes to void; a pending signature comes next; an
        // empty result allows offline notification; anything else is approved. For example, no
        // handler and no signature pending gives offlineAllowed true and StateOfflineNotification.
        if (result == OnlineResult.Declined) {
            TransactionFlags.authorised = false;
            setState(State.StateComplete);
        } else if (TransactionFlags.merchantTerminated && TransactionFlags.voidAllowed && onlineHandler != null
                && (onlineHandler.getResult() == OnlineResult.Approved
                || onlineHandler.getResult() == OnlineResult.PartialApproval)) {
            setState(State.StateOnlineVoid);
        } else if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
            setState(State.StateSignatureVerification);
        } else if (result == OnlineResult.Empty) {
            TransactionFlags.offlineAllowed = true;
            setState(State.StateOfflineNotification);
        } else {
            TransactionFlags.authorised = true;
            setState(State.StateOnlineConfirmation);
        }
    }

    /**
     * Requires a non-null onlineHandler, because getResult is called on it directly.
     */
    private void routeOnlineDecision() {
        // An empty result is approved offline only for refunds; other transaction types fail with
        // PanKeyEntryOfflineNotAllowed.
        if (onlineHandler.getResult() == OnlineResult.Empty) {
            TransactionFlags.offlineAllowed = true;

            if (transactionType == TransactionTypeEnum.REFUND) {
                TransactionFlags.authorised = true;
                setState(State.StateOfflineNotification);
            } else {
                TransactionFlags.authorised = false;
                transactionErrors.add(TransactionErrorCode.PanKeyEntryOfflineNotAllowed);
                setState(State.StateComplete);
            }
        } else if (onlineHandler.getResult() == OnlineResult.PartialApproval) {
            // A partial approval needs confirmation unless partial approvals are blocked or
            // already confirmed; if partials are not allowed at all, the transaction is voided.
            if (ConfigFeatures.isPartialApprovalAllowed()) {
                if (!ConfigFeatures.isPartialBlocked() && !TransactionFlags.partialApprovalConfirmed) {
                    setState(State.StatePartialApprovalConfirmation);
                } else {
                    TransactionFlags.authorised = true;
                    setState(State.StateOnlineConfirmation);
                }
            } else {
                setState(State.StateOnlineVoid);
            }
        } else if (onlineHandler.getResult() == OnlineResult.VoiceReferralRequired) {
            transactionErrors.add(TransactionErrorCode.VoiceReferralResponseNotExpected);
            TransactionFlags.authorised = false;
            setState(State.StateComplete);
        } else if (onlineHandler.getResult() == OnlineResult.Declined) {
            // A decline ends the transaction without touching TransactionFlags.authorised.
            setState(State.StateComplete);
        } else {
            TransactionFlags.authorised = true;
            setState(State.StateOnlineConfirmation);
        }
    }

    private void routeOnlineResponse() {
        // The online lock is released before routing, so it is freed on every path, including the
        // early returns.
        releaseOnlineLock();
        if (onlineHandler.getResult() == OnlineResult.Empty) {
            routeOfflineApproval();
        } else {
            // When partial approval is allowed and no confirmation or signature is pending, this
            // branch does not return. The checks below also run, and for a partial result they set
            // authorised and StateOnlineConfirmation again.
            if (onlineHandler.getResult() == OnlineResult.PartialApproval) {
                if (!ConfigFeatures.isPartialApprovalAllowed()) {
                    setState(State.StateOnlineVoid);
                    return;
                } else if (!ConfigFeatures.isPartialBlocked() && !TransactionFlags.partialApprovalConfirmed) {
                    setState(State.StatePartialApprovalConfirmation);
                    return;
                } else if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                    setState(State.StateSignatureVerification);
                    return;
                } else {
                    TransactionFlags.authorised = true;
                    setState(State.StateOnlineConfirmation);
                }
            }

            if (onlineHandler.getResult() == OnlineResult.Declined) {
                setState(State.StateComplete);
            } else if (transactionType == TransactionTypeEnum.REFUND) {
                if (onlineHandler.getResult() == OnlineResult.VoiceReferralRequired) {
                    TransactionFlags.authorised = false;
                    setState(State.StateComplete);
                } else {
                    if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                        setState(State.StateSignatureVerification);
                    } else {
                        TransactionFlags.authorised = true;
                        setState(State.StateOnlineConfirmation);
                    }
                }
            } else {
                if (onlineHandler.getResult() == OnlineResult.VoiceReferralRequired) {
                    setState(State.StateVoiceReferral);
                } else {
                    if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                        setState(State.StateSignatureVerification);
                    } else {
                        TransactionFlags.authorised = true;
                        setState(State.StateOnlineConfirmation);
                    }
                }
            }
        }
    }

    /**
     * Account verification is never approved offline. Swipe-only goes to delayed online processing
     * after any pending signature. Otherwise a SALE without deferred support, or a transaction
     * that isOfflineAuthorised rejects, ends uncommitted.
     */
    private void routeOfflineApproval() {
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            transactionErrors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            setState(State.StateComplete);
        } else if (TransactionFlags.swipeOnly) {
            if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                setState(State.StateSignatureVerification);
            } else {
                setState(State.StateDelayOnlineProcessingNotification);
            }
        } else {
            if (!ConfigFeatures.isDeferredSupported() && transactionType == TransactionTypeEnum.SALE) {
                TransactionFlags.authorised = false;
                transactionState = TransactionStateEnum.UnCommitted;
                setState(State.StateComplete);
            } else if (!isOfflineAuthorised()) {
                TransactionFlags.authorised = false;
                transactionState = TransactionStateEnum.UnCommitted;
                setState(State.StateComplete);
            } else {
                // Combines amountText and amountValue into the total that is checked against the
                // configured offline limit.
                String amountStr = AmountFormatter.formatTotal(amountText, amountValue);
                // Within the limit, and with the certificate check enabled, the transaction is
                // approved offline. Otherwise deferred authorisation is preferred over forced
                // acceptance, and a decline follows if neither is allowed. Every approving branch
                // captures a pending signature first.
                if (ConfigFeatures.isCertificateCheckEnabled() && DateFormatter.isWithinLimit(amountStr, ConfigFeatures.getOfflineLimit())) {
                    TransactionFlags.offlineVerified = true;
                    if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                        setState(State.StateSignatureVerification);
                    } else {
                        TransactionFlags.authorised = true;
                        setState(State.StateOfflineNotification);
                    }
                } else {
                    if (isDeferredAuthAllowed()) {
                        TransactionFlags.onlineDeferred = true;
                        TransactionFlags.offlineAllowed = true;

                        if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                            setState(State.StateSignatureVerification);
                        } else {
                            setState(State.StateDeferredAuthorization);
                        }
                    } else if (ConfigFeatures.isForcedAcceptanceAllowed()) {
                        TransactionFlags.forcedAcceptance = true;
                        TransactionFlags.offlineAllowed = true;

                        if (TransactionFlags.signatureRequired && !TransactionFlags.signatureCaptured) {
                            setState(State.StateSignatureVerification);
                        } else {
                            setState(State.StateForcedAcceptance);
                        }
                    } else {
                        TransactionFlags.authorised = false;
                        transactionState = TransactionStateEnum.UnCommitted;
                        setState(State.StateComplete);
                    }
                }
            }
        }
    }

    private void checkAuthorisationCode() {
        // Applies only to contact EMV sales and needs a non-null onlineHandler. Only the first
        // 0x8a tag is examined: authFlag is set only when its value is exactly "3038", and the
        // loop stops after that tag either way.
        if (interfaceType == InterfaceType.ContactEMV && transactionType == TransactionTypeEnum.SALE) {
            List<ICCTag> tags = onlineHandler.getOnlineTags();
            if (tags == null) {
                return;
            }
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("0x8a")) {
                    if (tag.getValue().equals("3038")) {
                        TransactionFlags.authFlag = true;
                    }
                    break;
                }
            }
        }
    }


    /**
     * Parses the dfa208 text as a decimal, scales it by the multiplier for the currency exponent
     * and rounds to a whole number. For example, "12.34" with a multiplier of 100 gives 1234. A
     * two-item buffer yields an empty string, which Double.parseDouble rejects with
     * NumberFormatException.
     */
    private void parseAmount(ArrayList<Integer> buffer) {
        String amount = extractStringTag(buffer);
        long value = Math.round(Double.parseDouble(amount) * AmountFormatter.toMultiplier(ConfigFeatures.getCurrency().getExponent()));
        amountValue = value;
    }

    /**
     * Only indexes 1 to 3 are used; other values leave amountValue unchanged. Preset amounts take
     * priority over percentages. For a percentage, amountText must be a whole number: "1000" at 15
     * gives 1000 × 0.15 = 150.0, rounded to 150.
     */
    private void setAmountByIndex(int i) {
        if (i >0 && i <4) {
            if (amountsByIndex != null) {
                amountValue = amountsByIndex[i - 1];
            } else if (percentages != null) {
                float tip = Integer.parseInt(amountText) * (percentages[i - 1] / 100f);
                amountValue = Math.round(tip);
            }
        }
    }

    protected String extractStringTag(ArrayList<Integer> data) {
        // A two-item reply carries no TLV body and yields an empty string.
        if (data.size() == 2) {
            return "";
        }
        // The header is parsed from index 1, and the body map starts after the header's offset;
        // the result is the ASCII text of tag dfa208.
        TlvParser.TlvHeader header = TlvParser.parseHeader(data, 1);

        Hashtable<String, ArrayList<Integer>> tlv =
                TlvParser.parseTlvMap(data, 1 + header.getOffset(), header.getLength());

        return TlvParser.toAscii(tlv.get("dfa208"));
    }


    /**
     * Both tags 9a and 9f21 must be present. Their bytes are turned to hex digits, read as YYMMDD
     * and HHMMSS, and assembled into "20YY-MM-DD HH:MM:SS". For example, time bytes 0x13 0x05 0x09
     * become "130509" and then "13:05:09".
     */
    private void updateSystemClock(ArrayList<Integer> input) {

        TlvParser.TlvHeader han = TlvParser.parseHeader(input, 1);

        Hashtable<String, ArrayList<Integer>> map =
                TlvParser.parseTlvMap(input, 1 + han.getOffset(), han.getLength());

        ArrayList<Integer> dateBytes = map.get("9a");
        ArrayList<Integer> timeBytes = map.get("9f21");

        String date = TlvParser.toHex(dateBytes, dateBytes.size());
        String time = TlvParser.toHex(timeBytes, timeBytes.size());

        StringBuffer sb = new StringBuffer(21);
        sb.append("20");
        sb.append(date.substring(0, 2));
        sb.append("-");
        sb.append(date.substring(2, 4));
        sb.append("-");
        sb.append(date.substring(4, 6));
        sb.append(" ");
        sb.append(time.substring(0, 2));
        sb.append(":");
        sb.append(time.substring(2, 4));
        sb.append(":");
        sb.append(time.substring(4, 6));

        // Locale.US keeps parsing independent of the phone's locale settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Date pedDate = null;
        try {
            pedDate = format.parse(sb.toString());

            Timber.i("PED TIME: " + sb.toString() + " Parsed: " + format.format(pedDate));
            Date androidDate = new Date();
            Timber.i("MOBILE TIME: " + format.format(androidDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The phone time is read again here, so it can differ slightly from the time that was
        // logged.
        clockTimes = new Pair<>(pedDate, new Date());
        setState(State.StateSystemClockUpdate);

    }

    protected LinkedHashMap<String, ArrayList<Integer>> parseEfTemplates(ArrayList<Integer> data) {
        // A reply whose item before last is 0x9F returns null instead of a map.
        if (data.get(data.size() - 2) == 0x9F) {
            return null;
        }

        LinkedHashMap<String, ArrayList<Integer>> aids = new LinkedHashMap<>();

        TlvParser.TlvHeader header = TlvParser.parseHeader(data, 1);
        ArrayList<TlvParser.TlvEntry> entries = TlvParser.parseEntries(data, 1 + header.getOffset(), header.getLength());

        // Only "ef" entries that hold both df0d and df7f are kept, mapping the ASCII of df0d to
        // the raw df7f items. LinkedHashMap keeps the reply's order, and a repeated name keeps its
        // first position with the last value.
        for (TlvParser.TlvEntry entry : entries) {
            if (entry.getTag().equalsIgnoreCase("ef")) {
                Hashtable<String, ArrayList<Integer>> map = TlvParser.parseTlvMap(entry.getValue(), 0, entry.getValue().size());
                if (map.containsKey("df0d") && map.containsKey("df7f")) {
                    aids.put(TlvParser.toAscii(map.get("df0d")), map.get("df7f"));
                }
            }
        }
        return aids;
    }

    protected ArrayList<Integer> extractFourByteField(ArrayList<Integer> data) {
        // Returns null for a reply whose item before last is 0x9F, or for one shorter than 12
        // items.
        if (data.get(data.size() - 2) == 0x9F) {
            return null;
        }
        if (data.size() < 12) {
            return null;
        }
        // Copies items 8 to 11; a 14-item reply, for example, yields indexes 8, 9, 10 and 11 as a
        // new list.
        ArrayList<Integer> subList = new ArrayList<>(data.subList(8, 12));
        return subList;

    }

    private void readDeviceConfig(ArrayList<Integer> data) {
        TlvParser.TlvHeader han = TlvParser.parseHeader(data, 1);
        ArrayList<TlvParser.TlvEntry> entries = TlvParser.parseEntries(data, 1 + han.getOffset(), han.getLength());

        HashMap<String, String> params = new HashMap<>();

        // Each "ed" entry gives one parameter: df0d is the name and must be present, and df7f is
        // the value, which becomes "" when absent. Bytes are decoded with the platform default
        // charset, and a repeated name keeps the last value.
        for (TlvParser.TlvEntry entry : entries) {
            if (entry.getTag().equalsIgnoreCase("ed")) {
                Hashtable<String, ArrayList<Integer>> map = TlvParser.parseTlvMap(entry.getValue(), 0, entry.getValue().size());

                ArrayList<Integer> nameField = map.get("df0d");
                ArrayList<Integer> valueField = map.get("df7f");

                byte[] name = new byte[nameField.size()];
                for (int i = 0; i < name.length; i++) {
                    name[i] = nameField.get(i).byteValue();
                }
                String value = "";
                if (valueField != null) {
                    byte[] tmp = new byte[valueField.size()];
                    for (int i = 0; i < valueField.size(); i++) {
                        tmp[i] = valueField.get(i).byteValue();
                    }
                    value = new String(tmp);
                }
                params.put(new String(name), value);
            }
        }

        // Only the text before the first "-" is used as the hardware id; capabilities are applied
        // before the layout is rebuilt for that id.
        if (params.keySet().contains("Hardware")) {
            String[] hardwareInfo = params.get("Hardware").split("-");
            MiuraDevice.setHardwareId(hardwareInfo[0]);

            applyCapabilities();
            bounds = createLayout(hardwareInfo[0]);
        }

        // Only the presence of the Contactless key counts, not its value. Each reply sets the flag
        // afresh, so a later reply without the key clears it.
        if (params.keySet().contains("Contactless") && ConfigFeatures.isContactlessCapable()) {
            awaitingResponse = true;
        } else {
            awaitingResponse = false;
        }
    }

    private void handleSoftwareUpdate(ArrayList<Integer> data) {
        handleFileResponse(data, ChipDnaMobileProperties.FileCategory.Software);

        // The next state depends on the state at entry: validation ends its own flow, while an
        // update goes on to configuration updates when any are pending, or else to kernel loading.
        if (state == State.StateSoftwareValidationStart) {
            setState(State.StateSoftwareValidationComplete);
        } else {
            if (configFiles != null && configFiles.size() > 0) {
                setState(State.StateConfigUpdateRequired);
            } else {
                setState(State.StateGetKernels);
            }
        }
    }

    private void handleConfigUpdate(ArrayList<Integer> data) {
        handleFileResponse(data, ChipDnaMobileProperties.FileCategory.Configuration);

        // Validation continues to processing files, and an update goes on to the system clock
        // check.
        if (state == State.StateConfigValidationStart) {
            setState(State.StateConfigValidationProcessFiles);
        } else {
            setState(State.StateSystemClockCheck);
        }
    }


}
