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
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import java.util.Locale;
import android.text.format.DateUtils;
import com.tellalix.ICCTag;
import com.tellalix.chipdnamobile.MiuraCommand.MiuraCommandType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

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
    private PortComms connection;
    private volatile MessageQueue messageBox;
    private volatile boolean deviceCommsReady;
    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;
    @VisibleForTesting
    protected volatile State state;

    private Hashtable<String, ArrayList<Integer>> tagData;
    private int cardRemovalCount;

    private Map<String, IMiuraFile> softwareFiles;
    private Map<String, IMiuraFile> deviceConfigFiles;
    private MiuraConfigurationEngine configUpdater;

    private ArrayList<Integer> emvHashValues;
    private LinkedHashMap<String, ArrayList<Integer>> configBlocks;

    private String[] certificateFileNames = { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt" };
    private int checkCount;
    private HashMap<String, ArrayList<Integer>> fileData;
    private IpsekKeyPackage keyPackage;

    private AbstractChipDnaMobileErrorCode lastError;

    @VisibleForTesting
    protected Boolean booleanFlag = false;

    @Override
    protected DeviceCapabilities getDeviceCapabilities() {
        if (deviceCapabilities == null) {
            deviceCapabilities = new DeviceCapabilities();
            deviceCapabilities.contactEmv = true;
            deviceCapabilities.contactMag = true;
            deviceCapabilities.contactless = true;
            deviceCapabilities.pinEntry = true;
            deviceCapabilities.keypad = true;
            deviceCapabilities.display = true;
            deviceCapabilities.fileUpdate = true;
            deviceCapabilities.firmwareUpdate = true;
            deviceCapabilities.cardDetails = true;

            if ("".equalsIgnoreCase(deviceStatus.getModel()) || "".equalsIgnoreCase(deviceStatus.getModel())) {
                deviceCapabilities.legacySupport = true;
            }
        }
        return deviceCapabilities;
    }

    protected void applyCapabilities() {
        applyModelOverrides();
        terminalProperties.setMake(deviceStatus.getMake());
        terminalProperties.setModel(deviceStatus.getModel());
        terminalProperties.setPrinter(getDeviceCapabilities().printer);
        terminalProperties.setScreen(getDeviceCapabilities().display);
        terminalProperties.setDigitalSignature(getDeviceCapabilities().digitalSignature);
        terminalProperties.setOnDeviceTipping(getDeviceCapabilities().tipping);
    }

    protected void applyModelOverrides() {

        boolean modelMatch = deviceStatus.getModel().length() >= 2 && deviceStatus.getModel().substring(0, 2).equalsIgnoreCase("");

        if (deviceStatus.getModel() != null && modelMatch) {

            getDeviceCapabilities().printer = false;
            getDeviceCapabilities().display = true;
            getDeviceCapabilities().digitalSignature = false;
            getDeviceCapabilities().tipping = true;
        }
    }

    public boolean isPinBypassEnabled() {

        if (properties.getTerminalConfiguration() != null && properties.getTerminalConfiguration().getDefaultTerminalTagValueForName("PinBypassEnabled") != null) {
            String value = properties.getTerminalConfiguration().getDefaultTerminalTagValueForName("PinBypassEnabled");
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
        String hex = Tlv.bytesToHex(Tlv.toIntegerList(sha1), sha1.length);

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

    private ArrayList<P2PEDeviceConfigurationFile> configFileEntries;
    private HashMap<String, String> configValues;

    private static final boolean TRACE_ENABLED = false;

    @VisibleForTesting
    protected BroadcastReceiver createIdleMessageReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.i("setIdleMessage awake");
                if (isIdleMessageScheduled() && state == State.StateIdle && isConnected()) {
                    Timber.i("SENDING IDLE MESSAGE");
                    if (properties != null && properties.getIdleMessage() != null) {
                        enqueue(buildCommand(
                                MiuraCommand.MiuraCommandType.DisplayText,
                                wrapText(properties.getIdleMessage()),
                                true));
                    }
                }
            }
        };
    }

    private BroadcastReceiver idleReceiver = createIdleMessageReceiver();

    private boolean cancelRequested;
    private boolean awaitingResponse;

    // Card, online and operator data of the transaction in progress
    private String dfae02Value, dfae03Value, dfae22Value, tag5f22Value, panEntryOne, panEntryTwo, panData;
    private String cardholderFirstName, cardholderLastName, keyedCardData;
    private String cardholderName, primaryTagValue, secondaryTagValue;
    private boolean visaScaRequired, scaFallbackAllowed, onlinePinEntered;
    private int promptResult;
    private Object lastResult;
    private State returnState, pendingReturnState;

    /** The PAN key entry fields (properties PanKeyEntry flags) still to be prompted for, one bit each. */
    private class KeyEntryState {
        int pendingFields;
    }

    private final KeyEntryState keyEntryState = new KeyEntryState();


    void dispatchCommand(MiuraCommand command) throws PortCommsIOException {
        connection.write(command.getBytes());
        if (command.getType().equals(MiuraCommand.MiuraCommandType.StreamBinary) && (commandQueue.get(0) instanceof byte[])) {
            byte[] configurationData = (byte[])commandQueue.remove(0);
            connection.write(configurationData);
        }
    }

    @VisibleForTesting
    protected BroadcastReceiver createCloseConnectionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.i("close connection awake");
                if (isIdleCloseScheduled() && state == State.StateIdle && isConnected()) {
                    Timber.i("ADDING CLOSE ACTION");
                    enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                    try {
                        context.unregisterReceiver(idleCloseReceiver);
                    } catch (IllegalArgumentException ignore) {
                    }
                }
            }
        };
    }

    private final Object disconnectLock = new Object();
    private boolean usbWaitPending;
    private UsbDevice usbDevice;
    private String tcpHost;
    private int tcpPort;
    private PortCommsListener connectionListener = new PortCommsListener() {
        @Override
        public void connected(boolean isSuccess) {
            MiuraPinPad.this.onConnectionResult(isSuccess);
        }

        @Override
        public void disconnected() {
            // A dropped link sends no disconnect reply: the waiter is released here
            synchronized (disconnectLock) {
                usbWaitPending = false;
                disconnectLock.notifyAll();
            }
            MiuraPinPad.this.resetState();
            onDisconnected();
        }
    };

    private static HashMap<String, String> labelMap;
    private static HashMap<String, Boolean> booleanFlags;

    MiuraPinPad(String pinpadName, String ipAddress, int port, Context context) throws PaymentDeviceException {
        super(pinpadName, null, context, ConnectionType.TcpIp);

        idleCloseReceiver = createCloseConnectionReceiver();

        this.tcpHost = ipAddress;
        this.tcpPort = port;

        if (!PinPadUtils.isValidPinPadName(pinpadName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        deviceStatus.setName(pinpadName);
        commandQueue = new Vector<>();

        errorSet = new HashSet<>();
        tmsManager = new TmsManager();
    }

    MiuraPinPad(String pinpadName, String bluetoothDeviceId, Context context) throws PaymentDeviceException {
        super(pinpadName, bluetoothDeviceId, context, ConnectionType.Bluetooth);

        idleCloseReceiver = createCloseConnectionReceiver();

        if (!PinPadUtils.isValidPinPadName(pinpadName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        deviceStatus.setName(pinpadName);
        commandQueue = new Vector<>();

        errorSet = new HashSet<>();
        tmsManager = new TmsManager();
    }

    MiuraPinPad(UsbDevice device, String pinpadName, Context context) throws PaymentDeviceException {
        super(pinpadName, null, context, ConnectionType.Usb);

        idleCloseReceiver = createCloseConnectionReceiver();

        if (device == null || !PinPadUtils.isValidUsbDevice(device)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }
        this.usbDevice = device;

        deviceStatus.setName(pinpadName);
        commandQueue = new Vector<>();

        errorSet = new HashSet<>();
        tmsManager = new TmsManager();
    }

    @Override
    protected void connectDevice(int timeout) throws PaymentDeviceException {
        deviceCommsReady = false;

        if (connectionType == ConnectionType.Usb) {
            if (usbDevice == null || !PinPadUtils.isValidUsbDevice(usbDevice)) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
            }

            deviceCommsReady = true;
            connection = new UsbPortComms(usbDevice, context, connectionListener);
        } else if (connectionType == ConnectionType.TcpIp) {
            connection = new TcpIpComms(tcpHost, tcpPort, connectionListener);
            connection.open();
        } else {

            String bluetoothDeviceId = deviceStatus.getBluetoothId();
            if (bluetoothDeviceId == null || bluetoothDeviceId.isEmpty()) {
                connection = new BluetoothPortComms(pinPadName, connectionListener);
            } else {
                connection = new BluetoothPortComms(pinPadName, bluetoothDeviceId, connectionListener);
            }
        }
    }

    @Override
    protected void readPinPadInfo() {
        if (softwareFiles != null) {
            softwareFiles.clear();
        }
        if (deviceConfigFiles != null) {
            deviceConfigFiles.clear();
        }

        enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    @Override
    protected void startConfigurationUpdate(boolean updateRequired, boolean isSoftwareUpdate) throws ConfigurationException {
        if (softwareFiles != null) {
            softwareFiles.clear();
        }
        if (deviceConfigFiles != null) {
            deviceConfigFiles.clear();
        }

        configUpdater = new MiuraConfigurationEngine(properties, configBlocks);

        deviceCapabilities = null;

        enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetKeyboardBacklight));
        enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    private void onConnectionResult(boolean isSuccess) {
        if (isSuccess) {
            checkList = new TransactionCheckList();
            startIoThreads();
            notifyDeviceUpdateAsync(true, null);
        } else {
            notifyDeviceUpdateAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    private void resetState() {
        if (connectionType != ConnectionType.Usb) {
            deviceCommsReady = false;
        }
        releaseResources();
        resetTransactionState();
    }

    @Override
    void close() {
        Timber.i("close");
        if (connectionType == ConnectionType.Usb && state != State.StateUsbDiconnectComplete && isConnected()) {
            waitForDisconnect();
        }

        releaseConnection();
        resetTransactionState();
    }

    private void waitForDisconnect() {
        synchronized (disconnectLock) {
            usbWaitPending = true;
            // Sent once the flag is set, so a reply handled at once still finds the waiter
            enqueue(MiuraPinPadDriver.getUsbDisconnectCommand());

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
                waitForDisconnect();
            }
        }

        releaseConnection();
    }

    private void releaseConnection() {
        if (connection != null) {
            boolean wasConnected = connection.isConnected();
            connection.close();
            // close() does not report the disconnection, so the status is brought in line here
            if (wasConnected) {
                connectionListener.disconnected();
            }
        }
        releaseResources();
    }

    @Override
    protected void releaseResources() {
        if (messageBox != null) {
            messageBox.stopWaiting();
        }

        if (alarmManager != null && isIdleMessageScheduled()) {
            alarmManager.cancel(idleMessagePendingIntent);
            try {
                context.unregisterReceiver(idleReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }

        if (alarmManager != null && isIdleCloseScheduled()) {
            alarmManager.cancel(idleClosePendingIntent);
            try {
                context.unregisterReceiver(idleCloseReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }

        super.releaseResources();
    }

    @Override
    boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    protected void startTransactionFlow() {

        if (state != State.StateIdle) {
            notifyError(TransactionErrorCode.UnableToStartPinpadTransaction);
        } else {
            booleanFlag = false;
            checkList.transactionStarted = true;
            enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeStartTransaction));
        }
    }

    @Override
    void startCardReadFlow() {

        if (state != State.StateIdle) {
            Set errors = new HashSet();
            errors.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            notifyCardDetails(null, null, null, false, errors);
        } else {
            booleanFlag = false;
            DefaultAmountsConfiguration amounts = properties.getDefaultAmountsConfiguration();
            if (amounts != null) {
                String amount = amounts.getCardDetailsAmount(properties.getCurrency().getExponent());
                if (!amount.isEmpty()) {
                    this.amount = amount;
                }
            }
            enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetCardDetails));
        }
    }

    void onTransactionUpdate(boolean complete, String error) throws TransactionException {
    }

    /*
     * Drives a card reader over a byte stream by pairing a reader thread with a writer thread. The
     * reader reassembles checksummed frames into whole messages, checks them for truncation and hands
     * each one to a single-slot mailbox. The writer takes commands and actions from a shared queue,
     * sends each command, then blocks on the mailbox until a response arrives, passing unsolicited
     * messages on for processing. Public entry points such as displayText, setIdle and
     * terminateMerchant check the current state, enqueue work and wake the writer. Alarm-driven
     * broadcasts later restore the idle display or close the connection.
     */

        ;

        /**
         * Text is only accepted while idle; newline characters count toward the length limit, and
         * a line count above the layout height is rejected even when the total length fits.
         */
        @Override
        void displayMessage(String messageText, int displaySeconds) throws PaymentDeviceException
        {
                if(state != State.StateIdle) throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
                if(messageText == null)
                        throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextMissing);
                // Splits on both LF and CRLF, so "A\r\nB" counts as two lines.
                String[] lines = messageText.split("\\r?\\n");
                if(messageText.length() > (bounds.getFirst() * bounds.getSecond()) || lines.length > bounds.getSecond())
                        throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
                // 2147483 seconds is the largest whole count whose millisecond value
                // (2,147,483,000) still fits in an int.
                if(displaySeconds > 2147483) throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTimeInvalid);
                // Pending idle and close alarms are cleared first, so an earlier timer cannot wipe
                // or disconnect this new text.
                cancelIdleMessage();
                cancelCloseConnection();

                enqueue(MiuraPinPadDriver.getDisplayTextCommand(messageText, properties.isBacklightScreenEnabled(), false));

                // With zero or negative seconds no alarm is set and the text stays until something
                // else replaces it.
                if(displaySeconds > 0)
                {
                        scheduleIdleMessage(PinPadUtils.secondsToMillis(displaySeconds));
                        if(properties.getPinPadConnectionTimeout() > 0)
                                scheduleIdleAlarm(toTimeout(displaySeconds));
                }
        }

        /**
         * Gives the close-connection delay in milliseconds, counted from now; for example 10
         * display seconds plus a 30 second delay gives secondsToMillis(40).
         */
        int toTimeout(int localSeconds)
        {
                if(localSeconds > 0)
                {
                        // The sum is checked against both bounds because a very large configured
                        // delay can wrap the int addition to a negative value.
                        if((localSeconds + properties.getPinPadConnectionTimeout()) <= 2147483 && (localSeconds + properties.getPinPadConnectionTimeout()) >= 0)
                                return PinPadUtils.secondsToMillis(localSeconds + properties.getPinPadConnectionTimeout());

                        // An oversized or wrapped sum falls back to the largest int rather than
                        // failing.
                        return Integer.MAX_VALUE;
                }
                // With no display time, only the configured delay is used.
                return PinPadUtils.secondsToMillis(properties.getPinPadConnectionTimeout());
        }

        /**
         * Rejected outside the idle state; the work happens later, when the writer reaches the
         * queued action.
         */
        @Override
        void clearText() throws PaymentDeviceException
        {
                if(state != State.StateIdle) throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
                enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetIdle));
        }

        /**
         * Runs under statusHolder so the state and flag checks and the setting of
         * terminationRequested happen as one step.
         */
        @Override
        void cancelTransaction() throws PaymentDeviceException
        {
                synchronized (authLock)
                {
                        // Throws when idle, and when no transaction is running, it has finished or
                        // termination was already requested, unless the state is one of the listed
                        // states that wait on the merchant, where termination is still allowed.
                        if(state == State.StateIdle || ((!checkList.transactionStarted || checkList.transactionFinished || checkList.terminateRequested) && state != State.StateSignatureVerification && state != State.StateVoiceReferral && state != State.StateForcedAcceptance && state != State.StateDeferredAuthorization && state != State.StateIdVerification && state != State.StatePartialApprovalConfirmation && state != State.StateSignatureCapture))
                                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);

                        // Set before cancelling, so a writer waiting in waitForResponse that gets
                        // an empty take stops waiting.
                        checkList.terminateRequested = true;
                        // the terminate action then replaces what is queued with an Abort
                        checkList.cancelQueued = true;
                        releaseResources();
                        enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeMerchantTerminate));
                }
        }

        /**
         * Each start gets a fresh mailbox and an empty command queue, so nothing left from a
         * previous connection is sent.
         */
        private void startIoThreads()
        {
                messageBox = new MessageQueue();
                commandQueue.removeAllElements();
                new Thread(new ReaderTask()).start();
                new Thread(new WriterTask()).start();
        }

        /**
         * Arms a one-shot alarm that broadcasts the idle-message intent after the given
         * milliseconds and registers idleReceiver to catch it.
         */
        @VisibleForTesting
        protected void scheduleIdleMessage(int milliseconds)
        {
            Intent localIntent = new Intent("com.tellalix.chipdnamobile.gui.idleMessage");
            // Restricting the intent to this app's package keeps the broadcast from reaching other
            // apps.
            localIntent.setPackage(context.getPackageName());
            idleMessagePendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, PendingIntent.FLAG_IMMUTABLE);

            // An exact alarm is used where allowed, otherwise an inexact one that Android may
            // deliver later; both count elapsed time since boot and can wake the device.
            if(canScheduleExactAlarms())
            {
                alarmManager.setExactAndAllowWhileIdle( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, idleMessagePendingIntent );
            }
            else
            {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, idleMessagePendingIntent);
            }
            // From Android S on, the receiver is registered as not exported so only this app's
            // broadcasts reach it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.registerReceiver(idleReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"), Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(idleReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"));
        }

        /**
         * Does nothing unless the idle receiver is currently registered.
         */
        private void cancelIdleMessage()
        {
                if(isIdleMessageScheduled())
                {
                        alarmManager.cancel(idleMessagePendingIntent);
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered; that case is ignored here.
                        try
                        {
                            context.unregisterReceiver(idleReceiver);
                        }
                        catch(IllegalArgumentException IAE)
                        {
                            // already unregistered
                        }

                }
        }

        /**
         * Also guards against alarmManager being null, which cancelIdleMessage does not check.
         */
        private void cancelCloseConnection()
        {
                if(alarmManager != null && isIdleCloseScheduled())
                {
                        alarmManager.cancel(idleClosePendingIntent);
                        try
                        {
                            context.unregisterReceiver(idleCloseReceiver);
                        }
                        catch(IllegalArgumentException IAE)
                        {
                            // already unregistered
                        }
                }
        }

        /**
         * Adding alone would not be enough: a writer blocked in take only rechecks the queue after
         * being notified, which stopWaiting does.
         */
        private void enqueue(Object item)
        {
                commandQueue.add(item);
                messageBox.stopWaiting();
        }

        /**
         * Collects bytes from the connection and splits them into frames of a 0x01 start byte, a
         * control byte, a length byte, that many payload bytes and a checksum byte.
         */
        private class ReaderTask implements Runnable
        {
                @Override
                public void run()
                {
                        try
                        {

                                ArrayList<Integer> buffer = new ArrayList<Integer>();
                                ArrayList<Integer> payload = null;
                                MessageType messageType = MessageType.MessageTypeEmpty;
                                int bytesRead = 0;

                                // Runs until the connection drops; leftover buffer content and any
                                // partial message are then discarded with the thread.
                                while(isConnected())
                                {
                                        boolean retry = false;

                                        ArrayList<Integer> newData = null;

                                        // A read IOException or a null result skips this pass and
                                        // reads again rather than ending the thread.
                                        try
                                        {
                                                newData = connection.waitForBytes();
                                        }
                                        catch(PortCommsIOException ioEx)
                                        {
                                                retry = true;
                                        }

                                        if(retry || newData == null)
                                                continue;
                                        else if(!buffer.addAll(newData))
                                                retry = true;

                                        // Consumes as many complete frames as the buffer holds
                                        // before reading again.
                                        while(!buffer.isEmpty() && !retry)
                                        {
                                                if(buffer.get(0) == 1)
                                                {
                                                        // A -1 here means the frame is incomplete or
                                                        // invalid; the buffer is left unchanged until more
                                                        // data arrives.
                                                        int length = readFrameLength(buffer);
                                                        if(length == -1)
                                                                break;
                                                        else
                                                                bytesRead += length;

                                                        int controlbyte = buffer.get(1);

                                                        // The message type comes from the first frame's
                                                        // control byte alone; later frames only add payload.
                                                        if(payload == null)
                                                        {
                                                                payload = new ArrayList<Integer>(buffer.subList(3, (3 + length)));
                                                                if((controlbyte & 0x40) == 0x40)
                                                                        messageType = MessageType.MessageTypeUnsolicited;
                                                                else
                                                                        messageType = MessageType.MessageTypeResponse;
                                                        }
                                                        else
                                                                payload.addAll(buffer.subList(3, (3 + length)));
                                                        // Removes the whole frame: three header bytes, the
                                                        // payload and the checksum, so length 2 removes 6
                                                        // bytes.
                                                        buffer.subList(0, length + 4).clear();

                                                        // A clear chaining bit marks the last frame of the message
                                                        if((controlbyte & 0x01) == 0x00)
                                                        {
                                                                // bytesRead holds the sum of the declared frame
                                                                // lengths, which is compared with what the payload
                                                                // actually holds.
                                                                if(isTruncated(bytesRead, payload))
                                                                {
                                                                        // Pending commands are dropped because the exchange
                                                                        // they belong to can no longer be trusted.
                                                                        commandQueue.clear();
                                                                        // During reader info, configuration or reboot there
                                                                        // is no transaction to end, so the error is reported
                                                                        // and the connection closed; otherwise the
                                                                        // transaction is terminated once, guarded by
                                                                        // terminationRequested.
                                                                        if(getProcessState() == ProcessState.PinPadInfo || getProcessState() == ProcessState.Configuration || getProcessState() == ProcessState.Rebooting)
                                                                        {
                                                                                checkList.terminateRequested = true;
                                                                                P2peEventManager.sharedInstance().sendEncryptionErrorEvent(PaymentDeviceErrorCode.InvalidMessage.getErrorString());
                                                                                enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                                                                        }
                                                                        else if(!checkList.terminateRequested)
                                                                        {
                                                                                checkList.terminateRequested = true;
                                                                                errorSet.add(PaymentDeviceErrorCode.InvalidMessage);
                                                                                enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                                                                        }
                                                                }
                                                                else
                                                                        messageBox.put(new QueuedMessage(payload, messageType));
                                                                // Reset in both branches so the next frame starts a
                                                                // new message.
                                                                payload = null;
                                                                bytesRead = 0;
                                                        }
                                                }
                                                else
                                                {
                                                        // Drops leading bytes up to the next 0x01 start
                                                        // byte, which resyncs after noise.
                                                        while(!buffer.isEmpty() && buffer.get(0) != 1)
                                                                buffer.remove(0);
                                                }
                                        }
                                }

                                Timber.i("EXITING READER");
                        }
                        catch(Exception ex)
                        {
                                // Logged, then rethrown so the thread still ends with the
                                // exception.
                                Timber.wtf(ex);
                                throw ex;
                        }
                }

                /**
                 * Returns true when the payload size differs from the summed frame lengths, or
                 * when byte 1 has its high bit set and fewer bytes follow index 2 than its low
                 * seven bits ask for.
                 */
                boolean isTruncated(int bytesRead, ArrayList<Integer> payload)
                {
                        if(payload.size() != bytesRead) return true;
                        // In the online PIN state a three-byte payload skips the byte-1 check and
                        // is always accepted.
                        if(state == State.StateOnlinePin && payload.size() == 3) return false;
                        if(payload.size() > 2 && (payload.get(1) & 0x80) == 0x80)
                        {
                                // For example, byte 1 = 0x82 gives count 2, which needs indexes 2
                                // and 3, so a 4-byte payload passes and 0x83 on the same payload
                                // fails.
                                int count = payload.get(1) & 0x7F;
                                int n = 2;

                                while(count-- > 0)
                                        if(n++ >= payload.size()) return true;
                        }
                        return false;
                }

                // Returns the payload length of a valid frame at the start of the buffer, or -1
                int readFrameLength(ArrayList<Integer> buffer)
                {
                        // Fewer than four bytes cannot hold even a one-byte payload frame.
                        int ptr = buffer.size();
                        if(ptr < 4) return -1;
                        if(buffer.get(0) != 1) return -1;
                        // Only these control values are accepted: bit 0x40 set or clear, and bit
                        // 0x01 set or clear.
                        if(buffer.get(1) != 0x00 && buffer.get(1) != 0x40 && buffer.get(1) != 0x01 && buffer.get(1) != 0x41)
                                return -1;
                        int length = buffer.get(2);
                        // Lengths 0 and 0xFF are both rejected, so one frame carries 1 to 254
                        // payload bytes.
                        if(length < 1 || length >= 0xFF) return -1;
                        if(ptr < (length + 4)) return -1;
                        // Example frame 01 00 02 90 00 93: XOR of the first five bytes is 0x93,
                        // which matches the last byte.
                        if(computeChecksum(buffer, length + 3) != buffer.get(length + 3)) return -1;
                        return length;
                }

                /**
                 * XOR of the first count bytes; a count of 0 gives 0.
                 */
                int computeChecksum(ArrayList<Integer> buffer, int count)
                {
                        int checksum = 0;
                        for(int i = 0; i < count; i++)
                                checksum ^= buffer.get(i);
                        return checksum;
                }
        }

        /**
         * Sends queued items in order and waits for each command's response before sending the
         * next one.
         */
        private class WriterTask implements Runnable
        {
                @Override
                public void run()
                {
                        try
                        {

                                boolean commandPending = false;

                                // Continues while processNextMessage reports a pending command or
                                // items remain queued; once both are false the thread ends.
                                while((commandPending = processNextMessage()) || !commandQueue.isEmpty())
                                {
                                        // Keeps calling processNextMessage while it reports a
                                        // pending command, or while the device is connected but
                                        // not ready.
                                        while(commandPending || (!deviceCommsReady && isConnected()))
                                        {
                                                commandPending = processNextMessage();
                                        }

                                        if(!commandQueue.isEmpty())
                                        {
                                                // Items that are neither MiuraCommand nor
                                                // MiuraAction are removed and dropped.
                                                Object command = commandQueue.remove(0);
                                                if(command instanceof MiuraCommand)
                                                {
                                                        try
                                                        {
                                                                MiuraCommand cmd = (MiuraCommand) command;
                                                                sendCommand(cmd);
                                                                // A byte[] right after a StreamBinary command is
                                                                // written raw, straight after the command and before
                                                                // any response is awaited.
                                                                if(cmd.getType().equals(MiuraCommand.MiuraCommandType.StreamBinary) && commandQueue.get(0) instanceof byte[])
                                                                {
                                                                        byte[] opModel = (byte[]) commandQueue.remove(0);
                                                                        connection.write(opModel);
                                                                }
                                                        }
                                                        catch(PortCommsIOException io)
                                                        {
                                                                // A write failure stops the writer, which leads to
                                                                // the state handling below.
                                                                break;
                                                        }
                                                        // A false result means the connection dropped before
                                                        // a response, so the writer stops.
                                                        if(!waitForResponse(((MiuraCommand) command).getType()))
                                                                break;
                                                }
                                                else if(command instanceof MiuraAction)
                                                        processAction((MiuraAction) command);
                                        }
                                }
                                // Only when the writer stops in a state outside this list is
                                // cleanup run: a null state closes the connection, others end or
                                // void the transaction.
                                if(state == null || !(state == State.StateIdle || state == State.StateConfigUpdateComplete || state == State.StateCloseConnection || state == State.StateDeviceInfoCheckCompleted || state == State.StateUsbDiconnectComplete || state == State.StateUpdatingConfigFiles || state == State.StateSystemClockCheck || state == State.StateSystemClockUpdate || state == State.StateSystemClockUpdateComplete || state == State.StateSetKeyboardBacklight || state == State.StateGetSoftwareVersion || state == State.StateIncompatibleOS || state == State.StateGetConfiguration || state == State.StateConfigUpdateCheck || state == State.StateConfigUpdateRequired || state == State.StateP2PEStatusCheck || state == State.StateP2PEInitialise || state == State.StateP2PEGetRKIFiles || state == State.StateP2PEGetFile || state == State.StateP2PETmsRequest || state == State.StateP2PEImport || state == State.StateDeviceInfoCheck || state == State.StateP2PECheckComplete))
                                {
                                        if(state == null)
                                        {
                                                Timber.i("State found to be Null");
                                                processAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                                        }
                                        else
                                        {

                                                // Keeps returnState for later in this
                                                // contactless-requested case before the transaction
                                                // is wound down.
                                                if(state == State.StateICCOrSwipeRequestedByContactless)
                                                {
                                                        pendingReturnState = returnState;
                                                }

                                                // Records a closed connection only if the link is
                                                // actually down.
                                                if(!isConnected())
                                                        errorSet.add(TransactionErrorCode.PinpadConnectionClosed);

                                                // An approved or partially approved online result is
                                                // voided instead of simply terminating, and
                                                // approvalPending is cleared first.
                                                if(authResponse != null && (authResponse.getOnlineResultCode() == OnlineResult.Approved || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval))
                                                {
                                                        checkList.approvalPending = false;
                                                        processAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
                                                }
                                                else
                                                        setState(State.StateTerminate);

                                        }
                                }
                                Timber.i("EXITING WRITER");
                        }
                        catch(Exception ex)
                        {
                                Timber.wtf(ex);
                                throw ex;
                        }
                }
        }

        /**
         * Sends the command's bytes on the connection; the write happens on the caller's thread,
         * which is the writer.
         */
        void sendCommand(MiuraCommand command) throws PortCommsIOException
        {
                Timber.d("sendCommand");
                byte[] bytes = command.getBytes();
                StringBuffer buf = new StringBuffer();
                for(byte b : bytes)
                {
                        buf.append(String.format("%02x", b));
                }

                // Called with false here and with true for received payloads in waitForResponse.
                setBytesFlag(bytes, false);
                connection.write(command.getBytes());
        }

        /**
         * Takes messages until a response to this command arrives, passing unsolicited messages on
         * as they come.
         */
        private boolean waitForResponse(MiuraCommand.MiuraCommandType command)
        {
                Timber.d("waitForResponse");
                boolean waitingForResponse = true;

                while(waitingForResponse && isConnected())
                {
                        // Blocks in the mailbox; a null result loops again unless termination has
                        // been requested.
                        QueuedMessage queuedMessage = messageBox.take();

                        if(queuedMessage != null)
                        {
                                Timber.d("received response");
                                setListFlag(queuedMessage.payload, true);

                                StringBuffer buf = new StringBuffer();
                                for(Integer i : queuedMessage.payload)
                                {
                                        buf.append(String.format("%02x", i));
                                }

                                switch(queuedMessage.type)
                                {
                                case MessageTypeResponse:
                                        Timber.d("MessageTypeResponse");
                                        // Any response ends the wait, whatever command it answers.
                                        waitingForResponse = false;
                                        processResponse(command, queuedMessage.payload);
                                        break;
                                case MessageTypeUnsolicited:
                                        Timber.d("MessageTypeUnsolicited:" + command.toString());
                                        // While waiting on CardStatus, an unsolicited message that
                                        // starts with 0xE1 and has 0x48 after its length field
                                        // also ends the wait, and it is still processed below.
                                        if(command == MiuraCommand.MiuraCommandType.CardStatus)
                                        {
                                                if(queuedMessage.payload.get(0) == 0xE1)
                                                {
                                                        Tlv.TlvHelperIntData header = Tlv.getLength(queuedMessage.payload, 1);
                                                        if(queuedMessage.payload.get(1 + header.getNumberOfBytes()) == 0x48)
                                                                waitingForResponse = false;
                                                }
                                        }
                                        else if(command == MiuraCommand.MiuraCommandType.Abort)
                                        {
                                               // During an Abort, unsolicited messages are logged
                                               // and dropped without processing.
                                               Timber.i("Unexpected unsolicited message received during abort.");
                                               break;
                                        }
                                        processUnsolicitedMessage(queuedMessage.payload);
                                        break;
                                }
                        }
                        else if(checkList.terminateRequested)
                                waitingForResponse = false;

                }

                // True when a response or the CardStatus case ended the wait, and also when an
                // empty take came while termination was requested; false only when the connection
                // dropped while waiting.
                return !waitingForResponse;
        }

        /**
         * Picks the next state from the credit and debit settings and BIT_2; when neither is
         * enabled, no state is set.
         */
        private void handleCreditDebitSelection()
        {
                // With both enabled, BIT_2 decides whether the cardholder is asked to choose or
                // selection is marked complete at once.
                if(properties.isMagstripeCreditSupported() && properties.isMagstripeDebitSupported())
                {
                        if((flags.bits & Flags.BIT_2) == Flags.BIT_2)
                                setState(State.StateRequestCreditOrDebitSelection);
                        else
                                setState(State.StateCreditOrDebitSelectionCompleted);
                }
                else if(properties.isMagstripeCreditSupported())
                        setState(State.StateCreditOrDebitSelectionCompleted);
                else if(properties.isMagstripeDebitSupported())
                {
                        // Debit-only with BIT_2 set marks debit as chosen; without it the
                        // transaction ends with OnlinePINKeyMissing.
                        if((flags.bits & Flags.BIT_2) == Flags.BIT_2)
                        {
                                checkList.debitSelected = true;
                                setState(State.StateCreditOrDebitSelectionCompleted);
                        }
                        else
                        {
                                errorSet.add(TransactionErrorCode.OnlinePINKeyMissing);
                                setState(State.StateTerminate);
                        }
                }
        }

        /**
         * Built once on first call and then shared by every instance through the static field.
         */
        @Override
        protected HashMap<String, String> getTagNames()
        {
                if(labelMap == null)
                {
                        labelMap = new HashMap<String, String>();

                        labelMap.put("0xdfae02", "ENCRYPTEDCARDDETAILS");
                        labelMap.put("0xdfae03", "dukptksn");
                        labelMap.put("0xdfae04", "onlinepin-block");
                        labelMap.put("0xdfae05", "onlinepin-dukptksn");
                        labelMap.put("0xdfae5a", "masked-pan");
                        labelMap.put("0xdfae57", "icc-masked-track2");
                        labelMap.put("0xdfae6b", "msd-masked-track2");
                }

                return labelMap;
        }

        /**
         * Built once, like the label map, with a single entry.
         */
        @Override
        protected HashMap<String, Boolean> getTagFlags()
        {
                if(booleanFlags == null)
                {
                        booleanFlags = new HashMap<String, Boolean>();

                        booleanFlags.put("0xdfae5a", true);
                }

                return booleanFlags;
        }

        @Override
        protected String getKeyVersion() {
                return "MI01";
        }

        @Override
        protected String getPinKeyVersion() {
                return "MI01";
        }

        @Override
        protected String getEncryptionScheme() {
                return "DUKPT";
        }

        /**
         * Same bit test that handleCreditDebitSelection uses.
         */
        @Override
        protected boolean hasOnlinePinKey() {
                return (flags.bits & Flags.BIT_2) == Flags.BIT_2;
        }

    /*
     * Drives a card-reader PIN pad through a state machine. Device messages pass one at a time through
     * a single-slot blocking box. Responses are dispatched by command type in processResponse, which
     * reads the trailing status bytes, records transaction errors and moves the pad to its next State.
     * Queued actions go through processAction, which sets a state, adds prompts to the shared command
     * queue, or completes online processing through finishOnline and buildCompletionDetails. The state
     * field, the command queue and the message box are shared between threads, so they are volatile.
     * Card values read from the device's tag table feed the completion details.
     */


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
                    commandQueue.add(MiuraPinPadDriver.getAbortCommand());
                } else {
                    checkSurchargeAndAuthorise();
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
                // StateGetCardDetailsComplete sends the card details only when this flag is true.
                checkList.cardDetailsOnly = true;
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
                if (checkList.terminateRequested) {
                    errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);

                    checkList.terminateRequested = true;
                    if (checkList.cancelQueued) {
                        // When a cancel is queued, pending commands are dropped and replaced by
                        // the default prompt alone; for example, three waiting commands become
                        // one. The OnlinePin 0x08 response sets cancelQueued before posting
                        // ActionTypeTerminate, which reaches this path.
                        commandQueue.clear();
                        commandQueue.add(MiuraPinPadDriver.getAbortCommand());
                    }
                }
            } break;
            case ActionTypeTerminate: {
                Timber.i("Action: ActionTypeTerminate");

                // Same handling as the merchant case, but no transaction error is recorded.
                checkList.terminateRequested = true;
                if (checkList.cancelQueued) {
                    commandQueue.clear();
                    commandQueue.add(MiuraPinPadDriver.getAbortCommand());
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
        checkList.terminateRequested = false;

        // An Offline completion while offlineFlag is set only clears offlineHandled and returns.
        // No completion details are built and the state does not change.
        if (checkList.offlineFlag == true && onlineDataType == OnlineDataType.Offline ) {
            checkList.offlineHandled = false;
            return;
        }
        // Build the completion details (and store) for later use, then send the completion
        completionDetails = buildCompletionDetails(onlineDataType);
        if (completionDetails != null) {
            completeTransaction(completionDetails);
            notifyCompletion(completionDetails);
        }

        // Transition to complete state
        setState(State.StateComplete);
    }

    /**
     * Collects the terminal properties, masked PAN, completion type, the dfae02 value (encrypted
     * track 2), ICC tags, PAN key entry data (5f22) and any extended properties into one
     * CompletionDetails.
     */
    private CompletionDetails buildCompletionDetails(OnlineDataType onlineDataType) {
        CompletionDetails completionDetails = new CompletionDetails();
        // Only the ICC tags and extended properties of these online data are used below.
        OnlineData onlineData = buildOnlineData(onlineDataType);

        completionDetails.setTerminalProperties(terminalProperties);
        completionDetails.setMaskedPan(maskedPan);

        // An offline request gets its authorisation code from the date, total amount and PAN.
        if (checkList.offlineRequested) {
            String amount = TransactionUtils.getTotalAmountMinor(this.amount,tipAmount );
            authCode =  OfflineUtils.generateAuthCode(OfflineUtils.convertDateToSdkDateString(new Date()), amount, getMaskedPan());
        }

        // Convert to the register's completion type
        switch (onlineDataType) {
            case Conf:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                break;
            case Void:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Void);
                break;
            case Offline:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Offline);
                break;
            case VoiceReferral:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.VoiceReferral);
                break;
            case DeferredAuth:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
                break;
            case Delayed:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.DelayOnline);
                break;
            // A type with no mapping returns null, and finishOnline then sends no completion.
            default:
                return null;
        }

        completionDetails.setEncryptedTrack2(dfae02Value);
        completionDetails.setIccTags(onlineData.getIccTags());
        completionDetails.setPANKeyEntryData(tag5f22Value);
        // Extended properties are copied only when there is at least one.
        if(onlineData.getExtendedProperties().isEmpty() == false) {
            completionDetails.setExtendedProperties(onlineData.getExtendedProperties());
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
                dfae02Value = Tlv.bytesToHex(dfae02Data, dataLength).toUpperCase(Locale.US);
            } else {
                return false;
            }

            // Optional at this step, although the final check below still requires dfae03Value to
            // be non-null.
            ArrayList<Integer> dfae03Data = tagData.get("dfae03");
            if (dfae03Data != null) {
                dfae03Value = Tlv.bytesToHex(dfae03Data, dfae03Data.size()).toUpperCase(Locale.US);
            }

        } else {
            String hex = TransactionUtils.convertDecimalArrayListToHex(panEntryData);
            this.tag5f22Value = hex.toUpperCase(Locale.US);
            return (tag5f22Value != null);
        }

        ArrayList<Integer> dfae22Data = tagData.get("dfae22");
        if (dfae22Data != null && dfae22Data.isEmpty() == false) {
            dfae22Value = TransactionUtils.convertDecimalArrayListToHex(dfae22Data).toUpperCase(Locale.US);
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
                        commandQueue.add(MiuraPinPadDriver.getAbortCommand());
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
                if (checkList.terminateRequested && checkList.onlineStarted && authResponse != null
                        && (authResponse.getOnlineResultCode() == OnlineResult.Approved
                        || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)) {
                    setState(State.StateOnlineVoid);
                } else if ((state == State.StateICCOrSwipeRequestedByContactless
                        || state == State.StateICCRequestedByContactless) && previousTags != null) {
                    handleContactlessFallback();
                } else if (state == State.StateMismatch) {
                    setState(State.StateIdle);
                } else if (state != State.StateGetCardDetailsComplete) {
                    setState(State.StateTerminate);
                } else if (checkList.cardDetailsOnly) {
                    sendCardDetails();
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
                updateSystemClock(list);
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
                    errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
                    setState(State.StateTerminate);
                    return;
                }
                else {
                    // A three-byte reply carries a status in its first byte. For example, 0x08
                    // means the user cancelled, and each value maps to a different error code.
                    if (size == 3) {
                        switch (list.get(0)) {
                            case 0x08: {
                                errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                                // Instead of setting StateTerminate directly, the cancel is routed
                                // through ActionTypeTerminate. With cancelQueued set, that action
                                // clears the command queue down to the default prompt.
                                checkList.cancelQueued = true;
                                processAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                                break;
                            }
                            case 0x09: {
                                errorSet.add(TransactionErrorCode.OnlinePINInternalError1);
                                setState(State.StateTerminate);
                                break;
                            }
                            case 0x0A: {
                                errorSet.add(TransactionErrorCode.OnlinePINInternalError2);
                                setState(State.StateTerminate);
                                break;
                            }
                            case 0x0B: {
                                errorSet.add(TransactionErrorCode.OnlinePINInternalError3);
                                setState(State.StateTerminate);
                                break;
                            }
                            default: {
                                errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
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
                // The PIN block and its key serial number are read before online authorisation.
                processCardDataTags(list);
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
                            errorSet.add(PaymentDeviceErrorCode.CommandDataError);
                            break;
                        case 0X41:
                            errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                            break;
                        case 0x0E1:
                        case 0x0E2:
                        case 0x0E6:
                            errorSet.add(TransactionErrorCode.InvalidDataInCommandError);
                            break;
                        case 0x0E3:
                        case 0x0E4:
                            errorSet.add(TransactionErrorCode.PinpadDukptKeyFailure);
                            break;
                        case 0x0E0:
                            errorSet.add(PaymentDeviceErrorCode.SecurityFailure);
                            break;
                        case 0x0E5:
                            errorSet.add(PaymentDeviceErrorCode.FirmwareError);
                            break;
                        case 0x0F:
                            errorSet.add(PaymentDeviceErrorCode.UnsupportedCommand);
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
                        tipAmount = 0;
                        setState(State.StateGratuityComplete);
                    } else if (state == State.StateRequestCreditOrDebitSelection
                            || state == State.StatePanKeyEntryContinue) {
                        errorSet.add(TransactionErrorCode.PinPadUserCancelled);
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
                            checkList.debitSelected = true;
                            setState(State.StateCreditOrDebitSelectionCompleted);
                        } else {
                            commandQueue.add(MiuraPinPadDriver.getCreditDebitSelectionCommand(
                                    properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
                        }

                    } else if (state == State.StatePanKeyEntryContinue) {
                        // The first reply fills panEntryOne and the second fills panEntryTwo. Once
                        // both flags are set, further replies are stored nowhere, but the state is
                        // still re-entered.
                        if (!checkList.panEntryOneDone) {
                            panEntryOne = extractStringTag(list);
                            checkList.panEntryOneDone = true;
                        } else if (!checkList.panEntryTwoDone) {
                            panEntryTwo = extractStringTag(list);
                            checkList.panEntryTwoDone = true;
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
                        tipAmount = 0;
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
                            commandQueue.add(MiuraPinPadDriver.getGratuityCommand(properties.getCurrency().getExponent(),
                                    properties.getCurrency().getNumericCode(),
                                    properties.isBacklightKeyboardEnabled(),
                                    properties.isBacklightScreenEnabled()));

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
                deviceStatus.setKernelsHash(kernelsHash);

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

    /**
     * Boxed, so it stays null until set; the code here only sets it true, when status 35 reports
     * no card in the slot.
     */
    @VisibleForTesting
    protected Boolean smartcardRemoved;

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
                this.errorSet.add(TransactionErrorCode.InvalidDataInCommandError);
                break;
            case 34:
                this.errorSet.add(TransactionErrorCode.TerminalNotReadyError);
                break;
            // The card is gone, so the inserted flag is cleared and the listener told before the
            // error is recorded.
            case 35:
                this.notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                this.checkList.cardInserted = false;
                this.smartcardRemoved = true;
                this.errorSet.add(TransactionErrorCode.NoSmartcardInSlotError);
                break;
            case 37:
                this.errorSet.add(TransactionErrorCode.InvalidCardResponseError);
                break;
            // A removal is reported only in the online-auth-complete state with a card still
            // marked inserted; the in-progress error is recorded in every case.
            case 38:
                if (this.state == MiuraPinPad.State.StateOnlineAuthComplete && this.checkList.cardInserted) {
                    this.notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                    this.checkList.cardInserted = false;
                }

                this.errorSet.add(TransactionErrorCode.TransactionAlreadyInProgressError);
                break;
            case 66:
                this.errorSet.add(TransactionErrorCode.TimeOutErrorContactless);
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

                this.setState(MiuraPinPad.State.StateICCOrSwipeRequestedByContactless);
                return;
            // The error tone plays at most once per transaction through
            // contactlessErrorToneSounded; if playing throws SecurityException the flag is reset
            // so a later rejection can try again.
            case 194:
                DeviceCapabilities capabilities = this.getDeviceCapabilities();
                if (!capabilities.audioDisabled && !this.checkList.contactlessErrorSounded && AudioUtils.isAudioAvailable()) {
                    this.checkList.contactlessErrorSounded = true;

                    try {
                        AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                    } catch (SecurityException e) {
                        Timber.wtf(e);
                        this.checkList.contactlessErrorSounded = false;
                    }
                }

                // With retry prompts enabled the prompt follows the enabled interfaces, e.g.
                // contact and magstripe both on gives the insert-or-swipe format and contact alone
                // the insert format, and the state is left unchanged; otherwise fixed text is
                // queued and contactless restarts.
                this.checkList.contactlessTapRejected = true;
                if (this.properties.isCardRetryPromptEnabled()) {
                    if (this.properties.isEmvEnabled() && this.properties.isMagstripeEnabled()) {
                        this.commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(INSERT_OR_SWIPE_ANOTHER_FORMAT, this.properties.isBacklightScreenEnabled()));
                    } else if (this.properties.isEmvEnabled()) {
                        this.commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(INSERT_ANOTHER_FORMAT, this.properties.isBacklightScreenEnabled()));
                    } else if (this.properties.isMagstripeEnabled()) {
                        this.commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(SWIPE_ANOTHER_FORMAT, this.properties.isBacklightScreenEnabled()));
                    } else {
                        this.commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(PRESS_ANOTHER_FORMAT, this.properties.isBacklightScreenEnabled()));
                    }
                } else {
                    this.commandQueue.add(this.buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Try Another\nCard"));
                    this.setState(MiuraPinPad.State.StateContactlessStart);
                }
                return;
            case 195:
                this.setState(MiuraPinPad.State.StateICCRequestedByContactless);
                return;
            case 207:
                this.errorSet.add(TransactionErrorCode.ContactlessHardwareError);
                break;
            case 39:
                this.errorSet.add(TransactionErrorCode.MissingDataInCommandError);
                break;
            // Magstripe fallback happens only before online processing starts and when magstripe
            // is enabled; otherwise a transaction with a known SCA requirement reports a chip read
            // failure and the rest report that fallback is not possible.
            case 40:
            case 48:
                if (!this.checkList.onlineStarted && this.properties.isMagstripeEnabled()) {
                    this.setState(MiuraPinPad.State.StateEmvMsrFallback);
                    return;
                }

                if (this.contactlessScaRequired != PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    Timber.w("Terminal cannot fallback for an SCA transaction");
                    this.errorSet.add(TransactionErrorCode.ChipReadFailure);
                } else {
                    this.errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                }
                break;
            case 42:
                this.errorSet.add(TransactionErrorCode.MissingFileError);
                break;
            case 64:
                this.errorSet.add(TransactionErrorCode.InvalidIssuerPublicKeyError);
                break;
            case 65:
                this.errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                break;
            // Any code not listed ends the transaction with PinPadTransactionTerminated.
            default:
                this.errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
        }

        // The transaction cannot continue: void an approved online authorisation, otherwise terminate
        this.checkList.transactionActive = false;
        // A void needs online processing to have started, a non-null handler and an Approved or
        // PartialApproval result; any other combination goes straight to StateTerminate.
        if (this.checkList.onlineStarted && this.authResponse != null && (this.authResponse.getOnlineResultCode() == OnlineResult.Approved || this.authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)) {
            this.processAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
        } else {
            this.setState(MiuraPinPad.State.StateTerminate);
        }

    }

    /**
     * Index 0 of configData is skipped; the TLV header starts at index 1 and its entries follow
     * the header bytes for the header's declared length. dfae03 and dfae02 are kept as upper-case
     * hex, dfa208 as the scheme id string.
     */
    private void parseTransactionTags(ArrayList<Integer> configData) {
        Tlv.TlvHelperIntData tlvHeader = Tlv.getLength(configData, 1);

        for (Tlv.TlvDataObject entry : Tlv.extractTlvDataObjects(configData, 1 + tlvHeader.getNumberOfBytes(), 1 + tlvHeader.getNumberOfBytes() + tlvHeader.getData())) {
            if (entry.getTag().equalsIgnoreCase("dfae03")) {
                ArrayList tlv = entry.getValue();
                this.dfae03Value = Tlv.bytesToHex(tlv, tlv.size()).toUpperCase(Locale.US);
            } else if (entry.getTag().equalsIgnoreCase("dfae02")) {
                ArrayList tlv = entry.getValue();
                this.dfae02Value = Tlv.bytesToHex(tlv, tlv.size()).toUpperCase(Locale.US);
            } else if (entry.getTag().equalsIgnoreCase("dfa208")) {
                this.cardSchemeId = Tlv.dataToASCII(entry.getValue());
                // An unsupported scheme ends the parse at once: later entries are not read, the
                // transaction is deactivated and a not-supported prompt is queued.
                if (!TransactionUtils.isSupportedCardScheme(null, this.cardSchemeId, this.properties)) {
                    this.errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
                    this.checkList.transactionActive = false;
                    this.commandQueue.add(buildCommand(MiuraCommandType.DisplayText, TRY_ANOTHER_CARD_MESSAGE));
                    return;
                }

                // Card details go out only if the scheme has not already been checked.
                if (!this.checkList.cardDetailsSent) {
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
        Timber.i("processUnsolicitedMessage");
        switch(configData.get(0).intValue()) {
            case 225:
                Tlv.TlvHelperIntData tlv = Tlv.getLength(configData, 1);
                Hashtable tlvs = Tlv.extractTagValues(configData, 1 + tlv.getNumberOfBytes(), 1 + tlv.getNumberOfBytes() + tlv.getData());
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
                Tlv.TlvHelperIntData tlv2 = Tlv.getLength(configData, 1);
                Hashtable tlvs2 = Tlv.extractTagValues(configData, 1 + tlv2.getNumberOfBytes(), 1 + tlv2.getNumberOfBytes() + tlv2.getData());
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
                            Timber.i("deviceCommsReady = true");
                            break;
                        case 2:
                            if ((value2 = (ArrayList)tlvs2.get("dfa101")) != null) {
                                // pinEntryStarted is set whenever dfa101 is present, but the
                                // listener is notified only when its first byte is 255.
                                this.checkList.pinEntryStarted = true;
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
                            if (!capabilities.audioDisabled && !this.checkList.contactlessErrorSounded && AudioUtils.isAudioAvailable()) {
                                this.checkList.contactlessErrorSounded = true;
                                this.checkList.contactlessSuccessSounded = false;
                                AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                            }
                            break;
                        case 203:
                            DeviceCapabilities capabilities2 = this.getDeviceCapabilities();
                            if (!capabilities2.audioDisabled && !this.checkList.contactlessSuccessSounded && AudioUtils.isAudioAvailable()) {
                                this.checkList.contactlessSuccessSounded = true;
                                AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessSuccess);
                            }
                            break;
                        case 206:
                            DeviceCapabilities capabilities3 = this.getDeviceCapabilities();
                            if (!capabilities3.audioDisabled && !this.checkList.contactlessErrorSounded && AudioUtils.isAudioAvailable()) {
                                this.checkList.contactlessErrorSounded = true;
                                AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                            }
                    }
                }
                break;
            default:
        }
    }
	private Map<String, IMiuraFile> configurationFiles;
	private ArrayList<P2PEDeviceConfigurationFile> p2peConfigFiles;
	
	@VisibleForTesting
	protected void setState(State state) {

		State previous = this.state;
		this.state = state;

		switch(this.state) {

		case StateSetKeyboardBacklight: {

			Timber.i("Set state: Set Keyboard Backlight");

			commandQueue.add(MiuraPinPadDriver.setKeyboardBacklightCommand(properties.isBacklightKeyboardEnabled()));

			break;
		}
		case StateGetSoftwareVersion: {

			Timber.i("Set state: Get Software Version");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, CHECKING_CONFIG_MESSAGE));
			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));

			break;
		}
		case StateGetKernels: {

			Timber.i("Set state: Get Kernel hashes");

			commandQueue.add(buildCommand(MiuraCommandType.GetEMVHashValues));

			break;
		}
		case StateIncompatibleOS: {

			setState(State.StateCloseConnection);
			notifyConfigurationResult(false, ConfigurationErrorCode.IncompatibleOSWithAppMode);

			break;
		}
		case StateIncompatibleConfiguration: {

			setState(State.StateCloseConnection);
			notifyConfigurationResult(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);

			break;
		}
		case StateStart: {

			Timber.i("Set state: Start");

			notifyTransactionUpdate(TransactionUpdate.StartingTransaction);

			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));
			commandQueue.add(buildCommand(MiuraCommandType.KeyboardStatus));
			commandQueue.add(buildCommand(MiuraCommandType.CardStatus));

			if (isTippingAllowed()) {

				if (isAmountConfirmationRequired()) {
					setState(State.StateAmountConfirmation);

				} else {
					setState(State.StateStartGratuity);
				}
			} else {
				startCardEntry();
			}

			break;
		}
		case StateGetCardDetails: {

			Timber.i("Set state: Get Card Details");

			notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);

			checkList.cardDetailsOnly = true;

			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));
			commandQueue.add(buildCommand(MiuraCommandType.KeyboardStatus));
			commandQueue.add(buildCommand(MiuraCommandType.CardStatus));
			startCardEntry();

			break;
		}
		case StateGetCardDetailsStart: {
			Timber.i("Set state: Get Card Details Start");

			clearDisplay();
			commandQueue.add(buildCommand(MiuraCommandType.StartTransaction));

			break;
		}
		case StateGetCardDetailsContactlessStart: {
			Timber.i("Set state: Get Card Contactless Start");

			startContactlessTransaction();

			break;
		}
		case StateGetCardDetailsComplete: {

			Timber.i("Set state: Get Card Details Complete");

			notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
			if (checkList.cardInserted) {
				notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
			}

			clearDisplay();
			commandQueue.add(MiuraPinPadDriver.getAbortCommand());

			break;
		}
		case StatePanKeyEntryStarted: {

			notifyTransactionUpdate(TransactionUpdate.PANKeyEntryStarted);
			
			commandQueue.add(MiuraPinPadDriver.getSecureData(1, properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));

			break;
		}
		case StatePanKeyEntryContinue: {
			// each set bit marks a key entry field that is still to be prompted for
			if((keyEntryState.pendingFields & 1) == 1) {
				keyEntryState.pendingFields &= ~1;
				commandQueue.add(MiuraPinPadDriver.getSecureData(0, properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
			} else if (properties.hasPanKeyEntryFlag2() && (keyEntryState.pendingFields & 2) == 2) {
				keyEntryState.pendingFields &= ~2;
				commandQueue.add(MiuraPinPadDriver.getSecureData(2, properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
            } else if (properties.hasPanKeyEntryFlag4() && (keyEntryState.pendingFields & 4) == 4) {
				keyEntryState.pendingFields &= ~4;
				commandQueue.add(MiuraPinPadDriver.getSecureData(4, properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
            } else if((transactionType != TransactionTypeEnum.REFUND) && (properties.hasPanKeyEntryFlag8()) && !checkList.firstSecurityEntryDone) {
				commandQueue.add(MiuraPinPadDriver.getAdditionalVerificationNumericDataCommand(true, properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
            } else if ((transactionType != TransactionTypeEnum.REFUND) && (properties.hasPanKeyEntryFlag8()) && !checkList.secondSecurityEntryDone) {
				commandQueue.add(MiuraPinPadDriver.getAdditionalVerificationNumericDataCommand(false, properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
            } else {
				setState(State.StatePanKeyEntryComplete);
			}
			break;
		}
		case StatePanKeyEntryComplete: {

			notifyTransactionUpdate(TransactionUpdate.PANKeyEntryCompleted);

			commandQueue.add(MiuraPinPadDriver.getStoredSecureData());

			break;
		}
		case StateIdle: {

			Timber.i("Set state: Idle");

			if(alarmManager == null) {
				alarmManager = (AlarmManager) context.getSystemService("alarm");
			}

			if(previous == State.StateComplete
			|| previous == State.StateTerminate
			|| previous == State.StateMismatch
			|| (previous == State.StateGetCardDetailsComplete && interfaceType == InterfaceType.ContactEMV)) {

				resetTransactionState();
				scheduleIdleMessage(PinPadUtils.secondsToMillis(properties.getPinPadIdleMessageTimeout()));
			}
			else if(properties.getIdleMessage() != null) {
				String welcomeMessage = properties.getIdleMessage();
				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, this.wrapText(welcomeMessage), true));
			}

			if((connectionType != ConnectionType.Usb) && properties.isLowPowerModeEnabled()){

				cancelIdleMessage();
				cancelCloseConnection();
				scheduleIdleAlarm(PinPadUtils.secondsToMillis(properties.getLowPowerModeSleepTime()));

				if(checkList.cardDetailsOnly){
					resetTransactionState();
				}
			}

			break;
		}
		case StateTerminate: {

			Timber.i("Set state: Terminate");
			
			commandQueue.clear();
			
			if((null == cardTags || cardTags.isEmpty()) &&
					null != previousTags && !previousTags.isEmpty()) {
				completeTransaction();
				
				break;
			}

			if(panKeyEntry) {
				commandQueue.add(MiuraPinPadDriver.clearStoredSecureData());
			}

			commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, "Transaction\nTerminated"));

			if(checkList.cardDetailsOnly){

				Set<AbstractChipDnaMobileErrorCode> errCodes = this.errorSet;
				
				setState(State.StateIdle);
				
				notifyCardDetails(null, null, null, false, errCodes);
			}
			else {					
				if((null == cardTags || cardTags.isEmpty()) &&
						(null == tagData || tagData.size() == 0 || hasTagKey(tagData)) && 
							(null == keyedCardData || !panKeyEntry)) {
					
					if(this.state != State.StateIdle) {
						// Idle clears the error set, so its errors are taken first.
						Set<AbstractChipDnaMobileErrorCode> errCodes = this.errorSet;
						setState(State.StateIdle);
						
						notifyErrors(errCodes);
					}
				}
				else {
					setState(State.StateComplete);

				}
			}

			break;
		}
		case StateComplete: {

			Timber.i("Set state: Complete");

			checkList.transactionFinished = true;
			commandQueue.clear();

			String balanceAmount = null;

			if(interfaceType.isContactless()) {

				String temp = TransactionUtils.getOfflineSpendingAmount(cardTags);
				if(temp != null) {
					balanceAmount = TransactionUtils.getTotalAmountMajor(temp, properties.getCurrency().getExponent(), 0);
				}
			}

			if(checkList.approved) {

				String message;
				int lineCount = 0;

				if(authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {

					String amount = properties.getCurrency().getSymbol() + TransactionUtils.getTotalAmountMajor(authResponse.getAmountApproved(), properties.getCurrency().getExponent(), 0);
					message = "Partial Approval\n" + amount;
					lineCount = lineCount + 2;
				}
				else {

					message = "Transaction Approved";
					lineCount++;
				}

				if(balanceAmount != null) {

					message = message + "\n" +
							"Balance: " + properties.getCurrency().getCharCode() + balanceAmount;
					++lineCount;
				}

				if(checkList.cardInserted) {

					while(lineCount < 3) {
						message += "\n";
						++lineCount;
					}

					message += "\n" + "Please Remove Card";
				}

				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, message));
			}
			else if(checkList.terminated) {
				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, "Transaction\nTerminated"));
			}
			else {

				String message = "Transaction Declined";
				if(balanceAmount != null) {

					message = message + "\n" +
							"Balance: " + balanceAmount;
				}

				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, message));
			}

			if(transactionState.equals(TransactionStateEnum.UnCommitted)) {
				Timber.i("State: Uncommitted");
			}
			else if(transactionState.equals(TransactionStateEnum.Committed)) {
				Timber.i("State: Committed");
			}
			else if(transactionState.equals(TransactionStateEnum.UnCommittedVoid)) {
				Timber.i("State: Uncommitted Void");
			}
			else if(transactionState.equals(TransactionStateEnum.Void)) {
				Timber.i("State: Void");
			}

			if(checkList.approved) {
				if(authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
					transactionResult = TransactionResultEnum.PartialApproval;
				}
				else {
					transactionResult = TransactionResultEnum.Approved;
				}
			}
			else {
				transactionResult = TransactionResultEnum.Declined;
			}

			TransactionDetails transaction  = buildTransactionDetails((transactionDetails, tag) -> {

				if (tag.getID().equalsIgnoreCase("")) {

					String value = ChipDnaMobileUtils.hexToAscii(tag.getValue());

					transactionDetails.setMaskedPan(value);

					int PANStart = value.length();
					ICCTag newTag = new ICCTag("", tag.getType(), value.substring(PANStart - 4, PANStart));
					transactionDetails.addTag(newTag);

					return false;
				}

				if (tag.getID().equalsIgnoreCase("")) {

					byte[] value = Tlv.hexToBytes(tag.getValue());

					if(value.length == 1) {

						if(interfaceType == InterfaceType.ContactlessEMV) {

							if(value[0] == 3) {
								transactionDetails.markPinVerified();
							}
						}
						else if(interfaceType == InterfaceType.ContactEMV) {

							byte authResultCode = value[0];

							if(authResultCode == 1 || authResultCode == 4) {

								transactionDetails.markOfflinePinVerified();
							}
							else if(authResultCode == 2 && authResponse != null &&
									(authResponse.getOnlineResultCode() == OnlineResult.Approved
											|| authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)) {
								transactionDetails.markOfflinePinVerified();
							}
						}
					}
					return true;
				}

				if (tag.getID().equalsIgnoreCase("")) {
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					transactionDetails.setApplicationName(tag.getValue());
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					transactionDetails.setApplicationName(tag.getValue());
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					transactionDetails.setIssuerCountry(tag.getValue());
					return false;
				}

				return true;
			});

			try {
				properties.setLastCompletedTransactionDetails(transaction);
			}
			catch(ChipDnaMobileException exc) {
			}

			ReceiptData rawTransactionResult = ReceiptData.getReceiptData(transaction);

			String transactionId = null;

			if(authResponse != null && authResponse.getOnlineResultCode() != OnlineResult.Empty) {
				transactionId = authResponse.getCardReference();
			}
			else if(trackData != null && TransactionUtils.isSupportedCardScheme(cardTags, keyedCardData, properties)) {

				transactionId = ChipDnaMobileUtils.createCardReference(trackData);
			}

			StandaloneTransactionResult transactionResult = new StandaloneTransactionResult(this.transactionResult, transactionState, authResponse != null ? authResponse.getAuthCode() : null, transactionType, getReference(), getMaskedPan(), authResponse != null ? authResponse.getPAR() : null, TransactionUtils.getTotalAmountMinor(amount, tipAmount), getAuthorisedAmount(),
					TransactionUtils.getDateTime((RequestResponse) authResponse, transactionDate), TransactionUtils.getDateTimeUTC((RequestResponse) authResponse), rawTransactionResult, getCardHash(), transactionId, properties.getCurrency(), expiryDate);
			transactionResult.setCardSchemeId(getCardSchemeIdEnum());
			transactionResult.setUserReference(userReference);

			if(authResponse != null && authResponse.getCardholder() != null &&
					(authResponse.getCardholder().getFirstName() != null || authResponse.getCardholder().getLastName() != null)) {
				transactionResult.setCardHolderNames(authResponse.getCardholder().getFirstName(), authResponse.getCardholder().getLastName());
			}
			else {
				transactionResult.setCardHolderNames(cardholderFirstName, cardholderLastName);
			}

			notifyTransactionResult(transactionResult, transaction, this.errorSet);

			// Idle clears the transaction's fields, so it comes after the result is built from them.
			setState(State.StateIdle);

			break;
		}
		case StateOnlinePin: {

			Timber.i("Online Pin");

			notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);

			if(interfaceType == InterfaceType.ContactMag){
				commandQueue.add(MiuraPinPadDriver.getOnlinePinCommand(interfaceType,
						tagData.get(""),
						amount,
						tipAmount, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent()));
			}
			else{
				commandQueue.add(MiuraPinPadDriver.getOnlinePinCommand(interfaceType,
						Tlv.toIntegerList(Tlv.stringToAscii(trackData)),
						amount,
						tipAmount, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent()));
			}
			break;
		}
		case StateSystemClockCheck: {

			Timber.i("Set state: Get System Clock");

			this.commandQueue.addElement(buildCommand(MiuraCommandType.GetSystemClock));
			break;
		}
		case StateSystemClockUpdate: {

			if (clockTimes != null && clockTimes.first != null && clockTimes.second != null && (java.lang.Math.abs(clockTimes.first.getTime() - clockTimes.second.getTime()) > 60000)) {

				Timber.i("Set state: Set System Clock");

				this.commandQueue.addElement(buildCommand(MiuraCommandType.SetSystemClock));

				if (!DateUtils.isToday(clockTimes.first.getTime())) {
					Timber.i("System Clock Date Change - Reset");
					this.commandQueue.addElement(buildCommand(MiuraCommandType.ResetDevice));
					return;
				}
			}

			setState(State.StateSystemClockUpdateComplete);
			break;
		}
		case StateSystemClockUpdateComplete: {

			clockTimes =  null;

			Timber.i("Set state: Set System Clock Complete");

			setState(State.StateConfigUpdateCheck);

			break;
		}
		case StateConfigUpdateCheck: {

			Timber.i("Set state: Config Update Check");

			if ((null == softwareFiles || 0 >= softwareFiles.size()) &&
					(null == configurationFiles || 0 >= configurationFiles.size())) {

				if(properties.getPciP2PESupported()) {
					setState(State.StateConfigValidationStart);
				}
				else {
					setState(State.StateP2PEStart);
				}
			} else {

				setState(State.StateConfigUpdateRequired);
			}

			break;
		}
		case StateConfigValidationStart: {
			Timber.i("Set state: Config Validation Start");

			if(properties.getPciP2PESupported()) {

				p2peConfigFiles = new ArrayList<P2PEDeviceConfigurationFile>();

				if (this.isFirmwareNewer("1-42")) {

					this.configFileIndex = 0;
					commandQueue.add(buildCommand(MiuraCommandType.GetConfiguration));
				} else {
					setState(State.StateSoftwareValidationStart);
				}
			}
			break;
		}
		case StateConfigValidationProcessFiles: {
			Timber.i("Set state: Config Validation Process Files");

			ArrayList<String> payScheduleConfigFiles= properties.getPciP2PEConfiguration().getConfigurationFilenamesToCheck(deviceStatus.getMake(), deviceStatus.getModel(), "", p2peConfigFiles);

			ArrayList<P2PEDeviceConfigurationFile> toRemove = new ArrayList<P2PEDeviceConfigurationFile>();

			if(payScheduleConfigFiles != null && payScheduleConfigFiles.size() > 0) {

				for(P2PEDeviceConfigurationFile info : p2peConfigFiles) {

					if(!payScheduleConfigFiles.contains(info.getName())) {

						toRemove.add(info);
					}
				}

				p2peConfigFiles.removeAll(toRemove);
			}
			else {

				p2peConfigFiles.clear();
			}

			setState(State.StateConfigValidationValidationGetFile);
			break;
		}
		case StateConfigValidationValidationGetFile: {
			Timber.i("Set state: Config Validation Get File");

			if(configFileIndex < p2peConfigFiles.size()) {

				commandQueue.add(buildCommand(MiuraCommandType.SelectFile, p2peConfigFiles.get(configFileIndex).getName()));

			}
			else {

				setState(State.StateConfigValidationComplete);
			}
			break;
		}
		case StateConfigValidationComplete: {
			Timber.i("Set state: Config Validation Complete");

			if(!checkRequiredFiles()) {
				setState(State.StateIncompatibleConfiguration);

			} else {
				setState(State.StateSoftwareValidationStart);
			}

			break;
		}
		case StateSoftwareValidationStart: {

			Timber.i("Set state: Software Validation Start");

			configValues = new HashMap<>();

			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));

			break;
		}
		case StateSoftwareValidationComplete: {

			Timber.i("Set state: Software Validation Complete");

			if(!checkSoftwareVersions()) {
				setState(State.StateIncompatibleConfiguration);
			}
			else {
				setState(State.StateP2PEStart);
			}

			break;
		}
		case StateConfigUpdateRequired: {

			Timber.i("Set state: Config Update Required");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, UPDATING_MESSAGE));

			if ((null != softwareFiles) && (0 < softwareFiles.size())) {

				notifyFirmwareUpdating(false);

				Parameters parameters = new Parameters();
				parameters.add("FIRMWARE_UPDATE", "STARTING_FIRMWARE_UPDATE");

				cancelRequested = true;

				for (String id : softwareFiles.keySet()) {

					byte[] fileData = softwareFiles.get(id).getFileData();
					String fileName = softwareFiles.get(id).getFileName();
					if (fileName == null) {
						fileName = id;
					}

					if(isFirmwareFile(id)) {
						parameters.add("FIRMWARE_FILE", id);

						if(ChipDnaMobile.isInitialized()) {
							ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(ListenerCallback.CallbackType.FirmwareUpdate, parameters));
						}
						notifyFirmwareUpdate("DOWNLOADING_FIRMWARE_TO_DEVICE");
					}

					writeBinary(fileName, fileData);

					try {
						properties.setUpdateRequired(false);
					} catch (ChipDnaMobileException ex) {};

					if(isFirmwareFile(id)) {
						notifyFirmwareUpdate("FIRMWARE_UPDATE_COMPLETE");
					}
				}
			}
			else if ((null != configurationFiles) && (0 < configurationFiles.size())) {

					commandQueue.add(buildCommand(MiuraCommandType.SetSystemClock));

					this.prepareConfigUpload();

					cancelRequested = false;

					for (String id : configurationFiles.keySet()) {
						byte[] fileData = configurationFiles.get(id).getFileData();
						String fileName = configurationFiles.get(id).getFileName();
						if (fileName == null) {
							fileName = id;
						}

						writeBinary(fileName, fileData);

						if (3 <= fileName.length()) {
							String ext = fileName.substring(0, 3);

							if (0 == ext.compareToIgnoreCase("")) {
								cancelRequested = true;
							}
						}
					}
			}

			setState(State.StateUpdatingConfigFiles);

			break;
		}
		case StateUpdatingConfigFiles: {

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, UPDATE_COMPLETE_MESSAGE));
			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeNotifyRebootingDevice));
			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));

			setState(State.StateConfigUpdateComplete);

			break;
		}
		case StateConfigUpdateComplete: {
			Timber.i("Set state: Config Update Complete");

			if(!cancelRequested) {
				if(properties.getPciP2PESupported()) {
					setState(State.StateConfigValidationStart);
				}
				else {
					setState(State.StateP2PEStart);
				}
			}

			break;
		}
		case StateP2PEStart: {

			this.lastError = null;

			if(properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
				setState(State.StateP2PEInitialise);
			}
			else {
				setState(State.StateP2PEStatusCheck);
			}

			break;
		}
		case StateP2PEStatusCheck: {

			Timber.i("Set state: P2PE Status Check");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, CHECKING_SECURITY_MESSAGE));
			commandQueue.add(buildCommand(MiuraCommandType.P2PEStatus));

			break;
		}
		case StateP2PEInitialise: {

			Timber.i("Set state: P2PE Initialise");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, INITIALISING_SECURITY_MESSAGE));
			commandQueue.add(buildCommand(MiuraCommandType.P2PEInitialise));

			break;
		}
		case StateP2PEGetRKIFiles: {

			Timber.i("Set state: P2PE Get RKI Files");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Updating Security\nConfiguration...\n"));

			checkCount = 0;
			fileData = new HashMap<String, ArrayList<Integer>>();

			setState(State.StateP2PEGetFile);

			break;
		}
		case StateP2PEGetFile: {

			Timber.i("Set state: P2PE Get File");

			if(checkCount < certificateFileNames.length) {
				commandQueue.add(buildCommand(MiuraCommandType.SelectFile, certificateFileNames[checkCount]));
			}
			else {
				if(fileData.size() == certificateFileNames.length) {
					setState(State.StateP2PETmsRequest);
				}
				else {
					setState(State.StateCloseConnection);
					notifyConfigurationResult(false, ConfigurationErrorCode.P2PEFailedToReadRKIFiles);
				}

			}

			break;
		}
		case StateP2PETmsRequest: {

			Timber.i("Set state: P2PE TMS Request");

			try {

				if (!pending) {
					keyPackage = tmsManager.performRkiRequest(properties, fileData);
				} else {
					keyPackage = tmsManager.performLegacyRkiRequest(properties, fileData);
				}
			}
			catch(TmsUpdateException exc) {

				setState(State.StateCloseConnection);
				notifyConfigurationResult(false, exc.getErrorCode());

				break;
			}

			if(keyPackage.getKeyFiles().size() > 0) {

				setState(State.StateP2PEImport);
			}
			else {

				setState(State.StateCloseConnection);
				notifyConfigurationResult(false, ConfigurationErrorCode.P2PEFailedToGetHSMFiles);
			}

			break;
		}
		case StateP2PEImport: {

			Timber.i("Set state: P2PE Import");

			for (String id : keyPackage.getKeyFiles().keySet()) {

				writeBinary(id, keyPackage.getKeyFiles().get(id));
			}

			commandQueue.add(buildCommand(MiuraCommandType.P2PEImport));
			break;
		}
		case StateCloseConnection: {

			Timber.i("Set state: Close Connection");

			if(connectionType == ConnectionType.Usb) {
				setState(State.StateUsbDiconnect);
			}
			else {
				close();
			}
			break;
		}
		case StateP2PECheckComplete: {

			Timber.i("Set state: P2PE Status Check Complete");
			
			this.handleRkiState();
			break;
		}
		case StateBatteryStatusCheck: {

			Timber.i("Set state: Battery Status Check");

			commandQueue.add(buildCommand(MiuraCommandType.BatteryStatus));
			break;
		}
		case StateDeviceInfoCheck: {

			Timber.i("Set state: Device Info Check");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Checking Device\nInformation\n"));

			if(this.isFirmwareNewer("1-31")) {

				commandQueue.add(buildCommand(MiuraCommandType.GetDeviceInfo));
			}
			else {
				this.awaitingResponse = false;
				setState(State.StateDeviceInfoCheckCompleted);
			}
			
			break;
		}
		case StateDeviceInfoCheckCompleted: {

			Timber.i("Set state: Device Info Check Completed");
			
			if (getProcessState() == ProcessState.PinPadInfo) {
				this.onPinPadInfoReady(true, (PaymentDeviceErrorCode) null);
				
				setState(State.StateIdle);
			} else {
				setState(State.StateGetConfiguration);
			}
			break;
		}
		case StateGetConfiguration: {

			Timber.i("Set state: Get Configuration");
			
			commandQueue.add(buildCommand(MiuraCommandType.GetConfiguration));
			break;

		}
		case StateCardInserted: {

			Timber.i("Set state: Card Inserted");

			this.notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);

			if(isAmountConfirmationRequired()) {
				setState(State.StateAmountConfirmation);
			}
			else {
				setState(State.StateEmvStart);
			}
			break;
		}
		case StateCardSwiped: {
			Timber.i("Set state: Card Swiped");

			this.notifyTransactionUpdate(TransactionUpdate.CardSwiped);
			interfaceType = InterfaceType.ContactMag;
			
			if(loadCardData() && !hasTagKey(tagData)) {

				if (!TransactionUtils.isSupportedCardScheme(null, TransactionUtils.getPanFromTrack2(trackData), this.properties)) {
					errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
					checkList.approved = false;
					setState(State.StateTerminate);
					return;
				}

				if(this.checkAccountNumber(cardTags, trackData)) {
					errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
					checkList.approved = false;
					setState(State.StateTerminate);
					return;
				}
				else if(checkList.cardDetailsOnly) {
					if(!checkList.cardDetailsSent) {
						sendCardDetails();
					}
					
					setState(State.StateGetCardDetailsComplete);
					return;
				}

				if(!checkList.cardDetailsSent) {
					sendCardDetails();
				}

				if(this.isAmountConfirmationRequired()) {
					setState(State.StateAmountConfirmation);
				}
				else if ((properties.isMagstripeCreditSupported() && properties.isMagstripeDebitSupported())) {
					setState(State.StateCreditOrDebitSelection);
				}
				else {
					setState(State.StateOnlineAuthorisation);
				}
			}
			else if(hasTagKey(tagData)) {

				if((null != accountNumber) && (0 < accountNumber.length()) && properties.isBinRangeWhitelistSupported()) {

					applyAccountNumber(accountNumber);
					
					if(checkList.cardDetailsOnly) {					
						setState(State.StateGetCardDetailsComplete);
						return;
					}
				}

				errorSet.add(TransactionErrorCode.AllowlistedCardPresented);
				setState(State.StateTerminate);
				return;
			}
			else{

				errorSet.add(TransactionErrorCode.CardDetailsUnavailable);
				setState(State.StateTerminate);
			}
			break;
		}

		case StateCreditOrDebitSelection: {
			Timber.i("Set state: Credit or Debit Selection");

			handleCreditDebitSelection();
			break;
		}
		case StateRequestCreditOrDebitSelection: {
			Timber.i("Set state: Credit or Debit Request");

			commandQueue.add(MiuraPinPadDriver.getCreditDebitSelectionCommand(properties.isBacklightKeyboardEnabled(), properties.isBacklightScreenEnabled()));
			break;
		}
		case StateCreditOrDebitSelectionCompleted: {
			Timber.i("Set state: Credit or Debit Selection Completed");

			checkList.accountTypeSelected = true;

			if (checkList.onlinePinRequired) {
				setState(State.StateOnlinePin);
			} else {
				setState(State.StateOnlineAuthorisation);
			}
			break;
		}
		case StateAmountConfirmation: {

			Timber.i("Set state: AmountConfirmation");

			String message = String.format("", properties.getCurrency().getSymbol(), TransactionUtils.getTotalAmountMajor(amount, properties.getCurrency().getExponent(), tipAmount));
			if(currencySymbolPositions.containsKey(properties.getCurrency().getNumericCode())) {
				if(currencySymbolPositions.get(properties.getCurrency().getNumericCode()) == CurrencySymbolPosition.RIGHT) {

					message = String.format("", TransactionUtils.getTotalAmountMajor(amount, properties.getCurrency().getExponent(), tipAmount), properties.getCurrency().getSymbol());
				}
			}
			else {
				message = String.format("", properties.getCurrency().getCharCode() + " ", TransactionUtils.getTotalAmountMajor(amount, properties.getCurrency().getExponent(), tipAmount));
			}

			commandQueue.add(MiuraPinPadDriver.getKeyboardStatusCommand());
			commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, message));
			this.notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);

			break;
		}
		case StateAmountConfirmed: {
			
			Timber.i("Set state: AmountConfirmed");

			checkList.amountConfirmed = true;

			this.notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);

			if(panKeyEntry) {
				setState(State.StatePanKeyEntryStarted);
			}
			else if(this.isTippingAllowed()) {
				setState(State.StateStartGratuity);
			}
			else {
				
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
				
				if(interfaceType == InterfaceType.ContactEMV) {
					setState(State.StateEmvStart);
				}
				else if(interfaceType == InterfaceType.ContactMag) {

					if ((properties.isMagstripeCreditSupported() && properties.isMagstripeDebitSupported())) {
						setState(State.StateCreditOrDebitSelection);
					}
					else {
						setState(State.StateOnlineAuthorisation);
					}

				}
				else if(interfaceType == InterfaceType.Unknown) {
					setState(State.StateContactlessStart);
				}
				else if(interfaceType.isContactless()) {
					
					if(checkList.signatureRequired && !checkList.signatureVerified)	{
						setState(State.StateSignatureVerification);	
					}
					else {
						if (checkList.offlineDecision) {
							
							if(checkList.deferredAuth) {
								setState(State.StateDeferredAuthorization);
							}
							else {
								setState(State.StateOfflineNotification);
							}
						}
						else if (checkList.forcedAcceptance) {
							setState(State.StateForcedAcceptance);
						}
						else {

							setState(State.StateOnlineAuthorisation);
						}
					}
				}
			}
			
			break;
		}
		case StateOnlineAuthorisation: {

			Timber.i("Set state: OnlineAuthorisation");
			
			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
			
			if(interfaceType == InterfaceType.ContactMag) {
				loadCardData();
			}
			
			if(checkList.signatureRequired && properties.getSignatureCaptureSupported() && signature == null) {
				setState(State.StateSignatureCapture);
			}
			else {
				commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
			}

			break;
		}
		case StateOnlineAuthComplete: {

			Timber.i("Set state: OnlineAuthComplete");
			
			this.checkAuthorisationCode();

			this.errorSet.addAll(authResponse.getErrorCodes());

			if(interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) {

				CardSchemeID cardSchemeID = TransactionUtils.getCardSchemeFromTagData(cardTags, "");

				if (null == authResponse
						|| (authResponse.getOnlineResultCode() == OnlineResult.Empty && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
					errorSet.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
				}

				// for contactless, check for an SCA response
				if(interfaceType.isContactless() && (authResponse.softDeclined || authResponse.scaRequired) && contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {

					String localCurrencyCode =  properties.getTerminalConfiguration().getTagValueByNameForIdentiferOfConfig(TransactionUtils.getApplicationId(cardTags), "", Config.InterfaceType.ContactlessEMV);
					String localAmount = TransactionUtils.getTerminalCapabilitiesFromTerminalConfiguration(cardTags, properties);
					contactlessScaRequired = TransactionUtils.getContactlessRequiredSCA(getCardSchemeIdEnum(), cardTags, properties, authResponse, localCurrencyCode, localAmount);

					updateScaStatus();

					if(contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {

						if(getCardSchemeIdEnum() == CardSchemeIdEnum.VISA) {
							visaScaRequired = true;
						}
						handleContactlessSca();
						return;
					}
				}
				else {
					contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
				}

				if(interfaceType == InterfaceType.ContactlessEMV && processType == ProcessType.OfflineDecline
						&& (cardSchemeID == CardSchemeID.MasterCard || cardSchemeID == CardSchemeID.Maestro)
							&& transactionType == TransactionTypeEnum.REFUND) {

					this.routeOnlineResult();
				}
				// account verification flagged as an offline approval
				else if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION
							&& processType == ProcessType.OfflineApproval) {
					
					if(authResponse.getOnlineResultCode() == OnlineResult.Approved) {
						checkList.offlineDecision = false;
						
						if(checkList.signatureRequired) {
							setState(State.StateSignatureVerification);	
							break;
						}
						else {
							if(checkList.merchantTerminated) {
								errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
								checkList.terminated = true;
							}
							else {
								checkList.approved = true;
							}
						}
					}
					
					setState(State.StateComplete);
				}
				else {
					commandQueue.add(buildCommand(MiuraCommandType.ContinueTransaction));
				}
			}
			else if(interfaceType == InterfaceType.PanKeyEntry) {

				routeOnlineDecision();
			}
			else {
				routeOnlineResponse();
			}

			break;
		}
		case StateOnlineConfirmation: {

			Timber.i("Set state: OnlineConfirmation");
			
			checkList.onlineConfirmationFailed = false;
			
			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineConfirmation));
			break;
		}
		case StateOnlineVoid: {

			Timber.i("Set state: OnlineVoid");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));

			break;
		}
		case StateOfflineNotification: {

			Timber.i("Set state: OfflineNotification");
			
			checkList.approved = true;

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOfflineNotification));
			
			break;
		}
		case StateDelayOnlineProcessingNotification: {

			Timber.i("Set state: DelayOnlineProcessingNotification");

			checkList.approved = true;

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDelayOnlineProcessing));

			break;
		}
		case StateVoiceReferral: {

			Timber.i("Set state: StateVoiceReferral");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeVoiceReferralCallback));

			break;
		}
		case StateVoiceReferralComplete: {

			Timber.i("Set state: StateVoiceReferralComplete");

			if(checkList.voiceReferralApproved) {

				if(checkList.signatureRequired && !checkList.signatureVerified) {
					setState(State.StateSignatureVerification);
					break;
				}
				else {
					checkList.approved = true;
				}
			}

			setState(State.StateVoiceReferralNotification);

			break;
		}
		case StateVoiceReferralNotification: {

			Timber.i("Set state: StateVoiceReferralNotification");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeVoiceReferralNotification));

			break;
		}
		case StateIdVerification: {

			Timber.i("Set state: StateIdVerification");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeIdVerificationCallback));

			break;
		}
		case StateIdVerificationComplete: {

			Timber.i("Set state: StateIdVerificationComplete");

			if(checkList.idVerified) {

				checkList.approved = true;
				setState(State.StateOnlineConfirmation);
			}
			else {
				setState(State.StateOnlineVoid);
			}

			break;
		}
		case StateForcedAcceptance: {

			Timber.i("Set state: ForcedAcceptance");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeForcedAcceptanceCallback));

			break;
		}
		case StateForcedAcceptanceComplete: {

			Timber.i("Set state: ForcedAcceptanceComplete");

			if(checkList.forceAccepted) {

				checkList.approved = true;
				setState(State.StateOfflineNotification);
			}
			else {
				setState(State.StateComplete);
			}

			break;
		}

		case StateDeferredAuthorization: {

			Timber.i("Set state: StateDeferredAuthorization");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDeferredAuthCallback));

			break;
		}
		case StateDeferredAuthorizationComplete: {

			Timber.i("Set state: StateDeferredAuthorizationCompletion");

			this.finishTransaction();

			break;
		}
		case StateDeferredAuthorizationNotification: {

			Timber.i("Set state: StateDeferredAuthorizationNotification");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDeferredAuthorizationNotification));

			break;
		}
		case StatePartialApprovalConfirmation: {

			Timber.i("Set state: StatePartialApprovalConfirmation");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePartialApprovalCallback));

			break;
		}

		case StatePartialApprovalConfirmationComplete: {

			Timber.i("Set state: StatePartialApprovalConfirmationComplete");

			if(checkList.partialApprovalConfirmed) {

				if(checkList.signatureRequired && !checkList.signatureVerified) {
					setState(State.StateSignatureVerification);
					break;
				}
				else {
					checkList.approved = true;
				}

				setState(State.StateOnlineConfirmation);
			}
			else {
				setState(State.StateOnlineVoid);
			}

			break;
		}
		case StateSignatureVerification: {

			Timber.i("Set state: StateSignatureVerification");

			if(!checkList.offlineSignature && properties.getSignatureCaptureSupported() && signature == null) {

				setState(State.StateSignatureCapture);
			}
			else {
				if(signature != null) {
					commandQueue.add(buildCommand(MiuraCommandType.DisplayText, SIGNATURE_VERIFICATION_MESSAGE));
				}
				else {
					commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Signature Required"));
				}

				commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureVerificationCallback));
			}
			
			break;
		}
		case StateSignatureVerificationComplete: {

			Timber.i("Set state: StateSignatureVerificationComplete");

			checkList.signatureVerified = true;

			if(checkList.deferredAuth && !checkList.merchantTerminated) {

				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
				setState(State.StateDeferredAuthorization);
			}
			else {
				if(checkList.forcedAcceptance && !checkList.merchantTerminated) {
					setState(State.StateForcedAcceptance);
				}
				else {
					OnlineResult onlineResult = OnlineResult.Empty;
					if(authResponse != null) {
						onlineResult = authResponse.getOnlineResultCode();
					}
					
					if (pinVerifiedFlag) {
						if(checkList.delayOnlineProcessing) {
							setState(State.StateDelayOnlineProcessingNotification);
						}
						else if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) && onlineResult == OnlineResult.Empty) {

							setState(State.StateOfflineNotification);
						}
						else {
							if(checkList.offlineApproved) {

								setState(State.StateOfflineNotification);
							}
							else if(onlineResult == OnlineResult.VoiceReferralRequired) {

								checkList.approved = true;
								setState(State.StateVoiceReferralNotification);
							}
							else if(checkList.idVerificationRequired) {					
								setState(State.StateIdVerification);
							}
							else {
								checkList.approved = true;
								setState(State.StateOnlineConfirmation);
							}
						}
					}
					else {
						
						if(checkList.delayOnlineProcessing){
							if(checkList.merchantTerminated) {
								errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
							}
							setState(State.StateComplete);
						}
						else if((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) && onlineResult == OnlineResult.Empty) {
							
							if(checkList.merchantTerminated) {
								errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
							}
							setState(State.StateComplete);
						}
						else {
							if(checkList.offlineApproved) {
								
								if(checkList.merchantTerminated) {
									errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
								}
								setState(State.StateComplete);
							}
							else if(onlineResult == OnlineResult.VoiceReferralRequired) {
								setState(State.StateVoiceReferralNotification);
							}
							else {
								setState(State.StateOnlineVoid);
							}
						}
					}					
				}
			}
			break;
		}
		case StateContactlessStart: {

			Timber.i("Set state: StartContactlessTransaction");

			startContactlessTransaction();

			break;
		}
		case StateEmvStart: {

			Timber.i("Set state: Start");

			commandQueue.add(buildCommand(MiuraCommandType.StartTransaction));
			break;
		}
		case StateICCRequestedByContactless: {

			Timber.i("Set state: StateICCRequestedByContactless");
			
			this.notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);

			if(properties.isEmvEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
			}
			else {
				errorSet.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
				setState(State.StateTerminate);
			}
			
			break;
		}
		case StateICCOrSwipeRequestedByContactless: {

			Timber.i("Set state: StateICCOrSwipeRequestedByContactless");

			this.notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);

			if(contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {

				if (properties.isEmvEnabled()) {
					prepareCardInsertion();
					commandQueue.add(buildCommand(MiuraCommandType.DisplayText,
							"Please Insert Card\n\nPress X to cancel"));
				} else {
					errorSet.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
					setState(State.StateTerminate);
				}
			}
			else if(properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\nPress X to cancel"));
			}
			else if(properties.isEmvEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
			}
			else if(properties.isMagstripeEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Swipe Card\n\n" + "\n" + "Press X to cancel"));
			}
			else {
                errorSet.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                setState(State.StateTerminate);
			}
			
			break;
		}
		case StateEmvMsrFallback: {

			Timber.i("Set state: EmvMsrFallback");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Remove and\nSwipe Card" + "\n\n" + "Press X to cancel"));
			checkList.msrFallback = true;

			break;
		}
		case StateGratuityComplete: {

			this.notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);

			if(properties.getMaximumAmount() != -1 && (Long.parseLong(amount) + tipAmount) > properties.getMaximumAmount()) {
				errorSet.add(TransactionErrorCode.AmountTooLarge);
				setState(State.StateTerminate);
			}
			else {
				this.setState(State.StateStart);
			}

			break;
		}
		case StateTerminalRiskManagement: {

			Timber.i("Set state: Terminal Risk Management");

			commandQueue.add(buildCommand(MiuraCommandType.ContinueTransactionTRM));

			break;
		}
		case StateUsbDiconnect: {

			Timber.i("StateUsbDisconnect");

			commandQueue.add(MiuraPinPadDriver.getUsbDisconnectCommand());

			break;
		}
		case StateUsbDiconnectComplete: {

			Timber.i("StateUsbDisconnectComplete");

			close();

			if (getProcessState() == ProcessState.PinPadInfo) {
				this.onPinPadInfoReady(true, (PaymentDeviceErrorCode) null);
			}

			break;
		}
		case StateMismatch: {
			Timber.i("Set state: Mismatch");

			break;
		}
		case StateRequestGratuity: {

			if(terminalProperties.getModel().matches("") && (null != dynamicTippingPercentages|| null != dynamicTippingAmounts)) {

				String[]gratuityViewModelOptions;
				if(null == dynamicTippingPercentages){
					gratuityViewModelOptions = formatAmounts(dynamicTippingAmounts, true);
				}
				else{
					gratuityViewModelOptions = formatAmounts(dynamicTippingPercentages, false);
				}

				commandQueue.add(MiuraPinPadDriver.getDynamicTippingMenuOptionsCommand(gratuityViewModelOptions, onDeviceTippingPrompt));
			}
			else{
				commandQueue.add(MiuraPinPadDriver.getGratuityCommand(
						properties.getCurrency().getExponent(),
						properties.getCurrency().getNumericCode(),
						properties.isBacklightKeyboardEnabled(),
						properties.isBacklightScreenEnabled()));
			}
			break;
		}
		case StateStartGratuity: {

			this.notifyTransactionUpdate(TransactionUpdate.GratuityStarted);

			String message;
			if(this.onDeviceTippingPrompt == null) {

				message = String.format("Amount: %s%s" + "\n" + "\n" + "Add Gratuity?", properties.getCurrency().getSymbol(), TransactionUtils.getTotalAmountMajor(amount, properties.getCurrency().getExponent(), 0));
			}
			else {
				message = onDeviceTippingPrompt;
			}

			message = formatMessage(message);

			Object commmand = buildCommand(MiuraCommandType.DisplayText, message);

			commandQueue.add(commmand);

			checkList.gratuityStarted = true;
			break;
		}
		case StateSignatureCapture: {

			Timber.i("Set state: SignatureCapture");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Signature Required"));
			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureCaptureCallback));
			break;
		}
		case StateSignatureCaptureComplete: {

			Timber.i("Set state: SignatureCaptureComplete");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));

			if(signature == null) {
				commandQueue.add(MiuraPinPadDriver.getAbortCommand());
			}
			else {
				// A signature captured after the online answer is verified; it does not go online again.
				if((checkList.offlineDecision || checkList.offlineSignature || checkList.onlineAuthAttempted) && 
										!(processType == ProcessType.OfflineApproval && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
					setState(State.StateSignatureVerification);
				}
				else {
					commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
				}				
			}

			break;
		}

		default: break;
		}
	}

    /*
     * Drives a card-reading PIN pad through device setup and one card transaction by moving a shared
     * state machine with setState. Setup replies arrive as ArrayList<Integer> buffers whose TLV header
     * starts at index 1; they are parsed into device parameters, clock readings, file lists and
     * amounts. Version checks compare those values with lists from the properties' P2PE configuration and
     * report the first mismatch. Transaction routing reads the static TransactionFlags, the inherited
     * onlineHandler, cardTags and transactionErrors, and chooses the next state. Device output is
     * queued on commandQueue, while MessageQueue hands one QueuedMessage at a time between threads and
     * wakes waiters when conditions change.
     */


    /**
     * Accepts a file when the provider has no list for its make, model and name; otherwise name
     * and version must both match one listed entry, ignoring case. For example, a reported version
     * "2" against known versions "1" and "3" is reported with the provider's latest version and
     * returns false. Only the first mismatch is reported, because the loop stops there.
     */
    boolean checkRequiredFiles() {
        for (P2PEDeviceConfigurationFile entry : p2peConfigFiles) {
            ArrayList<P2PEDeviceConfigurationFile> acceptableVersions =
                    properties.getPciP2PEConfiguration().getConfigurationFilesForDevice(
                            deviceStatus.getMake(),
                            deviceStatus.getModel(),
                            entry.getName());
            boolean foundVersion = false;
            if (acceptableVersions == null || acceptableVersions.isEmpty()) {
                foundVersion = true;
            } else {
                for (P2PEDeviceConfigurationFile available : acceptableVersions) {
                    if (available.getName().equalsIgnoreCase(entry.getName())
                            && available.getVersion().equalsIgnoreCase(entry.getVersion())) {
                        foundVersion = true;
                        break;
                    }
                }
            }

            if (!foundVersion) {
                String preferred = properties.getPciP2PEConfiguration().getPreferredVersionForFilename(
                        deviceStatus.getMake(),
                        deviceStatus.getModel(),
                        entry.getName());
                P2peEventManager.sharedInstance().sendConfigurationEvent(entry.getName(), entry.getVersion(), preferred);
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
                properties.getPciP2PEConfiguration().getSupportedFirmware(
                        deviceStatus.getMake(), deviceStatus.getModel());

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
                properties.getPciP2PEConfiguration().getSupportedPaymentApplications(
                        deviceStatus.getMake(), deviceStatus.getModel());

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
                    properties.getPciP2PEConfiguration().getPreferredPaymentApplication(
                            deviceStatus.getMake(), deviceStatus.getModel());
            P2peEventManager.sharedInstance().sendFirmwareEvent("M000-MPI", mpi, preferredMpi);
            return false;
        }
        if (!osMatch) {
            String preferredOs =
                    properties.getPciP2PEConfiguration().getPreferredFirmware(
                            deviceStatus.getMake(), deviceStatus.getModel());
            P2peEventManager.sharedInstance().sendFirmwareEvent(testOs ? "M000-TESTOS" : "M000-OS", os, preferredOs);
            return false;
        }
        return true;
    }

    private void finishTransaction() {
        // A merchant termination only adds an error here; the branch below still picks the final
        // state.
        if (checkList.merchantTerminated) {
            errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
        }
        if (checkList.deferredAuth) {
            checkList.approved = true;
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

        if (panKeyEntry && state != State.StateGetCardDetails) {
            interfaceType = InterfaceType.PanKeyEntry;
            keyEntryState.pendingFields = properties.getPanKeyEntry().value;

            // When canStart is true the amount is confirmed at once; otherwise the state waits for
            // PAN key entry to start.
            if (isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else {
                setState(State.StatePanKeyEntryStarted);
            }
        } else if (!properties.isEmvEnabled() && !properties.isMagstripeEnabled()
                && !awaitingResponse) {

            errorSet.add(TransactionErrorCode.NoInterfacesEnabled);
            setState(State.StateTerminate);

        } else if (checkList.swipeOnly && !properties.isMagstripeEnabled()) {
            errorSet.add(TransactionErrorCode.NoInterfacesEnabled);
            setState(State.StateTerminate);
        } else {

            // The contactless transaction starts directly only when the device reported
            // contactless, gratuity is off and the transaction is not swipe-only.
            // CardEntryPrompted is notified on either branch.
            if (awaitingResponse
                    && !properties.isTippingEnabled()
                    && !checkList.swipeOnly) {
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
        checkList.cardReadPending = false;
        checkList.onlineRequired = false;
        checkList.cardReadPending = false;

        commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.StartContactlessTransaction));
    }

    /**
     * Scans every tag, so a later match overwrites an earlier one. If both 0xdfae57 and 0xdfae6b
     * are present, the one later in cardTags sets trackData. Both values are ASCII text. When no
     * 0xdfae5a tag gave panData, it is masked from the track, keeping the first 6 digits.
     */
    private void parseCardTags() {
        if (cardTags != null && !cardTags.isEmpty()) {
            for (ICCTag tag : cardTags) {
                if (tag.getID().equalsIgnoreCase("0xdfae5a")) {
                    panData = TransactionUtils.hexToAscii(tag.getValue());
                }
                if (tag.getID().equalsIgnoreCase("0xdfae57")) {
                    trackData = TransactionUtils.hexToAscii(tag.getValue());
                }
                if (tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    trackData = TransactionUtils.hexToAscii(tag.getValue());
                }
            }
        }

        if (panData == null && trackData != null) {
            panData = TransactionUtils.getMaskedPanFromTrack2(trackData, 6);
        }
    }

    private void sendCardDetails() {
        // Card data goes out at most once per transaction, guarded by cardDataSent.
        if (checkList.cardDetailsSent) {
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
                expiry = ChipDnaMobileUtils.getExpiryDate(trackData);
            }
        }
        notifyCardDetails(panData, TransactionUtils.fixTrack2Sentinels(trackData), expiry, true, null);
        checkList.cardDetailsSent = true;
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

        if (checkList.swipeOnly && properties.isMagstripeEnabled()) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
        } else if (awaitingResponse) {
            if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(INSERT_OR_SWIPE_FORMAT, properties.isBacklightScreenEnabled()));
            } else if (properties.isEmvEnabled()) {
                commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(INSERT_FORMAT, properties.isBacklightScreenEnabled()));
            } else if (properties.isMagstripeEnabled()) {
                commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(SWIPE_FORMAT, properties.isBacklightScreenEnabled()));
            } else {
                commandQueue.add(MiuraPinPadDriver.getDisplayContactlessPromptDisplayTextCommand(PRESS_FORMAT, properties.isBacklightScreenEnabled()));
            }
        } else {
            if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\nPress X to cancel"));
            } else if (properties.isEmvEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
            } else if (properties.isMagstripeEnabled()) {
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
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, wrapText(properties.getContactlessPrompt()), true));
        }
    }


    private void routeOnlineResult() {
        // Defaults to Empty when there is no onlineHandler, so a missing handler routes like an
        // empty online result.
        OnlineResult result = OnlineResult.Empty;

        if (authResponse != null) {
            result = authResponse.getOnlineResultCode();
        }

        // Precedence: a decline ends the transaction; a merchant termination after an approval or
        // partial approval, with void allowed, goes to void; a pending signature comes next; an
        // empty result allows offline notification; anything else is approved. For example, no
        // handler and no signature pending gives offlineAllowed true and StateOfflineNotification.
        if (result == OnlineResult.Declined) {
            checkList.approved = false;
            setState(State.StateComplete);
        } else if (checkList.merchantTerminated && checkList.voidAllowed && authResponse != null
                && (authResponse.getOnlineResultCode() == OnlineResult.Approved
                || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)) {
            setState(State.StateOnlineVoid);
        } else if (checkList.signatureRequired && !checkList.signatureVerified) {
            setState(State.StateSignatureVerification);
        } else if (result == OnlineResult.Empty) {
            checkList.offlineAllowed = true;
            setState(State.StateOfflineNotification);
        } else {
            checkList.approved = true;
            setState(State.StateOnlineConfirmation);
        }
    }

    /**
     * Requires a non-null onlineHandler, because getResult is called on it directly.
     */
    private void routeOnlineDecision() {
        // An empty result is approved offline only for refunds; other transaction types fail with
        // PanKeyEntryOfflineNotAllowed.
        if (authResponse.getOnlineResultCode() == OnlineResult.Empty) {
            checkList.offlineAllowed = true;

            if (transactionType == TransactionTypeEnum.REFUND) {
                checkList.approved = true;
                setState(State.StateOfflineNotification);
            } else {
                checkList.approved = false;
                errorSet.add(TransactionErrorCode.PanKeyEntryOfflineNotAllowed);
                setState(State.StateComplete);
            }
        } else if (authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
            // A partial approval needs confirmation unless partial approvals are blocked or
            // already confirmed; if partials are not allowed at all, the transaction is voided.
            if (properties.getPartialApprovalsSupported()) {
                if (!properties.isPartialApprovalsAutoconfirmSupported() && !checkList.partialApprovalConfirmed) {
                    setState(State.StatePartialApprovalConfirmation);
                } else {
                    checkList.approved = true;
                    setState(State.StateOnlineConfirmation);
                }
            } else {
                setState(State.StateOnlineVoid);
            }
        } else if (authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
            errorSet.add(TransactionErrorCode.VoiceReferralResponseNotExpected);
            checkList.approved = false;
            setState(State.StateComplete);
        } else if (authResponse.getOnlineResultCode() == OnlineResult.Declined) {
            // A decline ends the transaction without touching TransactionFlags.authorised.
            setState(State.StateComplete);
        } else {
            checkList.approved = true;
            setState(State.StateOnlineConfirmation);
        }
    }

    private void routeOnlineResponse() {
        // The online lock is released before routing, so it is freed on every path, including the
        // early returns.
        releaseOnlineLock();
        if (authResponse.getOnlineResultCode() == OnlineResult.Empty) {
            routeOfflineApproval();
        } else {
            // A partial approval is routed here alone; the checks below are for the other results.
            if (authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
                if (!properties.getPartialApprovalsSupported()) {
                    setState(State.StateOnlineVoid);
                    return;
                } else if (!properties.isPartialApprovalsAutoconfirmSupported() && !checkList.partialApprovalConfirmed) {
                    setState(State.StatePartialApprovalConfirmation);
                    return;
                } else if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(State.StateSignatureVerification);
                    return;
                } else {
                    checkList.approved = true;
                    setState(State.StateOnlineConfirmation);
                    return;
                }
            }

            if (authResponse.getOnlineResultCode() == OnlineResult.Declined) {
                setState(State.StateComplete);
            } else if (transactionType == TransactionTypeEnum.REFUND) {
                if (authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
                    checkList.approved = false;
                    setState(State.StateComplete);
                } else {
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(State.StateOnlineConfirmation);
                    }
                }
            } else {
                if (authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
                    setState(State.StateVoiceReferral);
                } else {
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(State.StateOnlineConfirmation);
                    }
                }
            }
        }
    }

    /**
     * Account verification is never approved offline. Swipe-only goes to delayed online processing
     * after any pending signature. Otherwise a SALE without deferred support, or a transaction
     * whose interface allows no offline approval, ends uncommitted.
     */
    private void routeOfflineApproval() {
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            errorSet.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            setState(State.StateComplete);
        } else if (checkList.swipeOnly) {
            if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else {
                setState(State.StateDelayOnlineProcessingNotification);
            }
        } else {
            if (!properties.getDeferredAuthsSupported() && transactionType == TransactionTypeEnum.SALE) {
                checkList.approved = false;
                transactionState = TransactionStateEnum.UnCommitted;
                setState(State.StateComplete);
            } else if (!(interfaceType.isContactless() ? isContactlessOfflineApprovalPossible() : isContactOfflineApprovalPossible())) {
                checkList.approved = false;
                transactionState = TransactionStateEnum.UnCommitted;
                setState(State.StateComplete);
            } else {
                // Combines amountText and amountValue into the total that is checked against the
                // configured offline limit.
                String amountStr = TransactionUtils.getTotalAmountMinor(amount, tipAmount);
                // Within the limit, and with offline processing supported, the transaction is
                // approved offline. Otherwise deferred authorisation is preferred over forced
                // acceptance, and a decline follows if neither is allowed. Every approving branch
                // captures a pending signature first.
                if (properties.isOfflineProcessingSupported() && OfflineUtils.isAmountLessThanFloorLimit(amountStr, properties.getOfflineAmountLimit())) {
                    checkList.offlineVerified = true;
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(State.StateOfflineNotification);
                    }
                } else {
                    if (isDeferredAuthAllowed()) {
                        checkList.deferredAuth = true;
                        checkList.offlineAllowed = true;

                        if (checkList.signatureRequired && !checkList.signatureVerified) {
                            setState(State.StateSignatureVerification);
                        } else {
                            setState(State.StateDeferredAuthorization);
                        }
                    } else if (properties.getForcedAcceptanceSupported()) {
                        checkList.forcedAcceptance = true;
                        checkList.offlineAllowed = true;

                        if (checkList.signatureRequired && !checkList.signatureVerified) {
                            setState(State.StateSignatureVerification);
                        } else {
                            setState(State.StateForcedAcceptance);
                        }
                    } else {
                        checkList.approved = false;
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
            List<ICCTag> tags = authResponse.getIccTags();
            if (tags == null) {
                return;
            }
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("0x8a")) {
                    if (tag.getValue().equals("3038")) {
                        checkList.authFlag = true;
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
        long value = Math.round(Double.parseDouble(amount) * TransactionUtils.getMajorUnitAsMinor(properties.getCurrency().getExponent()));
        tipAmount = value;
    }

    /**
     * Only indexes 1 to 3 are used; other values leave amountValue unchanged. Preset amounts take
     * priority over percentages. For a percentage, amountText must be a whole number: "1000" at 15
     * gives 1000 × 0.15 = 150.0, rounded to 150.
     */
    private void setAmountByIndex(int i) {
        if (i >0 && i <4) {
            if (dynamicTippingAmounts != null) {
                tipAmount = dynamicTippingAmounts[i - 1];
            } else if (dynamicTippingPercentages != null) {
                float tip = Integer.parseInt(amount) * (dynamicTippingPercentages[i - 1] / 100f);
                tipAmount = Math.round(tip);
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
        Tlv.TlvHelperIntData header = Tlv.getLength(data, 1);

        Hashtable<String, ArrayList<Integer>> tlv =
                Tlv.extractTagValues(data, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

        return Tlv.dataToASCII(tlv.get("dfa208"));
    }


    /**
     * Both tags 9a and 9f21 must be present. Their bytes are turned to hex digits, read as YYMMDD
     * and HHMMSS, and assembled into "20YY-MM-DD HH:MM:SS". For example, time bytes 0x13 0x05 0x09
     * become "130509" and then "13:05:09".
     */
    private void updateSystemClock(ArrayList<Integer> input) {

        Tlv.TlvHelperIntData header = Tlv.getLength(input, 1);

        Hashtable<String, ArrayList<Integer>> map =
                Tlv.extractTagValues(input, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

        ArrayList<Integer> dateBytes = map.get("9a");
        ArrayList<Integer> timeBytes = map.get("9f21");

        String date = Tlv.bytesToHex(dateBytes, dateBytes.size());
        String time = Tlv.bytesToHex(timeBytes, timeBytes.size());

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

        Tlv.TlvHelperIntData header = Tlv.getLength(data, 1);
        ArrayList<Tlv.TlvDataObject> entries = Tlv.extractTlvDataObjects(data, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

        // Only "ef" entries that hold both df0d and df7f are kept, mapping the ASCII of df0d to
        // the raw df7f items. LinkedHashMap keeps the reply's order, and a repeated name keeps its
        // first position with the last value.
        for (Tlv.TlvDataObject entry : entries) {
            if (entry.getTag().equalsIgnoreCase("ef")) {
                Hashtable<String, ArrayList<Integer>> map = Tlv.extractTagValues(entry.getValue(), 0, entry.getValue().size());
                if (map.containsKey("df0d") && map.containsKey("df7f")) {
                    aids.put(Tlv.dataToASCII(map.get("df0d")), map.get("df7f"));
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
        Tlv.TlvHelperIntData header = Tlv.getLength(data, 1);
        ArrayList<Tlv.TlvDataObject> entries = Tlv.extractTlvDataObjects(data, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

        HashMap<String, String> params = new HashMap<>();

        // Each "ed" entry gives one parameter: df0d is the name and must be present, and df7f is
        // the value, which becomes "" when absent. Bytes are decoded with the platform default
        // charset, and a repeated name keeps the last value.
        for (Tlv.TlvDataObject entry : entries) {
            if (entry.getTag().equalsIgnoreCase("ed")) {
                Hashtable<String, ArrayList<Integer>> map = Tlv.extractTagValues(entry.getValue(), 0, entry.getValue().size());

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
            deviceStatus.setModel(hardwareInfo[0]);

            applyCapabilities();
            bounds = createLayout(hardwareInfo[0]);
        }

        // Only the presence of the Contactless key counts, not its value. Each reply sets the flag
        // afresh, so a later reply without the key clears it.
        if (params.keySet().contains("Contactless") && properties.hasCardDataInputFlag48()) {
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
            if (softwareFiles != null && softwareFiles.size() > 0) {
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

    /*
     * Drives a Miura PIN pad by parsing the TLV responses it sends back, recording device details in
     * MiuraDevice, and moving a shared State machine forward through setState and actions added to
     * commandQueue. File-version responses feed a chain that builds the set of files to update from
     * the configured hashes, drops signatures whose file is not being sent, and splits software
     * updates into stages. P2PE responses either set the next P2PE state or end with a
     * ConfigurationErrorCode. Transaction decisions send the card outcome to risk management, online
     * authorisation, decline handling or termination. Many handlers branch on the current state, so
     * each must run only after the command that set that state.
     */


    // Reads the file versions reported by the device and works out which files need updating.
    private void handleFileResponse(ArrayList<Integer> data, ChipDnaMobileProperties.FileCategory fileCategory) {
        // The dictionary tag depends on the category: "ed" for Configuration and "ef" for
        // Software. Any other category leaves it null, so only the "9F1E" entry is read.
        String tagDictionary = null;
        String previousVersion = null;
        if(fileCategory == ChipDnaMobileProperties.FileCategory.Configuration){
            tagDictionary = "ed";
        }
        else if(fileCategory == ChipDnaMobileProperties.FileCategory.Software){
            tagDictionary = "ef";
        }
        // The header is parsed from offset 1, so the first byte is skipped. The entries come right
        // after the header bytes.
        Tlv.TlvHelperIntData mainHeader = Tlv.getLength(data, 1);
        ArrayList<Tlv.TlvDataObject> mainValue = Tlv.extractTlvDataObjects(data, 1 + mainHeader.getNumberOfBytes(), 1 + mainHeader.getNumberOfBytes() + mainHeader.getData());

        Map<String, String> versions = new HashMap<>();

        for(Tlv.TlvDataObject entry : mainValue) {
            if(entry.getTag().equalsIgnoreCase(tagDictionary)) {
                // Each dictionary entry is a nested TLV in which "df0d" holds the file name and
                // "df7f" holds its version, both as single-byte characters.
                Hashtable<String, ArrayList<Integer>> values = Tlv.extractTagValues(entry.getValue(), 0, entry.getValue().size());
                ArrayList<Integer> nameData = values.get("df0d");
                byte[] filenameArray = new byte[nameData.size()];
                for (int c = 0; c < filenameArray.length; c++) {
                    filenameArray[c] = nameData.get(c).byteValue();
                }
                String filename = new String(filenameArray);
                if (filename != null && filename.length() > 0) {
                    ArrayList<Integer> version = values.get("df7f");
                    byte[] versionArray = new byte[version.size()];
                    for (int c = 0; c < versionArray.length; c++) {
                        versionArray[c] = version.get(c).byteValue();
                    }
                    String currentVersion = new String(versionArray);
                    versions.put(filename, currentVersion);
                    // During validation the versions are only recorded, software into configValues
                    // and configuration into p2peConfigFiles, and the early return below skips all
                    // update decisions.
                    if (state == State.StateSoftwareValidationStart && fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
                        configValues.put(filename, currentVersion);
                    }
                    else if (state == State.StateConfigValidationStart && fileCategory == ChipDnaMobileProperties.FileCategory.Configuration){
                        P2PEDeviceConfigurationFile configFileEntry = new P2PEDeviceConfigurationFile(filename, currentVersion);
                        p2peConfigFiles.add(configFileEntry);
                    }
                }
            }
            else if (entry.getTag().equalsIgnoreCase("9F1E")) {
                // The bytes of this entry (9F1E) are passed on as the device's serial number.
                previousVersion = new String(entry.getValueAsBytes());
            }
        }
        if(state == State.StateSoftwareValidationStart || state == State.StateConfigValidationStart) {
            return;
        }
        applyMiuraVersions(fileCategory, previousVersion, versions);
        // Device details are recorded even when the update check was cancelled, but no update set
        // is built.
        if(getProcessState() == ProcessState.PinPadInfo) {
            return;
        }
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
            String pciVersion = versions.get("M000-OS");
            // Test mode requires the device to report "M000-OS", and normal mode requires it to be
            // absent. Either mismatch ends in StateIncompatibleOS before any file set is built.
            if(!properties.isLiveMode()) {
                if(pciVersion == null) {
                    setState(State.StateIncompatibleOS);
                    return;
                }
            }
            else {
                if(pciVersion != null){
                    setState(State.StateIncompatibleOS);
                    return;
                }
            }
        }
        ArrayList<String> signatures = new ArrayList<>();
        Map<String, IMiuraFile> files = buildFilesToUpdate(fileCategory ,versions, signatures);
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Configuration && properties.hasCardDataInputFlag48()) {
            // The contactless files share the same version map and signature list, so their
            // signatures are pruned together with the contact ones below.
            Map<String, IMiuraFile> contactlessFiles = buildFilesToUpdate(ChipDnaMobileProperties.FileCategory.ConfigurationContactless, versions, signatures);
            files.putAll(contactlessFiles);
        }
        removeUnneededSignatures(files, signatures);
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Configuration) {
            // The files that configUpdater generates take the place of any configured file with
            // the same name, so the generated versions are the ones sent.
            for(String name : configUpdater.getSupportedFiles()) {
                files.remove(name);
            }
            Map<String, IMiuraFile> generated = configUpdater.getFilesNeedingUpdate(new HashMap<>(versions));
            files.putAll(generated);
            Timber.i("Generated Files to update: %s", generated);
        }
        // An empty result leaves the earlier softwareFiles or configurationFiles untouched.
        if (files.size() > 0) {
            if (fileCategory == ChipDnaMobileProperties.FileCategory.Configuration) {
                configurationFiles = files;
            } else if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
                files = filterSoftwareFiles(files);
                softwareFiles = files;
            }
        }
        Timber.i("%s Files to Update: %s",fileCategory.toString(),files);
    }

    /**
     * Collects every configured file whose device version differs from the configured hash. Each
     * settings value is "hash,minimumFirmware": for example "ab12,1.5" gives hash "ab12" and a
     * firmware floor of "1.5", and a file whose floor isFirmwareNewer rejects is skipped. Names
     * ending in ".sig" are also appended to signatures for later pruning.
     */
    protected Map<String, IMiuraFile> buildFilesToUpdate(ChipDnaMobileProperties.FileCategory fileCategory, Map<String, String> versions, List<String> signatures) {
        Map<String, IMiuraFile> files = new HashMap<>();
        boolean hasFileHash = false;

        Map<String, String> configFiles = properties.getFileVersions(fileCategory);

        for (String key : configFiles.keySet()) {
            String terminalVersion = versions.get(key);
            String config = configFiles.get(key);
            String hash = null;
            String minimumFirmware = null;
            if (config != null) {
                String[] configVersions = config.split(",");
                if (configVersions.length >= 1) {
                    hash = configVersions[0];
                }
                if (configVersions.length >= 2) {
                    minimumFirmware = configVersions[1];
                }
            }
            boolean isNewerFirmware = true;
            if (minimumFirmware != null) {
                isNewerFirmware = isFirmwareNewer(minimumFirmware);
            }
            // isKernelHashMismatch looks at the whole settings map, so when it is true every entry
            // whose firmware floor passes becomes a candidate, even when its version matches.
            if (isNewerFirmware && (terminalVersion == null || !terminalVersion.equalsIgnoreCase(hash) || isKernelHashMismatch(configFiles))) {
                if (hash != null && hash.length() > 0) {
                    hasFileHash = true;
                }
                String configFileName = key;
                // Contactless entries keep their key as the file name; other categories look up
                // the name and fall back to the key.
                if (fileCategory != ChipDnaMobileProperties.FileCategory.ConfigurationContactless) {
                    configFileName = properties.getFileName(key, fileCategory);
                    if (configFileName == null) {
                        configFileName = key;
                    }
                }
                TmsConfigFile updateFileInfo = new TmsConfigFile(configFileName, hash, properties.getFileData(key, fileCategory, null));
                // A file with "OS" in its name is only queued when its version is missing or
                // different, so a kernel-hash mismatch alone never resends the OS image.
                if (!configFileName.contains("OS") || terminalVersion == null || !terminalVersion.equalsIgnoreCase(hash)) {
                    files.put(key, updateFileInfo);
                }
                if (key.endsWith(".sig")) {
                    signatures.add(key);
                }
            }
        }
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
            // The MPI configuration is only kept alongside the MPI file, and the OS update archive
            // only alongside an OS image ("M000-TESTOS" or "M000-OS").
            if (files.containsKey("M000-MPI-Vx-x-CONF") && !files.containsKey("M000-MPI")) {
                files.remove("M000-MPI-Vx-x-CONF");
            }
            if (files.containsKey("M000-OSUPDATE-Vx-x.tar.gz") && !files.containsKey("M000-TESTOS") && !files.containsKey("M000-OS")) {
                files.remove("M000-OSUPDATE-Vx-x.tar.gz");
            }
            // For Software the result is kept whenever anything is left, even with empty hashes.
            // Other categories are cleared when no candidate had a non-empty hash.
            hasFileHash = files.size() > 0;
        }
        if (!hasFileHash) {
            files.clear();
        }
        return files;
    }

    /**
     * True only when both MPI keys are configured and the first comma-separated field of the
     * "M000-MPI-Vx-x-CONF" setting differs, ignoring case, from the kernel hash stored in
     * MiuraDevice.
     */
    protected boolean isKernelHashMismatch(Map<String, String> configFiles) {
        if (configFiles.containsKey("M000-MPI-Vx-x-CONF") && configFiles.containsKey("M000-MPI")) {

            String config = configFiles.get("M000-MPI-Vx-x-CONF");
            String expectedHash = null;
            if (config != null) {
                String[] configVersions = config.split(",");
                if (configVersions.length >= 1) {
                    expectedHash = configVersions[0];
                }
            }
            return expectedHash != null && !expectedHash.equalsIgnoreCase(deviceStatus.getKernelsHash());
        }
        return false;
    }

    /**
     * Only the Software category sets the MPI version (as firmware version), the serial number
     * (9F1E) and OS version. Make and firmware name are set for every category.
     */
    protected void applyMiuraVersions(ChipDnaMobileProperties.FileCategory fileCategory, String kernelHash, Map<String, String> versions) {
        deviceStatus.setMake("Miura");
        deviceStatus.setFirmwareName("MPI");
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
            deviceStatus.setFirmwareVersion(versions.get("M000-MPI"));
            String hash = kernelHash;
            deviceStatus.setSerialNumber(hash);
            String os = null;
            // "M000-OS" takes priority over "M000-TESTOS". The OS version is trimmed and only
            // stored when it is non-empty.
            if (versions.containsKey("M000-OS")) {
                os = versions.get("M000-OS");
            } else {
                os = versions.get("M000-TESTOS");
            }
            if (os != null && !os.isEmpty()) {
                os = os.trim();
                deviceStatus.setOsVersion(os);
            }
        }
    }

    // Returns the OS files when more than one is pending, otherwise the MPI files if any, otherwise all files.
    public static Map<String, IMiuraFile> filterSoftwareFiles(Map<String, IMiuraFile> files) {
        // For example, with M000-OS, the OSUPDATE archive and M000-MPI pending, os holds two
        // entries and is returned alone. With only M000-OS and M000-MPI, os holds one, so the MPI
        // entries are returned. M000-OS alone gives the whole map back.
        Map<String, IMiuraFile> os = new HashMap<>();
        Map<String, IMiuraFile> updatableFiles = new HashMap<>();
        if (files.size() >= 1) {
            if (!(files.get("M000-TESTOS") == null && files.get("M000-OS") == null)) {
                // When both OS images are present, "M000-TESTOS" is chosen.
                if (files.get("M000-TESTOS") != null) {
                    os.put("M000-TESTOS", files.get("M000-TESTOS"));
                } else {
                    os.put("M000-OS", files.get("M000-OS"));
                }
            }
            if (files.get("M000-OSUPDATE-Vx-x.tar.gz") != null) {
                os.put("M000-OSUPDATE-Vx-x.tar.gz", files.get("M000-OSUPDATE-Vx-x.tar.gz"));
            }
            if (files.get("M000-MPI") != null) {
                updatableFiles.put("M000-MPI", files.get("M000-MPI"));
            }
            if (files.get("M000-MPI-Vx-x-CONF") != null) {
                updatableFiles.put("M000-MPI-Vx-x-CONF", files.get("M000-MPI-Vx-x-CONF"));
            }
        }
        if (os.size() > 1) {
            return os;
        }
        if (updatableFiles.size() > 0) {
            return updatableFiles;
        }
        return files;
    }

    /**
     * Drops "X.sig" when "X" is not in the update set; for example "file.bin.sig" stays only if
     * "file.bin" is being sent. Every entry in signatures ends in ".sig", so the substring is
     * always found.
     */
    private void removeUnneededSignatures(Map<String, IMiuraFile> files, ArrayList<String> signatures) {
        for (String signature : signatures) {
            String fileName = signature.substring(0, signature.indexOf(".sig"));
            if (files.containsKey(signature) && !files.containsKey(fileName)) {
                files.remove(signature);
            }
        }
    }

    void handleP2PEStatus(ArrayList<Integer> data) {
        Tlv.TlvHelperIntData header = Tlv.getLength(data, 1);
        Hashtable<String, ArrayList<Integer>> values = Tlv.extractTagValues(data, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

        ArrayList<Integer> statusData;
        // Nothing changes, not even the state, when the response has no "dfae01" tag.
        if ((statusData = values.get("dfae01")) != null) {

            Integer configStatus = statusData.get(0);
            // The top bit of the first status byte marks an error. Known values pick a specific
            // code, and any other value keeps the generic P2PEStatus code.
            if ((configStatus & 0x80) == 0x80) {
                ConfigurationErrorCode errorCode = ConfigurationErrorCode.P2PEStatus;
                switch(configStatus) {
                    case 0x81:
                        errorCode = ConfigurationErrorCode.P2PEStatusRootCertificate;
                        break;
                    case 0x82:
                        errorCode = ConfigurationErrorCode.P2PEStatusProductCertificate;
                        break;
                    case 0x83:
                        errorCode = ConfigurationErrorCode.P2PEStatusTerminalCertificate;
                        break;
                    case 0x84:
                        errorCode = ConfigurationErrorCode.P2PEStatusKeySigningKey;
                        break;
                    case 0x85:
                        errorCode = ConfigurationErrorCode.P2PEStatusInternalError;
                        break;
                    default:
                        break;
                }

                if (properties.getPciP2PESupported()) {
                    P2peEventManager.sharedInstance().sendEncryptionErrorEvent(errorCode.getErrorString());
                }
                // The state moves to closing the connection before the error is reported, so later
                // responses do not carry on the P2PE flow.
                setState(State.StateCloseConnection );
                notifyConfigurationResult(false, errorCode);
            }
            else {
                // With no error bit set, the whole status byte is stored as flags for later steps.
                flags = new Flags( configStatus);
                setState(State.StateP2PECheckComplete);
            }
        }
    }

    void handleDeviceInfo(ArrayList<Integer> data) {
        Tlv.TlvHelperIntData header = Tlv.getLength(data, 1);
        Hashtable<String, ArrayList<Integer>> values = Tlv.extractTagValues(data, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

        ArrayList<Integer> eventData;
        // The battery level comes from "dfa20a" and the status from "dfa209". Each one is set only
        // if its tag is present.
        if ((eventData = values.get("dfa20a")) != null) {
            deviceStatus.setBatteryChargePercentage(eventData.get(0));
        }
        if ((eventData = values.get("dfa209")) != null) {
            deviceStatus.setBatteryChargingStatus(getBatteryStatus(eventData.get(0)));
        }
        // The date string is stored with the format that describes it.
        deviceStatus.setDeviceTime(OfflineUtils.convertDateToPublicDateString(new Date()));
        deviceStatus.setDeviceTimeFormat("dd/MM/yyyy HH:mm:ss");
    }

    /**
     * Maps the status byte to text. Values 0 and 1 report "Fully Charged" when the stored charge
     * percentage is 100. Value 2 is always "Fully Charged", and any other value gives an empty
     * string.
     */
    String getBatteryStatus(int value) {

        String ret = "";

        switch(value) {
            case 0:
                if (deviceStatus.getBatteryChargePercentage() == 100) {
                    ret = "Fully Charged";
                }
                else {
                    ret = "Not Charging";
                }
                break;

            case 1:
                if (deviceStatus.getBatteryChargePercentage() == 100) {
                    ret = "Fully Charged";
                }
                else {
                    ret = "Charging";
                }
                break;

            case 2:
                ret = "Fully Charged";
                break;
        }
        return ret;
    }

    void handleP2PEInitialise(ArrayList<Integer> data) {
        // The last two bytes are the status. Any second-to-last byte other than 0x9F counts as
        // success and moves on to fetching files. With 0x9F the last byte selects the error code,
        // so the response needs at least two bytes.
        if(data.get(data.size() - 2) != 0x9F) {
            setState(State.StateP2PEGetRKIFiles);
        }
        else {
            ConfigurationErrorCode errorCode = ConfigurationErrorCode.P2PEInitialise;
            switch(data.get(data.size() - 1)) {
                case 0xE0:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseSystemFileOrCertificateMissing;
                    break;
                case 0xE1:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToGenerateRSAKey;
                    break;
                case 0xE2:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToLoadRSAKey;
                    break;
                case 0xE3:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToCreateRSACertificate;
                    break;
                case 0xE4:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToPrepareOutputFiles;
                    break;
                case 0xE5:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseInternalError;
                default:
                    break;
            }

            if (properties.getPciP2PESupported()) {
                P2peEventManager.sharedInstance().sendEncryptionErrorEvent(errorCode.getErrorString());
            }
            setState(State.StateCloseConnection);
            notifyConfigurationResult(false, errorCode);
        }
    }

    void handleP2PEImport(ArrayList<Integer> data) {
        // A failed import does not end the flow. The error is kept in lastError, and the state
        // still moves to the P2PE status check, which then decides how to go on.
        if(data.get(data.size() - 2) == 0x9F) {
            ConfigurationErrorCode errorCode = ConfigurationErrorCode.P2PEImport;
            switch(data.get(data.size() - 1)) {
                case 0xE0:
                    errorCode = ConfigurationErrorCode.P2PEImportHSMFileMissing;
                    break;
                case 0xE1:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToValidateHSMcrt;
                    break;
                case 0xE2:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToLoadRSAKey;
                    break;
                case 0xE3:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToValidateTransportKey;
                    break;
                case 0xE4:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToInstallDUKPTKey;
                    break;
                case 0xE5:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToInstallDUKPTInitialKSN;
                    break;
                case 0xE6:
                    errorCode = ConfigurationErrorCode.P2PEImportInternalError;
                default:
                    break;
            }
            lastError = errorCode;
            if (properties.getPciP2PESupported()) {
                P2peEventManager.sharedInstance().sendEncryptionErrorEvent(errorCode.getErrorString());
            }
        }
        setState(State.StateP2PEStatusCheck);
    }

    private void handleGetFileResponse(ArrayList<Integer> data) {
        // Responses are ignored outside these two states, so the state set before the get-file
        // command decides how the payload is read.
        if (state == State.StateP2PEGetFile || state == State.StateConfigValidationValidationGetFile) {
            Tlv.TlvHelperIntData header = Tlv.getLength(data, 1);
            Hashtable<String, ArrayList<Integer>> value = Tlv.extractTagValues(data, 1 + header.getNumberOfBytes(), 1 + header.getNumberOfBytes() + header.getData());

            ArrayList<Integer> eventData;
            if (state == State.StateP2PEGetFile) {
                if ((eventData = value.get("80")) != null) {

                    // Tag "80" holds the file size as a big-endian integer: for example bytes
                    // 0x01,0x2C give 256 + 44 = 300.
                    int recordSize = 0;
                    for (int b = 0; b < eventData.size(); b++) {
                        recordSize = (recordSize << 8) + eventData.get(b);
                    }
                    queueRecordReads(recordSize);
                    // The next-file action is queued after the record reads, so the next file is
                    // only requested once this file's records have been read.
                    commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetNextP2PEFile));
                }
            } else if (state == State.StateConfigValidationValidationGetFile) {
                if ((eventData = value.get("dfa304")) != null) {
                    String md5 = Tlv.bytesToHex(eventData, eventData.size());

                    // The hash is stored on the entry at configFileIndex, which must point at the
                    // file just requested. The next action below is queued even when the tag is
                    // missing.
                    p2peConfigFiles.get(configFileIndex).setHash(md5,"md5");
                }
                commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetNextConfigValidationFile));
            }
        }
    }

    /**
     * Appends one chunk to the buffer of the current certificate name, dropping the last two bytes
     * (the status). The first chunk creates the buffer and later chunks are concatenated onto it.
     */
    private void storeFileData(ArrayList<Integer> data) {
        ArrayList<Integer> currentData = fileData.get(certificateFileNames[checkCount]);
        if (currentData != null) {
            currentData.addAll(data.subList(0,data.size() - 2));

        }
        else {
            currentData = new ArrayList<>(data.subList(0,data.size() - 2));

            fileData.put(certificateFileNames[checkCount], currentData);
        }
    }

    private void handleTransactionDecision(ArrayList<Integer> data) {
        // The first byte is the decision code; the values 0xe2 to 0xe5 are the ones handled below.
        int outcome = data.get(0);

        Hashtable<String, ArrayList<Integer>> values = null;
        CardSchemeID cardSchemeID = null;
        // Cardholder-verification-exempt transactions skip all the decision handling and go
        // straight to deferred authorisation.
        if(isCvmExempt()) {
            processDeferredAuthorisation(data);
            return;
        }
        // Only these four outcomes parse the tag data and run the card checks. For any other
        // outcome values and cardSchemeID stay null.
        if(outcome == 0xe2 || outcome == 0xe3 || outcome == 0xe4 || outcome == 0xe5 ) {
            values = new Hashtable<>();
            cardTags = parseTagData(data, values);
            switch (outcome) {

                case 0xe2:
                    Timber.i("Decision required ICC tags -> %s", describeTags(supportedTags, cardTags));
                    break;
                case 0xe3:
                    Timber.i("Transaction approved ICC tags -> %s", describeTags(supportedTags, cardTags));
                    break;
                case 0xe4:
                    Timber.i("Online authorisation ICC tags -> %s", describeTags(supportedTags, cardTags));
                    break;
                case 0xe5:
                    Timber.i("Transaction declined ICC tags -> %s", describeTags(supportedTags, cardTags));
                    break;
                default:
                    break;
            }

            cardSchemeID = TransactionUtils.getCardSchemeFromTagData(cardTags, "0xdfae57");

            cardholderName = TransactionUtils.getCardholderNameFromIccTags(cardTags);

            cardholderFirstName = TransactionUtils.getFirstName(cardholderName);

            cardholderLastName = TransactionUtils.getLastName(cardholderName);

            parseCardTags();
            // Each of the three checks below records a transaction error, blocks the transaction
            // and queues a terminate action. It then returns before any state change.
            if(!TransactionUtils.isSupportedCardScheme(cardTags, null, properties)) {
                errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
                checkList.transactionAllowed = false;
                commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                return;
            }

            if(!checkList.cardDetailsSent ) {
                sendCardDetails();
            }

            // The account-number check only applies to schemes other than MasterCard, Maestro and
            // Amex.
            if (cardSchemeID != CardSchemeID.MasterCard && cardSchemeID != CardSchemeID.Maestro && cardSchemeID != CardSchemeID.Amex && checkAccountNumber(cardTags, null)) {
                errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
                checkList.transactionAllowed = false;
                commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                return;
            }
            if(!hasContactSaleConfig()) {

                errorSet.add(TransactionErrorCode.TerminalConfigurationError);
                checkList.transactionAllowed = false;
                commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                return;
            }
        }
        // Approved (0xe3) and declined (0xe5) outcomes end any pending online step.
        if(outcome == 0xe3 || outcome == 0xe5 ) {
            checkList.onlinePending = false;
        }
        // Decisions are only acted on while a transaction is in progress. Once the state is
        // complete, terminated or idle, the branch below can only queue a terminate.
        if ((state != State.StateComplete && state != State.StateTerminate && state != State.StateIdle)) {
            switch (outcome) {
                case 0xe2:
                    if(checkList.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {
                        checkList.riskManagementRequested = true;
                        setState(State.StateTerminalRiskManagement);
                    }
                    break;
                case 0xe3:
                    // An unknown interface at this point means the card was tapped, so the update
                    // is sent and the real interface type is read from the card data.
                    if(interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = getInterfaceType(cardTags);
                    }

                    // processType is only given a default when nothing has set it earlier in the
                    // transaction.
                    if(!checkList.processTypeSet) {
                        processType = ProcessType.OfflineApproval;
                    }
                    if(checkList.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {
                        handleOnlineOutcome(values);
                    }
                    break;
                case 0xe4:
                    if(interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = getInterfaceType(cardTags);
                    }
                    processType = ProcessType.Online;
                    prepareOnlineAuthorisation(values);
                    if(checkList.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {
                        // When canStart is true the amount is confirmed before going online;
                        // otherwise the transaction goes straight to online authorisation.
                        if (isAmountConfirmationRequired()) {
                            setState(State.StateAmountConfirmation);
                        }
                        else {
                            setState(State.StateOnlineAuthorisation);
                        }
                    }
                    break;
                case 0xe5:
                    if(interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = getInterfaceType(cardTags);
                    }
                    if(checkList.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {

                        if(!checkList.processTypeSet) {
                            processType = ProcessType.OfflineDecline;
                        }
                        // Contactless Mastercard/Maestro refunds declined offline still go online
                        if (interfaceType == InterfaceType.ContactlessEMV && processType == ProcessType.OfflineDecline && (cardSchemeID == CardSchemeID.MasterCard || cardSchemeID == CardSchemeID.Maestro) && transactionType == TransactionTypeEnum.REFUND && !checkList.skipOnlineRefund) {
                            prepareOnlineAuthorisation(values);
                            if (isAmountConfirmationRequired()) {
                                setState(State.StateAmountConfirmation);
                            }
                            else {
                                setState(State.StateOnlineAuthorisation);
                            }
                        }
                        else {
                            // Every other decline goes through the decline handler with the raw
                            // response.
                            processOnlineResponse(data);
                        }
                    }
                    break;
            }
        }
        else if(((outcome == 0xe3 || outcome == 0xe4 || outcome == 0xe5) && interfaceType == InterfaceType.Unknown) || interfaceType == InterfaceType.ContactlessMag|| interfaceType == InterfaceType.ContactlessEMV) {
            commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
        }
    }

    /*
     * Runs the card-reader side of a payment transaction as a state machine. Incoming device data (key
     * presses, card-status changes, online responses and card-data tags) is parsed into tag tables.
     * Each handler then picks the next State through setState, adds errors to errorSet and appends
     * display commands or pauses to commandQueue. buildCommand turns a command type into a
     * PromptSelector command and uses the display bounds to lay out text. A one-slot MessageQueue
     * passes messages between threads. transactionFlags is shared by every handler, so the order in
     * which flags are set decides which branch a later handler takes.
     */

    private static final String[] displayStrings = {};

    /**
     * Decides the outcome after an online response. The parsed tags become accountTags and are
     * also kept locally for applyTagRules. Example: a contactless SALE with result Approved, no
     * contact required and no SCA fallforward goes through applyTagRules and ends in
     * StateOnlineVoid. The same card with result Declined ends in StateComplete with approved
     * false.
     */
    private void processOnlineResponse(ArrayList<Integer> data) {
        Hashtable<String, ArrayList<Integer>> tags;
        tags = new Hashtable<>();
        cardTags = parseTagData(data, tags);
        OnlineResult result = OnlineResult.Empty;
        if(authResponse != null) {
            result = authResponse.getOnlineResultCode();
        }

        boolean isValidCard = false;
        boolean voidRequired = false;
        // && binds tighter than ||. A contact EMV card needs validateExpiry, and a contactless
        // card needs validateCardData.
        if(interfaceType == InterfaceType.ContactEMV && isExpiryValid() || interfaceType.isContactless() && validateCardData()) {
            isValidCard = true;
        }

        // A void is needed only when there is no online result, offline approval is allowed, the
        // card is valid, forced acceptance is on and the transaction is not a REFUND.
        if(result == OnlineResult.Empty && properties.isOfflineAuthsSupported() && isValidCard) {
            if (properties.getForcedAcceptanceSupported() && transactionType != TransactionTypeEnum.REFUND) {
                voidRequired = true;
            }
        }

        // Grouping is (contact required, not deferred and a SALE) or an SCA fallforward to
        // contact. The return skips applyTagRules, so no signature or approval flags are set on
        // this path.
        if(interfaceType.isContactless() && (TransactionUtils.isFallForwardAllowedOnDecline(authResponse, cardTags)
                && !checkList.deferredAuth && transactionType == TransactionTypeEnum.SALE
                || contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact)) {
            prepareContactFallforward();

            if(contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact) {
                setState(State.StateICCRequestedByContactless);
            } else {
                setState(State.StateICCOrSwipeRequestedByContactless);
            }

            return;
        }

        applyTagRules(tags);

        // The pin-blocked text is queued before the 2000 pause, so the message stays visible for
        // that pause.
        if (isPinBlocked(tags)) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, PIN_BLOCKED_MESSAGE));
            commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, 2000));
        }

        // Set before the outcome branches. A REFUND with no online result therefore reaches
        // StateOfflineNotification and not StateOnlineConfirmation.
        if(result == OnlineResult.Empty) {
            checkList.offline = true;
        }

        // forcedAcceptance is set just above, so the last else-if is always true when it is
        // reached. Unless amount confirmation or signature verification is pending, the state
        // becomes StateForcedAcceptance.
        if(voidRequired) {
            checkList.forcedAcceptance = true;

            if(isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else if(checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if(checkList.forcedAcceptance) {
                setState(State.StateForcedAcceptance);
            }
        } else if(result == OnlineResult.Declined) {
            checkList.approved = false;
            setState(State.StateComplete);
        } else if(result == OnlineResult.VoiceReferralRequired) {
            if (transactionType == TransactionTypeEnum.SALE) {
                setState(State.StateVoiceReferral);
            } else {
                checkList.approved = false;
                setState(State.StateComplete);
            }
        } else if (transactionType == TransactionTypeEnum.REFUND) {
            if(isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else if(checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if(checkList.offline) {
                setState(State.StateOfflineNotification);
            } else {
                checkList.approved = true;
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
        // With no result, a SALE is declined offline and returns before applyTagRules unless
        // offline approval is allowed. Other transaction types continue to the offline checks
        // below.
        if (authResponse == null || authResponse.getOnlineResultCode() == OnlineResult.Empty) {
            if(!properties.isOfflineAuthsSupported() && transactionType == TransactionTypeEnum.SALE) {
                checkList.approved = false;
                checkList.offline = true;
                setState(State.StateComplete);
                return;
            }
        } else if (authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.Declined) {
            checkList.approved = false;
            setState(State.StateComplete);
            return;
        }

        applyTagRules(tags);

        if (isPinBlocked(tags)) {
            commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, PIN_BLOCKED_MESSAGE));
            commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, 2000));
        }

        if (authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
            if (properties.getPartialApprovalsSupported()) {
                if(properties.isPartialApprovalsAutoconfirmSupported() || checkList.partialApprovalConfirmed) {
                    if(checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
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
            if(authResponse == null || authResponse.getOnlineResultCode() == OnlineResult.Empty) {
                checkList.offline = true;
            }

            // An offline account verification is not accepted. With ProcessType.OfflineApproval it
            // is retried as online authorisation, and otherwise it is declined.
            if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && checkList.offline) {
                if (processType == ProcessType.OfflineApproval) {
                    Timber.i("Forcing Online Authorisation for Account Verification");
                    setState(State.StateOnlineAuthorisation);
                } else {
                    checkList.approved = false;
                    checkList.offline = true;
                    setState(State.StateComplete);
                }
            } else {
                // Priority order: amount confirmation, then signature, then ID check (SALE only),
                // then offline notice. Only when none applies is the transaction approved online.
                if (isAmountConfirmationRequired()) {
                    setState(State.StateAmountConfirmation);
                } else if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(State.StateSignatureVerification);
                } else if (checkList.idVerificationRequired && transactionType == TransactionTypeEnum.SALE) {
                    setState(State.StateIdVerification);
                } else if (checkList.offline) {
                    setState(State.StateOfflineNotification);
                } else {
                    checkList.approved = true;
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
        if (checkAccountNumber(cardTags, null)) {
            errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
            checkList.approved = false;
            commandQueue.add(MiuraPinPadDriver.getAbortCommand());
        } else {
            checkList.deferredAuth = true;
            checkList.offline = true;

            tags = new Hashtable<>();
            parseTagData(data, tags);
            applyTagRules(tags);

            if (isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if (checkList.deferredAuth) {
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
    protected void applyTagRules(Hashtable<String, ArrayList<Integer>> tags) {
        ArrayList<Integer> tagValue = tags.get("df28");
        Integer flag = null;
        if(tagValue != null) {
            flag = tagValue.get(0);

            if(interfaceType.isContactless()) {
                if (flag == null || flag != 2 && flag != 3 && properties.isSignatureCheckRequired()) {
                    checkList.signatureRequired = true;
                }
            } else {
                if (flag == null || flag != 1 && flag != 2 && flag != 4 && properties.isSignatureCheckRequired()) {
                    checkList.signatureRequired = true;
                }
            }

            super.applyTagRules(tags);
        } else {
            checkList.signatureRequired = true;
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
                        checkList.approved = false;
                        commandQueue.add(MiuraPinPadDriver.getAbortCommand());
                    } else {
                        setState(State.StateTerminate);
                    }
                } else if ((state == State.StateICCOrSwipeRequestedByContactless
                        || state == State.StateICCRequestedByContactless)
                        && previousTags != null) {
                    errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    checkList.cancelledByUser = true;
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
                } else if ((checkList.cardDetailsOnly && awaitingResponse
                        && checkList.contactlessPromptPending
                        && state == State.StateGetCardDetails)
                        || state == State.StateGetCardDetailsContactlessStart) {
                    checkList.contactlessPromptPending = false;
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
                        if (checkList.cardInserted) {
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
                        checkList.cardInserted = false;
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
                    Timber.i("processCardStatusChangeMessage - Card not present detected");
                    Timber.d("Card removed during transaction: %s", booleanFlag);
                    checkList.cardInserted = false;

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
        checkList.cardInserted = true;

        if (properties.isEmvEnabled() && !checkList.swipeOnly) {
            interfaceType = InterfaceType.ContactEMV;

            // During card-details collection the insert starts that flow instead of a payment.
            if (checkList.cardDetailsOnly) {
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                setState(State.StateGetCardDetailsStart);
            } else {
                setState(State.StateCardInserted);
            }
        } else if (properties.isMagstripeEnabled() && properties.isMagstripeSupported()) {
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
        checkList.cardInserted = true;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);

        if(!checkList.swipeOnly) {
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
        checkList.cardInserted = false;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);

        if(cardRemovalCount >= 3) {
            if(contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                Timber.w("Terminal cannot fallback for an SCA transaction");
                errorSet.add(TransactionErrorCode.ChipReadFailure);
                setState(State.StateTerminate);
            } else {
                if (properties.isMagstripeEnabled()) {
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
            } else if (checkList.swipeOnly) {
                if (properties.isMagstripeEnabled()) {
                    commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
                } else {
                    errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(State.StateTerminate);
                }
            } else if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\nPress X to cancel"));
            } else if (properties.isEmvEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
            } else if (properties.isMagstripeEnabled()) {
                commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
            }
        }
    }

    /**
     * Handles contactless card data. cardholderName is the ASCII form of tag 5f20, and the first
     * and last names are split from it. Action is taken only when dfae22 is present and non-empty
     * and the SCA requirement is unknown. A magstripe-only service code or hasTagKey sends the
     * transaction straight to swipe fallback. Otherwise insertion is requested until 3 removals,
     * and after that a technical fallback to swipe is used.
     */
    private void processContactlessCardData(Hashtable<String, ArrayList<Integer>> tags) {
        ArrayList<Integer> subTags;

        cardholderName = Tlv.dataToASCII(tags.get("5f20"));
        cardholderFirstName = TransactionUtils.getFirstName(cardholderName);
        cardholderLastName = TransactionUtils.getLastName(cardholderName);

        subTags = tags.get("dfae22");

        if(subTags != null && !subTags.isEmpty()
                && contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {
            if (ChipDnaMobileUtils.isMagstripeOnlyServiceCode(TransactionUtils.getServiceCodeFromTrack2(Tlv.dataToASCII(subTags)))
                    || hasTagKey(tags)) {
                if(!handleSwipeFallback(tags)) {
                    errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(State.StateTerminate);
                }

                return;
            }

            if (properties.isEmvEnabled() && !checkList.swipeOnly) {
                if(cardRemovalCount < 3) {
                    commandQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else {
                    checkList.technicalFallback = true;

                    if(!handleSwipeFallback(tags)) {
                        errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                        setState(State.StateTerminate);
                    }
                }
            } else if (properties.isMagstripeEnabled() && properties.isMagstripeSupported()) {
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
        if (properties.isMagstripeEnabled()) {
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
            checkList.technicalFallback = true;
            tagData = tags;
            cardTags = new ArrayList<>();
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
        Tlv.TlvHelperIntData header;
        ArrayList<ICCTag> subTags;
        ICCTag trueResponse;
        ICCTag truePipa;

        header = Tlv.getLength(data, 1);
        subTags = Tlv.extractIccTags(data, 1 + header.getNumberOfBytes(), header.getData());

        trueResponse = null;
        truePipa = null;

        for(ICCTag tag : subTags) {
            // 0xdfae04 is taken only when BIT_2 is set, and 0xdfae05 is always taken.
            if(tag.getID().equalsIgnoreCase("0xdfae04") && (flags.bits & Flags.BIT_2) == Flags.BIT_2) {
                checkList.responseTagFound = true;
                trueResponse = tag;
            } else if(tag.getID().equalsIgnoreCase("0xdfae05")) {
                truePipa = tag;
            }
        }

        // When the processor requested card data, both tags are appended to accountTags. Otherwise
        // only the response value is copied, into both primaryTagValue and secondaryTagValue.
        if(authResponse != null && authResponse.isCardDataRequested()) {
            cardTags.add(trueResponse);
            cardTags.add(truePipa);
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

                miuraCommand = MiuraPinPadDriver.getDisplayTextCommand(displayMessage, properties.isBacklightScreenEnabled(), picture);
                break;
            } case StartTransaction: {
                // Account verification recomputes formattedAmount from the configured verification
                // amount. Other types use the value already set.
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                    amount = formatAmount();
                }

                miuraCommand = MiuraPinPadDriver.getStartTransactionCommand(amount, tipAmount, transactionType, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent(), getAidSelection(), isPinBypassEnabled());
                break;
            } case StartContactlessTransaction: {
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                    amount = formatAmount();
                }

                miuraCommand = MiuraPinPadDriver.getStartContactlessTransactionCommand(amount, tipAmount, transactionType, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent(), getAidSelection(), isPinBypassEnabled());
                break;
            } case GetDeviceInfo: {
                miuraCommand = MiuraPinPadDriver.getGetDeviceInfoCommand();

                break;
            } case CardStatus: {
                miuraCommand = MiuraPinPadDriver.getCardStatusCommand();
                break;
            } case GetSystemClock: {
                miuraCommand = MiuraPinPadDriver.getGetSystemClockCommand();
                break;
            } case SetSystemClock: {
                miuraCommand = MiuraPinPadDriver.getSetSystemClockCommand();

                break;
            } case GetEMVHashValues: {
                miuraCommand = MiuraPinPadDriver.getGetEvmHashValuesCommand();
                break;
            } case GetContactlessHashValues: {
                miuraCommand = MiuraPinPadDriver.getGetContactlessHashValuesCommand();

                break;
            } case KeyboardStatus: {
                miuraCommand = MiuraPinPadDriver.getKeyboardStatusCommand();
                break;
            } case GetConfiguration: {
                miuraCommand = MiuraPinPadDriver.getGetConfigurationCommand();
                break;
            } case ContinueTransactionTRM: {
                miuraCommand = MiuraPinPadDriver.getContinueTransactionCommandForTrm(getTerminalRiskData(), getTagValueBytes());
                break;
            } case ResetDevice: {
                // The reset argument is false only while updating config files or the system
                // clock, and true in every other state.
                if(state == State.StateUpdatingConfigFiles || state == State.StateSystemClockUpdate) {
                    miuraCommand = MiuraPinPadDriver.getResetDeviceCommand(Boolean.valueOf(false));
                } else {
                    miuraCommand = MiuraPinPadDriver.getResetDeviceCommand(Boolean.valueOf(true));
                }

                break;
            } case BatteryStatus: {
                miuraCommand = MiuraPinPadDriver.getBatteryStatusCommand();

                break;
            } case SelectFile: {
                miuraCommand = MiuraPinPadDriver.getSelectFileCommand(message, state, properties.getPciP2PESupported());
                break;
            } case ContinueTransaction: {
                // An extra fixed code is passed only when SCA fallback is allowed and the SCA
                // requirement is known. Online PIN gets one value and any other requirement gets
                // the other.
                if(scaFallbackAllowed && contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {

                    if(contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredOnlinePIN) {
                        miuraCommand = MiuraPinPadDriver.getContinueTransactionCommand(state, authResponse, "3730");
                    } else {
                        miuraCommand = MiuraPinPadDriver.getContinueTransactionCommand(state, authResponse, "3141");
                    }
                } else {
                    miuraCommand = MiuraPinPadDriver.getContinueTransactionCommand(state, authResponse, null);
                }

                break;
            } case P2PEStatus: {
                miuraCommand = MiuraPinPadDriver.getP2PEStatusCommand();

                break;
            } case P2PEInitialise: {
                miuraCommand = MiuraPinPadDriver.getP2PEInitialiseCommand();

                break;
            } case P2PEImport: {
                miuraCommand = MiuraPinPadDriver.getP2PEImportCommand();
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
        return TransactionUtils.getAmountMinor((long)(Math.pow(10, properties.getCurrency().getExponent()) * properties.getAccountVerificationAmount()));
    }

    /**
     * Shorthand for text without a picture.
     */
    private MiuraCommand buildCommand(MiuraCommand.MiuraCommandType commandType, String message) {
        return buildCommand(commandType, message, false);
    }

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
            commandQueue.add(MiuraPinPadDriver.getUpdateBinaryCommand(bytes, position, length));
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

            commandQueue.add(MiuraPinPadDriver.getStreamBinaryCommand(position, length));
            commandQueue.add (data);

            position += length;
        }
        if (isFirmwareFile) {
            reportFirmwareProgress(100, 100);
            notifyFirmwareUpdate("APPLYING_FIRMWARE_TO_DEVICE");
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
            ChipDnaMobile.getInstance().notifyListener(callback);
        }
    }

    private void queueRecordReads(int total) {
        final int READ_CHUNK_SIZE = 252;

        int position = 0;

        while (position < total) {
            int length = (position + READ_CHUNK_SIZE > total) ? total - position : READ_CHUNK_SIZE;

            commandQueue.add(MiuraPinPadDriver.getReadBinaryCommand(position, length));

            position += length;
        }
    }

    private ArrayList<ICCTag> parseTagData(ArrayList<Integer> data, Hashtable<String, ArrayList<Integer>> tagValues) {
        Tlv.TlvHelperIntData caHeader = Tlv.getLength(data, 1);
        return Tlv.extractIccTagsAndTagValues(data, 1 + caHeader.getNumberOfBytes(), 1 + caHeader.getNumberOfBytes() + caHeader.getData(), tagValues);
    }

    private int getAidSelection() {
        switch (properties.getCommonDebitMode()) {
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
        String value = TransactionUtils.getTerminalCapabilitiesFromTerminalConfiguration(cardTags, properties);
        if (value != null) {
            return Tlv.hexToBytes(value);
        } else {
            return null;
        }
    }

    protected String[] formatAmounts(int[] amounts, boolean isPercentage) {
        String temp[] = new String[amounts.length];
        if (!isPercentage) {
            for (int x = 0; x < amounts.length; x++) {
                if (currencySymbolPositions.containsKey(properties.getCurrency().getNumericCode())) {
                    CurrencySymbolPosition position = currencySymbolPositions.get(properties.getCurrency().getNumericCode());
                    if (position == CurrencySymbolPosition.RIGHT) {
                        temp[x] = String.format("", TransactionUtils.getGratuityAmountMajor(properties.getCurrency().getExponent(), amounts[x]), properties.getCurrency().getSymbol());
                    } else {
                        temp[x] = String.format("", properties.getCurrency().getSymbol(), TransactionUtils.getGratuityAmountMajor(properties.getCurrency().getExponent(), amounts[x]));
                    }
                } else {
                    temp[x] = String.format("", properties.getCurrency().getCharCode(), TransactionUtils.getGratuityAmountMajor(properties.getCurrency().getExponent(), amounts[x]));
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
        if (android.text.TextUtils.isEmpty(message)) {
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
        if (keyPackage != null &&
                keyPackage.getKeyFiles() != null &&
                keyPackage.getGuidMap() != null &&
                keyPackage.getGuidMap().size() > 0 &&
                keyPackage.getKeyFiles().size() >= keyPackage.getGuidMap().size()) {
            HashMap<String, Boolean> flags = new HashMap<>();

            String pinKsn = null;
            String dukStatus = null;

            for (String key : keyPackage.getGuidMap().keySet()) {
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
    protected boolean isExpiryValid() {
        String month = null;
        String year = null;

        for (ICCTag tag : cardTags) {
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
            errorSet.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        } else {
            try {
                ChipDnaMobileUtils.validateExpiryDate(month, year);
                return true;
            } catch (TransactionException ex) {
                errorSet.add(ex.getErrorCode());
            }
            return false;
        }
    }

    protected boolean validateCardData() {
        String expiry = null;
        String increment = null;
        String pan = null;

        for (ICCTag tag : cardTags) {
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
                ChipDnaMobileUtils.validateExpiryDate(expiry, increment);
            } catch (TransactionException ex) {
                errorSet.add(ex.getErrorCode());
                return false;
            }
        }
        if (pan != null) {
            String panWithoutFillerCharactors = ChipDnaMobileUtils.getExpiryDate(pan);
            if (panWithoutFillerCharactors != null) {
                try {
                    ChipDnaMobileUtils.validateExpiryDate(panWithoutFillerCharactors, null);
                } catch (TransactionException ex) {
                    errorSet.add(ex.getErrorCode());
                    return false;
                }
            } else {
                errorSet.add(TransactionErrorCode.ExpiryDateMissing);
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
        if (deviceStatus != null && deviceStatus.getFirmwareVersion() != null) {
            final int MAJOR_VERSION = 0, MINOR_VERSION = 1;

            String[] installedFirmwareVersions = deviceStatus.getFirmwareVersion().split("-");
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
    protected void resetTransactionState() {
        super.resetTransactionState();
        this.tagData = null;
        lastResult = null;
        cardRemovalCount = 0;
    }

    private InterfaceType getInterfaceType(ArrayList<ICCTag> results) {
        for (ICCTag tag : results) {
            if (tag.getID().equalsIgnoreCase("")) {
                byte[] temp = Tlv.hexToBytes(tag.getValue());
                return ((temp[1] & 1) == 1 ? InterfaceType.ContactlessEMV : InterfaceType.ContactlessMag);
            }
        }
        return InterfaceType.Unknown;
    }


    private void handleRkiState() {
        if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
            HashMap<String, Boolean> rkiFlags = buildTagFlags();
            if (rkiFlags != null) {
                try {
                    tmsManager.performRkiConfirmation(properties, rkiFlags, keyPackage);
                } catch (TmsUpdateException tmsEx) {
                }
            }
        }
        if ((flags.bits & Flags.BIT_4) == Flags.BIT_4 && lastError == null) {
            if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
                try {
                    properties.parseRkiKeyAvailable("");
                    properties.setRkiKeyRequired(false);
                } catch (ChipDnaMobileException ex) {
                } catch (ConfigurationException ex) {
                    throw new RuntimeException("RKI invalid value set in properties.");
                }
            }
            setState(State.StateIdle);
            notifyConfigurationResult(true, (AbstractChipDnaMobileErrorCode) null);
        } else if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unavailable ||
                lastError != null || pending) {
            pending = false;
            if (lastError == null) {
                lastError = ConfigurationErrorCode.SREDKeyRequired;
                if (properties.getPciP2PESupported()) {
                    P2peEventManager.sharedInstance().sendEncryptionErrorEvent("SREDKeyRequired");
                }
            }
            setState(State.StateCloseConnection);
            notifyConfigurationResult(false, lastError);
        } else if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unknown &&
                lastError == null &&
                !pending) {
            pending = true;
            setState(State.StateP2PEInitialise);
        }
    }

    private void runSignatureVerification() {

        TransactionDetails transactionDetails = buildTransactionDetails((UniqueTagProcessor) null);

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
                signatureWaiting = true;
                boolean multiple = properties.isOperatorPinRequired();
                notifySignatureVerification(true, multiple, new ReceiptData(transactionDetails, false));
                waitForSignatureVerification();
                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            }
        }
        setState(State.StateSignatureVerificationComplete);
    }

    private void runVoiceReferral() {

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                voiceWaiting = true;
                String approved = authResponse.getVoiceReferralTelephone();
                boolean multiple = properties.isOperatorPinRequired();
                notifyVoiceReferral(true, approved, multiple);
                waitForVoice();
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
            }
        }
        setState(State.StateVoiceReferralComplete);
    }

    private void runPartialApproval() {

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                partialWaiting = true;
                notifyPartialApproval(authResponse.getAmountApproved());
                waitForPartialApprovalConfirmation();
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }
        setState(State.StatePartialApprovalConfirmationComplete);
    }

    private void runForcedAcceptance() {

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
                forceAcceptanceWaiting = true;
                promptResult = 0;
                notifyForceAcceptance();
                waitForForceAcceptance();
                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
            }
        }
        setState(State.StateForcedAcceptanceComplete);
    }

    private void runDeferredAuthorization() {

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
                deferredWaiting = true;
                notifyDeferredAuthorization();
                waitForDeferred();
                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
            }
        }
        setState(State.StateDeferredAuthorizationComplete);
    }

    private void runIdVerification() {

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.IdVerificationStarted);
                idWaiting = true;
                promptResult = 0;
                notifyIdVerification();
                waitForIdVerification();
                notifyTransactionUpdate(TransactionUpdate.IdVerificationCompleted);
            }
        }
        setState(State.StateIdVerificationComplete);
    }

    private void runSignatureCapture() {

        TransactionDetails transactionDetails = buildTransactionDetails((UniqueTagProcessor) null);

        synchronized (authLock) {
            if (!checkList.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                signatureCaptureWaiting = true;
                notifySignatureCapture(new ReceiptData(transactionDetails, false));
                waitForSignature();
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }

        setState(State.StateSignatureCaptureComplete);
    }

    private void completeTransaction() {

        checkList.active = false;

        cardTags = previousTags;
        interfaceType = previousInterfaceType;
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

    protected boolean checkAccountNumber(ArrayList<ICCTag> tags, String track2) {
        String accountNumber = TransactionUtils.getPanFromTrack2(track2);
        if (accountNumber == null) {
            accountNumber = findAccountNumber(tags);
        }
        return TransactionUtils.passesLuhnCheck(accountNumber);
    }

    protected String findAccountNumber(ArrayList<ICCTag> tags) {
        String accountNumber = null;

        if (tags != null && !tags.isEmpty()) {
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("")) {
                    accountNumber = tag.getValue();
                }
                if (accountNumber == null && tag.getID().equalsIgnoreCase("")) {
                    accountNumber = TransactionUtils.getPanFromTrack2(tag.getValue());
                }
                if (accountNumber == null && tag.getID().equalsIgnoreCase("")) {
                    accountNumber = TransactionUtils.getPanFromTrack2(tag.getValue());
                }
            }
        }
        return accountNumber;
    }

    private void handleContactlessSca() {
        switch (contactlessScaRequired) {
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
                errorSet.add(TransactionErrorCode.OnlinePINKeyMissing);
                commandQueue.add(MiuraPinPadDriver.getAbortCommand());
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
            checkList.declined = true;
            enqueue((Object) new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
            break;
        default:
            Timber.i("Contactless SCA Failed");
            errorSet.add(TransactionErrorCode.ChipReadFailure);
            setState(State.StateTerminate);
            break;
        }
    }

    private boolean hasContactSaleConfig() {
        return properties.getTerminalConfiguration().findApplication(
                TransactionUtils.getApplicationId(cardTags),
                "",
                Config.InterfaceType.ContactEMV,
                TerminalConfigurationApplication.TransactionType.SALE) != null;
    }

    public boolean isMasterCardContactless() {
        return (interfaceType.equals(InterfaceType.ContactlessEMV) &&
                (TransactionUtils.getCardSchemeFromTagData(cardTags, (String) null).equals(CardSchemeID.MasterCard) || TransactionUtils.getCardSchemeFromTagData(cardTags, (String) null).equals(CardSchemeID.Maestro)) &&
                isPinBypassEnabled() &&
                isCvmExempt());
    }

    public boolean isCvmExempt() {
        boolean hasCvm = false;
        boolean hasCvmExemption = false;
        for (ICCTag t : cardTags) {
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
            return checkList.cvmNotRequired;
        }
        return false;
    }

    @Override
    protected boolean isAmountConfirmationRequired() {
        if (state == State.StateStart && isReady()) {
            return properties.isAmountConfirmationEnabled();
        } else {
            return super.isAmountConfirmationRequired(false);
        }
    }

    // Steps of the flow named by the merged parts, and the PinPad hooks no part had

    /** Clears the marks of an online request in progress before its completion is sent. */
    private void resetOnlineState() {
        checkList.onlineStarted = false;
        checkList.onlinePending = false;
    }

    /**
     * The contactless transaction has been aborted so the card can be read on another interface:
     * its tags stay in previousTags, and the next card read starts from no card data.
     */
    private void handleContactlessFallback() {
        cardTags = null;
        interfaceType = InterfaceType.Unknown;
    }

    /** Keeps the contactless card data and interface, to be restored if the fall-forward ends. */
    private void prepareContactFallforward() {
        previousTags = cardTags;
        previousInterfaceType = interfaceType;
    }

    /** A card is asked for again: the next insertion counts as a new one. */
    private void prepareCardInsertion() {
        checkList.cardInserted = false;
    }

    /** The tag table of a card that asks to go online is kept for the online request. */
    private void prepareOnlineAuthorisation(Hashtable<String, ArrayList<Integer>> values) {
        tagData = values;
    }

    /** Wakes whatever waits on the authorisation lock once the online result has arrived. */
    private void releaseOnlineLock() {
        synchronized (authLock) {
            authLock.notifyAll();
        }
    }

    /** Uploading configuration files is reported to the configuration listeners. */
    private void prepareConfigUpload() {
        notifyConfigurationUpdatingMessage();
    }

    /** A known SCA requirement lets the card fall back to another interface. */
    private void updateScaStatus() {
        scaFallbackAllowed = contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown;
    }

    /** An allowlisted card's account number becomes its masked PAN. */
    private void applyAccountNumber(String accountNumber) {
        maskedPan = TransactionUtils.getMaskedPAN(accountNumber, 6);
    }

    /** Terminal risk management asks for no CVM on refunds that the terminal allows without one. */
    private boolean getTerminalRiskData() {
        return transactionType == TransactionTypeEnum.REFUND && properties.isNoCvmRefundsSupported();
    }

    /** The device has announced it can take commands. */
    private boolean isReady() {
        return deviceCommsReady && isConnected();
    }

    @Override
    protected void startTransactionCheck() {
        enqueue(MiuraPinPadDriver.getCardStatusCommand());
    }

    @Override
    protected void endTransactionFlow() {
        enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetIdle));
    }

    @Override
    void continueTransaction(boolean forceAccept, String operatorPin) throws TransactionException {
        onForceAcceptance(forceAccept, operatorPin);
    }

    @Override
    void abortTransaction() throws PaymentDeviceException {
        if (!isConnected()) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }
        enqueue(MiuraPinPadDriver.getAbortCommand());
    }

    @Override
    protected boolean isContactOfflineApprovalPossible() {
        return properties.isOfflineAuthsSupported();
    }

    @Override
    protected boolean isContactlessOfflineApprovalPossible() {
        return properties.isOfflineAuthsSupported();
    }
}
