/*
 * Runs a Bluetooth Low Energy card reader for the payment SDK. It connects to the reader, checks
 * and updates its firmware and terminal configuration, runs sale, refund and get-card-details
 * flows, prints receipts and shows text. Work requested by the app is queued as PinPadAction items
 * on actionQueue and run in order by ActionThread. Messages the reader sends on its own arrive
 * through UnsolicitedCallback and are dispatched by handleUnsolicitedMessage. Both sides share
 * state, flags, errorSet and the card data fields, and they pass control to each other by queuing
 * actions. Cardholder prompts block on PromptWaiter, and merchant decisions block on authLock
 * until the matching callback arrives.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.tellalix.ICCTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Class that performs all operations with the BBPOS device.
 */
class BaseChipDnaDevice extends PinPad {

    /**
     * One unit of work for ActionThread. For the two software update actions the payload is an
     * ArrayList of file keys. For CompleteGetCardDetails it may be a tag table or absent. It stays
     * null for every other type, and performAction casts it without checking.
     */
    class PinPadAction {
        ActionType type;
        Object payload;

        public PinPadAction(ActionType type, Object payload) {
            this.type = type;
            this.payload = payload;
        }

        public PinPadAction(ActionType type) {
            this.type = type;
        }
    }

    /**
     * Each value maps to one branch of performAction, except PinPadDisconnect, which falls through
     * to the default and does nothing. Queuing PinPadDisconnect still wakes ActionThread from its
     * blocking take, so the loop can re-check isConnected and exit.
     */
    enum ActionType {
        PinPadRetrievingDeviceInfo,
        PinPadConnecting,
        PinPadCheckConfiguration,
        PinPadConfiguring,
        PinPadStartingTransaction,
        PinPadMagStripeTransaction,
        PinPadTerminate,
        PinPadDisconnect,
        CompleteTransaction,
        OnlineAuthorisation,
        PinPadSoftwareUpdate,
        PinPadSoftwareConfigUpdate,
        CompleteGetCardDetails,
        AbortTransaction,
        PinPadMagStripePrompts
    }

    /**
     * The current phase of the session. The unsolicited handlers, the error and disconnect paths
     * and requestTerminateTransaction all read it to decide what an incoming message or failure
     * means. This class only compares against SwitchingSDK and never assigns it.
     */
    enum State {
        Idle,
        Connecting,
        Configuring,
        Firmware,
        PinPadCheck,
        StartingTransaction,
        CardEntry,
        OverrideFallforward,
        CheckCard,
        ProcessingTransaction,
        ApplicationSelection,
        Callback,
        Fallforward,
        OnlineAuth,
        DataToServer,
        SignatureCapture,
        Gratuity,
        AmountConfirmation,
        AccountSelection,
        OnlinePin,
        EMVPinEntry,
        PrintingReceipt,
        SwitchingSDK
    }

    /**
     * The transaction flags this device needs beyond PinPad's checklist. flags is the same object
     * as checkList: onPortConnected and resetTransactionState renew both together.
     */
    protected class DeviceCheckList extends TransactionCheckList {
        volatile boolean approved;
        volatile boolean getCardDetails;
        volatile boolean smartcardInserted;
        boolean pinEntryStarted;
        boolean onlinePinRequired;
        boolean magstripeOnly;
        volatile boolean partialApprovalAccepted;
        boolean overrideFallforward;
        boolean cardDetailsReceived;
        volatile boolean voiceReferralOverride;
        volatile boolean honourWithId;
        boolean forcedAcceptanceOffered;
        boolean deferredAuthRequested;
        boolean completionPending;
    }

    protected DeviceCheckList flags = new DeviceCheckList();

    /**
     * The BLE scan time in milliseconds given to connectDevice.
     */
    protected int scanTimeout;
    /**
     * The BLE port under connection; its GATT link names the reader's Bluetooth device.
     */
    BluetoothLePortComms portComms;
    /**
     * The BLE scan time given to connectDevice, in whole seconds; BbposDevice scans with it
     * again for an update.
     */
    int scanTimeoutSeconds;
    /**
     * Built in connect. Every command, both awaited and fire-and-forget, goes through it, and
     * isConnected reads its status.
     */
    TransportBBPOS connection;
    /**
     * Written only through setState, so each change is logged, and read from both the action
     * thread and the callback thread.
     */
    private State state;


    /**
     * Recreated by startActionThread on every port connection, so anything queued before a
     * connection completes is lost. Terminate, disconnect and resetTransactionParameters clear it,
     * which drops any action queued earlier.
     */
    BlockingQueue<PinPadAction> actionQueue;

    /**
     * Tag-to-value map from the last device info reply. Later steps read d7 and df5e for version
     * checks, d8 for the TMS identification, and check df07, df06 and df05 for presence.
     */
    private Hashtable<String, String> deviceInfo;
    /**
     * These lists are rebuilt by retrieveCurrentConfiguration and consumed by
     * updateTerminalApplications during the following PinPadConfiguring action. They hold
     * applications to add, device applications to rewrite, and applications to re-add under their
     * existing slot.
     */
    private ArrayList<TerminalConfigurationApplication> newApplications = new ArrayList<>();
    private ArrayList<TerminalConfigurationApplication> applicationsToUpdate = new ArrayList<>();
    private ArrayList<TerminalConfigurationApplication> applicationsToReindex = new ArrayList<>();
    /**
     * Applications read back from the reader, keyed by the slot index string the reader reports.
     * updateTerminalApplications parses these keys as hex.
     */
    private HashMap<String, TerminalConfigurationApplication> currentApplications = new HashMap<>();
    private TerminalConfiguration terminalConfig;
    private Currency transactionCurrency;
    /**
     * Counts card insert and non-chip events in the current transaction. From three onward,
     * fallback to magstripe is forced. It is volatile because the callback thread increments it
     * while other threads read it.
     */
    private volatile int cardEventCount;
    /**
     * Reset to zero each time a merchant callback starts, and incremented by the on* receivers for
     * each wrong operator PIN.
     */
    private volatile int operatorPinAttempts;
    /**
     * Passed to startTransactionCommand: 4 for a sale, 20 for a refund and 8 for get card details.
     */
    private volatile int transactionCode;
    /**
     * Sum of reader mode values sent with the start command. Fallback and fallforward paths
     * overwrite it before the transaction restarts.
     */
    private volatile int cardMode;
    /**
     * Set when a card is inserted, tapped or swiped. processOnlineData uses it to decide whether
     * the online result goes back to the reader or into the magstripe path.
     */
    private volatile BBPOSConsts.BBPOSCardStatus cardStatus;
    private ProcessTypeEnum processType;
    /**
     * Set when the reader asks for a chip card. Once set, it suppresses the retry notification
     * that INSERT_SWIPE_TRY_CARD would otherwise send.
     */
    private boolean iccAttempted;
    /**
     * Set by the TRANS_ERROR display message. It chooses the error code when the reader later
     * reports Terminated, and while it is set batch data is ignored.
     */
    private boolean transactionError;

    private Thread actionThread;

    private boolean cardInserted;

    /**
     * Card removal polling state. cardRemovalPolling stops the loop, and lastCardCheckTime records
     * when a check-card reply last carried card data. Zero means polling has been stopped.
     */
    private Thread cardRemovalThread;
    private volatile boolean cardRemovalPolling = false;
    private final Object cardRemovalLock = new Object();
    private volatile long lastCardCheckTime = 0;

    /**
     * Recreated on each port connection, before listening starts, so the unsolicited handlers that
     * write to it always find a waiter.
     */
    private PromptWaiter promptWaiter;

    /**
     * True from the PROCESSING message until PLEASE_WAIT or a new card entry prompt. While it is
     * true, terminate requests are refused outside application selection and batch data is
     * ignored.
     */
    private boolean waitingForCard;
    /**
     * Set when a display command is sent. It is cleared by a display prompt result, a disconnect
     * or terminateTransaction. While it is set, further prompts are skipped silently and
     * displayText and clearText refuse to run.
     */
    private boolean displayBusy;
    /**
     * Used for the timed wait in lockCardInterface. requestTerminateTransaction notifies it so the
     * wait ends early.
     */
    private final Object displayLock = new Object();

    /**
     * Tag IDs handed to buildTagLog whenever ICC tags from online, batch or reversal data are
     * logged.
     */
    protected final static Set<String> knownTags = new HashSet<>(Arrays.asList(
            "0xdf826e",
            "0xdf834f",
            "0xdf8362",
            "0xdf8370",
            "0xdf8367",
            "0xdf837b",
            "0xdf8407",
            "0xdf840d",
            "0xdf840e",
            "0xdf8408",
            "0xdf8409"
    ));

    /**
     * Makes the transaction result and data-to-server handlers mutually exclusive, so one cannot
     * rewrite cardTags or the queue while the other is running.
     */
    private final Object unsolicitedLock = new Object();

    /**
     * Receipt printing context. printReceipt sets it, and handleEndPrintResult reports through it
     * and then clears it.
     */
    PrintResultListener transactionErrors;
    String receiptText;
    PaymentDeviceErrorCode receiptPrintResult;

    /**
     * Blocks the action thread until the reader reports a cardholder prompt result. waitForPrompt
     * first resets promptResult to a null status and then waits. The reply handlers replace
     * promptResult and call signalPrompt. A wake-up from a disconnect or terminate leaves the
     * status null, which callers treat as an abandoned prompt with no error.
     */
    private class PromptWaiter {
        private PromptResult promptResult;

        synchronized PromptResult waitForPrompt() {
            promptResult = new PromptResult(null);
            try {
                // Waits with no timeout, so the caller blocks until some path calls signalPrompt.
                // An interrupt also returns, carrying whatever result is set at that moment.
                wait();
            } catch (InterruptedException e) {
                //Ignore
            }
            return promptResult;
        }

        synchronized void signalPrompt() {
            notifyAll();
        }
    }

    /**
     * Wraps one prompt status. A null status means no reply was received.
     */
    private class PromptResult {
        private BBPOSConsts.BBPOSPromptStatus status;

        PromptResult(BBPOSConsts.BBPOSPromptStatus status) {
            this.status = status;
        }
    }

    /**
     * Forwards port events from the connection to this class. It drops one case: a failed connect
     * on the CHB30 model while state is SwitchingSDK.
     */
    private PortCommsListener connectionListener = new PortCommsListener() {

        @Override
        public void connected(boolean connected) {
            // For example, a false callback from a CHB30 during SwitchingSDK never reaches
            // onPortConnected, so ConnectionFailed is not reported.
            if (deviceStatus != null && deviceStatus.getModel() != null && deviceStatus.getModel().equals("CHB30") && state == State.SwitchingSDK && !connected) {
                // For the CHB30 a port disconnect while switching SDK is ignored
            } else {
                BaseChipDnaDevice.this.onPortConnected(connected);
            }
        }

        @Override
        public void disconnected() {
            BaseChipDnaDevice.this.onPortDisconnected();
        }
    };


