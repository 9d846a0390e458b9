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
    private static final String updateCompleteMessage = "Update Complete\n";
    private static final String checkingSecurityMessage = "Checking Security\nConfiguration\n";
    private static final String initialisingSecurityMessage = "Initialising Security\nConfiguration\n";
    private static final String pinBlockedMessage = "PIN Blocked";
    private static final String SIGNATURE_REQUIRED_MESSAGE = "Signature Required";
    private static final String signatureVerificationMessage = "Signature\nVerification Required";
    private static final String PRESS_X_TO_CANCEL = "Press X to cancel";
    private static final String INSERT_OR_SWIPE_PROMPT = "Please Insert or\nSwipe Card\n\n" + PRESS_X_TO_CANCEL;

    private static final String[] PRESS_FORMAT;
    private static final String[] PRESS_ANOTHER_FORMAT;
    private static final String[] INSERT_OR_SWIPE_FORMAT;
    private static final String[] INSERT_OR_SWIPE_ANOTHER_FORMAT;
    private static final String[] INSERT_FORMAT;
    private static final String[] INSERT_ANOTHER_FORMAT;
    private static final String[] SWIPE_FORMAT;
    private static final String[] SWIPE_ANOTHER_FORMAT;

    private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions = new HashMap<>();
    @VisibleForTesting
    protected IntPair bounds = createLayout((String) null);

    protected static final Set<String> supportedTags;

    private class Flags {
        int bits;

        private static final int NONE = 0;

        private static final int BIT_1 = 1;
        private static final int BIT_2 = 2;
        private static final int BIT_4 = 4;

        Flags(int flags) { bits = flags; }
        Flags() { }
    }

    private Flags flags = new Flags();

    private class QueuedMessage {
        private ArrayList<Integer> payload;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> payload, MessageType type) {
            this.payload = payload;
            this.type = type;
        }
    }

    // Single-slot hand-off between the thread that posts a message and the one that takes it.
    private class MessageQueue {
        private boolean empty = true;
        private QueuedMessage message;

        synchronized QueuedMessage take() {
            while (empty && isConnected() && (commandQueue.isEmpty() || !deviceCommsReady)) {
                try {
                    wait();
                } catch (InterruptedException ignored){ }
            }

            if (!empty) {
                empty = true;
                notifyAll();
                return message;
            } else {
                return null;
            }
        }

        synchronized void put(QueuedMessage el) {
            while(!empty) {
                try {
                    wait();
                } catch (InterruptedException ignored) { }
            }

            empty = false;
            message = el;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        synchronized void stopWaiting() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;
    private boolean pending = false;
    @VisibleForTesting protected volatile State state;
    private Hashtable<String, ArrayList<Integer>> tagData;

    private int cardRemovalCount;

    private RkiResult cardHandler;

    private AbstractChipDnaMobileErrorCode lastError;

    private MiuraCommand buildCommand(MiuraCommand.MiuraCommandType type) {
        return buildCommand(type, null, false);
    }

    private void writeBinary(String fileId, byte[] bytes) {
        if (isFirmwareNewer("1-12")) {
            streamBinary(fileId, bytes);
        } else {
            writeUpdateBinary(fileId, bytes);
        }
    }

    private void writeUpdateBinary(String fileId, byte[] bytes) {
        Timber.i("UpdateBinary");

        commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.SelectFile, fileId));

        int total = bytes.length, position = 0;
        while (position < total) {
            int length = (position + 248 > total) ? total - position : 248;
            commandQueue.add(PromptMessages.updateBinaryCommand(bytes, position, length));
            position += length;
        }
    }

    private void streamBinary(String fileId, byte[] bytes) {
        Timber.i("StreamBinary");

        commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.SelectFile, fileId));

        int blockSize = 1024 * 1024;

        int total = bytes.length;
        int position = 0;

        boolean isFirmwareFile = isFirmwareFile(fileId);

        while (position < total) {
            if (isFirmwareFile) {
                reportFirmwareProgress(total, position);
            }

            int length = (position + blockSize > total) ? total - position : blockSize;

            byte[] data = new byte[length];

            for (int i = 0; i<data.length; i++) {
                data[i] = bytes[i + position];
            }

            commandQueue.add(PromptMessages.streamBinaryCommand(position, length));
            commandQueue.add (data);

            position += length;
        }
        if (isFirmwareFile) {
            reportFirmwareProgress(100, 100);
            sendFirmwareUpdateStatus("APPLYING_FIRMWARE_TO_DEVICE");
        }
    }

    boolean isFirmwareFile(String fileId) {
        boolean isFirmwareFile = false;

        String[] firmware = new String[]{"", "", "", ""};

        for (String s : firmware) {
            if (fileId.contains(s)) {
                if (!fileId.contains("CONF") && !fileId.contains("UPDATE")) {
                    isFirmwareFile = true;
                    break;
                }
            }
        }

        return isFirmwareFile;
    }

    private void reportFirmwareProgress(int total, int position) {

        int percentage = (int)((position / (double)total) * 100);

        Parameters params = new Parameters();
        params.add("FIRMWARE_DOWNLOAD_PERCENTAGE", percentage);

        if (ChipDnaMobile.isInitialized()) {
            ListenerCallback callback = new ListenerCallback(ListenerCallback.CallbackType.FirmwareUpdate, params);
            ChipDnaMobile.getInstance().fireListenerCallback(callback);
        }
    }

    private void queueRecordReads(int total) {
        final int READ_CHUNK_SIZE = 252;

        int position = 0;

        while (position < total) {
            int length = (position + READ_CHUNK_SIZE > total) ? total - position : READ_CHUNK_SIZE;

            commandQueue.add(PromptMessages.readBinaryCommand(position, length));

            position += length;
        }
    }

    private ArrayList<ICCTag> parseTagData(ArrayList<Integer> data, Hashtable<String, ArrayList<Integer>> cardHandler) {
        TlvParser.TlvHeader caHeader = TlvParser.readHeader(data, 1);
        return TlvParser.parseTags(data, 1 + caHeader.getHeaderLength(), caHeader.getValueLength(), cardHandler);
    }

    private int getAidSelection() {
        switch (configFeatures.getApplicationSelectionMode()) {
            case ApplicationSelection:
                return 0;
            case CommonAid:
                return 1;
            case GlobalAid:
                return 2;
            default:
                return 0;
        }
    }

    private byte[] getTagValueBytes() {
        String value = AmountFormatter.buildTagValue(pinPadInfoResult, configFeatures);
        if (value != null) {
            return TlvParser.hexToBytes(value);
        } else {
            return null;
        }
    }

    enum CurrencySymbolPosition { LEFT, RIGHT }

    protected String[] formatAmounts(int[] amounts, boolean isPercentage) {
        String temp[] = new String[amounts.length];
        if (!isPercentage) {
            for (int x = 0; x < amounts.length; x++) {
                if (currencySymbolPositions.containsKey(configFeatures.getCurrency().getCurrencyCode())) {
                    CurrencySymbolPosition position = currencySymbolPositions.get(configFeatures.getCurrency().getCurrencyCode());
                    if (position == CurrencySymbolPosition.RIGHT) {
                        temp[x] = String.format("", AmountFormatter.formatAmount(configFeatures.getCurrency().getExponent(), amounts[x]), configFeatures.getCurrency().getSymbol());
                    } else {
                        temp[x] = String.format("", configFeatures.getCurrency().getSymbol(), AmountFormatter.formatAmount(configFeatures.getCurrency().getExponent(), amounts[x]));
                    }
                } else {
                    temp[x] = String.format("", configFeatures.getCurrency().getCharCode(), AmountFormatter.formatAmount(configFeatures.getCurrency().getExponent(), amounts[x]));
                }
            }
        } else {
            for (int x = 0; x < amounts.length; x++) {
                temp[x] = new StringBuilder().append(amounts[x]).append("%").toString();
            }
        }
        return temp;
    }

    protected String formatMessage(String message) {
        boolean hard_code_tag = false;
        String entry = message;
        if (!AmountFormatter.hasText(message)) {
            entry = "Add Gratuity?\n\n\n";
            hard_code_tag = true;
        }
        if (!hard_code_tag) {
            switch (message.split("", -1).length) {
                case 3:
                    entry = message + "\n";
                    break;
                case 2:
                    entry = new StringBuilder().append("\n").append(message).append("\n").toString();
                    break;
                case 1:
                    entry = new StringBuilder().append("\n").append(message).append("\n\n").toString();
                    break;
                default:
                    entry = message;
                    break;
            }
        }
        return String.format("", entry);
    }

    // Word-wraps and centres the text to the display width, up to the display's line count.
    private String wrapText(String message) {
        int linesUsed = 0;
        StringBuilder sb = new StringBuilder();
        StringBuilder line = new StringBuilder();
        String[] words = message.split(" ");
        for (String word : words) {
            StringBuilder wordBuilder = new StringBuilder(word);
            while(wordBuilder.length() > 0 && linesUsed < bounds.getSecond()) {
                if (line.length() > 0) {
                    if (line.length() + 1 + wordBuilder.length() <= bounds.getFirst()) {
                        line.append(" ");
                        line.append(wordBuilder);
                        wordBuilder = new StringBuilder();
                    } else {
                        if (line.length() < bounds.getFirst()) {
                            int offset = (bounds.getFirst() - line.length()) / 2;
                            for (int i = 0; i < offset; i++) {
                                line.insert(0, " ");
                            }
                        }
                        sb.append(line);
                        sb.append("\n");
                        ++linesUsed;
                        line = new StringBuilder();
                    }
                }
                if (wordBuilder.length() > bounds.getFirst()) {
                     line.append(wordBuilder.substring(0, bounds.getFirst()));
                     wordBuilder.delete(0, bounds.getFirst());
                } else {
                    line.append(wordBuilder);
                    wordBuilder = new StringBuilder();
                }
            }
            if (linesUsed == bounds.getSecond()) {
                break;
            }
        }
        if (linesUsed < bounds.getSecond() && line.length() > 0) {
            if (line.length() < bounds.getFirst()) {
                int offset = (bounds.getFirst() - line.length()) / 2;
                for (int i = 0; i < offset; i++) {
                    line.insert(0, " ");
                }
            }
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

    private HashMap<String, Boolean> buildTagFlags() {
        if (cardHandler != null &&
                cardHandler.getResults() != null &&
                cardHandler.getKeys() != null &&
                cardHandler.getKeys().size() > 0 &&
                cardHandler.getResults().size() >= cardHandler.getKeys().size()) {
            HashMap<String, Boolean> flags = new HashMap<>();

            String pinKsn = null;
            String dukStatus = null;

            for (String key : cardHandler.getKeys().keySet()) {
                if (key.endsWith("")) {
                    if (key.startsWith("")) {
                        pinKsn = key;
                    } else if (key.startsWith("")) {
                        dukStatus = key;
                    } else if (pinKsn != null && dukStatus != null) {
                        break;
                    }
                }
            }

            if (pinKsn != null) {
                flags.put(pinKsn, (lastError == null));
            }
            if (dukStatus != null) {
                flags.put(dukStatus, (lastError == null));
            }
            return flags;
        }
        return null;
    }

    @Override
    protected boolean validateExpiry() {
        String month = null;
        String year = null;

        for (ICCTag tag : pinPadInfoResult) {
            if (tag.getID().equalsIgnoreCase("")) {
                month = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("")) {
                year = tag.getValue();
            }
            if (month != null && year != null) {
                break;
            }
        }
        if (month == null) {
            transactionErrorSet.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        } else {
            try {
                ChipDnaMobileUtils.validateDates(month, year);
                return true;
            } catch (TransactionException ex) {
                transactionErrorSet.add(ex.getErrorCode());
            }
            return false;
        }
    }

    @Override
    protected boolean validateCardData() {
        String expiry = null;
        String increment = null;
        String pan = null;

        for (ICCTag tag : pinPadInfoResult) {
            if (tag.getID().equalsIgnoreCase("")) {
                expiry = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("")) {
                increment = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("") ||
                    tag.getID().equalsIgnoreCase("")) {
                pan = tag.getValue();
            }
            if (expiry != null && increment != null && pan != null) {
                break;
            }
        }
        if (expiry == null && increment == null && pan == null) {
            return true;
        }
        if (expiry != null) {
            try {
                ChipDnaMobileUtils.validateDates(expiry, increment);
            } catch (TransactionException ex) {
                transactionErrorSet.add(ex.getErrorCode());
                return false;
            }
        }
        if (pan != null) {
            String panWithoutFillerCharactors = ChipDnaMobileUtils.extractExpiryDate(pan);
            if (panWithoutFillerCharactors != null) {
                try {
                    ChipDnaMobileUtils.validateDates(panWithoutFillerCharactors, null);
                } catch (TransactionException ex) {
                    transactionErrorSet.add(ex.getErrorCode());
                    return false;
                }
            } else {
                transactionErrorSet.add(TransactionErrorCode.ExpiryDateMissing);
                return false;
            }
        }
        return true;
    }

    private boolean hasTagKey(Hashtable<String, ArrayList<Integer>> tags) {
        return tags != null && tags.size() > 0 && tags.containsKey("");
    }

    boolean isFirmwareNewer(String firmwareVersion) {
        boolean isNewer = false;
        if (miuraDevice != null && miuraDevice.getFirmwareVersion() != null) {
            final int MAJOR_VERSION = 0, MINOR_VERSION = 1;

            String[] installedFirmwareVersions = miuraDevice.getFirmwareVersion().split("-");
            String[] newFirmwareVersions = firmwareVersion.split("-");

            if (installedFirmwareVersions.length == 2 && newFirmwareVersions.length == 2) {
                try {
                    int installedMajor = Integer.parseInt(installedFirmwareVersions[MAJOR_VERSION]);
                    int installedMinor = Integer.parseInt(installedFirmwareVersions[MINOR_VERSION].replaceAll("[^0-9]", ""));

                    int newMajor = Integer.parseInt(newFirmwareVersions[MAJOR_VERSION]);
                    int newMinor = Integer.parseInt(newFirmwareVersions[MINOR_VERSION]);

                    isNewer = (installedMajor > newMajor) || (installedMajor == newMajor && installedMinor >= newMinor);
                } catch (NumberFormatException e) {
                    isNewer = false;
                }
            }
        }


        return isNewer;
    }

    static void setListFlag(ArrayList<Integer> inputs, boolean requestedStatus) {
    }

    static void setBytesFlag(byte[] inputs, boolean status) {
    }

    @Override
    protected void reset() {
        super.reset();
        this.tagData = null;
        lastResult = null;
        cardRemovalCount = 0;
    }

    private InterfaceType getInterfaceType(ArrayList<ICCTag> results) {
        for (ICCTag tag : results) {
            if (tag.getID().equalsIgnoreCase("")) {
                byte[] temp = TlvParser.hexToBytes(tag.getValue());
                return ((temp[1] & 1) == 1 ? InterfaceType.ContactlessEMV : InterfaceType.ContactlessMag);
            }
        }
        return InterfaceType.Unknown;
    }


    private void handleRkiState() {
        if (configFeatures.getRkiKeyAvailableStatus() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
            HashMap<String, Boolean> rkiFlags = buildTagFlags();
            if (rkiFlags != null) {
                try {
                    ChipDnaConfigurator.applyRkiResult(configFeatures, rkiFlags, cardHandler);
                } catch (TmsUpdateException tmsEx) {
                }
            }
        }
        if ((flags.bits & Flags.BIT_4) == Flags.BIT_4 && lastError == null) {
            if (configFeatures.getRkiKeyAvailableStatus() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
                try {
                    configFeatures.setRkiKeyValue("");
                    configFeatures.setRkiKeyRequired(false);
                } catch (ChipDnaMobileException ex) {
                } catch (ConfigurationException ex) {
                    throw new RuntimeException("RKI invalid value set in properties.");
                }
            }
            setState(State.StateIdle);
            completeConfiguration(true, (AbstractChipDnaMobileErrorCode) null);
        } else if (configFeatures.getRkiKeyAvailableStatus() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unavailable ||
                lastError != null || pending) {
            pending = false;
            if (lastError == null) {
                lastError = ConfigurationErrorCode.SREDKeyRequired;
                if (configFeatures.isErrorReportingEnabled()) {
                    ErrorReporter.getInstance().report("SREDKeyRequired");
                }
            }
            setState(State.StateCloseConnection);
            completeConfiguration(false, lastError);
        } else if (configFeatures.getRkiKeyAvailableStatus() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unknown &&
                lastError == null &&
                !pending) {
            pending = true;
            setState(State.StateP2PEInitialise);
        }
    }

    private void runSignatureVerification() {

        TransactionDetails transactionDetails = getTransactionDetails((UniqueTagProcessor) null);

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
                signatureVerificationRequested = true;
                boolean multiple = configFeatures.isPinPadConfirmationEnabled();
                requestSignatureVerification(true, multiple, TransactionDetailsConverter.toParameters(transactionDetails));
                awaitSignatureVerification();
                sendTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            }
        }
        setState(State.StateSignatureVerificationComplete);
    }

    private void runVoiceReferral() {

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                voiceReferralRequested = true;
                boolean approved = transactionRequest.getReferralApproval();
                boolean multiple = configFeatures.isPinPadConfirmationEnabled();
                requestVoiceReferral(true, approved, multiple);
                awaitVoiceReferral();
                sendTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
            }
        }
        setState(State.StateVoiceReferralComplete);
    }

    private void runPartialApproval() {

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                partialApprovalRequested = true;
                requestPartialApprovalConfirmation(transactionRequest.getApprovedAmount());
                awaitPartialApprovalConfirmation();
                sendTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }
        setState(State.StatePartialApprovalConfirmationComplete);
    }

    private void runForcedAcceptance() {

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
                forcedAcceptanceRequested = true;
                promptResult = 0;
                requestForcedAcceptance();
                awaitForcedAcceptance();
                sendTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
            }
        }
        setState(State.StateForcedAcceptanceComplete);
    }

    private void runDeferredAuthorization() {

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
                deferredAuthorizationRequested = true;
                requestDeferredAuthorization();
                awaitDeferredAuthorization();
                sendTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
            }
        }
        setState(State.StateDeferredAuthorizationComplete);
    }

    private void runIdVerification() {

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.IdVerificationStarted);
                idVerificationRequested = true;
                promptResult = 0;
                requestIdVerification();
                awaitIdVerification();
                sendTransactionUpdate(TransactionUpdate.IdVerificationCompleted);
            }
        }
        setState(State.StateIdVerificationComplete);
    }

    private void runSignatureCapture() {

        TransactionDetails transactionDetails = getTransactionDetails((UniqueTagProcessor) null);

        synchronized (operationStatus) {
            if (!transactionFlags.cancelled) {
                sendTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                signatureCaptureRequested = true;
                requestSignatureCapture(TransactionDetailsConverter.toParameters(transactionDetails));
                awaitSignatureCapture();
                sendTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }

        setState(State.StateSignatureCaptureComplete);
    }

    private void completeTransaction() {

        transactionFlags.active = false;

        pinPadInfoResult = savedTags;
        interfaceType = savedInterfaceType;
        setState(State.StateComplete);
    }

    @VisibleForTesting
    protected IntPair createLayout(String customerScreenPrompts) {
        if (!"".equalsIgnoreCase(customerScreenPrompts) &&
            !"".equalsIgnoreCase(customerScreenPrompts)) {
            return new IntPair(21, 3);
        } else {
            return new IntPair(26, 6);
        }
    }

    // Display layout: characters per line and number of lines.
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

    protected boolean checkAccountNumber(ArrayList<ICCTag> tags, String govt) {
        String accountNumber = AmountFormatter.extractAccountNumber(govt);
        if (accountNumber == null) {
            accountNumber = findAccountNumber(tags);
        }
        return AmountFormatter.isValidAccountNumber(accountNumber);
    }

    protected String findAccountNumber(ArrayList<ICCTag> tags) {
        String accountNumber = null;

        if (tags != null && !tags.isEmpty()) {
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("")) {
                    accountNumber = tag.getValue();
                }
                if (accountNumber == null && tag.getID().equalsIgnoreCase("")) {
                    accountNumber = AmountFormatter.extractAccountNumber(tag.getValue());
                }
                if (accountNumber == null && tag.getID().equalsIgnoreCase("")) {
                    accountNumber = AmountFormatter.extractAccountNumber(tag.getValue());
                }
            }
        }
        return accountNumber;
    }

    private void handleContactlessSca() {
        switch (terminalConfig) {
        case ContactlessSCARequiredOnlinePIN:
            Timber.i("Contactless SCA Online PIN Required");
            if ((flags.bits & Flags.BIT_2) == Flags.BIT_2) {
                if (onlinePinEntered) {
                    commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.ContinueTransaction));
                } else {
                    setState(State.StateOnlinePin);
                }
            } else {
                Timber.w("Terminal does not have a valid Online PIN key");
                transactionErrorSet.add(TransactionErrorCode.OnlinePINKeyMissing);
                commandQueue.add(PromptMessages.abortCommand());
            }
            break;
        case ContactlessSCARequiredFallforwardToContact:
            Timber.i("Contactless SCA Fallforward Required");
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.ContinueTransaction));
            break;
        case ContactlessSCARequiredReTapWithZeroCVMLimit:
            Timber.i("Contactless SCA Re-tap Required");
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.ContinueTransaction));
            break;
        case ContactlessSCARequiredDecline:
            Timber.i("Contactless SCA Decline Required");
            transactionFlags.declined = true;
            queueEvent((Object) new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
            break;
        default:
            Timber.i("Contactless SCA Failed");
            transactionErrorSet.add(TransactionErrorCode.ChipReadFailure);
            setState(State.StateTerminate);
            break;
        }
    }

    private boolean hasContactSaleConfig() {
        return configFeatures.getTerminalConfiguration().findApplication(
                AmountFormatter.getAid(pinPadInfoResult),
                "",
                Config.InterfaceType.ContactEMV,
                TerminalConfigurationApplication.TransactionType.SALE) != null;
    }

    public boolean isMasterCardContactless() {
        return (interfaceType.equals(InterfaceType.ContactlessEMV) &&
                (AmountFormatter.getCardScheme(pinPadInfoResult, (String) null).equals(CardSchemeID.MasterCard) || AmountFormatter.getCardScheme(pinPadInfoResult, (String) null).equals(CardSchemeID.Maestro)) &&
                isPinBypassEnabled() &&
                isCvmExempt());
    }

    public boolean isCvmExempt() {
        boolean hasCvm = false;
        boolean hasCvmExemption = false;
        for (ICCTag t : pinPadInfoResult) {
            if (t.getID().equalsIgnoreCase("")) {
                hasCvm = true;
            } else if (t.getID().equalsIgnoreCase("")) {
                hasCvmExemption = true;
            }
            if (hasCvm && hasCvmExemption) {
                return false;
            }
        }
        if (!hasCvm && !hasCvmExemption) {
            return transactionFlags.cvmNotRequired;
        }
        return false;
    }

    @Override
    protected boolean canStart() {
        if (state == State.StateStart && isReady()) {
            return configFeatures.isStartAllowed();
        } else {
            return super.isAvailable(false);
        }
    }
}
