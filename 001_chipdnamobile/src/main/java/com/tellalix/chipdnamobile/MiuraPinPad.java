package com.tellalix.chipdnamobile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import androidx.annotation.VisibleForTesting;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {

    private final static String EMPTY_TEXT = "";

    private class QueuedMessage {

        private ArrayList<Integer> payload;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> payload, MessageType messageType) {
            this.payload = payload;
            this.type = messageType;
        }
    }

    private class MessageQueue {
        private QueuedMessage message;
        private boolean empty = true;

        // Blocks until a message is posted, the connection drops, or queued commands can be sent.
        synchronized QueuedMessage take() {
            while (empty && isConnected() && (commandQueue.isEmpty() || !deviceCommsReady)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            if (!empty) {
                empty = true;
                notifyAll();
                return message;
            }
            return null;
        }

        synchronized void put(QueuedMessage value) {
            while (!empty) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            empty = false;
            message = value;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        synchronized void stopWaiting() {
            Timber.d("Message:stopWait");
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


    enum CurrencySymbolPosition {
        LEFT, RIGHT
    }

    private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions;

    static {
        currencySymbolPositions = new HashMap<String, CurrencySymbolPosition>();
        currencySymbolPositions.put("710", CurrencySymbolPosition.LEFT);     // South African Rand
        currencySymbolPositions.put("826", CurrencySymbolPosition.LEFT);     // Pounds Sterling
        currencySymbolPositions.put("840", CurrencySymbolPosition.LEFT);     // U.S. Dollars
        currencySymbolPositions.put("978", CurrencySymbolPosition.LEFT);     // Euros
        currencySymbolPositions.put("392", CurrencySymbolPosition.LEFT);     // Yen
        currencySymbolPositions.put("986", CurrencySymbolPosition.LEFT);     // Brazilian Real
        currencySymbolPositions.put("756", CurrencySymbolPosition.LEFT);     // Swiss Franc
        currencySymbolPositions.put("484", CurrencySymbolPosition.LEFT);     // Mexican Peso
        currencySymbolPositions.put("344", CurrencySymbolPosition.LEFT);     // Hong Kong Dollar
        currencySymbolPositions.put("124", CurrencySymbolPosition.LEFT);     // Canadian Dollar
        currencySymbolPositions.put("036", CurrencySymbolPosition.LEFT);     // Australian Dollar
        currencySymbolPositions.put("208", CurrencySymbolPosition.RIGHT);    // Krone
        currencySymbolPositions.put("752", CurrencySymbolPosition.RIGHT);    // Swedish Krona
        currencySymbolPositions.put("578", CurrencySymbolPosition.RIGHT);    // Norwegian Krone
    }

    private static final String CHECKING_CONFIG_MESSAGE = "Checking\nConfiguration\n";
    private static final String UPDATING_MESSAGE = "Updating...\n";
    private static final String UPDATE_COMPLETE_MESSAGE = "Update Complete\n";

    private static final String CHECKING_SECURITY_MESSAGE = "Checking Security\nConfiguration\n";
    private static final String INITIALISING_SECURITY_MESSAGE = "Initialising Security\nConfiguration\n";
    private static final String UPDATING_SECURITY_MESSAGE = "Updating Security\nConfiguration...\n";
    private static final String CHECKING_DEVICE_MESSAGE = "Checking Device\nInformation\n";
    private static final String PIN_BLOCKED_MESSAGE = "PIN Blocked";
    private static final String SIGNATURE_REQUIRED_MESSAGE = "Signature Required";
    private static final String SIGNATURE_VERIFICATION_MESSAGE = "Signature\nVerification Required";

    private static final String PRESS_X_TO_CANCEL = "Press X to cancel";

    private static final String[] INSERT_OR_SWIPE_FORMAT  = new String[] { "Insert or Swipe Card\nPress ",      " for ",              "\n\nPress X to cancel" };
    private static final String[] INSERT_OR_SWIPE_ANOTHER_FORMAT  = new String[] { "Insert or Swipe Card\nPress ",      " for ",    " with\nanother card\nPress X to cancel" };
    private static final String[] INSERT_FORMAT  = new String[] { "Please Insert Card\nPress ",      " for ",              "\n\nPress X to cancel" };
    private static final String[] INSERT_ANOTHER_FORMAT  = new String[] { "Please Insert Card\nPress ",      " for ",    " with\nanother card\nPress X to cancel" };
    private static final String[] SWIPE_FORMAT  = new String[] { "Please Swipe Card\nPress ",      " for ",         "\n\nPress X to cancel" };
    private static final String[] SWIPE_ANOTHER_FORMAT  = new String[] { "Please Swipe Card\nPress ",      " for ",   " with\nanother card\nPress X to cancel" };
    private static final String[] PRESS_FORMAT  = new String[] { "Press ",      " for ",                              "\n\n\nPress X to cancel" };
    private static final String[] PRESS_ANOTHER_FORMAT  = new String[] { "Press ",      " for ",                     " with\nanother card\n\nPress X to cancel" };

    private static final String INSERT_OR_SWIPE_PROMPT = "Please Insert or\nSwipe Card\n\n" + PRESS_X_TO_CANCEL;
    private static final String INSERT_CARD_PROMPT = "Please Insert Card\n\n" + PRESS_X_TO_CANCEL;
    private static final String SWIPE_CARD_PROMPT = "Please Swipe Card\n\n\n" + PRESS_X_TO_CANCEL;
    private static final String REMOVE_CARD_PROMPT = "Please Remove Card";
    private static final String REMOVE_CARD_CANCEL_PROMPT = "Please Remove Card\n\n\n" + PRESS_X_TO_CANCEL;
    private static final String REMOVE_AND_SWIPE_CARD_PROMPT = "Please Remove and\nSwipe Card\n\nPress X to cancel";

    private static final String EMPTY_MESSAGE = "";

    private static final String TRY_ANOTHER_CARD_MESSAGE = "Please Try Another\nCard";
    private static final String PROCESSING_MESSAGE = "Processing\ntransaction.\n\nPlease wait...";
    private static final String TRANSACTION_TERMINATED_MESSAGE = "Transaction\nTerminated";
    private static final String TRANSACTION_DECLINED_MESSAGE = "Transaction Declined";
    private static final String TRANSACTION_APPROVED_MESSAGE = "Transaction Approved";
    private static final String PARTIAL_APPROVAL_MESSAGE = "Partial Approval";
    private static final String BALANCE_LABEL = "Balance: ";

    private static final String ADD_GRATUITY_PROMPT = "Add Gratuity?\n\n\n";
    private static final String AMOUNT_GRATUITY_PROMPT = "Amount: %s%s\n\nAdd Gratuity?";

    private static final int MASK_LOW_BYTE = 0xf8;
    private static final int MASK_HIGH_BYTE = 0xfc;
    private static final int MAX_DATA_SIZE = 1048576;

    @VisibleForTesting
    protected static class MiuraSoftwareConstants {

        static final String RELEASE_OS_VERSION = "";
        static final String TEST_OS_VERSION = "M000-TESTOS";
        static final String RELEASE_MPI_VERSION = "";
        static final String TEST_MPI_VERSION = "M000-TESTMPI";
        static final String LEGACY_OS_VERSION = "";
        static final String LEGACY_MPI_VERSION = "";
    }

    @VisibleForTesting
    protected IntPair bounds = createLayout(null);

    protected static final Set<String> supportedTags = new HashSet<>(Arrays.asList(new String[]{"", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", ""}));
    private Pair<Date, Date> clockTimes;

    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    enum State {
        StateIdle,
        StateMismatch,
        StateGetSoftwareVersion,
        StateIncompatibleOS,
        StateGetConfiguration,
        StateConfigUpdateCheck,
        StateConfigUpdateRequired,
        StateUpdatingConfigFiles,
        StateConfigUpdateComplete,
        StateSystemClockCheck,
        StateSystemClockUpdate,
        StateSystemClockUpdateComplete,
        StateUsbDiconnect,
        StateUsbDiconnectComplete,
        StateSetKeyboardBacklight,
        StateP2PEStart,
        StateP2PEStatusCheck,
        StateP2PEInitialise,
        StateP2PEGetRKIFiles,
        StateP2PEGetFile,
        StateP2PETmsRequest,
        StateP2PEImport,
        StateP2PECheckComplete,
        StateCloseConnection,
        StateDeviceInfoCheck,
        StateDeviceInfoCheckCompleted,
        StateGetKernels,
        StateBatteryStatusCheck,
        StateConfigValidationStart,
        StateConfigValidationProcessFiles,
        StateConfigValidationValidationGetFile,
        StateConfigValidationComplete,
        StateSoftwareValidationStart,
        StateSoftwareValidationComplete,
        StateIncompatibleConfiguration,
        StateStart,
        StateCardInserted,
        StateStartGratuity,
        StateRequestGratuity,
        StateGratuityComplete,
        StateCreditOrDebitSelection,
        StateRequestCreditOrDebitSelection,
        StateCreditOrDebitSelectionCompleted,
        StateCardSwiped,
        StateAmountConfirmation,
        StateAmountConfirmed,
        StateOnlinePin,
        StateTerminalRiskManagement,
        StateOnlineAuthorisation,
        StateOnlineAuthComplete,
        StateOnlineConfirmation,
        StateOnlineVoid,
        StateOfflineNotification,
        StateComplete,
        StateTerminate,
        StateEmvStart,
        StateEmvMsrFallback,
        StateContactlessStart,
        StateICCRequestedByContactless,
        StateICCOrSwipeRequestedByContactless,
        StateSignatureVerification,
        StateSignatureVerificationComplete,
        StateSignatureCapture,
        StateSignatureCaptureComplete,
        StateVoiceReferral,
        StateVoiceReferralComplete,
        StateVoiceReferralNotification,
        StateIdVerification,
        StateIdVerificationComplete,
        StateForcedAcceptance,
        StateForcedAcceptanceComplete,
        StateDeferredAuthorization,
        StateDeferredAuthorizationComplete,
        StateDeferredAuthorizationNotification,
        StateDelayOnlineProcessingNotification,

        StatePartialApprovalConfirmation,
        StatePartialApprovalConfirmationComplete,

        StateGetCardDetails,
        StateGetCardDetailsStart,
        StateGetCardDetailsContactlessStart,
        StateGetCardDetailsComplete,

        StatePanKeyEntryStarted,
        StatePanKeyEntryContinue,
        StatePanKeyEntryComplete
    }

    private boolean pending = false;
    private PinPadConnection connection;
    private volatile MessageQueue messageBox;
    private volatile boolean deviceCommsReady;
    private CommandSender sender;
    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;
    @VisibleForTesting
    protected volatile State state;

    private Hashtable<String, ArrayList<Integer>> tagData;
    private int cardRemovalCount;

    private Map<String, ConfigFile> configFiles;
    private Map<String, ConfigFile> deviceConfigFiles;
    private GeneratedFileProvider configUpdater;

    private ArrayList<Integer> emvHashValues;
    private LinkedHashMap<String, ArrayList<Integer>> configBlocks;

    private String[] certificateFileNames = { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt" };
    private int checkCount;
    private HashMap<String, ArrayList<Integer>> fileData;
    private CardHandler cardHandler;

    private AbstractChipDnaMobileErrorCode lastError;

    @VisibleForTesting
    protected Boolean booleanFlag;

    @Override
    protected DeviceCapabilities getDeviceCapabilities() {
        if (capabilities == null) {
            capabilities = new DeviceCapabilities();
            capabilities.chip = true;
            capabilities.magstripe = true;
            capabilities.contactless = true;
            capabilities.pinEntry = true;
            capabilities.keypad = true;
            capabilities.display = true;
            capabilities.fileUpdate = true;
            capabilities.firmwareUpdate = true;
            capabilities.cardDetails = true;

            if ("".equalsIgnoreCase(hardwareSettings.getModel()) || "".equalsIgnoreCase(hardwareSettings.getModel())) {
                capabilities.legacySupport = true;
            }
        }
        return capabilities;
    }

    @Override
    protected void applyCapabilities() {
        applyModelOverrides();
        deviceInfo.setMake(hardwareSettings.getMake());
        deviceInfo.setModel(hardwareSettings.getModel());
        deviceInfo.setPrinter(getDeviceCapabilities().printer);
        deviceInfo.setScreen(getDeviceCapabilities().screen);
        deviceInfo.setDigitalSignature(getDeviceCapabilities().digitalSignature);
        deviceInfo.setOnDeviceTipping(getDeviceCapabilities().onDeviceTipping);
    }

    @Override
    protected void applyModelOverrides() {

        boolean modelMatch = hardwareSettings.getModel().length() >= 2 && hardwareSettings.getModel().substring(0, 2).equalsIgnoreCase("");

        if (hardwareSettings.getModel() != null && modelMatch) {

            getDeviceCapabilities().printer = false;
            getDeviceCapabilities().screen = true;
            getDeviceCapabilities().digitalSignature = false;
            getDeviceCapabilities().onDeviceTipping = true;
        }
    }

    public boolean isPinBypassEnabled() {

        if (deviceSettings.getConfigFeatures().values.containsKey("PinBypassEnabled")) {
            String value = deviceSettings.getConfigFeatures().get("PinBypassEnabled");
            return value.equalsIgnoreCase("true");
        }

        return false;
    }

    protected String computeFingerprint(LinkedHashMap<String, ArrayList<Integer>> configBlocks, ArrayList<Integer> emvKernelFileData) {

        if (configBlocks == null || emvKernelFileData == null) {
            return null;
        }

        ArrayList<Integer> combined = new ArrayList<Integer>();
        for (String filename : configBlocks.keySet()) {
            ArrayList<Integer> data = configBlocks.get(filename);
            combined.addAll(data);
        }

        combined.addAll(emvKernelFileData);

        byte[] bytes = new byte[combined.size()];
        for (int i = 0; i < combined.size(); ++i) {
            bytes[i] = combined.get(i).byteValue();
        }

        byte[] sha1 = sha1(bytes);
        String hex = TlvParser.toHexString(sha1, sha1.length);

        if (hex.length() >= 7) {
            hex = hex.substring(0, 7).toUpperCase();
        } else {
            hex = null;
        }

        return hex;
    }

    private byte[] sha1(byte[] bytes) {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            return md.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new byte[0];
    }


    private class Flags {
        private final static int NONE = 0;
        private final static int BIT_1 = 1 << 0;
        private final static int BIT_2 = 1 << 1;
        private final static int BIT_4 = 1 << 2;

        int bits;
        Flags(int bits) {
            this.bits = bits;
        }

        Flags() {
        }
    }

    private Flags flags = new Flags();
    private int configFileIndex;

    private ArrayList<ConfigFileEntry> configFileEntries;
    private HashMap<String, String> configValues;

    private static final boolean TRACE_ENABLED = false;

    @VisibleForTesting
    protected BroadcastReceiver createIdleMessageReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.i("setIdleMessage awake");
                if (isIdleEnabled() && state == State.StateIdle && isConnected()) {
                    Timber.i("SENDING IDLE MESSAGE");
                    if (deviceSettings != null && deviceSettings.getIdleMessage() != null) {
                        sendMessage(buildCommand(
                                MiuraCommand.MiuraCommandType.DisplayText,
                                wrapText(deviceSettings.getIdleMessage()),
                                true));
                    }
                }
            }
        };
    }

    private BroadcastReceiver idleReceiver = createIdleMessageReceiver();

    private boolean cancelRequested;
    private boolean awaitingResponse;


    void dispatchCommand(MiuraCommand command) {
        sender.send(command.getData());
        if (command.getType().equals(MiuraCommand.MiuraCommandType.StreamBinary) && (commandQueue.get(0) instanceof byte[])) {
            byte[] configurationData = (byte[])commandQueue.remove(0);
            sender.send(configurationData);
        }
    }

    @VisibleForTesting
    protected BroadcastReceiver createCloseConnectionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.i("close connection awake");
                if (isCloseEnabled() && state == State.StateIdle && isConnected()) {
                    Timber.i("ADDING CLOSE ACTION");
                    sendMessage(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                    try {
                        context.unregisterReceiver(closeReceiver);
                    } catch (IllegalArgumentException ignore) {
                    }
                }
            }
        };
    }

    private final Object disconnectLock = new Object();
    private boolean usbWaitPending;
    private UsbDevice usbDevice;
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnectionResult(boolean isSuccess) {
            MiuraPinPad.this.onConnectionResult(isSuccess);
        }

        @Override
        public void resetState() {
            MiuraPinPad.this.resetState();
        }
    };

    private static HashMap<String, String> labelMap;
    private static HashMap<String, Boolean> booleanFlags;

    MiuraPinPad(String pinpadName, String ipAddress, int port, Context context) throws PaymentDeviceException {
        super(pinpadName, null, context, ConnectionType.TcpIp);

        closeReceiver = createCloseConnectionReceiver();

        this.tcpHost = ipAddress;
        this.tcpPort = port;

        if (!PinPadUtils.isValidPinPadName(pinpadName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        hardwareSettings.setDeviceName(pinpadName);
        commandQueue = new Vector<>();

        errorSet = new HashSet<>();
        deviceSession = new DeviceSession();
    }

    MiuraPinPad(String pinpadName, String bluetoothDeviceId, Context context) throws PaymentDeviceException {
        super(pinpadName, bluetoothDeviceId, context, ConnectionType.Bluetooth);

        closeReceiver = createCloseConnectionReceiver();

        if (!PinPadUtils.isValidPinPadName(pinpadName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        hardwareSettings.setDeviceName(pinpadName);
        commandQueue = new Vector<>();

        errorSet = new HashSet<>();
        deviceSession = new DeviceSession();
    }

    MiuraPinPad(UsbDevice device, String pinpadName, Context context) throws PaymentDeviceException {
        super(pinpadName, null, context, ConnectionType.Usb);

        closeReceiver = createCloseConnectionReceiver();

        if (device == null || !PinPadUtils.isValidUsbDevice(device)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }
        this.usbDevice = device;

        hardwareSettings.setDeviceName(pinpadName);
        commandQueue = new Vector<>();

        errorSet = new HashSet<>();
        deviceSession = new DeviceSession();
    }

    @Override
    protected void openConnection(int timeout) throws PaymentDeviceException {
        deviceCommsReady = false;

        if (connectionType == ConnectionType.Usb) {
            if (usbDevice == null || !PinPadUtils.isValidUsbDevice(usbDevice)) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
            }

            deviceCommsReady = true;
            connection = new UsbConnection(usbDevice, context, connectionListener);
        } else if (connectionType == ConnectionType.TcpIp) {
            connection = new TcpConnection(tcpHost, tcpPort, connectionListener);
            connection.connect();
        } else {

            String bluetoothDeviceId = deviceSettings != null ? deviceSettings.getBluetoothDeviceId() : null;
            if (bluetoothDeviceId == null || bluetoothDeviceId.isEmpty()) {
                connection = new BluetoothConnection(btSource, connectionListener);
            } else {
                connection = new BluetoothConnection(btSource, bluetoothDeviceId, connectionListener);
            }
        }
    }

    @Override
    protected void checkConfiguration() {
        updatingConfig = true;

        if (configFiles != null) {
            configFiles.clear();
        }
        if (deviceConfigFiles != null) {
            deviceConfigFiles.clear();
        }

        sendMessage(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    @Override
    protected void startConfigurationUpdate(boolean updateRequired, boolean isSoftwareUpdate) throws ConfigurationException {
        updatingConfig = false;

        if (configFiles != null) {
            configFiles.clear();
        }
        if (deviceConfigFiles != null) {
            deviceConfigFiles.clear();
        }

        configUpdater = new GeneratedFileProvider(deviceSettings, configBlocks);

        capabilities = null;

        sendMessage(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetKeyboardBacklight));
        sendMessage(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    private void onConnectionResult(boolean isSuccess) {
        if (isSuccess) {
            transactionChecks = new TransactionCheckList();
            initTransactionChecks();
            finishConnect(true, null);
        } else {
            finishConnect(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    private void resetState() {
        if (connectionType != ConnectionType.Usb) {
            deviceCommsReady = false;
        }
        cancelPendingActions();
        clearPendingState();
    }

    @Override
    void close() {
        Timber.i("close");
        if (connectionType == ConnectionType.Usb && state != State.StateUsbDiconnectComplete && isConnected()) {
            sendMessage(promptSelector.getRemoveCardMessage());
            waitForDisconnect();
        }

        releaseConnection();
        clearPendingState();
    }

    private void waitForDisconnect() {
        synchronized (disconnectLock) {
            usbWaitPending = true;

            while (usbWaitPending) {
                try {
                    disconnectLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    void disconnect() {
        if (connectionType == ConnectionType.Usb) {
            if (state != State.StateUsbDiconnectComplete && isConnected() && commandQueue != null) {
                sendMessage(promptSelector.getRemoveCardMessage());
                waitForDisconnect();
            }
        }

        releaseConnection();
    }

    private void releaseConnection() {
        if (connection != null) {
            connection.disconnect();
        }
        cancelPendingActions();
    }

    @Override
    protected void cancelPendingActions() {
        if (messageBox != null) {
            messageBox.stopWaiting();
        }

        if (scheduler != null && isIdleEnabled()) {
            scheduler.cancel(IDLE_JOB_ID);
            try {
                context.unregisterReceiver(idleReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }

        if (scheduler != null && isCloseEnabled()) {
            scheduler.cancel(CLOSE_JOB_ID);
            try {
                context.unregisterReceiver(closeReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }

        super.cancelPendingActions();
    }

    @Override
    boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    protected void startTransaction() {

        if (state != State.StateIdle) {
            failTransaction(TransactionErrorCode.UnableToStartPinpadTransaction);
        } else {
            booleanFlag = false;
            sendMessage(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeStartTransaction));
        }
    }

    @Override
    void getCardDetails() {

        if (state != State.StateIdle) {
            Set errors = new HashSet();
            errors.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            notifyFailure(null, null, null, false, errors);
        } else {
            booleanFlag = false;
            DefaultAmountsConfiguration amounts = deviceSettings.getDefaultAmountsConfiguration();
            if (amounts != null) {
                String amount = amounts.getCardDetailsAmount(deviceSettings.getCurrency().getExponent());
                if (!amount.isEmpty()) {
                    cardAmount = amount;
                }
            }
            sendMessage(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetCardDetails));
        }
    }

    @Override
    void onTransactionUpdate(boolean complete, String error) throws TransactionException {
    }
}