    /**
     * On success, resets per-session state, starts the action thread and queues the startup
     * commands. On failure, reports ConnectionFailed and starts nothing.
     */
    private void onPortConnected(boolean connected) {
        Timber.i("Port connected");
        if (connected) {
            // A fresh checklist and fresh error sets per connection, so flags and errors from an
            // earlier session cannot leak into this one.
            checkList = flags = new DeviceCheckList();

            // Reset Error
            errorSet = new HashSet<>();
            pendingErrors = new HashSet<>();
            // Must run before the add below, because startActionThread creates actionQueue.
            startActionThread();
            actionQueue.add(new PinPadAction(ActionType.PinPadConnecting));
        } else {
            notifyDeviceUpdateAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    /**
     * Wakes any blocked prompt and stops the connection, then replaces pending work with a single
     * PinPadDisconnect. ActionThread wakes from take, finds the connection gone, and runs its
     * disconnect handling in its finally block.
     */
    protected void onPortDisconnected() {
        Timber.i("Port disconnected");
        if (promptWaiter != null) promptWaiter.signalPrompt();
        if (connection != null) connection.close();
        actionQueue.clear();
        actionQueue.add(new PinPadAction(ActionType.PinPadDisconnect));
        stopActionThread();
    }

    /**
     * Always uses Bluetooth Low Energy as the connection type.
     */
    BaseChipDnaDevice(String pinPadType, String bluetoothDeviceId, Context context) {
        super(pinPadType, bluetoothDeviceId, context, ConnectionType.BluetoothLowEnergy);
        checkList = flags;
        deviceStatus.setName(pinPadName);
    }

    /**
     * Snapshots read from the reader by retrieveCurrentConfiguration. The update steps compare
     * them with the server configuration to decide what to rewrite.
     */
    private ArrayList<Hashtable<String, String>> capKeys;
    private Hashtable<String, String> lastGlobalSettings;
    private Hashtable<String, String> pendingGlobalSettings;
    /**
     * Taken out of the global settings instead of being sent with them, then passed to every start
     * transaction command.
     */
    private String terminalCapabilities;
    private Hashtable<BBPOSConsts.BBPOSCardData, ArrayList<Integer>> cardData;
    private ArrayList<Application> applications;
    private ArrayList<ICCTag> onlineTags;
    /**
     * Errors that explain a disconnect. handleDisconnect copies them into errorSet and into the
     * deviceStatus disconnect error string, and replaces the set afterwards.
     */
    private Set<AbstractChipDnaMobileErrorCode> pendingErrors;

    /**
     * Only builds the objects. The action thread is created here but started by onPortConnected
     * once the listener reports the port, and Thread.start may run only once, so a new thread is
     * needed for each connect.
     */
    @Override
    protected void connectDevice(BluetoothManager manager, int scanTimeout, int connectTimeout) throws
            PaymentDeviceException {
        Timber.i("Connecting to pin pad");
        this.scanTimeout = scanTimeout;
        // The second argument is the BLE scan time in milliseconds, as the port takes it; it
        // scans for the reader's Bluetooth address, or its name when no address is set.
        this.scanTimeoutSeconds = scanTimeout / 1000;
        actionThread = new Thread(new ActionThread());
        UnsolicitedCallback cb = new UnsolicitedCallback();
        setState(State.Connecting);
        portComms = new BluetoothLePortComms(context, pinPadName, deviceStatus.getBluetoothId(), scanTimeout, manager, connectionListener);
        connection = new TransportBBPOS(portComms, cb);
    }

    /**
     * Runs as PinPadConnecting on the action thread. Both commands must succeed within their
     * timeouts. Otherwise sendCommandAndCheck reports the failure for the Connecting state and
     * throws, so success is never reported.
     */
    private void sendStartupCommands() throws PaymentDeviceException {
        sendCommandAndCheck(BBPOSDriver.BBPOSCommandTypeInitSession(), 10000);
        sendCommandAndCheck(BBPOSDriver.BBPOSCommandTypeInitBluetooth(), 10000);
        notifyDeviceUpdateAsync(true, null);
    }

    /**
     * The queue must exist before the thread starts, because run takes from it immediately. The
     * prompt waiter is created before listening begins, so unsolicited replies always have a
     * waiter to write to.
     */
    private void startActionThread() {
        actionQueue = new LinkedBlockingQueue<>();
        actionThread.start();
        promptWaiter = new PromptWaiter();
        try {
            connection.openPort();
        } catch (PaymentDeviceException e) {
            Timber.w(e);
            notifyDeviceUpdateAsync(false, e.errorCode);
            return;
        }
        connection.startReadThread();
        connection.startWriteThread();
    }

    /**
     * PinPadCheck routes any command error to notifyDeviceInfo instead of the connection result.
     */
    @Override
    protected void readPinPadInfo() {
        setState(State.PinPadCheck);
        actionQueue.add(new PinPadAction(ActionType.PinPadRetrievingDeviceInfo));
    }

    /**
     * Retrieves current tag details from pin pad
     */
    protected void retrieveDeviceInfo() throws PaymentDeviceException {
        deviceInfo = BBPOSResponses.processGetInformationResponse(
            sendCommandAndCheck(BBPOSDriver.BBPOSCommandRequestDeviceInfo(), 10000).getTags()
        );
        deviceStatus.setMake("BBPOS");
        deviceStatus.setSerialNumber(deviceInfo.get("d3"));
        deviceStatus.setDeviceId(deviceInfo.get("d3"));
        deviceStatus.setFirmwareVersion(deviceInfo.get("d7"));
        deviceStatus.setModel(deviceInfo.get("df826e"));
        setDeviceStatus(deviceInfo);
        onPinPadInfoReady(true, null);
        Timber.i("Device info:\n%s", deviceInfo.toString());
    }

    /**
     * The device time comes from the phone clock at this moment, not from the reader.
     */
    void setDeviceStatus(Hashtable<String, String> deviceInfo) {
        // Must run before the charging status line, because batteryChargingStatus reads the
        // percentage back from deviceStatus.
        deviceStatus.setBatteryChargePercentage(parseBatteryPercentage(deviceInfo.get("df8237")));
        deviceStatus.setBatteryChargingStatus(batteryChargingStatus(deviceInfo.get("da")));
        deviceStatus.setDeviceTime(TransactionUtils.formatDate(new Date()));
        deviceStatus.setDeviceTimeFormat("dd/MM/yyyy HH:mm:ss");
    }

    /**
     * A missing tag gives null, which Integer.parseInt also rejects with NumberFormatException.
     * For example, "85" gives 85, while null or "8x" gives -1.
     */
    static int parseBatteryPercentage(String valueStr) {
        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException ex) {
            Timber.w("Battery percentage (tag %s) missing or non-numeric: %s. Reporting unknown (-1).",
                "df8237",
                valueStr
            );
            return -1;
        }
    }

    /**
     * Only "00" and "01" are recognised, and at exactly 100 percent both read "Fully Charged". Any
     * other code returns an empty string, the same as a missing tag.
     */
    String batteryChargingStatus(String status) {
        String chargingStatus = "";
        if (status == null) {
            Timber.w("Battery charging status (tag %s) missing. Reporting unknown.",
                "da"
            );
            return chargingStatus;
        }
        switch (status) {
            case "00":
                if (deviceStatus.getBatteryChargePercentage() == 100) {
                    chargingStatus = "Fully Charged";
                } else {
                    chargingStatus = "Not Charging";
                }
                break;
            case "01":
                if (deviceStatus.getBatteryChargePercentage() == 100) {
                    chargingStatus = "Fully Charged";
                } else {
                    chargingStatus = "Charging";
                }
                break;
        }
        return chargingStatus;
    }

    /**
     * Sets the terminal properties from the Pin Pad feature flags.
     */
    protected void setTerminalProperties() {
        Timber.i("Setting Pin Pad terminal properties");
        applyPinPadFeatures();
        terminalProperties.setMake(deviceStatus.getMake());
        terminalProperties.setModel(deviceStatus.getModel());
        terminalProperties.setPrinter(getDeviceCapabilities().printer);
        terminalProperties.setScreen(getDeviceCapabilities().screen);
        terminalProperties.setDigitalSignature(getDeviceCapabilities().digitalSignature);
        terminalProperties.setOnDeviceTipping(getDeviceCapabilities().onDeviceTipping);
    }

    /**
     * Applies the default features for the pin pad device.
     */
    protected void applyPinPadFeatures() {
        Timber.i("Setting Pin Pad features");
        if (deviceStatus.getModel() != null
                && deviceStatus.getModel().length() >= 4
                && deviceStatus.getModel().substring(0, 4).equalsIgnoreCase("CHB2")) {
            getDeviceCapabilities().printer = false;
            getDeviceCapabilities().screen = false;
            getDeviceCapabilities().digitalSignature = false;
            getDeviceCapabilities().onDeviceTipping = false;
            getDeviceCapabilities().keypad = false;
        }
    }

    /**
     * Called when the app or an error path wants the link closed. Polling stops, blocked prompts
     * wake, and ActionThread gets a PinPadDisconnect to end on. The null checks allow this to run
     * before a connection or queue exists.
     */
    @Override
    void disconnect() {
        stopCardRemovalPolling();
        if (promptWaiter != null) promptWaiter.signalPrompt();
        if (connection != null) connection.close();
        if (actionQueue != null) {
            actionQueue.clear();
            actionQueue.add(new PinPadAction(ActionType.PinPadDisconnect));
        }
        onDisconnected();
    }

    /**
     * Same teardown as disconnect but without calling onDisconnected. The CHB30
     * firmware branch of ActionThread uses it.
     */
    void abortAndDisconnect() {
        stopCardRemovalPolling();
        if (promptWaiter != null) promptWaiter.signalPrompt();
        if (connection != null) connection.close();
        if (actionQueue != null) {
            actionQueue.clear();
            actionQueue.add(new PinPadAction(ActionType.PinPadDisconnect));
        }
    }

    @Override
    boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Runs from ActionThread's finally block when the link drops outside the callback and firmware
     * special cases. Errors already pending take precedence. Otherwise PinpadConnectionClosed is
     * recorded in both sets.
     */
    private void handleDisconnect() {
        Timber.i("Handling disconnect");
        if (!pendingErrors.isEmpty()) {
            errorSet.addAll(pendingErrors);
        } else {
            pendingErrors.add(TransactionErrorCode.PinpadConnectionClosed);
            errorSet.add(TransactionErrorCode.PinpadConnectionClosed);
        }
        // A receipt being printed is reported as failed with PinpadConnectionClosed.
        if (state == State.PrintingReceipt) {
            if (transactionErrors != null) {
                transactionErrors.onPrintResult(false, TransactionErrorCode.PinpadConnectionClosed);
            }
        }
        // && binds tighter than ||, so the last clause reads: cardTags empty or null, and
        // previousTags non-empty. The effect is that tags saved before a contactless fallforward
        // are put back so the void or decline below can use them.
        if (state == State.CardEntry || (state == State.ProcessingTransaction && !previousTags.isEmpty())
                || (cardTags == null || cardTags.isEmpty()) && previousTags != null && !previousTags.isEmpty()) {
            cardTags = previousTags;
            interfaceType = previousInterfaceType;
        }
        // A get-card-details request always ends in a failure notification. For a transaction in
        // progress, the outcome is a void if it was approved online, a decline if card data
        // exists, and a plain failure otherwise.
        if (flags.getCardDetails) {
            notifyCardDetails(null, null, null, false, errorSet);
        } else if (state != State.Idle &&
                   state != State.Connecting && state != State.Configuring && state != State.PinPadCheck && state != State.PrintingReceipt && state != State.Firmware) {
            if ((cardTags != null && !cardTags.isEmpty())|| trackData != null) {
                if (isApprovedOnline()) {
                    voidTransaction();
                } else {
                    declineTransaction();
                }
            } else {
                notifyErrors(errorSet);
            }
        }
        // Joins the codes with a trailing comma. Two codes X and Y give "X,Y,".
        StringBuilder sb = new StringBuilder();
        for (AbstractChipDnaMobileErrorCode errorCode : pendingErrors) {
            sb.append(errorCode.getErrorString());
            sb.append(",");
        }
        deviceStatus.setDisconnectErrors(sb.toString());
        displayBusy = false;
        onDisconnected();
        // Replaced only after onDisconnected, so the listeners it calls still see this
        // disconnect's errors.
        pendingErrors = new HashSet<>();
    }

    /**
     * Logs every state except SwitchingSDK, which falls to the default case without a log line.
     */
    protected void setState(State state) {
        this.state = state;
        switch (state) {
            case Idle:
                Timber.i("Set State: Idle");
                break;
            case Connecting:
                Timber.i("Set State: Connecting");
                break;
            case Configuring:
                Timber.i("Set State: Configuring");
                break;
            case Firmware:
                Timber.i("Set State: Firmware");
                break;
            case PinPadCheck:
                Timber.i("Set State: PinPadCheck");
                break;
            case StartingTransaction:
                Timber.i("Set State: Starting Transaction");
                break;
            case CardEntry:
                Timber.i("Set State: Card Entry");
                break;
            case OverrideFallforward:
                Timber.i("Set State: Override Fallforward");
                break;
            case CheckCard:
                Timber.i("Set State: Check Card");
                break;
            case ProcessingTransaction:
                Timber.i("Set State: Processing Transaction");
                break;
            case ApplicationSelection:
                Timber.i("Set State: Application Selection");
                break;
            case Callback:
                Timber.i("Set State: Callback");
                break;
            case Fallforward:
                Timber.i("Set State: Fallforward");
                break;
            case OnlineAuth:
                Timber.i("Set State: Online Auth");
                break;
            case DataToServer:
                Timber.i("Set State: Data To Server");
                break;
            case SignatureCapture:
                Timber.i("Set State: Signature Capture");
                break;
            case Gratuity:
                Timber.i("Set State: Gratuity");
                break;
            case AmountConfirmation:
                Timber.i("Set State: Amount Confirmation");
                break;
            case AccountSelection:
                Timber.i("Set State: Account Selection");
                break;
            case OnlinePin:
                Timber.i("Set State: Online PIN");
                break;
            case EMVPinEntry:
                Timber.i("Set State: EMV PIN Entry");
                break;
            case PrintingReceipt:
                Timber.i("Set State: Printing Receipt");
                break;
            default:
                break;
        }
    }

    /**
     * Gets the configuration details from the server and applies them.
     *
     * @throws ConfigurationException if the device is not connected.
     */
    @Override
    protected void startConfigurationUpdate(boolean restart, boolean stopRetrieval) throws ConfigurationException {
        Timber.i("Configuring");
        if (!isConnected()) {
            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
        }
        setState(State.Configuring);

        terminalConfig = properties.getTerminalConfiguration();
        capKeys = new ArrayList<>();
        lastGlobalSettings = new Hashtable<>();

        pendingConfigurationResult = null;
        // Firmware is tested first. When both files differ, PinPadSoftwareUpdate is queued with
        // both keys, and runSoftwareUpdate handles them in list order.
        if (isFirmwareUpdateRequired()) {
            ArrayList<String> keys = getSoftwareFilesToUpdate();
            actionQueue.add(new PinPadAction(ActionType.PinPadSoftwareUpdate,
                    keys));
        } else if (isFirmwareConfigUpdateRequired()) {
            ArrayList<String> keys = getSoftwareFilesToUpdate();
            actionQueue.add(new PinPadAction(ActionType.PinPadSoftwareConfigUpdate,
                    keys));
        } else {
            actionQueue.add(new PinPadAction(ActionType.PinPadCheckConfiguration));
        }
    }

    /**
     * @return true if a firmware file has been set and it is different to the current version
     */
    private boolean isFirmwareUpdateRequired() {
        Timber.i("Firmware update required");
        return !getSoftwareFilesToUpdate().isEmpty()
                && getDeviceCapabilities().firmwareUpdate
                && getSoftwareFilesToUpdate().contains("BBPOSSoftware_Firmware");
    }

    /**
     * @return true if a firmware config file has been set and it is different to the current version
     */
    private boolean isFirmwareConfigUpdateRequired() {
        Timber.i("Firmware config update required");
        return !getSoftwareFilesToUpdate().isEmpty()
                && getDeviceCapabilities().firmwareUpdate
                && getSoftwareFilesToUpdate().contains("BBPOSSoftware_FirmwareConfig");
    }

    /**
     * Retrieves the software files whose version doesn't match the version on the device
     *
     * @return List of software files to update
     */
    private ArrayList<String> getSoftwareFilesToUpdate() {
        Timber.i("Getting software files to update");
        ArrayList<String> keys = new ArrayList<>();
        HashMap<String, String> latestSoftwareFileVersions = properties.getFileVersions(ChipDnaMobileProperties.FileCategory.Software);
        if (((latestSoftwareFileVersions.get("BBPOSSoftware_FirmwareConfig") != null
                && latestSoftwareFileVersions.get("BBPOSSoftware_FirmwareConfig").length() > 0)
                && !latestSoftwareFileVersions.get("BBPOSSoftware_FirmwareConfig").equals(deviceInfo.get("df5e")))) {
            keys.add("BBPOSSoftware_FirmwareConfig");
        }
        if (((latestSoftwareFileVersions.get("BBPOSSoftware_Firmware") != null
                && latestSoftwareFileVersions.get("BBPOSSoftware_Firmware").length() > 0)
                && !latestSoftwareFileVersions.get("BBPOSSoftware_Firmware").equals(deviceInfo.get("d7")))) {
            keys.add("BBPOSSoftware_Firmware");
        }
        return keys;
    }

    /**
     * Runs the software update for the given files
     *
     * @throws PaymentDeviceException If there is no connection or there is an error during firmware update
     */
    protected void updateFirmware(ArrayList<String> fileKeyList, boolean firmwareConfigUpdate) throws PaymentDeviceException {
        notifyFirmwareUpdating(firmwareConfigUpdate);
        setState(State.Firmware);
        Timber.i("Starting BBPOS Software Update");
        Timber.i("Firmware files to update\n%s", fileKeyList.toString());
        HashMap<String, String> tmsKeys = null;
        TmsPointOfInteraction tmsPointOfInteraction;
        byte[] firmwareFileBytes;
        BBPOSFirmwarePackage firmwareFile = null;

        // The d8 hex value from device info is turned into bytes and Base64 encoded to identify
        // the reader to TMS. This is done once for all files.
        tmsPointOfInteraction = new TmsPointOfInteraction(properties.getPoiInformation(),
                Base64.encodeBytes(Tlv.hexToBytes(deviceInfo.get("d8"))), null);

        for (String identifier : fileKeyList) {
            Timber.i("Updating firmware file [identifier=%s]", identifier);
            firmwareFileBytes = properties.getFileData(identifier, ChipDnaMobileProperties.FileCategory.Software, null);

            try {
                BBPOSIntelHexParser parser = new BBPOSIntelHexParser(firmwareFileBytes);
                firmwareFile = parser.parse();
                if (!validateFirmwareFile(firmwareFile)) {
                    actionQueue.clear();
                    notifyConfigurationResult(false, ConfigurationErrorCode.FirmwareFileDataMissing);
                    return;
                }
            } catch (ConfigurationException e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, e.getErrorCode());
                return;
            } catch (Exception e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, ConfigurationErrorCode.FirmwareFileParsingFailed);
                return;
            }
            try {
                // Session keys are fetched again for every file and checked before any firmware
                // command is sent.
                tmsKeys = new TmsManager().performFekRequest(properties, tmsPointOfInteraction);
                BBPOSUtils.validateFeks(tmsKeys);
            } catch (ConfigurationException e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, e.getErrorCode());
                return;
            } catch (TmsUpdateException e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, e.getErrorCode());
                return;
            } catch (Exception e) {
                Timber.w( e);
                actionQueue.clear();
                notifyConfigurationResult(false, ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
                return;
            }
            // Read from the file's DataType tag. Its second byte later decides whether the reader
            // must reboot.
            byte[] firmwareType = firmwareFile.getTlvData().get(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getValue());

            // The reader receives these steps in a fixed order. Firmware mode on, then the header,
            // then session key 01 and key 02, each as its encrypted form plus a three-byte check
            // value, then the data type.
            sendCommandAndCheck(BBPOSDriver.setAcquirerMode(1), 3000);
            sendCommandAndCheck(BBPOSDriver.setIntelHexFileProperties(firmwareFile.getTlvData()), 3000);

            byte[] sessionKey01 = Tlv.hexToBytes(tmsKeys.get("SessionKey01"));
            byte[] sessionKeyEncrypted01 = Tlv.hexToBytes(tmsKeys.get("SessionKeyEncrypted01"));
            byte[] sessionKey02 = Tlv.hexToBytes(tmsKeys.get("SessionKey02"));
            byte[] sessionKeyEncrypted02 = Tlv.hexToBytes(tmsKeys.get("SessionKeyEncrypted02"));

            sendCommandAndCheck(BBPOSDriver.setKey(sessionKeyEncrypted01, computeKeyCheckValue(sessionKey01), BBPOSConsts.SESSION_KEY_SLOT_1), 3000);

            sendCommandAndCheck(BBPOSDriver.setKey(sessionKeyEncrypted02, computeKeyCheckValue(sessionKey02), BBPOSConsts.SESSION_KEY_SLOT_2), 3000);

            sendCommandAndCheck(BBPOSDriver.eraseMemory(firmwareType), 3000);

            // Key 01 encrypts the whole image in CBC mode and key 02 produces the MACs. The MAC
            // over the full ciphertext becomes the metadata of the final firmware block.
            byte[] encryptedData = EncryptionUtils.des3EncryptData(firmwareFile.getFileData(), sessionKey01, "CBC");
            byte[] header = EncryptionUtils.createIso9797Alg3Mac(encryptedData, sessionKey02);

            int count = 0;

            // Sends 512-byte chunks, each with its own MAC and its byte offset as eight hex
            // digits. For a 1300-byte ciphertext, chunks go at offsets "00000000" and "00000200",
            // and the 276-byte tail follows at "00000400".
            while(encryptedData.length >= 512){
                byte[] firmwareData = Arrays.copyOfRange(encryptedData, 0, 512);
                encryptedData = Arrays.copyOfRange(encryptedData, 512, encryptedData.length);
                byte[] firmwareDataMac = EncryptionUtils.createIso9797Alg3Mac(firmwareData, sessionKey02);
                sendCommandAndCheck(
                    BBPOSDriver.downloadData(
                        firmwareType,
                        Tlv.hexToBytes(String.format("%1$8s", Integer.toHexString(count)).replace(' ', '0')),
                        firmwareData,
                        firmwareDataMac
                    ),
                    3000
                );
                // count holds the running byte offset, and after the tail it equals the total
                // ciphertext length.
                count += firmwareData.length;
            }

            // A ciphertext that is an exact multiple of 512 leaves nothing here, so no empty chunk
            // is sent.
            if (encryptedData.length > 0){
                byte[] firmwareData = Arrays.copyOfRange(encryptedData, 0, encryptedData.length);
                byte[] firmwareDataMac = EncryptionUtils.createIso9797Alg3Mac(firmwareData, sessionKey02);
                sendCommandAndCheck(
                    BBPOSDriver.downloadData(
                        firmwareType,
                        Tlv.hexToBytes(String.format("%1$8s", Integer.toHexString(count)).replace(' ', '0')),
                        firmwareData,
                        firmwareDataMac
                    ),
                    3000
                );
                count += firmwareData.length;
            }

            byte[] metaDataMAC = new byte[0];

            byte[] firmwareBlock;
            try {
                // The block contains the type, the total length and the whole-image MAC. Only a
                // stream write failure can land in the catch, and it is reported as an unexpected
                // error.
                firmwareBlock = buildFirmwareBlock(firmwareType, count, header);
            } catch (IOException e){
                Timber.wtf(e);
                actionQueue.clear();
                notifyConfigurationResult(false, ChipDnaMobileErrorCode.UnexpectedChipDnaError);
                return;
            }

            byte[] firmwareBlockMac = EncryptionUtils.createIso9797Alg3Mac(firmwareBlock, sessionKey02);
            // The end command carries the final offset, the block MAC and the file checksum. Its
            // timeout is a hundred times the 3000 used for each chunk.
            sendCommandAndCheck(
                 BBPOSDriver.signData(
                     firmwareType,
                     Tlv.hexToBytes(String.format("%1$8s", Integer.toHexString(count)).replace(' ', '0')),
                     firmwareBlockMac,
                     firmwareFile.getLinearAddress()
                 ),
                 300000
            );
            // When the second type byte is 4, the reader needs a reboot. The link is closed and
            // the method returns, skipping any remaining files and the configuration check.
            if (firmwareType[1] == 4) {
                Timber.i("Firmware Update Complete. Reboot is required.");
                notifyRebooting(true);
                disconnect();
                return;
            }
            Timber.i("Firmware Update Complete.");
            // Otherwise firmware mode is left and device info is re-read so d7 and df5e show the
            // new versions. The configuration check is queued once, after the last file.
            sendCommandAndCheck(BBPOSDriver.setAcquirerMode(0), 3000);
            retrieveDeviceInfo();
        }
        actionQueue.add(new PinPadAction(ActionType.PinPadCheckConfiguration));
    }

    /**
     * Layout: two zero bytes, the type bytes, the length as four big-endian bytes (ByteBuffer's
     * default order), then the metadata. A length of 1300 is written as 00 00 05 14.
     */
    private byte[] buildFirmwareBlock(byte[] firmwareType, int totalFirmwareLength, byte[] metaData) throws IOException {
        ByteArrayOutputStream firmwareBlock = new ByteArrayOutputStream();
        firmwareBlock.write(new byte[] {0x00,0x00});
        firmwareBlock.write(firmwareType);
        firmwareBlock.write(ByteBuffer.allocate(4).putInt(totalFirmwareLength).array());
        firmwareBlock.write(metaData);
        return firmwareBlock.toByteArray();
    }

    /**
     * Encrypts eight zero bytes under the key in ECB mode and keeps the first three bytes as the
     * check value sent with each session key.
     */
    private byte[] computeKeyCheckValue(byte[] key) {
        return Arrays.copyOfRange(
            EncryptionUtils.des3EncryptData(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, key, "ECB"),
            0,
            3
        );
    }

    /**
     * Checks if the pin pad has the configuration details that are set on the backend.
     * If the details do not match it queues the update of the details on the pin pad.
     *
     * @throws PaymentDeviceException If there is no connection or there is an error during configuration
     */
    private void retrieveCurrentConfiguration() throws PaymentDeviceException {
        Timber.i("Retrieving current configuration");

        displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.CheckingConfiguration.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
        // If either df07 or df06 is missing from device info, the result is KeysNotLoaded and
        // nothing is compared.
        if (!deviceInfo.containsKey("df07") || !deviceInfo.containsKey("df06")) {
            displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
            notifyConfigurationResult(false, ConfigurationErrorCode.KeysNotLoaded);
            return;
        }
        if (!BBPOSUtils.isConfigValid(terminalConfig)) {
            displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
            notifyConfigurationResult(false, ConfigurationErrorCode.TerminalConfigurationFormatError);
            return;
        }
        newApplications = new ArrayList<>();
        applicationsToUpdate = new ArrayList<>();
        applicationsToReindex = new ArrayList<>();
        ArrayList<TerminalConfigurationApplication> applicationKeys = new ArrayList<>();
        // Application keys are gathered from every config, so duplicates are possible.
        for (Config config : terminalConfig.configurations) {
            applicationKeys.addAll(config.getApplications());
        }
        // Builds the server's applications and overlays the application-level global settings onto
        // each one before comparing.
        ArrayList<TerminalConfigurationApplication> applications = applyTerminalConfigValues(
            BBPOSUtils.mergeContactAndContactlessApplications(
                BBPOSUtils.getSupportedApplications(
                    applicationKeys,
                    properties
                )
            )
        );

        currentApplications = loadCurrentApplications();

        // Any application whose AID is not yet on the reader is scheduled to be added.
        for (TerminalConfigurationApplication app : applications) {
            if (!ChipDnaMobileUtils.containsAid(new ArrayList<TerminalConfigurationApplication>(currentApplications.values()), app.getIdentifier())) {
                newApplications.add(app);
            }
        }

        // For each reader application: if its AID is still configured, its current tags are read
        // using the configured tag list. If those tags no longer match, the configured version is
        // queued for re-adding in the same slot. If the AID is gone, the reader's own copy is
        // queued for applicationsToUpdate.
        for (Map.Entry<String, TerminalConfigurationApplication> app : currentApplications.entrySet()) {
            if (ChipDnaMobileUtils.containsAid(applications, app.getValue().getIdentifier())) {
                for (TerminalConfigurationApplication application : applications) {
                    if (application.getIdentifier().equalsIgnoreCase(app.getValue().getIdentifier())) {
                        String command = BBPOSUtils.getApplicationTagsAsString(application.getTags());
                        TransportResponse response = sendCommandAndCheck(BBPOSDriver.requestEMVSetting(app.getKey(), command), 3000);
                        HashMap<String, String> tags = new HashMap<>(BBPOSResponses.processRequestEMVSetting(response.getTags()));
                        app.getValue().setTags(tags);

                        if (!ChipDnaMobileUtils.containsApplication(applications, app.getValue())) {
                            applicationsToReindex.add(application);
                        }
                        break;
                    }
                }
            } else {
                applicationsToUpdate.add(app.getValue());
            }
        }

        // Baselines that updateCapKeys and updateGlobalSettings compare against in the next
        // action.
        capKeys = fetchApplicationTags();
        lastGlobalSettings = fetchGlobalSettings();

        actionQueue.add(new PinPadAction(ActionType.PinPadConfiguring));
    }

    /**
     * Sends the list command again while the reply is missing or at most 11 raw bytes, up to three
     * sends. For example, two 11-byte replies followed by a 40-byte reply uses the third reply,
     * and three short replies also leave the third in place.
     */
    private HashMap<String, TerminalConfigurationApplication> loadCurrentApplications() throws PaymentDeviceException {
        //Request application data
        int retries = 0;
        TransportResponse response = null;
        while ((response == null || response.getRawData().size() <= 11) && retries < 3){
            response = sendCommandAndCheck(BBPOSDriver.requestEMVReportList(), 10000);
            retries++;
        }
        // sendCommandAndCheck returns a response that still carries an error only in the
        // Configuring state, for one particular 11-byte reply. This branch therefore fires when
        // that reply persists through all three attempts.
        if (response.getError() != null) {
            displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
            notifyConfigurationResult(false, (AbstractChipDnaMobileErrorCode)response.getError());
            disconnect();
            throw new PaymentDeviceException(response.getError());
        }
        return BBPOSResponses.processEMVReportListResult(response.getTags());
    }

    /**
     * Reads the two CAP key lists selected by "00" and "19". Each list is the value of the second
     * TLV entry, so a reply with one entry or none contributes nothing.
     */
    private ArrayList<Hashtable<String, String>> fetchApplicationTags() throws PaymentDeviceException {
        ArrayList<Hashtable<String, String>> capKeys = new ArrayList<>();
        TransportResponse response = sendCommandAndCheck(BBPOSDriver.requestCAPKList("00"), 10000);
        if (response.getTags().size() > 1) {
            capKeys.addAll(BBPOSResponses.processCAPKList(response.getTags().get(1).getValue()));
        }
        response = sendCommandAndCheck(BBPOSDriver.requestCAPKList("19"), 10000);
        if (response.getTags().size() > 1) {
            capKeys.addAll(BBPOSResponses.processCAPKList(response.getTags().get(1).getValue()));
        }
        return capKeys;
    }

    /**
     * Reads the global tag set together with the extra tags in a single read.
     */
    private Hashtable<String, String> fetchGlobalSettings() throws PaymentDeviceException {
        TransportResponse response = sendCommandAndCheck(BBPOSDriver.requestEMVSetting(null, BBPOSConsts.GLOBAL_SETTINGS_TAGS + BBPOSConsts.GLOBAL_SETTINGS_EXTRA_TAGS), 3000);
        return new Hashtable<>(BBPOSResponses.processRequestEMVSetting(response.getTags()));
    }

    /**
     * Runs as PinPadRetrievingDeviceInfo. It re-reads device info, re-applies the terminal
     * properties, then returns to Idle.
     */
    private void reloadDeviceInfo() throws PaymentDeviceException {
        retrieveDeviceInfo();
        setTerminalProperties();
        setState(State.Idle);
    }

    /**
     * Configures the device with the new configuration
     *
     * @throws PaymentDeviceException If there is no connection or there is an error during configuration
     */
    private void updateConfiguration() throws PaymentDeviceException {
        Timber.i("Updating configuration");
        notifyConfigurationUpdatingMessage();
        displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.UpdatingConfiguration.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
        pendingGlobalSettings = new Hashtable<>();

        updateGlobalSettings();
        updateTerminalApplications();
        updateCapKeys();

        setState(State.Idle);
        displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.ConfigureComplete.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
        notifyConfigurationResult(true, (AbstractChipDnaMobileErrorCode) null);
    }

    /**
     * Applies the global values that are set for the device.
     *
     * @param applications List of configured applications
     * @return List of configured application details
     */
    private ArrayList<TerminalConfigurationApplication> applyTerminalConfigValues(ArrayList<TerminalConfigurationApplication> applications) {
        Hashtable<String, String> globalSettings = terminalConfig.defaultTerminalSettings;
        for (String key : globalSettings.keySet()) {
            if (BBPOSConsts.APPLICATION_CONFIG_TAGS.contains(key.toLowerCase())) {
                for (TerminalConfigurationApplication app : applications) {
                    if (key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TerminalFloorLimit.getValue())) {
                        app.addTag(key.toLowerCase(), String.format("%1$8s", globalSettings.get(key)).replace(' ', '0'));
                    } else {
                        app.addTag(key.toLowerCase(), globalSettings.get(key));
                    }
                }
            }
        }
        return applications;
    }

    /**
     * Updates the global configuration values of the device
     *
     * @throws PaymentDeviceException If there is no connection or there is an error during configuration
     */
    private void updateGlobalSettings() throws PaymentDeviceException {
        Timber.i("Updating terminal global settings");
        pendingGlobalSettings = new Hashtable<>(terminalConfig.defaultTerminalSettings);
        Hashtable<String, String> globalSettings = new Hashtable<>();
        for (String setting : pendingGlobalSettings.keySet()) {
            // Terminal capabilities are held back for the start transaction command and never
            // written as a global setting.
            if (setting.equalsIgnoreCase(BBPOSConsts.BBPOSTag.TerminalCapabilities.getValue())) {
                terminalCapabilities = pendingGlobalSettings.get(setting);
            } else if (BBPOSConsts.GLOBAL_CONFIG_TAGS.contains(setting.toLowerCase())) {
                globalSettings.put(setting.toLowerCase(), pendingGlobalSettings.get(setting));
            }
        }
        Currency currency = properties.getCurrency();
        // The numeric currency code is padded to four digits ("123" becomes "0123"), the exponent
        // to two ("2" becomes "02"), and the country code to four.
        globalSettings.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalCurrencyCode.getValue(), ChipDnaMobileUtils.padLeft(currency.getNumericCode(), '0', 4));
        globalSettings.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalCurrencyExponent.getValue(), ChipDnaMobileUtils.padLeft(String.valueOf(currency.getExponent()), '0', 2));
        globalSettings.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalCountryCode.getValue(), String.format("%1$4s", properties.getCountryCode()).replace(' ', '0'));
        globalSettings.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalMerchantNameAndLocation.getValue(), Tlv.bytesToHex(Tlv.toIntegerList(properties.getMerchantNameAddress().getBytes()), properties.getMerchantNameAddress().length()).toLowerCase());
        globalSettings.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalIdentification.getValue(), Tlv.bytesToHex(Tlv.toIntegerList(properties.getCardEaseTerminalId().getBytes()), properties.getCardEaseTerminalId().length()));
        // The merchant identifier is always thirty '0' characters.
        globalSettings.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalMerchantIdentifier.getValue(), String.format("%1$30s", "0").replace(' ', '0'));

        ArrayList<TerminalConfigurationApplication> applicationKeys = new ArrayList<>();
        for (Config config : terminalConfig.configurations) {
            applicationKeys.addAll(config.getApplications());
        }
        // Application default tags only fill keys the server settings did not already provide.
        Hashtable<String, String> defaultAppTags = BBPOSUtils.getMastercardGlobalTagsPerAid(applicationKeys);
        for (String key : defaultAppTags.keySet()) {
            if (!globalSettings.containsKey(key)) {
                globalSettings.put(key, defaultAppTags.get(key));
            }
        }
        // Keys the reader has but this set lacks are overwritten with 'f' characters of the same
        // length. A six-character old value becomes "ffffff".
        if (!globalSettings.equals(lastGlobalSettings)) {
            for (String key : lastGlobalSettings.keySet()) {
                if (!globalSettings.containsKey(key)) {
                    String blank = String.format("%1$-" + lastGlobalSettings.get(key).length() + "s", "").replace(' ', 'f');
                    globalSettings.put(key.toLowerCase(), blank);
                }
            }
            sendCommandAndCheck(BBPOSDriver.requestSetEMVSetting(globalSettings), 10000);
        }
    }

    /**
     * Refreshes the configured applications
     *
     * @throws PaymentDeviceException If there is no connection or there is an error during configuration
     */
    private void updateTerminalApplications() throws PaymentDeviceException {
        Timber.i("Updating terminal applications");
        // Used slots are only computed when there are new applications to place. Shared
        // applications and those in applicationsToUpdate never count as used.
        boolean[] usedSlots = new boolean[14];
        if (!newApplications.isEmpty()) {
            for (Map.Entry<String, TerminalConfigurationApplication> application : currentApplications.entrySet()) {
                if (!BBPOSUtils.isSharedApplication(application.getValue().getIdentifier()) && !applicationsToUpdate.contains(application.getValue())) {
                    // Reader keys are hex, so "0a" marks slot 10. A key of 14 or more is outside
                    // the 14-slot array.
                    usedSlots[Integer.valueOf(application.getKey(), 16)] = true;
                }
            }
        }
        for (TerminalConfigurationApplication app : applicationsToUpdate) {
            for (Map.Entry<String, TerminalConfigurationApplication> existingApp : currentApplications.entrySet()) {
                if (existingApp.getValue().getIdentifier().equalsIgnoreCase(app.getIdentifier())) {
                    // Slot "03" gives priority 4, which is sent as "00000004".
                    int priority = Integer.valueOf(existingApp.getKey(), 16) + 1;
                    app.addTag(
                            BBPOSConsts.BBPOSTag.AppIndex.getValue(),
                            String.format("%1$8s", Integer.toHexString(priority)).replace(' ', '0')
                    );
                    sendCommandAndCheck(BBPOSDriver.requestAIDRemoval(app), 5000);
                }
            }
        }
        for (TerminalConfigurationApplication app : newApplications) {
            // Each new application takes the first free slot, marked used straight away. If all 14
            // are taken the application is skipped without an error.
            for (int i = 0; i < usedSlots.length; i++) {
                if (!usedSlots[i]) {
                    app.addTag(
                            BBPOSConsts.BBPOSTag.AppIndex.getValue(),
                            String.format("%08x", i + 1)
                    );
                    sendCommandAndCheck(BBPOSDriver.requestAIDAddition(app), 5000);
                    usedSlots[i] = true;
                    break;
                }
            }
        }

        // Re-indexed applications are sent with the add command, not the update command, keeping
        // the slot the reader reported.
        for (TerminalConfigurationApplication app : applicationsToReindex) {
            for (Map.Entry<String, TerminalConfigurationApplication> entry : currentApplications.entrySet()) {
                if (entry.getValue().getIdentifier().equalsIgnoreCase(app.getIdentifier())) {
                    int priority = Integer.valueOf(entry.getKey(), 16) + 1;
                    app.addTag(BBPOSConsts.BBPOSTag.AppIndex.getValue(), String.format("%1$8s", Integer.toHexString(priority)).replace(' ', '0'));
                    sendCommandAndCheck(BBPOSDriver.requestAIDAddition(app), 5000);
                }
            }
        }
    }

    /**
     * Refreshes CA public keys for configured applications
     *
     * @throws PaymentDeviceException If there is no connection or there is an error during configuration
     */
    private void updateCapKeys() throws PaymentDeviceException {
        Timber.i("Updating terminal cap keys");
        ArrayList<TerminalConfigurationApplication> applicationKeys = new ArrayList<>();
        for (Config config : terminalConfig.configurations) {
            applicationKeys.addAll(config.getApplications());
        }
        ArrayList<TerminalConfigurationApplication> configuredSchemes = BBPOSUtils.getSupportedApplications(applicationKeys, properties);
        ArrayList<Hashtable<String, String>> configuredKeys = BBPOSUtils.processKeysForLoad(properties.getTerminalCAPublicKeys().getAllCAPublicKeys(), configuredSchemes);
        ArrayList<Hashtable<String, String>> keysToAdd = new ArrayList<>(configuredKeys);
        ArrayList<Hashtable<String, String>> keysToUpdate = new ArrayList<>();

        // All 50 slots start free, and only reader keys that match a configured key are marked
        // taken.
        boolean[] unusedKeySlots = new boolean[50];
        for (int i = 0; i < unusedKeySlots.length; i++) {
            unusedKeySlots[i] = true;
        }

        // keyInUse stays true when no configured key matches the reader key, and in that case the
        // slot is overwritten below.
        for (Hashtable<String, String> existingKey : capKeys) {
            boolean keyInUse = true;
            for (Hashtable<String, String> newKey : configuredKeys) {
                // A match needs the same RID (case-insensitive) and the configured index
                // zero-padded to eight characters, so "0a" is compared as "0000000a".
                if (newKey.get(BBPOSConsts.BBPOSTag.RID.getValue()).equalsIgnoreCase(existingKey.get(BBPOSConsts.BBPOSTag.RID.getValue()))
                        && String.format("%1$8s", newKey.get(BBPOSConsts.BBPOSTag.CAPKeyIndex.getValue())).replace(' ', '0').equalsIgnoreCase(existingKey.get(BBPOSConsts.BBPOSTag.CAPKeyIndex.getValue()))) {
                    // The location is read as hex, so "0c" marks slot 12 as taken. The matching
                    // configured key is removed from the add list.
                    unusedKeySlots[(int) Long.parseLong(existingKey.get(BBPOSConsts.BBPOSTag.CAPKeyLocation.getValue()), 16)] = false;
                    keysToAdd.remove(newKey);
                    keyInUse = false;
                    break;
                }
            }
            if (keyInUse) {
                // Key on the device is no longer configured, overwrite its slot with an inactive key
                Hashtable<String, String> unusedKey = new Hashtable<>();
                // The replacement keeps the old location, written as two hex digits, and uses
                // fixed placeholder values for the other fields.
                int location = (int) Long.parseLong(existingKey.get(BBPOSConsts.BBPOSTag.CAPKeyLocation.getValue()), 16);
                unusedKey.put(BBPOSConsts.BBPOSTag.CAPKeyLocation.getValue(), String.format("%1$2s", Integer.toHexString(location)).replace(' ', '0'));
                unusedKey.put(BBPOSConsts.BBPOSTag.RID.getValue(), "ffffffffff");
                unusedKey.put(BBPOSConsts.BBPOSTag.CAPKeyIndex.getValue(), "01");
                unusedKey.put(BBPOSConsts.BBPOSTag.CAPKeyModulus.getValue(), "ffff");
                unusedKey.put(BBPOSConsts.BBPOSTag.CAPKeyExponent.getValue(), "03");
                unusedKey.put(BBPOSConsts.BBPOSTag.CAPKeySize.getValue(), "0010");
                unusedKey.put(BBPOSConsts.BBPOSTag.CAPKeyChecksum.getValue(), "91CA230486E4F146DD4B57437A3F4C7770DCE478");
                keysToUpdate.add(unusedKey);
            }
        }

        // Replacements go out before new keys. Their slots are still marked free, so a new key may
        // then land in one of them.
        for (Hashtable<String, String> keyFromPinPad : keysToUpdate) {
            sendCommandAndCheck(BBPOSDriver.requestSetCAPK(keyFromPinPad), 10000);
        }

        // Each new key takes the first free slot, written as two hex digits (slot 5 becomes "05").
        // Keys beyond 50 slots are skipped.
        for (Hashtable<String, String> unusedKey : keysToAdd) {
            for (int i = 0; i < 50; i++) {
                if (unusedKeySlots[i]) {
                    unusedKey.put(
                        BBPOSConsts.BBPOSTag.CAPKeyLocation.getValue(),
                        String.format("%1$2s", Integer.toHexString(i)).replace(' ', '0')
                    );
                    unusedKeySlots[i] = false;
                    sendCommandAndCheck(BBPOSDriver.requestSetCAPK(unusedKey), 10000);
                    break;
                }
            }
        }
    }

    /**
     * Sends a Transaction Request to the pin pad and checks the return value
     *
     * @param task       the Transaction Request to send
     * @param timeoutMs  timeout value
     * @return return value from pin pad
     * @throws PaymentDeviceException if the connection failed or the pin pad returned an error
     */
    private TransportResponse sendCommandAndCheck(BBPOSCommand task, int timeoutMs) throws PaymentDeviceException {
        TransportResponse response = sendWithRetry(task.getPacketData(), timeoutMs);

        if (response == null || response.getError() == PaymentDeviceErrorCode.ConnectionFailed) {
            handleConnectionFailure();
        }

        if (response.getError() != null) {
            return handleErrorResponse(response);
        }

        return response;
    }

    /**
     * Resends only when the error string equals DataMissing, up to three sends. It returns null
     * without sending if the link is already down.
     */
    private TransportResponse sendWithRetry(byte[] command, int timeoutMs) {
        TransportResponse response = null;
        int retries = 0;
        while (retries < 3) {
            if (!isConnected()) break;
            response = connection.sendSynchronous(command, timeoutMs);
            if (response.getError() == null ||
                    !PaymentDeviceErrorCode.DataMissing.getErrorString().equals(response.getError().getErrorString())) {
                break;
            }
            Timber.i("No data returned, retrying. %d", retries + 1);
            retries++;
        }
        return response;
    }

    /**
     * Only a BbposDevice in the Connecting state reports the failed connection here. It always
     * closes the link and throws ConnectionFailed.
     */
    private void handleConnectionFailure() throws PaymentDeviceException {
        if (state == State.Connecting && this instanceof BbposDevice
                && !shouldRetryConnect(PaymentDeviceErrorCode.ConnectionFailed)) {
            notifyDeviceUpdateAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
        disconnect();
        throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
    }

    /**
     * Chooses who hears about the error based on the current state, closes the link, and throws.
     * The one exception is the Configuring case below.
     */
    private TransportResponse handleErrorResponse(TransportResponse response) throws PaymentDeviceException {
        switch (state) {
            case Connecting:
                notifyDeviceUpdateAsync(false, response.getError());
                disconnect();
                break;
            case Configuring:
                // A reply of exactly 11 raw bytes with 2 at index 4 and 137 at index 5 is returned
                // as a response, and loadCurrentApplications retries on it.
                if (response.getRawData().size() > 6
                        && response.getRawData().get(4) == 2
                        && response.getRawData().get(5) == 137
                        && response.getRawData().size() == 11) {
                    return response;
                } else {
                    displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getValue(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
                    notifyConfigurationResult(false, (AbstractChipDnaMobileErrorCode) response.getError());
                    disconnect();
                }
                break;
            case Firmware:
                if (connection.isConnected()) {
                    notifyConfigurationResult(false, (AbstractChipDnaMobileErrorCode) response.getError());
                }
                disconnect();
                break;
            case PinPadCheck:
                onPinPadInfoReady(false, response.getError());
                disconnect();
                break;
            default:
                // In transaction states the error is only added to errorSet, and the disconnect
                // handling turns it into the transaction outcome.
                errorSet.add(response.getError());
                disconnect();
                break;
        }
        throw new PaymentDeviceException(response.getError());
    }

    /**
     * Fire and forget: nothing waits for a reply. Whatever the reader sends back arrives as an
     * unsolicited message.
     */
    void executeAction(BBPOSCommand task) {
        connection.sendAsynchronous(task.getPacketData());
    }

    /**
     * Runs on the connection's listener thread. Handler exceptions are logged here and never reach
     * the connection.
     */
    private class UnsolicitedCallback implements IUnsolicitedMessageListener {
        @Override
        public void onUnsolicitedMessage(TransportResponse response) {
            try {
                handleUnsolicitedMessage(response);
            } catch (PaymentDeviceException e) {
                Timber.w(e.errorCode.getErrorString());
            }
        }
    }

    /**
     * Takes one action at a time while the link is up, so actions never overlap. A
     * PaymentDeviceException from one action is logged and the loop continues.
     */
    class ActionThread implements Runnable {
        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                Thread.currentThread().setName("BBPOS - [ActionThread]");
                while (isConnected()) {
                    // Blocks until work arrives. An interrupt ends the loop, and the finally block
                    // still runs.
                    PinPadAction action = actionQueue.take();
                    try {
                        performAction(action);
                    } catch (PaymentDeviceException e) {
                        Timber.w(e, e.errorCode.getErrorString());
                    }
                }
            } catch (InterruptedException e) {
                Timber.w(e, "Action queue interrupted");
            } finally {
                // If the link is down when the loop ends: a CHB30 in the Firmware state gets
                // abortAndDisconnect; the callback, signature and SDK-switch states get
                // disconnect; all other states go through handleDisconnect. Either of
                // the first two records PinpadConnectionClosed first.
                if (!isConnected()) {
                    stopActionThread();
                    if (deviceStatus != null && deviceStatus.getModel() != null && deviceStatus.getModel().equals("CHB30") && state == State.Firmware) {
                        pendingErrors.add(TransactionErrorCode.PinpadConnectionClosed);
                        errorSet.add(TransactionErrorCode.PinpadConnectionClosed);
                        abortAndDisconnect();
                    } else if (state == State.Callback || state == State.SignatureCapture || state == State.SwitchingSDK) {
                        pendingErrors.add(TransactionErrorCode.PinpadConnectionClosed);
                        errorSet.add(TransactionErrorCode.PinpadConnectionClosed);
                        disconnect();
                    } else {
                        handleDisconnect();
                    }
                }
            }
            Timber.i("Exiting Action Thread");
        }
    }

    /**
     * Dispatches queued work. Each branch either completes its step or queues the next action
     * itself.
     */
    private void performAction(PinPadAction action) throws PaymentDeviceException {
        Timber.i("Performing action: %s", action.type.name());

        switch (action.type) {
            case PinPadCheckConfiguration:
                retrieveCurrentConfiguration();
                break;
            case PinPadStartingTransaction:
                beginTransaction();
                break;
            case PinPadMagStripeTransaction:
                processMagstripeTransaction();
                break;
            case PinPadMagStripePrompts:
                runMagstripePrompts();
                break;
            case PinPadSoftwareUpdate:
                updateFirmware((ArrayList<String>) action.payload, false);
                break;
            case PinPadSoftwareConfigUpdate:
                updateFirmware((ArrayList<String>) action.payload, true);
                break;
            case PinPadRetrievingDeviceInfo:
                reloadDeviceInfo();
                break;
            case PinPadConfiguring:
                updateConfiguration();
                break;
            case PinPadConnecting:
                sendStartupCommands();
                break;
            case PinPadTerminate:
                terminateTransaction();
                break;
            case CompleteTransaction:
                completeTransaction();
                break;
            case OnlineAuthorisation:
                checkSurchargeAndAuthorise();
                // After authorisation the transaction is terminated if a card was inserted and
                // terminate was requested, or if a required signature cannot be captured. Because
                // of short-circuiting, runSignatureCapture only runs when capture is enabled and
                // no signature exists yet.
                if ((cardInserted && flags.cancelled)
                        || (flags.signatureRequired
                        && properties.getSignatureCaptureSupported()
                        && signature == null
                        && !runSignatureCapture())) {
                    // If signature capture times out or is skipped, the transaction is terminated
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    return;
                }
                processOnlineData();
                break;
            case CompleteGetCardDetails:
                completeGetCardDetails((Hashtable<String, ArrayList<Integer>>) action.payload);
                break;
            case AbortTransaction:
                abortTransaction();
                break;
            default:
                break;
        }
    }

    /**
     * Ends a get-card-details request: cancels whatever the reader is doing, reports either the
     * errors or the card tags, prompts for removal if a chip card is inserted, then resets to
     * Idle.
     */
    private void completeGetCardDetails(Hashtable<String, ArrayList<Integer>> params) throws PaymentDeviceException {
        Timber.i("Completing Get Card Details");
        cancelReaderProcess();
        if (flags.cancelled) {
            errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
        }
        // Card details are only reported when there are tags and no errors at all, so a merchant
        // terminate always produces a failure notification.
        if (params == null || params.size() == 0 || !errorSet.isEmpty()) {
            notifyCardDetails(null, null, null, false, errorSet);
        } else {
            if (applyCardTags(params)) {
                notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
            }
        }
        if (flags.smartcardInserted) {
            notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
            startCardRemovalPolling();
        }
        setState(State.Idle);
        resetTransactionState();
    }

    /**
     * Starts a thread that asks the reader for a card check every cycle. Replies carrying card
     * data refresh lastCardCheckTime in handleCheckCardResult. When more than 1000 ms pass without
     * one, the card counts as removed.
     */
    private void startCardRemovalPolling() {
        Timber.i("Start card removal polling");
        stopCardRemovalPolling(); // Stop any existing polling

        cardRemovalPolling = true;
        lastCardCheckTime = System.currentTimeMillis();

        cardRemovalThread = new Thread(() -> {
            try {
                Thread.currentThread().setName("BBPOS - [CardRemovalPolling]");

                while (cardRemovalPolling && !Thread.currentThread().isInterrupted()) {
                    try {
                        executeAction(BBPOSDriver.requestEnableCheckCardModeCommand(2));
                        executeAction(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode));
                        executeAction(BBPOSDriver.getEmptyResponseCommand(BBPOSConsts.BBPOSCommandType.ResponseRequestEnableCheckCardMode));

                        synchronized (cardRemovalLock) {
                            try {
                                // Nothing in this class notifies cardRemovalLock, so each cycle
                                // lasts about 500 ms unless the thread is interrupted.
                                cardRemovalLock.wait(500L);
                            } catch (InterruptedException e) {
                                Timber.w(e);
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        // For example, if the last refresh was at t=0, the checks at about 500 and
                        // 1000 ms pass, and the one at about 1500 ms reports SmartcardRemoved and
                        // stops.
                        if (lastCardCheckTime > 0 && (System.currentTimeMillis() - lastCardCheckTime) > 1000L) {
                            Timber.i("Card removal polling timed out, stopping thread");
                            notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                            cardRemovalPolling = false;
                            break;
                        }

                    } catch (Exception e) {
                        Timber.w(e, "Error during card removal polling cycle");
                        break;
                    }
                }
            } catch (Exception e) {
                Timber.w(e, "Error in card removal polling thread");
            } finally {
                Timber.i("Card removal polling thread ended");
            }
        });

        cardRemovalThread.start();
    }

    /**
     * Waits at most one second for the thread to end. lastCardCheckTime is zeroed so a late cycle
     * cannot report removal.
     */
    private void stopCardRemovalPolling() {
        if (cardRemovalThread != null && cardRemovalThread.isAlive()) {
            Timber.i("Stopping card removal polling");
            cardRemovalPolling = false;
            lastCardCheckTime = 0;
            cardRemovalThread.interrupt();
            try {
                cardRemovalThread.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Blocks under authLock until the capture callback arrives, unless terminate was already
     * requested. The earlier state is then restored, and the method returns whether signature data
     * now exists.
     */
    private boolean runSignatureCapture() {
        TransactionDetails details = buildTransactionDetails((PinPad.UniqueTagProcessor) null);
        State previousState = state;
        setState(State.SignatureCapture);
        synchronized (authLock) {
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                signatureCaptureWaiting = true;
                notifySignatureCapture(ReceiptData.getReceiptData(details));
                waitForSignature();
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }
        setState(previousState);
        return signature != null;
    }

    /**
     * Processes a message that is sent from the pin pad without it being requested by the app
     *
     * @param response the message sent from the pin pad
     * @throws PaymentDeviceException If there is no connection or there is an error during response handling
     */
    private void handleUnsolicitedMessage(TransportResponse response) throws PaymentDeviceException {
        Timber.i("Process unsolicited message");
        ArrayList<Integer> commandTypeParam = BBPOSUtils.getCommandType(response.getRawData());
        // The hex text is prefixed with 0x so Integer.decode reads it as base 16; for example
        // "0x1234" decodes to 4660.
        int commandType = Integer.decode(String.format("0x%s", Tlv.bytesToHex(commandTypeParam, 2)));
        if (commandType == BBPOSConsts.BBPOSCommandType.UnsolicitedResponseRequestCard.getValue()) {
            handleRequestCard(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandRequestDisplayMessage.getValue()) {
            handleDisplayMessage(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandTransactionResult.getValue()) {
            synchronized (unsolicitedLock) {
                handleTransactionResult(response.getTags());
            }
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandCheckCardResultReply.getValue()) {
            handleCheckCardResult(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.UnsolicitedReturnApplicationList.getValue()) {
            handleApplicationList(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandRequestFinalConfirm.getValue()) {
            handleRequestFinalConfirm();
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandRequestDataToServer.getValue()) {
            synchronized (unsolicitedLock) {
                handleRequestDataToServer(response.getTags());
            }
        } else if (commandType == BBPOSConsts.BBPOSCommandType.UnsolicitedPowerButtonPressed.getValue()) {
            handlePowerButton();
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandReturnDisplayPromptResult.getValue()) {
            handleDisplayPromptResult(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandDeviceReturnAmount.getValue()) {
            handleAmountEntry(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandReturnAccountSelectResult.getValue()) {
            handleAccountSelectResult(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandReturnMSRPin.getValue()) {
            handleMsrPinReturn(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.ResponseCancelProcess.getValue()) {
            handleCancelProcess();
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandRequestReceiptContent.getValue()) {
            processReceiptContent();
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandReceiptPrintResult.getValue()) {
            handleReceiptPrintResult(response.getTags());
        } else if (commandType == BBPOSConsts.BBPOSCommandType.CommandEndPrintResult.getValue()) {
            handleEndPrintResult(response.getTags());
        }
    }

    /**
     * Requested by the reader after printCommand. It sends the stored receipt text as one data
     * block. The PrintingReceipt state makes terminate requests fail and lets a disconnect report
     * the print as failed.
     */
    private void processReceiptContent() throws PaymentDeviceException{
        Timber.i("Process receipt content");
        setState(State.PrintingReceipt);
        BBPOSReceiptBuilder r = new BBPOSReceiptBuilder();
        r.startReceipt();
        r.setCharacterWidthAndHeight((byte) 2, (byte) 3);
        r.setCustomLineSpacing((byte) 10);
        r.addText(receiptText);
        sendCommandAndCheck(BBPOSDriver.returnReceiptContent(r.endReceipt()), 10000);
    }

    /**
     * A df8216 value of 1, which is also the default when the tag is missing, sends another print
     * command and clears the stored result. Any other value ends printing, and a null stored
     * result is reported as success.
     */
    private void handleEndPrintResult(ArrayList<Tlv.TlvDataObject> response) throws PaymentDeviceException {
        Timber.i("Process end print result");
        int status = 1;
        for (Tlv.TlvDataObject tag : response) {
            if (tag.getTag().equals("df8216")) {
                status = tag.getValue().get(0);
            }
        }
        if (status == 1) {
            executeAction(BBPOSDriver.requestPrintReceipt(1));
            receiptPrintResult = null;
        } else {
            setState(State.Idle);
            if (transactionErrors != null) {
                transactionErrors.onPrintResult(receiptPrintResult == null, receiptPrintResult);
            }
            receiptPrintResult = null;
            transactionErrors = null;
            receiptText = null;
        }
    }

    /**
     * The first byte of df52 becomes the stored print error. A missing tag counts as 4, giving
     * PrintFailed. Values outside 1 to 4 leave the previous result unchanged.
     */
    private void handleReceiptPrintResult(ArrayList<Tlv.TlvDataObject> response) {
        Timber.i("Process receipt print result");
        int status = 4;
        for (Tlv.TlvDataObject tag : response) {
            if (tag.getTag().equals("df52")) {
                status = tag.getValue().get(0);
            }
        }
        switch (status) {
            case 1:
                receiptPrintResult = PaymentDeviceErrorCode.PrinterNoPaper;
                break;
            case 2:
                receiptPrintResult = PaymentDeviceErrorCode.PrintFailed;
                break;
            case 3:
                receiptPrintResult = PaymentDeviceErrorCode.PrinterOverheated;
                break;
            case 4:
                receiptPrintResult = PaymentDeviceErrorCode.PrintFailed;
                break;
            default:
                break;
        }
    }

    /**
     * Only acts during card entry. In other states a cancel from the reader is ignored here.
     */
    void handleCancelProcess() {
        Timber.i("Process cancel process");
        if (state == State.CardEntry) {
            errorSet.add(TransactionErrorCode.PinPadUserCancelled);
            actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
        }
    }

    /**
     * Acknowledges the PIN reply first. A successful entry with data stores the PIN block and KSN
     * as hex and confirms. A timeout maps to Timeout, and every other outcome maps to Cancel. The
     * waiting prompt is then released.
     */
    private void handleMsrPinReturn(ArrayList<Tlv.TlvDataObject> response) {
        Timber.i("Process return MSR Pin");
        executeAction(BBPOSDriver.getEnableMSRPinEntryModeCommandReply(true));
        BBPOSConsts.BBPOSPinEntryStatus pinEntryStatus = BBPOSResponses.getPinEntryStatus(response);
        Hashtable<String, ArrayList<Integer>> result = BBPOSResponses.processDeviceReturnMSRPin(response);
        if (pinEntryStatus == BBPOSConsts.BBPOSPinEntryStatus.Success && result != null && result.size() != 0) {
            flags.pinEntered = true;
            pinBlock = Tlv.bytesToHex(result.get(BBPOSConsts.BBPOSDictKey.PinBlock.getValue()), result.get(BBPOSConsts.BBPOSDictKey.PinBlock.getValue()).size());
            pinKsn = Tlv.bytesToHex(result.get(BBPOSConsts.BBPOSDictKey.PinKSN.getValue()), result.get(BBPOSConsts.BBPOSDictKey.PinKSN.getValue()).size());
            promptWaiter.promptResult = new PromptResult(BBPOSConsts.BBPOSPromptStatus.Confirmed);
        } else if (pinEntryStatus == BBPOSConsts.BBPOSPinEntryStatus.PinIncorrect || pinEntryStatus == BBPOSConsts.BBPOSPinEntryStatus.PinWrongLength) {
            promptWaiter.promptResult = new PromptResult(BBPOSConsts.BBPOSPromptStatus.Cancel);
        } else if (pinEntryStatus == BBPOSConsts.BBPOSPinEntryStatus.Timeout) {
            promptWaiter.promptResult = new PromptResult(BBPOSConsts.BBPOSPromptStatus.Timeout);
        } else {
            promptWaiter.promptResult = new PromptResult(BBPOSConsts.BBPOSPromptStatus.Cancel);
        }
        promptWaiter.signalPrompt();
    }

    /**
     * A confirmed selection whose account type parses as 2 makes online PIN entry required.
     */
    private void handleAccountSelectResult(ArrayList<Tlv.TlvDataObject> response) {
        Timber.i("Process account select result");
        promptWaiter.promptResult = new PromptResult(BBPOSResponses.processDisplayPromptResult(response));
        if (promptWaiter.promptResult.status == BBPOSConsts.BBPOSPromptStatus.Confirmed && BBPOSResponses.processAccountSelectResult(response) == 2) {
            flags.onlinePinRequired = true;
        }
        promptWaiter.signalPrompt();
    }

    /**
     * The status is stored only for the gratuity and amount prompts. Any prompt result still
     * releases the waiter and frees the display.
     */
    private void handleDisplayPromptResult(ArrayList<Tlv.TlvDataObject> response) {
        Timber.i("Process display prompt result");
        if (state == State.Gratuity || state == State.AmountConfirmation) {
            promptWaiter.promptResult = new PromptResult(BBPOSResponses.processDisplayPromptResult(response));
        }
        promptWaiter.signalPrompt();
        displayBusy = false;
    }

    /**
     * An amount status of 0 replaces tipAmount with the entered amount and confirms. Anything
     * else cancels.
     */
    private void handleAmountEntry(ArrayList<Tlv.TlvDataObject> response) {
        Timber.i("Process amount entry");
        Hashtable<String, Integer> amount = BBPOSResponses.processReturnAmount(response);
        if (amount.get(BBPOSConsts.BBPOSDictKey.AmountStatus.getValue()) == 0) {
            tipAmount = amount.get(BBPOSConsts.BBPOSDictKey.Amount.getValue());
            promptWaiter.promptResult = new PromptResult(BBPOSConsts.BBPOSPromptStatus.Confirmed);
        } else {
            promptWaiter.promptResult = new PromptResult(BBPOSConsts.BBPOSPromptStatus.Cancel);
        }
        promptWaiter.signalPrompt();
    }

    private void handlePowerButton() {
        Timber.i("Power Button Pressed");
    }

    /**
     * The first card request of a transaction switches to CardEntry. A refund whose online result
     * was Declined while overrideFallforward is set is terminated instead of prompting again.
     */
    private void handleRequestCard(ArrayList<Tlv.TlvDataObject> data) {
        Timber.i("Process unsolicited request card");
        if (state != State.CardEntry) {
            if ((flags.overrideFallforward && authResponse.getOnlineResultCode() == OnlineResult.Declined && transactionType == TransactionTypeEnum.REFUND)) {
                setState(State.OverrideFallforward);
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                return;
            }
            setState(State.CardEntry);
            waitingForCard = false;
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
        }
        // After three card events without interface reset support, the next read falls back to
        // magstripe.
        if (cardEventCount >= 3 && !getDeviceCapabilities().cardInterfaceReset) {
            flags.fallback = true;
        }
        cardInserted = false;
        BBPOSResponses.processDeviceRequestPin(data);
    }

    /**
     * Maps the reader's display message codes onto notifications, flags and state changes. A null
     * code is ignored.
     */
    private void handleDisplayMessage(ArrayList<Tlv.TlvDataObject> message) {
        String messageCode = BBPOSResponses.processDisplayMessage(message);
        Timber.i("Process unsolicited display message: %s", messageCode);
        if (messageCode == null) {
            return;
        }
        switch (messageCode) {
            // The card was inserted, so later steps treat it as a contact EMV transaction and the
            // cardholder is prompted to remove it at the end.
            case "PROCESSING":
                cardInserted = true;
                waitingForCard = true;
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                cardEventCount++;
                interfaceType = PinPad.InterfaceType.ContactEMV;
                processType = ProcessTypeEnum.ICC;
                cardStatus = BBPOSConsts.BBPOSCardStatus.INSERTED_CARD;
                flags.smartcardInserted = true;
                setState(State.StartingTransaction);
                break;
            case "PIN_OK":
                pinVerifiedFlag = true;
                notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                break;
            case "INCORRECT_PIN":
                notifyTransactionUpdate(TransactionUpdate.PinEntryIncorrect);
                break;
            case "NOT_ICC_CARD":
                cardEventCount++;
                flags.smartcardInserted = false;
                notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                break;
            // No supported chip application. Magstripe fallback is allowed only when magstripe is
            // enabled; otherwise the transaction terminates.
            case "NO_APP":
                notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
                if (properties.isMagstripeSupported()) {
                    cardMode = BBPOSConsts.BBPOSCardMode.MSR.getValue();
                    flags.fallback = true;
                    cardEventCount = 0;
                    notifyUser(UserNotification.MSRFallback);
                    if (getDeviceCapabilities().cardInterfaceReset) {
                        resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval.ApplicationNotSupported);
                    }
                } else {
                    errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                }
                break;
            case "CARD_READ_OK":
                notifyTransactionUpdate(TransactionUpdate.CardTapped);
                cardInserted = true;
                processType = ProcessTypeEnum.CONTACTLESS;
                cardStatus = BBPOSConsts.BBPOSCardStatus.TAPPED_CARD;
                setState(State.StartingTransaction);
                break;
            // Without fallback active: at a card event count of 1 or 2 it returns without
            // resetting. At 3 or more it switches to magstripe or terminates. At 0 it only resets
            // the interface.
            case "INSERT_SWIPE_TRY_CARD":
                if (!flags.fallback) {
                    if (!iccAttempted) {
                        notifyUser(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                    }
                    if (cardEventCount > 0) {
                        if (cardEventCount < 3) {
                            return;
                        } else {
                            if (properties.isMagstripeSupported()) {
                                cardMode = BBPOSConsts.BBPOSCardMode.MSR.getValue();
                                flags.fallback = true;
                                cardEventCount = 0;
                                notifyUser(UserNotification.MSRFallback);
                            } else {
                                errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                            }
                        }
                    }
                    if (getDeviceCapabilities().cardInterfaceReset) {
                        resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval.ApplicationNotSupported);
                    }
                }
                break;
            // During get card details the reader is asked to retry; during a transaction the state
            // becomes Fallforward.
            case "INSERT_SWIPE_CARD":
                if (flags.getCardDetails) {
                    notifyUser(UserNotification.TryCardAgain);
                    if (getDeviceCapabilities().cardInterfaceReset) {
                        resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval.TryCardAgain);
                    }
                } else {
                    setState(State.Fallforward);
                    notifyUser(UserNotification.ICCMSRFallforward);
                }
                break;
            // Moves to chip-only mode when EMV is enabled; otherwise the transaction terminates
            // with EMVInterfaceNotEnabled.
            case "INSERT_CARD":
                iccAttempted = true;
                if (properties.isEmvEnabled()) {
                    setState(State.Fallforward);
                    notifyUser(UserNotification.ICCFallforward);
                    cardMode = BBPOSConsts.BBPOSCardMode.ICC.getValue();
                    if (getDeviceCapabilities().cardInterfaceReset) {
                        resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval.SwitchInterface);
                    }
                } else {
                    errorSet.add(TransactionErrorCode.EMVInterfaceNotEnabled);
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                }
                break;
            case "REFER_TO_DEVICE":
                notifyUser(UserNotification.ReferToDevice);
                if (getDeviceCapabilities().cardInterfaceReset) {
                    resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval.ReferToDevice);
                }
                break;
            case "PRESENT_ONE_CARD_ONLY":
                notifyUser(UserNotification.PresentOneCardOnly);
                break;
            case "TRY_AGAIN":
                notifyUser(UserNotification.TryCardAgain);
                break;
            case "TRANS_ERROR":
                transactionError = true;
                break;
            case "PLEASE_WAIT":
                waitingForCard = false;
                break;
            case "ENTER_PIN":
                setState(State.EMVPinEntry);
                notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
                flags.pinEntryStarted = true;
                break;
            default:
                break;
        }
    }

    /**
     * Handles the reader's card check reply. Swiped cards are validated and routed to get card
     * details, magstripe authorisation, chip fallforward or termination. Every reply that carries
     * card data is acknowledged.
     */
    private void handleCheckCardResult(ArrayList<Tlv.TlvDataObject> data) throws PaymentDeviceException {
        Timber.i("Process unsolicited check card result");
        State prevState = state;
        // Removal polling replies arrive in Idle, and Idle is kept for them.
        if (prevState != State.Idle) {
            setState(State.CheckCard);
        }
        // A reply without card data outside Idle is refused and ends the transaction. In Idle, for
        // example during removal polling, nothing is sent.
        if (!BBPOSUtils.hasCardData(data)) {
            // No card data: cancel the request unless idle
            if (prevState != State.Idle) {
                executeAction(BBPOSDriver.returnCheckCardResultResponseCommand(false));
                errorSet.add(TransactionErrorCode.CardDetailsNotFound);
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            }
            return;
        }

        // Refreshed before anything else, so removal polling sees the card as still present.
        lastCardCheckTime = System.currentTimeMillis();

        executeAction(BBPOSDriver.returnCheckCardResultResponseCommand(true));

        cardStatus = (BBPOSConsts.BBPOSCardStatus) BBPOSResponses.processCheckCardResult(data).get(BBPOSConsts.BBPOSCardData.CardStatus.getValue());
        if (cardStatus == BBPOSConsts.BBPOSCardStatus.SWIPED_CARD) {
            notifyTransactionUpdate(TransactionUpdate.CardSwiped);
            cardData = BBPOSUtils.processMSRCardData(data);
            if (cardData == null) {
                errorSet.add(TransactionErrorCode.CardDetailsNotFound);
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                return;
            }

            // Only the bits under mask 0x30 of the first encryption byte are used. A non-zero
            // value with every required field selects the main branch below.
            int cardEncryptionType = cardData.get(BBPOSConsts.BBPOSCardData.EncryptionMethod).get(0) & 0x30;
            if (cardEncryptionType != 0 && cardData.get(BBPOSConsts.BBPOSCardData.MaskedPAN) != null
                    && cardData.get(BBPOSConsts.BBPOSCardData.ExpiryDate) != null
                    && cardData.get(BBPOSConsts.BBPOSCardData.Track2) != null
                    && cardData.get(BBPOSConsts.BBPOSCardData.KSN) != null) {
                // Excluded cards, and cards read after fallback, skip the redirect to chip and the
                // magstripe-enabled check.
                if (!ChipDnaMobileUtils.isMagstripeOnlyServiceCode(BBPOSUtils.getServiceCode(null, cardData)) && !flags.fallback) {
                    // Otherwise any swiped card is sent back to the chip reader when EMV is
                    // enabled and the transaction is not magstripe-only.
                    if (properties.isEmvEnabled() && !flags.magstripeOnly) {
                        notifyUser(UserNotification.ICCFallforward);
                        cardMode = BBPOSConsts.BBPOSCardMode.ICC.getValue();
                        if (getDeviceCapabilities().cardInterfaceReset) {
                            resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval.SwitchInterface);
                        }
                        return;
                    }
                    if (!properties.isMagstripeSupported()) {
                        errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabled);
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                        return;
                    }
                }
                ArrayList<Integer> expiryDateRawV = new ArrayList<>(cardData.get(BBPOSConsts.BBPOSCardData.ExpiryDate));
                expiryDate = Tlv.bytesToHex(expiryDateRawV, expiryDateRawV.size());
                interfaceType = PinPad.InterfaceType.ContactMag;
                trackData = Tlv.bytesToHex(cardData.get(BBPOSConsts.BBPOSCardData.Track2), cardData.get(BBPOSConsts.BBPOSCardData.Track2).size());
                dukptKsn = Tlv.bytesToHex(cardData.get(BBPOSConsts.BBPOSCardData.KSN), cardData.get(BBPOSConsts.BBPOSCardData.KSN).size());
                cardholderName = TransactionUtils.getCardholderNameFromTrack1(Tlv.dataToASCII(cardData.get(BBPOSConsts.BBPOSCardData.CardholderName)));
                firstName = TransactionUtils.getFirstName(cardholderName);
                lastName = TransactionUtils.getLastName(cardholderName);
                maskedPan = BBPOSUtils.createMaskedPan(cardData.get(BBPOSConsts.BBPOSCardData.MaskedPAN), 6);
                if (maskedPan != null && !TransactionUtils.isSupportedCardScheme(null, maskedPan, properties)) {
                    errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
                    expiryDate = null;
                    flags.approved = false;
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    return;
                }
                if (TransactionUtils.isAtmOrCashCard(BBPOSUtils.getServiceCode(null, cardData))) {
                    errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    return;
                }
                // Get card details ends here: details are reported and the reader is reset, with
                // no authorisation.
                if (flags.getCardDetails) {
                    notifyCardDetails(maskedPan, null, expiryDate, true, null);
                    sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 5000);
                    setState(State.Idle);
                    resetTransactionState();
                    notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
                } else {
                    notifyCardDetails(maskedPan, null, expiryDate, true, null);
                    interfaceType = PinPad.InterfaceType.ContactMag;
                    processType = ProcessTypeEnum.MAG;
                    ArrayList<Integer> track1 = cardData.get(BBPOSConsts.BBPOSCardData.Track1);
                    ArrayList<Integer> trackData = cardData.get(BBPOSConsts.BBPOSCardData.Track2);

                    if (track1 != null) {
                        this.track1 = Tlv.bytesToHex(track1, track1.size());
                    }
                    if (trackData != null) {
                        this.trackData = Tlv.bytesToHex(trackData, trackData.size());
                    }
                    // The magstripe PIN prompts block until the reader replies, so they run as an
                    // action, like the gratuity and amount prompts in beginTransaction.
                    actionQueue.add(new PinPadAction(ActionType.PinPadMagStripePrompts));
                }
            } else if (cardEncryptionType == 0
                    && cardData.get(BBPOSConsts.BBPOSCardData.Track2) != null) {
                if (!properties.isBinRangeWhitelistSupported()) {
                    errorSet.add(TransactionErrorCode.AllowlistedCardPresented);
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    return;
                }
                ArrayList<Integer> trackData = cardData.get(BBPOSConsts.BBPOSCardData.Track2);
                handleDisplayMessage(BBPOSUtils.toTlvEntries(Tlv.bytesToHex(trackData, trackData.size())));
                if (flags.getCardDetails) {
                    sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 5000);
                    setState(State.Idle);
                    resetTransactionState();
                    notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
                } else {
                    errorSet.add(TransactionErrorCode.AllowlistedCardPresented);
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                }
            } else {
                errorSet.add(TransactionErrorCode.CardDetailsNotFound);
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            }
        }
    }

    /**
     * Runs as PinPadMagStripePrompts, then queues authorisation for the swiped card.
     */
    private void runMagstripePrompts() throws PaymentDeviceException {
        // Magstripe PIN prompts end the transaction only when they fail with an error.
        // A prompt abandoned without an error carries on.
        if (getDeviceCapabilities().magstripePinEntry && !handleCardholderPrompts() && !errorSet.isEmpty()) {
            actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            return;
        }
        // A disconnect during the prompts stops here, and the disconnect path decides
        // the outcome.
        if (!isConnected()) {
            return;
        }
        cardInserted = true;
        actionQueue.add(new PinPadAction(ActionType.OnlineAuthorisation));
    }

    /**
     * Shows the amount with the currency code for up to 120 and waits for the cardholder. A null
     * status, from a disconnect or terminate, and InvalidInput return false without an error.
     * Callers terminate only when errorSet is not empty.
     */
    private boolean confirmAmount() throws PaymentDeviceException {
        Timber.i("Process amount confirmation");
        String amountDisplay = String.format(
            "%s%s",
            transactionCurrency.getCharCode(),
            TransactionUtils.getTotalAmountMajor(
                amount,
                transactionCurrency.getExponent(),
                tipAmount
            )
        );
        displayPromptOnDevice(
            String.format(
                "%s%s",
                BBPOSConsts.BBPOSPrompt.AmountConfirm.getValue(),
                amountDisplay
            ),
            BBPOSConsts.BBPOSDisplayType.Selection,
            120
        );
        PromptResult promptResult = promptWaiter.waitForPrompt();
        if (promptResult.status == null) {
            return false;
        } else switch (promptWaiter.promptResult.status) {
            case Timeout:
                errorSet.add(TransactionErrorCode.TimeOutError);
                return false;
            case InvalidInput:
                return false;
            case Cancel:
                errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * A list that arrives after terminate was requested during start-up is answered with
     * CommandSelectApplicationResult. No selection starts.
     */
    private void handleApplicationList(ArrayList<Tlv.TlvDataObject> data) {
        Timber.i("Process unsolicited application list");
        if (state == State.StartingTransaction && flags.cancelled) {
            executeAction(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult));
            return;
        }
        setState(State.ApplicationSelection);
        applications = BBPOSResponses.processApplicationSelectionList(data);
        if (!applications.isEmpty()) {
            runApplicationSelection(applications);
        } else {
            errorSet.add(TransactionErrorCode.ApplicationIdMissing);
            actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
        }
    }

    /**
     * Holds authLock while starting selection, so a terminate request waits until the
     * selection has been handed to the app.
     */
    private void runApplicationSelection(ArrayList<Application> applications) {
        Timber.i("Application selection callback");
        synchronized (authLock) {
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.ApplicationSelectionStarted);
                applicationSelectionActive = true;
                notifyApplicationSelection(applications);
            }
        }
    }

    /**
     * Ignored unless a selection is active. The name is matched case-insensitively and the reader
     * receives that application's priority. An unknown name ends the transaction with
     * ApplicationNotSelected.
     */
    void onApplicationSelected(boolean success, String appName) throws TransactionException {
        Timber.i("Application selected");
        if (!applicationSelectionActive) {
            return;
        }
        for (Application app : applications) {
            if (app.getName().equalsIgnoreCase(appName)) {
                executeAction(BBPOSDriver.selectApplicationResult(app.getPriority()));
                return;
            }

        }
        errorSet.add(TransactionErrorCode.ApplicationNotSelected);
        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
    }

    /**
     * The reader's final confirmation request is always answered with true.
     */
    private void handleRequestFinalConfirm() {
        Timber.i("Process request final confirm");
        executeAction(BBPOSDriver.returnFinalConfirmResult(true));
    }

    /**
     * The reader's data can be online data that needs authorisation, batch data from a finished
     * transaction, or reversal data. Any other payload ends the transaction.
     */
    private void handleRequestDataToServer(ArrayList<Tlv.TlvDataObject> data) {
        Timber.i("Process request data to server");
        // Data arriving during signature capture means capture took too long, so the transaction
        // is marked terminated with a timeout.
        if (state == State.SignatureCapture) {
            errorSet.add(TransactionErrorCode.TimeOutError);
            flags.cancelled = true;
            stopActionThread();
            return;
        }
        cardInserted = true;
        Hashtable<String, ArrayList<Integer>> dataMap = BBPOSResponses.processDataToServer(data);
        setState(State.DataToServer);
        if (dataMap.containsKey(BBPOSConsts.BBPOSDictKey.OnlineData.getValue())) {
            ArrayList<Integer> onlineData = dataMap.get(BBPOSConsts.BBPOSDictKey.OnlineData.getValue());
            cardTags = new ArrayList<>(Tlv.extractIccTags(onlineData, 0, onlineData.size()));
            Timber.i("Online data ICC tags -> %s", describeTags(knownTags, cardTags));
            onlineTags = cardTags;
            Hashtable<String, ArrayList<Integer>> tlvData = Tlv.extractTagValues(onlineData, 0, onlineData.size());
            applyTagRules(tlvData);
            cardholderName = TransactionUtils.getCardholderNameFromIccTags(onlineTags);
            firstName = TransactionUtils.getFirstName(cardholderName);
            lastName = TransactionUtils.getLastName(cardholderName);
            CardSchemeID scheme = TransactionUtils.getCardSchemeFromTagData(cardTags, (String)null);
            // Cash-only cards end the transaction, except for the MasterCard, Maestro and Amex
            // schemes.
            if (scheme != CardSchemeID.MasterCard && scheme != CardSchemeID.Maestro && scheme != CardSchemeID.Amex && TransactionUtils.isAtmOrCashCard(BBPOSUtils.getServiceCode(cardTags, (Hashtable) null))) {
                errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                return;
            }
            // Get card details answers the reader at once with the current authResponse and
            // never goes online.
            if (flags.getCardDetails) {
                executeAction(BBPOSDriver.returnOnlineProcessResult(authResponse));
                return;
            }
            applyCardTags(tlvData);
            maskedPan = BBPOSUtils.getMaskedPanFromIccTags(cardTags);
            if (!TransactionUtils.isSupportedCardScheme(null, maskedPan, properties)) {
                errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
                flags.approved = false;
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                return;
            }
            // Authorisation runs on the action thread, which leaves this listener thread free.
            actionQueue.add(new PinPadAction(ActionType.OnlineAuthorisation));
        } else if (dataMap.containsKey(BBPOSConsts.BBPOSDictKey.BatchData.getValue())) {
            // Batch data is ignored after a TRANS_ERROR message, while waiting for a card, or
            // after terminate.
            if (transactionError || waitingForCard) return;
            if (flags.cancelled) return;
            ArrayList<Integer> batchData = dataMap.get(BBPOSConsts.BBPOSDictKey.BatchData.getValue());
            Hashtable<String, ArrayList<Integer>> tlvData = Tlv.extractTagValues(batchData, 0, batchData.size());
            applyTagRules(tlvData);
            if (flags.getCardDetails) {
                actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails, tlvData));
                return;
            }
            // Card details are only reported once per transaction.
            if (!flags.cardDetailsReceived) {
                applyCardTags(tlvData);
            }
            cardTags = new ArrayList<>(Tlv.extractIccTags(batchData, 0, batchData.size()));
            Timber.i("Batch data ICC tags -> %s", describeTags(knownTags, cardTags));
            maskedPan = BBPOSUtils.getMaskedPanFromIccTags(cardTags);
            if (maskedPan != null && !TransactionUtils.isSupportedCardScheme(null, maskedPan, properties)) {
                errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
                flags.approved = false;
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            }
        } else if (dataMap.containsKey(BBPOSConsts.BBPOSDictKey.ReversalData.getValue())) {
            ArrayList<Integer> batchData = dataMap.get(BBPOSConsts.BBPOSDictKey.ReversalData.getValue());
            applyTagRules(Tlv.extractTagValues(batchData, 0, batchData.size()));
            cardTags = new ArrayList<>(Tlv.extractIccTags(batchData, 0, batchData.size()));
            Timber.i("Reversal data ICC tags -> %s", describeTags(knownTags, cardTags));
        } else {
            errorSet.add(TransactionErrorCode.UnableToStartPinpadProcess);
            actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
        }
    }

    /**
     * Restores the card tags for a Get Card Details request
     *
     * @param data Card tags that have been returned
     * @return Whether any tags were successfully received from device
     */
    private boolean applyCardTags(Hashtable<String, ArrayList<Integer>> data) {
        if (data != null) {
            String maskedPan = null;

            if (data.get("c4") != null) {
                maskedPan = TransactionUtils.getMaskedPAN(
                    Tlv.bytesToHex(data.get("c4"), data.get("c4").size()),
                    6
                );
            }
            expiryDate = null;
            if (data.get("5f24") != null) {
                expiryDate = Tlv.bytesToHex(data.get("5f24"), data.get("5f24").size());
            }

            if (maskedPan != null || expiryDate != null) {
                flags.cardDetailsReceived = true;
                notifyCardDetails(maskedPan, null, expiryDate, true, null);
                return true;
            }
        }

        return false;
    }

    /**
     * Sets up the variables for a Sale or Refund Transaction and adds it to the queue
     */
    @Override
    protected void startTransactionFlow() {
        Timber.i("Process transaction");
        stopCardRemovalPolling();
        transactionCurrency = properties.getCurrency();
        if (transactionType == TransactionTypeEnum.SALE) {
            transactionCode = 4;
        } else if (transactionType == TransactionTypeEnum.REFUND) {
            transactionCode = 20;
        }
        int reader = 0;
        if (flags.magstripeOnly) {
            reader += BBPOSConsts.BBPOSCardMode.MSR.getValue();
        } else {
            if (properties.isMagstripeSupported()) {
                reader += BBPOSConsts.BBPOSCardMode.MSR.getValue();
            }
            if (properties.isEmvEnabled()) {
                reader += BBPOSConsts.BBPOSCardMode.ICC.getValue();
            }
            if (properties.hasCardDataInputFlag48()) {
                reader += BBPOSConsts.BBPOSCardMode.NFC.getValue();
            }
        }
        cardMode = reader;
        actionQueue.add(new PinPadAction(ActionType.PinPadStartingTransaction));
    }

    /**
     * Clears the transaction parameters.
     */
    @Override
    protected void resetTransactionState() {
        Timber.i("Reset transaction parameters");
        super.resetTransactionState();
        checkList = flags = new DeviceCheckList();
        cardEventCount = 0;
        iccAttempted = false;
        transactionError = false;
        cardInserted = false;
        expiryDate = null;
        waitingForCard = false;
        actionQueue.clear();
    }

    /**
     * Prints the provided text on the Pin Pad Printer
     *
     * @param textRcp text to be printed
     */
    @Override
    protected void printReceiptData(String textRcp, PrintResultListener errors) throws PaymentDeviceException {
        Timber.i("Printing receipt on device");
        if (!getDeviceStatus().getName().startsWith("WPP")) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.PrinterNotSupported);
        }
        if (state != State.Idle) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }
        transactionErrors = errors;
        this.receiptText = textRcp;
        this.receiptPrintResult = null;
        executeAction(BBPOSDriver.requestPrintReceipt(1));
    }

    /**
     * Runs as PinPadStartingTransaction: notifies start, resets the reader, runs the optional
     * gratuity and amount prompts, then prompts for a card.
     */
    private void beginTransaction() throws PaymentDeviceException {
        Timber.i("Begin transaction");
        // After a fallforward the card prompt is repeated with the new cardMode, and the
        // notifications and cardholder prompts are skipped.
        if (state == State.Fallforward) {
            setState(State.StartingTransaction);
            promptForCard();
            return;
        }
        if (state != State.CardEntry && !flags.getCardDetails) {
            notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
        } else if (flags.getCardDetails) {
            notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
        }
        setState(State.StartingTransaction);
        sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
        if (!flags.getCardDetails) {
            if (getDeviceCapabilities().gratuity) {
                if (isTippingAllowed()) {
                    notifyTransactionUpdate(TransactionUpdate.GratuityStarted);
                    // Only a failed prompt that recorded an error terminates. A cancelled gratuity
                    // continues to card entry without a tip.
                    if (!promptGratuity() && !errorSet.isEmpty()) {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                        return;
                    }
                    // A disconnect during the prompt stops the start, and the disconnect handling
                    // settles the transaction.
                    if (!isConnected()) return;

                    setState(State.StartingTransaction);
                    notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);
                }
            }
            if (getDeviceCapabilities().amountConfirmation) {
                if (isAmountConfirmationRequired()) {
                    setState(State.AmountConfirmation);
                    notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);
                    if (getDeviceCapabilities().amountConfirmation && !confirmAmount() && !errorSet.isEmpty()) {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                        return;
                    }
                    if (!isConnected()) return;

                    setState(State.StartingTransaction);
                    notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
                }
            }
        }
        promptForCard();
    }

    /**
     * Two steps: a yes or no prompt, then amount entry. It returns true only when both replies
     * arrive and the amount entry was not cancelled.
     */
    private boolean promptGratuity() throws PaymentDeviceException {
        setState(State.Gratuity);
        displayPromptOnDevice(BBPOSConsts.BBPOSPrompt.AddGratuity.getValue(), BBPOSConsts.BBPOSDisplayType.Selection, 120);
        PromptResult promptResult = promptWaiter.waitForPrompt();
        if (promptResult.status == null) {
            return false;
        }
        switch (promptWaiter.promptResult.status) {
            case Timeout:
                errorSet.add(TransactionErrorCode.TimeOutError);
                return false;
            case InvalidInput:
                return false;
            case Cancel:
                return false;
            default:
                sendCommandAndCheck(BBPOSDriver.enableAmountEntryModeCommand(transactionCurrency), 5000);
                promptResult = promptWaiter.waitForPrompt();
                if (promptResult.status == null) {
                    return false;
                }
                return promptWaiter.promptResult.status != BBPOSConsts.BBPOSPromptStatus.Cancel;
        }
    }

    /**
     * The amount string is parsed as a long. When no signature is taken (isSignatureSuppressed),
     * the reader is told to run without a CVM.
     */
    private void promptForCard() throws PaymentDeviceException {
        Timber.i("Prompting for card");
        sendCommandAndCheck(
            BBPOSDriver.startEMVCommand(
                transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION,
                Long.parseLong(TransactionUtils.getTotalAmountMinor(this.amount, tipAmount)),
                0L,
                transactionCurrency,
                transactionCode,
                cardMode,
                terminalCapabilities,
                isSignatureSuppressed(),
                transactionDate
            ),
            10000
        );
    }

    /**
     * Runs as PinPadMagStripeTransaction after authorisation. A missing or empty online response
     * goes to the offline rules, and each online result picks its completion.
     */
    private void processMagstripeTransaction() throws PaymentDeviceException {
        Timber.i("Process magstripe transaction");
        setState(State.ProcessingTransaction);

        if (authResponse == null || getOnlineResult() == OnlineResult.Empty) {
            processMagstripeOffline();
            return;
        }
        switch (authResponse.getOnlineResultCode()) {
            case Approved:
                processApprovedOnline();
                break;
            case PartialApproval:
                processPartialApproval();
                break;
            case VoiceReferralRequired:
                processVoiceReferral();
                break;
            case Declined:
                actionQueue.add(new PinPadAction(ActionType.CompleteTransaction));
                break;
            default:
                break;
        }
    }

    /**
     * Checks in order: account verification, magstripe-only, offline allowed, magstripe allowed,
     * then floor limit, deferred auth and forced acceptance. Any route not approved ends in a
     * decline.
     */
    private void processMagstripeOffline() {
        Timber.i("Process magstripe offline");
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            errorSet.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            declineTransaction();
            return;
        }
        if (flags.magstripeOnly) {
            if (verifySignatureIfRequired()) {
                flags.approved = true;
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.DelayOnline);
            } else {
                declineTransaction();
            }
            return;
        }
        if (!properties.isOfflineAuthsSupported() && transactionType == TransactionTypeEnum.SALE) {
            declineTransaction();
            return;
        }
        if (!isExpiryValid(expiryDate)) {
            declineTransaction();
            return;
        }
        String amount = TransactionUtils.getTotalAmountMinor(this.amount, tipAmount);
        // Within the floor limit a signature failure falls through to the final decline, and
        // deferred auth and forced acceptance are not tried.
        if (properties.isOfflineProcessingSupported() && OfflineUtils.isAmountLessThanFloorLimit(amount, properties.getOfflineAmountLimit())) {
            if (verifySignatureIfRequired()) {
                flags.approved = true;
                flags.offlineRequested = true;
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }
        } else if (isDeferredAuthAllowed()) {
            verifySignatureIfRequired();
            if (deferredAuthCallback()) {
                errorSet.clear();
                flags.approved = true;
                flags.offlineRequested = true;
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.DeferredAuth);
                return;
            }
        } else if (properties.getForcedAcceptanceSupported() && !flags.pinEntered) {
            verifySignatureIfRequired();
            if (forcedAcceptanceCallback()) {
                flags.approved = true;
                flags.offlineRequested = true;
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }
        }
        declineTransaction();
    }

    /**
     * Records tags and host errors. Inserted or tapped cards send the result to the reader, whose
     * transaction result then drives completion. Swiped cards continue in the magstripe action.
     */
    private void processOnlineData() {
        Timber.i("Process online data");
        setState(State.OnlineAuth);
        recordTags();
        recordHonourWithId();
        errorSet.addAll(authResponse.getErrorCodes());
        if (cardStatus == BBPOSConsts.BBPOSCardStatus.INSERTED_CARD || cardStatus == BBPOSConsts.BBPOSCardStatus.TAPPED_CARD) {
            if (!flags.cancelled && isConnected()) {
                executeAction(BBPOSDriver.returnOnlineProcessResult(authResponse));
            } else {
                Timber.w("BBPOS: Refused attempt to send the online process result.");
            }
        } else if (cardStatus == BBPOSConsts.BBPOSCardStatus.SWIPED_CARD) {
            if (!flags.cancelled) {
                actionQueue.add(new PinPadAction(ActionType.PinPadMagStripeTransaction));
            } else {
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            }
        }
    }

    /**
     * Only for contact EMV sales. The first 8a tag from the host decides, and a value of "3038"
     * sets honourWithId.
     */
    private void recordHonourWithId() {
        Timber.i("Record honour with ID");
        if (interfaceType != PinPad.InterfaceType.ContactEMV || transactionType != TransactionTypeEnum.SALE) {
            return;
        }
        List<ICCTag> host = authResponse.getIccTags();
        if (host == null) {
            return;
        }
        for (ICCTag tag : host) {
            if (tag.getID().equalsIgnoreCase("0x8a")) {
                if (tag.getValue().equals("3038")) {
                    flags.honourWithId = true;
                }
                return;
            }
        }
    }

    /**
     * Processes the transaction result sent by the pin pad.
     *
     * @param data TLV parsed data
     */
    private void handleTransactionResult(ArrayList<Tlv.TlvDataObject> data) {
        Timber.i("Process transaction result");
        setState(State.ProcessingTransaction);
        BBPOSConsts.BBPOSTransactionResult transactionResponse = BBPOSResponses.processTransactionResult(data);
        if (flags.cancelled) {
            actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
        } else if (transactionResponse != null) {
            switch (transactionResponse) {
                case Approved: {
                    if (flags.getCardDetails) {
                        return;
                    }
                    CardSchemeID scheme = TransactionUtils.getCardSchemeFromTagData(cardTags, (String)null);
                    if (scheme != CardSchemeID.MasterCard
                            && scheme != CardSchemeID.Maestro && scheme != CardSchemeID.Amex && TransactionUtils.isAtmOrCashCard(BBPOSUtils.getServiceCode(cardTags, (Hashtable) null))) {
                        errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                        return;
                    }
                    if (isDeferredAuthAllowed()) {
                        runDeferredAuth();
                        return;
                    }
                    processApprovedResponse();
                    break;
                }
                case Terminated: {
                    // The first matching case wins. PIN entry aborted after a TRANS_ERROR, PIN
                    // entry timed out while processing, a chip read failure, or a cardholder
                    // cancel while waiting for a card.
                    if (flags.pinEntryStarted && !pinVerifiedFlag && transactionError) {
                        notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
                        errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    } else if (state == State.ProcessingTransaction && flags.pinEntryStarted && !pinVerifiedFlag) {
                        notifyTransactionUpdate(TransactionUpdate.PinEntryTimedOut);
                        errorSet.add(TransactionErrorCode.TimeOutError);
                    } else if (transactionError && !pinVerifiedFlag) {
                        errorSet.add(TransactionErrorCode.ChipReadFailure);
                    } else if (waitingForCard) {
                        errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                        waitingForCard = false;
                    }
                    if (flags.getCardDetails) {
                        actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
                    } else {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    }
                    break;
                }
                case Declined: {
                    if (flags.getCardDetails) {
                        return;
                    }
                    CardSchemeID scheme = TransactionUtils.getCardSchemeFromTagData(cardTags, (String)null);
                    if (scheme != CardSchemeID.MasterCard
                            && scheme != CardSchemeID.Maestro && scheme != CardSchemeID.Amex && TransactionUtils.isAtmOrCashCard(BBPOSUtils.getServiceCode(cardTags, (Hashtable) null))) {
                        if (!errorSet.contains(TransactionErrorCode.AtmCashOnlyCard)) {
                            errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
                        }
                        flags.cancelled = true;
                    } else if ((authResponse == null || authResponse.getOnlineResultCode() == OnlineResult.Empty) && !cardTags.isEmpty() && isDeferredAuthAllowed()) {
                        runDeferredAuth();
                        return;
                    }
                    processDeclinedResponse();
                    break;
                }
                case Timeout:
                    errorSet.add(TransactionErrorCode.TimeOutError);
                    if (flags.getCardDetails) {
                        actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
                    } else {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    }
                    break;
                case IccUnexpectedRemove:
                    flags.smartcardInserted = false;
                    notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                    errorSet.add(TransactionErrorCode.NoSmartcardInSlotError);
                    if (flags.getCardDetails) {
                        actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
                    } else {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    }
                    break;
                case ApplicationSelectionTerminated:
                    if (flags.getCardDetails) {
                        actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
                    } else {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    }
                    break;
                default:
                    errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
                    if (flags.getCardDetails) {
                        actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
                    } else {
                        actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    }
                    break;
            }
        } else {
            errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
            if (flags.getCardDetails) {
                actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
            } else {
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            }
        }
    }

    /**
     * Completes a transaction if it was approved
     */
    private void processApprovedResponse() {
        Timber.i("Process response approved");
        if (interfaceType == PinPad.InterfaceType.Unknown) {
            interfaceType = detectInterfaceType();
        }
        // With no online response, account verifications, and sales when offline is not allowed,
        // finish offline as not approved.
        if (authResponse == null || authResponse.getOnlineResultCode() == OnlineResult.Empty) {
            if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                flags.approved = false;
                flags.offlineRequested = true;
                errorSet.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }
            if (!properties.isOfflineAuthsSupported()) {
                if (transactionType == TransactionTypeEnum.SALE) {
                    flags.approved = false;
                    flags.offlineRequested = true;
                    finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                    return;
                }
            }
        }
        if (getOnlineResult() == OnlineResult.Declined) {
            declineTransaction();
            return;
        }
        // Offline approval is refused when an online PIN was entered.
        if (authResponse == null || getOnlineResult() == OnlineResult.Empty) {
            if (flags.pinEntered) {
                declineTransaction();
                return;
            }
            flags.offlineRequested = true;
            processApprovedOffline();
            return;
        }
        switch (authResponse.getOnlineResultCode()) {
            case Approved:
                processApprovedOnline();
                break;
            case PartialApproval:
                processPartialApproval();
                break;
            case VoiceReferralRequired:
                processVoiceReferral();
                break;
            default:
                break;
        }
    }

    /**
     * A signature failure voids the transaction, or declines it for account verification.
     */
    private void processApprovedOnline() {
        Timber.i("Process approved online");
        if (verifySignatureIfRequired()) {
            flags.approved = true;
            finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.OnlineConf);
        } else {
            if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                declineTransaction();
            } else {
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.OnlineVoid);
            }
        }
    }

    /**
     * Finishes as offline whether or not the signature passed. Only the approved flag reflects the
     * signature.
     */
    private void processApprovedOffline() {
        Timber.i("Process approved offline");
        if (verifySignatureIfRequired()) {
            flags.approved = true;
        }
        finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
    }

    /**
     * Approved only when partial approval is enabled and then either auto-confirmed, already
     * confirmed, or accepted through the callback, and the signature passes. Otherwise the
     * transaction is voided.
     */
    private void processPartialApproval() {
        Timber.i("Process partial approval");
        if (properties.getPartialApprovalsSupported()) {
            if (properties.isPartialApprovalsAutoconfirmSupported() || flags.partialApprovalConfirmed) {
                if (verifySignatureIfRequired()) {
                    flags.approved = true;
                }
            } else {
                if (partialApprovalCallback()) {
                    if (verifySignatureIfRequired()) {
                        flags.approved = true;
                    }
                }
            }
        }
        if (flags.approved) {
            finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.OnlineConf);
        } else {
            finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.OnlineVoid);
        }
    }

    /**
     * Refunds never use voice referral. Committed is set only when the referral was accepted and
     * the referral response is Approved or the override flag is set.
     */
    private void processVoiceReferral() {
        Timber.i("Process voice referral");
        if (transactionType == TransactionTypeEnum.REFUND) {
            flags.approved = false;
            finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.VoiceReferral);
            return;
        }
        OnlineResult onlineResult = OnlineResult.Empty;
        voiceReferralResponse = new RequestResponse();
        if (authResponse != null) onlineResult = authResponse.getOnlineResultCode();
        if (voiceReferralCallback()) {
            if (verifySignatureIfRequired()) {
                flags.approved = true;
            }
        }
        if (flags.approved) {
            if (onlineResult == OnlineResult.VoiceReferralRequired) {
                flags.voiceReferralApproved = true;
                if ((flags.voiceReferralApproved && voiceReferralResponse.getOnlineResultCode() == OnlineResult.Approved) || flags.voiceReferralOverride) {
                    transactionState = TransactionStateEnum.Committed;
                }
            }
        }
        finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.VoiceReferral);
    }

    /**
     * Settles a decline. A contactless sale that needs fallforward restarts on another interface.
     * Offline forced acceptance is offered when allowed. Refunds and the remaining results are
     * completed as approved, voided or declined.
     */
    private void processDeclinedResponse() {
        Timber.i("Process response declined");
        if (interfaceType == PinPad.InterfaceType.Unknown) {
            interfaceType = detectInterfaceType();
        }
        OnlineResult onlineResult = OnlineResult.Empty;
        if (authResponse != null) onlineResult = authResponse.getOnlineResultCode();
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && onlineResult == OnlineResult.Empty) {
            flags.approved = false;
            flags.offlineRequested = true;
            errorSet.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
            return;
        }
        // The contactless tags are saved and then cleared, so the restart begins clean while
        // disconnect and terminate can still put them back.
        if (interfaceType.isContactless()) {
            if (TransactionUtils.isFallForwardAllowedOnDecline(authResponse, cardTags) && transactionType == TransactionTypeEnum.SALE) {
                previousTags = cardTags;
                previousInterfaceType = interfaceType;
                cardTags = new ArrayList<>();
                setState(State.Fallforward);
                if (properties.isEmvEnabled() && properties.isMagstripeSupported()) {
                    notifyUser(UserNotification.ICCMSRFallforward);
                    cardMode = BBPOSConsts.BBPOSCardMode.MSR_ICC.getValue();
                } else if (properties.isEmvEnabled()) {
                    notifyUser(UserNotification.ICCFallforward);
                    cardMode = BBPOSConsts.BBPOSCardMode.ICC.getValue();
                } else if (properties.isMagstripeSupported()) {
                    notifyUser(UserNotification.MSRFallforward);
                    cardMode = BBPOSConsts.BBPOSCardMode.MSR.getValue();
                } else {
                    errorSet.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                    actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
                    return;
                }
                actionQueue.add(new PinPadAction(ActionType.PinPadStartingTransaction));
                return;
            }
        }
        if (onlineResult == OnlineResult.Empty) {
            flags.offlineRequested = true;
        }
        // Contact EMV requires a valid expiry date; contactless accepts missing dates.
        boolean validDates = (interfaceType == PinPad.InterfaceType.ContactEMV && isExpiryValid()) || (interfaceType.isContactless() && validateDates());
        // Forced acceptance needs no terminate request, no online response, offline permission,
        // valid dates, the feature enabled, and a non-refund transaction.
        if (!flags.cancelled && onlineResult == OnlineResult.Empty && properties.isOfflineAuthsSupported() && validDates && properties.getForcedAcceptanceSupported() && transactionType != TransactionTypeEnum.REFUND) {
            flags.forcedAcceptanceOffered = true;
            verifySignatureIfRequired();
            if (forcedAcceptanceCallback()) {
                flags.approved = true;
                finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }
        }
        if (getOnlineResult() == OnlineResult.Declined) {
            declineTransaction();
        } else if (getOnlineResult() == OnlineResult.VoiceReferralRequired) {
            processVoiceReferral();
        } else {
            // Offline refunds need the signature. Online refunds are approved here whatever the
            // host result.
            if (transactionType == TransactionTypeEnum.REFUND) {
                if (flags.offlineRequested) {
                    if (verifySignatureIfRequired()) {
                        flags.approved = true;
                        finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                    } else {
                        completeTransaction();
                    }
                } else {
                    flags.approved = true;
                    finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.OnlineConf);
                }
                return;
            }
            if (isApprovedOnline()) {
                voidTransaction();
            } else {
                declineTransaction();
            }
        }
    }

    /**
     * Maps the process type onto the online data type, builds and stores the completion details,
     * then completes. An unknown type stays Unknown.
     */
    private void finishTransaction(BBPOSConsts.BBPOSTransactionProcessType type) {
        Timber.i("Process transaction for completion");
        flags.completionPending = false;
        PinPad.OnlineDataType onlineDataType = PinPad.OnlineDataType.Unknown;
        switch (type) {
            case OnlineConf:
                onlineDataType = PinPad.OnlineDataType.Conf;
                break;
            case OnlineVoid:
                onlineDataType = PinPad.OnlineDataType.Void;
                break;
            case Offline:
                onlineDataType = PinPad.OnlineDataType.Offline;
                break;
            case DeferredAuth:
                onlineDataType = PinPad.OnlineDataType.DeferredAuth;
                break;
            case VoiceReferral:
                onlineDataType = PinPad.OnlineDataType.VoiceReferral;
                break;
            case DelayOnline:
                onlineDataType = PinPad.OnlineDataType.Delayed;
                break;
            default:
                break;
        }
        CompletionDetails details = buildCompletionDetails(onlineDataType);
        clearCallbackPending();
        completionDetails = details;
        completeTransaction();
    }

    /**
     * Offline completions get a new timestamp built from the current time, the amount and the
     * transaction reference.
     */
    private CompletionDetails buildCompletionDetails(PinPad.OnlineDataType onlineDataType) {
        CompletionDetails details = new CompletionDetails();
        PinPad.OnlineData data = buildOnlineData(onlineDataType);
        details.setTerminalProperties(terminalProperties);
        details.setMaskedPan(maskedPan);
        if (authResponse != null) {
            details.setCompletionData(authResponse.getAuthorisationEntity());
        }
        if (flags.offlineRequested) {
            String amount = TransactionUtils.getTotalAmountMinor(this.amount, tipAmount);
            authCode = OfflineUtils.generateAuthCode(OfflineUtils.convertDateToSdkDateString(new Date()), amount, getMaskedPan());
        }
        switch (onlineDataType) {
            case Conf:
                details.setType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                break;
            case Void:
                details.setType(TransactionRegisterEntry.CompletionDetailsType.Void);
                break;
            case Offline:
                details.setType(TransactionRegisterEntry.CompletionDetailsType.Offline);
                break;
            case VoiceReferral:
                details.setType(TransactionRegisterEntry.CompletionDetailsType.VoiceReferral);
                break;
            case DeferredAuth:
                details.setType(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
                break;
            case Delayed:
                details.setType(TransactionRegisterEntry.CompletionDetailsType.DelayOnline);
                break;
            default:
                break;
        }
        details.setIccTags(data.getIccTags());
        details.setEncryptedTrack2(trackData);
        if (!data.getExtendedProperties().isEmpty()) {
            details.setExtendedProperties(data.getExtendedProperties());
        }
        return details;
    }

    /**
     * Shows the result on the reader, builds and saves the transaction details, and sends the
     * result to the app. It then returns to Idle, starting removal polling first if a chip card is
     * still inserted.
     */
    private void completeTransaction() {
        Timber.i("Complete transaction");
        String availableOfflineSpending = null;

        // Contactless cards can report an available offline spending amount, which is appended to
        // the result text.
        if (interfaceType.isContactless()) {
            String amountAuthorized = TransactionUtils.getOfflineSpendingAmount(cardTags);
            if (amountAuthorized != null) {
                availableOfflineSpending = TransactionUtils.getTotalAmountMajor(amountAuthorized, properties.getCurrency().getExponent(), 0L);
            }
        }
        if (interfaceType == PinPad.InterfaceType.ContactMag) {
            executeAction(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode));
        }
        String resultText;
        if (flags.approved) {
            if (authResponse != null && getOnlineResult() == OnlineResult.PartialApproval) {
                transactionResult = TransactionResultEnum.PartialApproval;
                resultText = BBPOSConsts.BBPOSPrompt.ResultPartialApproval.getValue();
            } else {
                transactionResult = TransactionResultEnum.Approved;
                resultText = BBPOSConsts.BBPOSPrompt.ResultApproved.getValue();
            }
        } else {
            transactionResult = TransactionResultEnum.Declined;
            if (flags.cancelled && state != State.OverrideFallforward) {
                resultText = BBPOSConsts.BBPOSPrompt.Terminated.getValue();
            } else {
                resultText = BBPOSConsts.BBPOSPrompt.ResultDeclined.getValue();
            }
        }
        if (availableOfflineSpending != null) {
            resultText = resultText + BBPOSConsts.BBPOSPrompt.AvailableOfflineSpendingAmountText.getValue() + transactionCurrency.getCharCode() + availableOfflineSpending;
        }
        executeAction(BBPOSDriver.displayPromptOnDevice(resultText, BBPOSConsts.BBPOSDisplayType.Parallel, 0));
        // Returning false removes a tag from the details. c4 becomes the masked PAN, df8120 to
        // df8122 become the three TAC fields, and c0 to c8 and cd are dropped.
        TransactionDetails details = buildTransactionDetails((PinPad.UniqueTagProcessor) (transactionDetails, tag) -> {
            if (tag.getID().equalsIgnoreCase("0xc4")) {
                transactionDetails.setMaskedPan(TransactionUtils.getMaskedPAN(tag.getValue(), 6));
                return false;
            }
            if (tag.getID().equalsIgnoreCase("0xdf8120")) {
                transactionDetails.setTacDefault(tag.getValue());
                return false;
            }
            if (tag.getID().equalsIgnoreCase("0xdf8121")) {
                transactionDetails.setTacDenial(tag.getValue());
                return false;
            }
            if (tag.getID().equalsIgnoreCase("0xdf8122")) {
                transactionDetails.setTacOnline(tag.getValue());
                return false;
            }
            return !tag.getID().equalsIgnoreCase("0xc0") && !tag.getID().equalsIgnoreCase("0xc1")
                    && !tag.getID().equalsIgnoreCase("0xc2") && !tag.getID().equalsIgnoreCase("0xc3")
                    && !tag.getID().equalsIgnoreCase("0xc5") && !tag.getID().equalsIgnoreCase("0xc6")
                    && !tag.getID().equalsIgnoreCase("0xc7") && !tag.getID().equalsIgnoreCase("0xc8")
                    && !tag.getID().equalsIgnoreCase("0xcd");
        });

        // A failure to save is ignored, and the result is still sent.
        try { properties.setLastCompletedTransactionDetails(details); } catch (ChipDnaMobileException e) {}

        // Keeps only the first four characters, so "261231" becomes "2612".
        if(expiryDate != null && expiryDate.length()>4){
            expiryDate = expiryDate.substring(0, 4);
        }

        ReceiptData receiptData = ReceiptData.getReceiptData(details);
        StandaloneTransactionResult result = new StandaloneTransactionResult(transactionResult,
                transactionState,
                getAuthCode(),
                transactionType,
                getReference(),
                getMaskedPan(),
                authResponse != null ? authResponse.getPAR() : null,
                TransactionUtils.getTotalAmountMinor(this.amount, tipAmount),
                getAuthorisedAmount(),
                TransactionUtils.getDateTime((RequestResponse) authResponse, transactionDate),
                TransactionUtils.getDateTimeUTC((RequestResponse) authResponse),
                receiptData,
                getCardHash(),
                getCardReference(),
                properties.getCurrency(),
                expiryDate);
        result.setCardSchemeId(getCardSchemeIdEnum());
        result.setAcquirerResponseCode(authResponse != null ? authResponse.getAcquirerResponseCode() : null);
        result.setUserReference(userReference);
        if (authResponse != null
                && authResponse.getCardholder() != null
                && (authResponse.getCardholder().getFirstName() != null || authResponse.getCardholder().getLastName() != null)) {
            result.setCardHolderNames(authResponse.getCardholder().getFirstName(), authResponse.getCardholder().getLastName());
        } else {
            result.setCardHolderNames(firstName, lastName);
        }
        if(flags.smartcardInserted){
             startCardRemovalPolling();
        }
        clearCallbackPending();
        notifyTransactionResult(result, details, errorSet);
        setState(State.Idle);
    }


    /**
     * Ask the user to verify the signature if the signature flag is true
     *
     * @return true if the signature is verified
     */
    private boolean verifySignatureIfRequired() {
        Timber.i("Starting signature verification");
        if (!flags.signatureRequired || flags.signatureVerificationDone) {
            return true;
        }
        // Capture is skipped when overrideFallforward is set, when capture is disabled, or when
        // data already exists.
        if (!flags.overrideFallforward
                && properties.getSignatureCaptureSupported()
                && signature == null
                && !runSignatureCapture()) {
            // Signature capture timed out or was skipped
            return false;
        }
        TransactionDetails details = buildTransactionDetails((PinPad.UniqueTagProcessor) null);
        synchronized (authLock) {
            setState(State.Callback);
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
                signatureWaiting = true;
                operatorPinAttempts = 0;
                notifySignatureVerification(true, properties.isOperatorPinRequired(), ReceiptData.getReceiptData(details));
                waitForSignatureVerification();
            }
        }
        flags.signatureVerificationDone = true;
        notifyTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
        return signatureVerified;
    }

    /**
     * Receiver for signature check <br/>
     * Operator PIN Verification:<br/>
     * resultDetail = true and verify PIN flag is on<br/>
     *
     * @param resultDetail : (boolean) verified or not
     * @param operatorPin  : (String) the operator pin
     * @throws TransactionException if the operator pin is incorrect
     */
    @Override
    void onSignatureVerified(boolean resultDetail, String operatorPin) throws TransactionException {
        Timber.i("Signature verified");
        if (!signatureWaiting) {
            return;
        }
        if (resultDetail && properties.isOperatorPinRequired() && !flags.cancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "signatureVerification");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinMaxAttempts()) {
                    try {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                resultDetail = false;
                errorSet.add(TransactionErrorCode.OperatorPinIncorrect);
            }
        }
        signatureVerified = resultDetail && !flags.cancelled;
        signatureWaiting = false;
        flags.signatureVerificationDone = true;
        synchronized (authLock) {
            authLock.notify();
        }
    }

    /**
     * Set the flags for Voice Referral and call voiceReferral
     *
     * @return true if the referral is accepted
     */
    private boolean voiceReferralCallback() {
        Timber.i("Voice referral callback");
        setState(State.Callback);
        synchronized (authLock) {
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                voiceWaiting = true;
                operatorPinAttempts = 0;
                notifyVoiceReferral(true, authResponse.getVoiceReferralTelephone(), properties.isOperatorPinRequired());
                waitForVoice();
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
            }
        }
        return flags.voiceReferralApproved;
    }

    /**
     * Receiver for voice referral
     *
     * @param resultDetail : (boolean) Accepted or not
     * @param authCode     : (String) Response Code
     * @param operatorPin  : (String) the operator pin
     * @throws TransactionException if the operator pin is incorrect
     */
    @Override
    void onVoiceReferralResult(boolean resultDetail, String authCode, String operatorPin) throws TransactionException {
        Timber.i("Voice referral");
        if (!voiceWaiting) {
            return;
        }
        if (resultDetail && properties.isOperatorPinRequired() && !flags.cancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "voiceReferral");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinMaxAttempts()) {
                    try {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                resultDetail = false;
                errorSet.add(TransactionErrorCode.OperatorPinIncorrect);
            }
        }
        if (resultDetail && !flags.cancelled) {
            ChipDnaMobileUtils.validateAuthCode(authCode);
            authResponse.setAuthCode(authCode);
        }
        if (authCode == null) {
            flags.voiceReferralApproved = false;
        } else {
            flags.voiceReferralApproved = resultDetail && !flags.cancelled;
        }
        voiceWaiting = false;
        synchronized (authLock) {
            authLock.notify();
        }
    }

    @Override
    void onIdVerified(boolean resultDetail, String operatorPin) throws TransactionException {
    }

    /**
     * Set the flags for forced acceptance and wait for the forced acceptance result
     *
     * @return true if force acceptance is accepted
     */
    private boolean forcedAcceptanceCallback() {
        Timber.i("Forced acceptance callback");
        setState(State.Callback);
        synchronized (authLock) {
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
                forceAcceptanceWaiting = true;
                operatorPinAttempts = 0;
                notifyForceAcceptance();
                waitForForceAcceptance();
                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
            }
        }
        return flags.forceAccepted;
    }

    /**
     * Receiver for force acceptance
     *
     * @param resultDetail true if accepted else false
     * @param operatorPin  (String) the operator pin
     * @throws TransactionException Throws exception if the pin is incorrect
     */
    @Override
    void onForceAcceptance(boolean resultDetail, String operatorPin) throws TransactionException {
        Timber.i("Force acceptance");
        if (!forceAcceptanceWaiting) {
            return;
        }
        if (resultDetail && properties.isOperatorPinRequired() && !flags.cancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "forceAcceptance");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinMaxAttempts()) {
                    try {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                resultDetail = false;
                errorSet.add(TransactionErrorCode.OperatorPinIncorrect);
            }
        }
        flags.forceAccepted = resultDetail && !flags.cancelled;
        forceAcceptanceWaiting = false;
        synchronized (authLock) {
            authLock.notify();
        }
    }

    /**
     * Complete Deferred Authorisation for the transaction <br/>
     * Uses the online ICC tags as ICC tag data and runs the deferred authorisation callback
     */
    private void runDeferredAuth() {
        Timber.i("Process deferred auth");
        if (TransactionUtils.isAtmOrCashCard(BBPOSUtils.getServiceCode(onlineTags, (Hashtable) null))) {
            errorSet.add(TransactionErrorCode.AtmCashOnlyCard);
            actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            return;
        }
        flags.deferredAuthRequested = true;
        flags.offlineRequested = true;
        cardTags = onlineTags;
        verifySignatureIfRequired();
        if (deferredAuthCallback()) {
            errorSet.clear();
            flags.approved = true;
            finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.DeferredAuth);
        } else {
            completeTransaction();
        }
    }

    /**
     * Set the flags for Deferred Auth and wait for the deferred auth result
     *
     * @return true if the deferredAuth is accepted
     */
    private boolean deferredAuthCallback() {
        Timber.i("Deferred auth callback");
        setState(State.Callback);
        synchronized (authLock) {
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
                deferredWaiting = true;
                operatorPinAttempts = 0;
                notifyDeferredAuthorization();
                waitForDeferred();
                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
            }
        }
        setState(State.ProcessingTransaction);
        return flags.deferredAuthContinued;
    }

    /**
     * receiver for Authorisation Response enquiry callback
     *
     * @param resultDetail true if accepted else false
     * @param operatorPin  the operator pin
     * @throws TransactionException if the operator pin is incorrect
     */
    @Override
    void onDeferredAuthorization(boolean resultDetail, String operatorPin) throws TransactionException {
        Timber.i("Continue deferred auth");
        if (!deferredWaiting) {
            return;
        }
        if (resultDetail && properties.isOperatorPinRequired() && !flags.cancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "continueDeferredAuthorization");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinMaxAttempts()) {
                    try {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                resultDetail = false;
                errorSet.add(TransactionErrorCode.OperatorPinIncorrect);
            }
        }
        flags.deferredAuthContinued = resultDetail && !flags.cancelled;
        deferredWaiting = false;
        synchronized (authLock) {
            authLock.notify();
        }
    }

    /**
     * Set the flags for partial approval and wait for the partial approval result
     *
     * @return true if the partial approval is accepted
     */
    private boolean partialApprovalCallback() {
        Timber.i("Partial approval callback");
        setState(State.Callback);
        synchronized (authLock) {
            if (!flags.cancelled) {
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                partialWaiting = true;
                operatorPinAttempts = 0;
                notifyPartialApproval(authResponse.getAmountApproved());
                waitForPartialApproval();
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }
        return flags.partialApprovalAccepted;
    }

    /**
     * Receiver for partial approvalCallback
     *
     * @param resultDetail true if accepted else false
     * @param operatorPin  the operator pin
     * @throws TransactionException if the operator pin is incorrect
     */
    @Override
    void onPartialApproval(boolean resultDetail, String operatorPin) throws TransactionException {
        Timber.i("Confirm partial approval");
        if (!partialWaiting) {
            return;
        }
        if (resultDetail && properties.isOperatorPinRequired() && !flags.cancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "idVerified");
            if (!operatorPin.equals(properties.getOperatorPin())) {
                operatorPinAttempts++;
                if (operatorPinAttempts < properties.getOperatorPinMaxAttempts()) {
                    try {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                resultDetail = false;
                errorSet.add(TransactionErrorCode.OperatorPinIncorrect);
            }
        }
        flags.partialApprovalAccepted = resultDetail && !flags.cancelled;
        partialWaiting = false;
        synchronized (authLock) {
            authLock.notify();
        }
    }

    /**
     * The SDK's terminate (ChipDnaStandardDevice.terminateTransaction) reaches this reader here.
     */
    @Override
    void cancelTransaction() throws PaymentDeviceException {
        requestTerminateTransaction();
    }

    /**
     * Can be used by application to stop a transaction.
     */
    void requestTerminateTransaction() throws PaymentDeviceException {
        Timber.i("Terminate transaction");
        synchronized (authLock) {
            if (state == State.Idle
                    || state == State.Connecting
                    || state == State.Configuring
                    || state == State.PinPadCheck
                    || (waitingForCard && state != State.ApplicationSelection)
                    || state == State.PrintingReceipt
                    || state == State.Firmware
                    || flags.cancelled) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
            }
            flags.cancelled = true;
            synchronized (displayLock) {
                displayLock.notify();
            }
            stopActionThread();
            if (promptWaiter != null) promptWaiter.signalPrompt();
            actionQueue.clear();
            // During a merchant callback only the error is recorded, and the callback path
            // finishes the transaction.
            if (state == State.Callback) {
                errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
                return;
            }
            if (cardInserted) {
                if (interfaceType != PinPad.InterfaceType.ContactMag) {
                    actionQueue.add(new PinPadAction(ActionType.AbortTransaction));
                }
            } else {
                actionQueue.add(new PinPadAction(ActionType.PinPadTerminate));
            }
        }
    }

    /**
     * Releases the reader from whichever step is running: an empty online result, closing
     * application selection, or leaving PIN entry.
     */
    void abortTransaction() throws PaymentDeviceException {
        Timber.i("Abort transaction");
        if (state == State.OnlineAuth) {
            executeAction(BBPOSDriver.returnOnlineProcessResult((AuthResponse) null));
        } else if (state == State.ApplicationSelection) {
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult), 10000);
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
        } else if (state == State.EMVPinEntry) {
            notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode), 10000);
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
        }
    }

    /**
     * The command sent depends on the step the reader is in, and the reader is then always
     * returned to the MSR PIN entry mode.
     */
    private void cancelReaderProcess() throws PaymentDeviceException {
        Timber.i("Cancel transaction");
        if (state == State.Callback
                || state == State.OnlineAuth
                || state == State.ProcessingTransaction) {
            // Nothing to cancel on the device in these states
            return;
        } else if (state == State.StartingTransaction
                || state == State.CardEntry
                || state == State.OverrideFallforward) {
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode), 10000);
        } else if (state == State.ApplicationSelection) {
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult), 10000);
        } else if (state == State.Gratuity || state == State.AmountConfirmation) {
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandDisplayPromptOnDevice), 10000);
        } else if (state == State.AccountSelection) {
            sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableAccountSelectMode), 10000);
        }
        sendCommandAndCheck(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
    }

    /**
     * Runs as PinPadTerminate. Get card details is redirected. Online data is answered. Otherwise
     * the reader is cancelled and the transaction ends as a void, a decline or an error-only
     * result.
     */
    private void terminateTransaction() throws PaymentDeviceException {
        Timber.i("Terminate");
        stopActionThread();
        actionQueue.clear();
        if (flags.getCardDetails) {
            // Get Card Details
            actionQueue.add(new PinPadAction(ActionType.CompleteGetCardDetails));
            return;
        }
        if (state == State.DataToServer) {
            executeAction(BBPOSDriver.returnOnlineProcessResult(authResponse));
            return;
        }
        // The same tag restore as in handleDisconnect, with the same operator precedence.
        if (state == State.CardEntry ||
                (state == State.ProcessingTransaction && !previousTags.isEmpty()) ||
                cardTags == null ||
                (cardTags.isEmpty() && previousTags != null && !previousTags.isEmpty())) {
            cardTags = previousTags;
            interfaceType = previousInterfaceType;
        }
        cancelReaderProcess();

        // The merchant error is added only when terminate was already requested. Reader-driven
        // terminations just set the flag.
        if (flags.cancelled) {
            errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
        } else {
            flags.cancelled = true;
        }
        // With no card data the app gets only the errors. Card data leads to a void after an
        // online approval and to a decline otherwise.
        if (cardTags.isEmpty() && trackData == null) {
            if (flags.smartcardInserted) {
                startCardRemovalPolling();
            }
            notifyTransactionResult(null, null, errorSet);

        } else if (isApprovedOnline()) {
            voidTransaction();
        } else {
            declineTransaction();
        }
        displayBusy = false;
        setState(State.Idle);
    }

    /**
     * A missing online response gives a null result, which is neither approval value, so this
     * returns false.
     */
    private boolean isApprovedOnline() {
        return (getOnlineResult() == OnlineResult.Approved
                || getOnlineResult() == OnlineResult.PartialApproval)
                && transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION;
    }

    private void voidTransaction() {
        Timber.i("Void transaction");
        flags.approved = false;
        transactionState = TransactionStateEnum.Void;
        finishTransaction(BBPOSConsts.BBPOSTransactionProcessType.OnlineVoid);
    }

    private void declineTransaction() {
        Timber.i("Decline transaction");
        flags.approved = false;
        transactionState = TransactionStateEnum.UnCommitted;
        completeTransaction();
    }

    /**
     * Refused with a notification outside Idle. The reader mask uses 1, 2 and 4 directly for
     * magstripe, EMV and contactless.
     */
    @Override
    void startCardReadFlow() {
        if (state != State.Idle) {
            Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();
            errors.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            notifyCardDetails(null, null, null, false, errors);
            return;
        }

        stopCardRemovalPolling();
        flags.getCardDetails = true;
        transactionDate = new Date();
        transactionCurrency = properties.getCurrency();
        transactionCode = 8;

        int reader = 0;
        if (properties.isMagstripeSupported()) {
            reader += 1;
        }
        if (properties.isEmvEnabled()) {
            reader += 2;
        }
        if (properties.hasCardDataInputFlag48()) {
            reader += 4;
        }
        cardMode = reader;
        actionQueue.add(new PinPadAction(ActionType.PinPadStartingTransaction));
    }

    /**
     * Scans the ICC tags for 5f24 and 5f25. A missing expiry is an error, while a missing
     * effective date is passed on to the validator as null.
     */
    @Override
    protected boolean isExpiryValid() {
        String expiry = null;
        String effective = null;
        for (ICCTag tag : cardTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24")) {
                expiry = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("0x5f25")) {
                effective = tag.getValue();
            }
            if (effective != null && expiry != null) {
                break;
            }
        }
        if (expiry == null) {
            errorSet.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        }

        try {
            ChipDnaMobileUtils.validateExpiryDate(expiry, effective);
            return true;
        } catch (TransactionException e) {
            errorSet.add(e.getErrorCode());
            return false;
        }
    }

    /**
     * Unlike validateExpiry, tags without any date pass, and an effective date alone is never
     * checked.
     */
    protected boolean validateDates() {
        String expiry = null;
        String effective = null;
        for (ICCTag tag : cardTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24")) {
                expiry = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("0x5f25")) {
                effective = tag.getValue();
            }
            if (effective != null && expiry != null) {
                break;
            }
        }
        if (expiry == null && effective == null) {
            return true;
        }
        if (expiry != null) {
            try {
                ChipDnaMobileUtils.validateExpiryDate(expiry, effective);
            } catch (TransactionException e) {
                errorSet.add(e.getErrorCode());
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the first 9f39 tag with a recognised value. "05" is contact EMV, "90" contact
     * magstripe, "07" contactless EMV and "91" contactless magstripe. Other values keep scanning.
     */
    private PinPad.InterfaceType detectInterfaceType() {
        for (ICCTag tag : cardTags) {
            if (tag.getID().equalsIgnoreCase("0x9f39")) {
                switch (tag.getValue()) {
                    case "05":
                        return PinPad.InterfaceType.ContactEMV;
                    case "90":
                        return PinPad.InterfaceType.ContactMag;
                    case "07":
                        return PinPad.InterfaceType.ContactlessEMV;
                    case "91":
                        return PinPad.InterfaceType.ContactlessMag;
                    default:
                        continue;
                }
            }
        }
        return PinPad.InterfaceType.Unknown;
    }

    /**
     * Returns null, not Empty, when there is no response, so comparisons against Empty are false
     * in that case.
     */
    private OnlineResult getOnlineResult() {
        if (authResponse != null) {
            return authResponse.getOnlineResultCode();
        }
        return null;
    }

    /**
     * Runs account selection when both account selection and online PIN are enabled, then online
     * PIN entry when required. It returns false when either prompt fails, and callers terminate
     * only if that failure added an error.
     */
    boolean handleCardholderPrompts() throws PaymentDeviceException {
        if (properties.isMagstripeCreditSupported() && properties.isMagstripeDebitSupported()) {
            setState(State.AccountSelection);
            sendCommandAndCheck(BBPOSDriver.requestEnableAccountSelectMode(2), 5000);
            PromptResult promptResult = promptWaiter.waitForPrompt();
            if (promptResult.status == null) {
                return false;
            } else switch (promptWaiter.promptResult.status) {
                case Timeout:
                    errorSet.add(TransactionErrorCode.TimeOutError);
                    return false;
                case InvalidInput:
                    return false;
                case Cancel:
                    errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    return false;
                default:
                    break;
            }
        } else if (properties.isMagstripeDebitSupported()) {
            flags.onlinePinRequired = true;
        }

        if (flags.onlinePinRequired) {
            notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
            setState(State.OnlinePin);
            sendCommandAndCheck(BBPOSDriver.enableMSRPinEntryModeCommand(), 5000);
            PromptResult promptResult = promptWaiter.waitForPrompt();
            if (promptResult.status == null) {
                notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
                return false;
            } else switch (promptWaiter.promptResult.status) {
                case Timeout:
                    notifyTransactionUpdate(TransactionUpdate.PinEntryTimedOut);
                    errorSet.add(TransactionErrorCode.TimeOutError);
                    return false;
                case InvalidInput:
                    return false;
                case Cancel:
                    notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
                    errorSet.add(TransactionErrorCode.PinPadUserCancelled);
                    return false;
                default:
                    notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                    break;
            }
        }
        return true;
    }

    /**
     * <p>Display a message on the device display</p>
     * <p>Maximum characters per line: 16<br/>
     * Maximum number of lines: 3
     * </p>
     * <p>[EOL] or a newline can be used to represent a line break
     *
     * @param message message to display on device
     * @throws PaymentDeviceException If the message cannot be displayed
     */
    @Override
    void displayMessage(String message, int timeout) throws PaymentDeviceException {
        Timber.i("Display text");
        if (state != State.Idle || displayBusy) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }
        if (!getDeviceCapabilities().display) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
        }
        if (message == null || message.replace("\n", "").isEmpty()) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextMissing);
        }

        // Splits on "[EOL]" or a newline. "AB[EOL]CD\nEF" gives three lines and passes; a fourth
        // line fails.
        String[] lines = message.split("\\[EOL]|\\r?\\n");
        if (lines.length > 3) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
        }
        for(String line: lines){
            if(line.length() > 16){
                throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
            }
        }
        String regexMsg = BBPOSUtils.replaceLineBreakWithSpaces(message);
        if (!ChipDnaMobileUtils.isValidDisplayText(regexMsg)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextFormatInvalid);
        }
        // A positive timeout uses the Normal display type for that time. Otherwise the Parallel
        // type is used with a time of 1.
        if (timeout > 0) {
            displayPromptOnDevice(regexMsg, BBPOSConsts.BBPOSDisplayType.Normal, timeout);
        } else {
            displayPromptOnDevice(regexMsg, BBPOSConsts.BBPOSDisplayType.Parallel, 1);
        }
    }

    /**
     * <p>Clear any text that is currently being displayed on the device
     * </p>
     *
     * @throws PaymentDeviceException If the text cannot be cleared
     */
    void clearText() throws PaymentDeviceException {
        Timber.i("Clear text");
        if (state != State.Idle || displayBusy) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }
        if (!getDeviceCapabilities().display) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
        }
        displayPromptOnDevice(" ", BBPOSConsts.BBPOSDisplayType.Normal, 0);
    }

    /**
     * Send command to display the provided text
     *
     * @param prompt The text that is to be displayed
     * @param type   The type of action that the text display indicates
     * @param time   How long to display the text for
     * @throws PaymentDeviceException If the command fails
     */
    private void displayPromptOnDevice(String prompt, BBPOSConsts.BBPOSDisplayType type, int time) throws PaymentDeviceException {
        Timber.i("Display prompt on device");
        if (displayBusy) {
            return;
        }
        if (!getDeviceCapabilities().display) {
            return;
        }
        displayBusy = true;
        sendCommandAndCheck(BBPOSDriver.displayPromptOnDevice(prompt, type, time), 1000);
    }

    /**
     * Restarts the card detection after waiting for the set interval<br/>
     *
     * @param interval The time to wait before restarting the card detection
     */
    private void resetCardInterface(BBPOSConsts.BBPOSInterfaceInterval interval) {
        Timber.i("Reset card interface");
        executeAction(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode));
        executeAction(BBPOSDriver.cancelProcessCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode));
        if (interval.getValue() > 0) {
            lockCardInterface(interval.getValue());
        }
        actionQueue.add(new PinPadAction(ActionType.PinPadStartingTransaction));
    }

    /**
     * Object.wait takes milliseconds. An interrupt is printed and the method returns early.
     */
    private void lockCardInterface(int time) {
        Timber.i("Lock card interface");
        synchronized (displayLock) {
            try {
                displayLock.wait(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Readers with a display show their own message, so the app is only notified for readers
     * without one.
     */
    private void notifyUser(UserNotification action) {
        Timber.i("User notification callback");
        if (!getDeviceCapabilities().display) {
            notifyUserNotification(action);
        }
    }

    /**
     * Checks request for EMV signature
     *
     * @param details : TLV Data
     */
    @Override
    protected void applyTagRules(Hashtable<String, ArrayList<Integer>> details) {
        Timber.i("Check EMV signature required");
        if (interfaceType == PinPad.InterfaceType.Unknown) {
            interfaceType = detectInterfaceType();
        }
        if (properties.isSignatureCheckRequired()) {
            if (details.containsKey("9f34")) {
                int cvmList = details.get("9f34").get(0) & 0x3f;
                if (cvmList == 30 || cvmList == 5 || cvmList == 3) {
                    flags.signatureRequired = true;
                } else if (cvmList == 31) {
                    flags.signatureRequired = properties.isSignatureCheckRequiredWhenNoCvm();
                }
            }
            super.applyTagRules(details);
        }
    }

    /**
     * Built on first use and shared by all instances. It maps tag IDs to key names, with several
     * tags sharing one name.
     */
    private static HashMap<String, String> tagKeyNames;

    @Override
    protected HashMap<String, String> getTagNames() {
        if (tagKeyNames == null) {
            tagKeyNames = new HashMap<>();
            tagKeyNames.put("0xc0", "dukptksn");
            tagKeyNames.put("0xc3", "dukptksn");
            tagKeyNames.put("0xc1", "onlinepin-dukptksn");
            tagKeyNames.put("0xc2", "ENCRYPTEDCARDDETAILS");
            tagKeyNames.put("0xc5", "ENCRYPTEDCARDDETAILS");
            tagKeyNames.put("0xc6", "ENCRYPTEDCARDDETAILS");
            tagKeyNames.put("0x99", "onlinepin-block");
        }
        return tagKeyNames;
    }

    /**
     * Built on first use and shared by all instances.
     */
    private static HashMap<String, Boolean> sensitiveTagFlags;

    @Override
    protected HashMap<String, Boolean> getTagFlags() {
        if (sensitiveTagFlags == null) {
            sensitiveTagFlags = new HashMap<>();
            sensitiveTagFlags.put("0xc4", Boolean.TRUE);
            sensitiveTagFlags.put("0xc7", Boolean.TRUE);
            sensitiveTagFlags.put("0xc8", Boolean.TRUE);
            sensitiveTagFlags.put("0xcd", Boolean.TRUE);
            sensitiveTagFlags.put("0xdf08", Boolean.TRUE);
            sensitiveTagFlags.put("0xdf8362", Boolean.TRUE);
        }
        return sensitiveTagFlags;
    }

    @Override
    protected String getKeyVersion() {
        return "BB01";
    }

    @Override
    protected String getPinKeyVersion() {
        return "BB01";
    }

    @Override
    protected String getEncryptionScheme() {
        return "DUKPT";
    }

    /**
     * True when device info contains df05.
     */
    @Override
    protected boolean hasOnlinePinKey() {
        return deviceInfo.get("df05") != null;
    }

    /**
     * Cardholder details and merchant answers kept for the current transaction.
     */
    private String cardholderName;
    private String firstName;
    private String lastName;
    private String track1;
    private volatile boolean signatureVerified;
    private RequestResponse voiceReferralResponse;
    private volatile boolean applicationSelectionActive;
    /**
     * Cleared when a configuration starts; the result itself reaches the app through
     * notifyConfigurationResult.
     */
    private Parameters pendingConfigurationResult;

    /**
     * The features this device needs beyond PinPad's DeviceCapabilities.
     */
    protected class DeviceFeatures extends DeviceCapabilities {
        boolean screen;
        boolean digitalSignature;
        boolean onDeviceTipping;
        boolean keypad;
        boolean cardInterfaceReset;
        boolean magstripePinEntry;
        boolean gratuity;
        boolean amountConfirmation;
    }

    /**
     * Built on first call and cached; only these four features start set, the rest keep their
     * defaults.
     */
    @Override
    protected DeviceFeatures getDeviceCapabilities() {
        if (!(deviceCapabilities instanceof DeviceFeatures)) {
            DeviceFeatures features = new DeviceFeatures();
            features.cardInterfaceReset = true;
            features.firmwareUpdate = true;
            features.accountVerification = true;
            features.delayOnlineProcessing = true;
            deviceCapabilities = features;
        }
        return (DeviceFeatures) deviceCapabilities;
    }

    /**
     * A firmware file needs data and the DataType, Blocks and ModelPrefix entries; for a CHB20
     * reader also a LinearAddress.
     */
    protected Boolean validateFirmwareFile(BBPOSFirmwarePackage firmwareFile) {
        if (firmwareFile == null || firmwareFile.getFileData() == null || firmwareFile.getFileData().length == 0) {
            return false;
        }
        if (!firmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getValue())
                || !firmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.Blocks.getValue())
                || !firmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.ModelPrefix.getValue())) {
            return false;
        }
        return !(BBPOSConsts.BBPOSModel.CHB20.getValue().equals(properties.getPoiInformation().getModel())
                && !firmwareFile.getTlvData().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.LinearAddress.getValue()));
    }

    /**
     * Whether a failed connection is left to a retry of the subclass instead of being reported.
     */
    protected boolean shouldRetryConnect(PaymentDeviceErrorCode errorCode) {
        return false;
    }

    /**
     * A disconnect while the reader reboots after an update: PinPad's handling reports it as a
     * reboot, whatever a subclass does with other disconnects.
     */
    protected void onRebootDisconnect() {
        super.onDisconnected();
    }

    /**
     * The reader's Bluetooth device: the one of the BLE link, or else the bonded device with the
     * configured Bluetooth address.
     */
    BluetoothDevice getBluetoothDevice() {
        if (portComms != null && portComms.getBleGatt() != null) {
            return portComms.getBleGatt().getDevice();
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        for (BluetoothDevice device : manager.getAdapter().getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(deviceStatus.getBluetoothId())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Ends the action thread once the link is gone: it wakes from take and leaves its loop. While
     * the link is up the thread stays to run what is queued next, a terminate for one.
     */
    private void stopActionThread() {
        if (actionThread != null && actionThread != Thread.currentThread() && !isConnected()) {
            actionThread.interrupt();
        }
    }

    /**
     * No merchant answer is awaited any more.
     */
    private void clearCallbackPending() {
        signatureWaiting = false;
        voiceWaiting = false;
        forceAcceptanceWaiting = false;
        deferredWaiting = false;
        partialWaiting = false;
        signatureCaptureWaiting = false;
    }

    /**
     * Logs the ICC tags the host returned with its answer.
     */
    private void recordTags() {
        if (authResponse.getIccTags() != null) {
            Timber.i("Host ICC tags -> %s", describeTags(knownTags, new ArrayList<>(authResponse.getIccTags())));
        }
    }

    /**
     * Closes the link without telling the listeners.
     */
    @Override
    void close() {
        abortAndDisconnect();
    }

    /**
     * Nothing to do: this reader runs its checks within startTransactionFlow.
     */
    @Override
    protected void startTransactionCheck() {
    }

    /**
     * Nothing to do: the reader's transaction result ends the flow (completeTransaction).
     */
    @Override
    protected void endTransactionFlow() {
    }

    /**
     * Nothing to continue: this reader is answered through the on* callbacks of each decision.
     */
    @Override
    void continueTransaction(boolean forceAccept, String operatorPin) {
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
