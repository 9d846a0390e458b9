/*
 * Gates the payment SDK behind a password and manages the terminal's stored settings. The static
 * initialize method picks one action from its parameters: unlock with PASSWORD, change the
 * password, or destroy. Each action returns a Parameters result holding RESULT and ERRORS entries
 * instead of throwing. Logging is set up before anything else, because building the singleton
 * reads the static fileLogTree. setProperties claims the shared OperationStatus under its lock,
 * merges each recognised key into the properties object, and drops or disconnects the cached pin
 * pad when its identity changes. It saves only when no errors were collected, and it puts the
 * status back to Idle on every exit.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;
import com.tellalix.Client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import timber.log.Timber;

class ChipDnaMobileController implements SmartPosApi {

    /**
     * Key looked up in initialize's parameters; when it is present, the unlock path is taken
     * before any other key is checked.
     */
    private static final String PASSWORD = "PASSWORD";
    /**
     * Assigned only by initializeWithPassword, after the password is accepted and the stores have
     * initialised.
     */
    private static ChipDnaMobileController instance;
    /**
     * Wrong-password attempts left, kept in a static so the count lasts across calls in this
     * process. It is decremented before it is reported, so the first wrong password reports 4
     * remaining.
     */
    private static int maxAttempts = 5;
    private static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    private static final String DESTROY = "DESTROY";
    /**
     * Maps hex tag strings to readable EMV data element names; the static block below fills it
     * once.
     */
    private static Hashtable<String, String> cache;
    static Object sharedLock = new Object();
    static boolean debugLoggingEnabled;
    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    /**
     * Created by initLogging; applyConfiguration both calls setRetention on it and passes it to
     * the configurator, so initLogging must run before any instance is built.
     */
    static FileLogTree fileLogTree = null;
    /**
     * Static, so the first applyConfiguration in the process builds it and every later instance
     * reuses it.
     */
    static ChipDnaConfigurator configurator = null;
    private boolean configured;
    private ChipDnaMobileProperties properties;
    private TransactionLocker lockManager;
    private Context context;
    private BluetoothManager bluetoothManager;
    private PinPad pinPad;
    private TapToMobile tapToMobile;
    private volatile List<ListenerCallback> listenerCallbacks;
    private final Object callbackLock;
    private volatile boolean running;
    private final Object stateLock = new Object();
    /**
     * True while the background applyProperties worker runs. It is only read and set under
     * stateLock, so at most one worker runs at a time.
     */
    private volatile boolean busy;
    private volatile boolean processing;
    /**
     * Replaced with a fresh DeviceSession on each applyConfiguration.
     */
    private DeviceSession paymentState;

    /**
     * One set per callback kind; adding the same listener object twice leaves a single entry.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<ITransactionUpdateListener> transactionUpdateListeners = new HashSet<>();
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
    private HashSet<ISurchargeListener> surchargeListeners = new HashSet<>();
    private volatile boolean surchargeEnabled = false;
    private String lastErrorMessage = null;
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<>();
    private HashSet<ICardDetailsListener> cardDetailsListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IProcessReceiptFinishedListener> processReceiptFinishedListeners = new HashSet<>();
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

    static {
        cache = new Hashtable<>();
        cache.put("0x9F26", "Application Cryptogram");
        cache.put("0x9F02", "Amount, Authorised(Numeric)");
        cache.put("0x9F03", "Amount, Other (Numeric)");
        cache.put("0x82", "Application Interchange Profile"); // EMV AIP
        cache.put("0x9F36", "ATC"); // EMV ATC
        cache.put("0x9F37", "Unpredictable Number");
        cache.put("0x95", "TVR"); // Terminal Verification Result
        cache.put("0x9C", "Transaction Type");
        cache.put("0x9F10", "Issuer Application Data");
        cache.put("0x9F27", "Cryptogram Information Data");
        cache.put("0x9F34", "CVM Results");
        cache.put("0x9B", "Transaction Status Information");
        cache.put("0x9F0D", "IAC - Default");
        cache.put("0x9F0E", "IAC - Denial");
        cache.put("0x9F0F", "IAC - Online");
        cache.put("0x9A", "Transaction Date");
        cache.put("0x5F2A", "Transaction Currency Code");
        cache.put("0x9F1A", "Terminal Country Code");
        cache.put("0x8A", "Authorisation Response Code");
        cache.put("0x5A", "PAN (truncated)");
        cache.put("0x5F34", "PAN Sequence Number");
        // The static block assigns this blank final even though its declaration comes later in the
        // text. The path is relative and ends with a separator; initLogging resolves it against
        // the app's files directory.
        logDirectory = "ExampleVendor" + File.separator + "ChipDNA" + File.separator + "logs" + File.separator;
    }

    private static final String logDirectory;
    /**
     * Matches one or more digits; compiled once per class load.
     */
    private static final Pattern amountPattern = Pattern.compile("\\d+");

    private PaymentPlatformStatus paymentPlatformStatus = null;

    /**
     * Private, so only initializeWithPassword builds it, after the properties and config stores
     * are initialised. The listener list and callback lock are set before the worker thread
     * starts, so the worker never sees them unset. applyConfiguration then runs last, on the
     * caller's thread.
     */
    private ChipDnaMobileController(Context appContext) {
        this.context = appContext;
        AudioUtils.initialise(context);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        listenerCallbacks = new ArrayList<>();
        callbackLock = new Object();
        running = true;
        Thread callbackThread = new Thread(new BackgroundWorker());
        callbackThread.start();
        applyConfiguration();
    }

    public static String getSoftwareName() {
        return ChipDnaMobileProperties.getSoftwareName();
    }

    public static String getSoftwareVersion() {
        return ChipDnaMobileProperties.getSoftwareVersion();
    }

    public static String getSoftwareVersionName() {
        return ChipDnaMobileProperties.getSoftwareVersionName();
    }

    /**
     * Pushes transport options to Client, builds the shared configurator once, and sets log
     * retention. It then replaces the transaction locker and, unless a TMS update is pending,
     * starts one background applyProperties run.
     */
    private void applyConfiguration() {

        properties = ChipDnaMobileProperties.getInstance();

        // Transfer and reliability modes are fixed at 1; the three timeouts come from the stored
        // properties.
        Client.setConfigOption("TransferMode", 1);
        Client.setConfigOption("ReliabilityMode", 1);
        Client.setConfigOption("OperationHeadTimeout", properties.getOperationHeadTimeout());
        Client.setConfigOption("OperationPostTimeout", properties.getOperationPostTimeout());
        Client.setConfigOption("TransferModePullIntervalTimeout", properties.getTransferModePullIntervalTimeout());

        paymentState = new DeviceSession();

        // Only the first instance in the process builds the configurator. It gets its own
        // DeviceSession, separate from paymentState.
        if(configurator == null) {
            ConfigStore s = ConfigStore.getInstance();
            configurator = new ChipDnaConfigurator(
                    fileLogTree,
                    new DeviceSession(),
                    properties,
                    s.getTerminalSettings(),
                    s.getApplicationSettings());
        }

        // Requires fileLogTree to exist; initialize always calls initLogging before it can reach
        // this point.
        fileLogTree.setRetention(properties.getLogRetention());

        // The constructor calls this once, so for a new instance the old locker is null and
        // nothing is disposed; a repeat call disposes the previous locker before replacing it.
        if (this.lockManager != null) {
            this.lockManager.dispose();
        }
        this.lockManager = new TransactionLocker(properties.getLockerName(), properties.getLockerInterval(), properties.getLockerTimeout());

        // When a TMS update is pending, no background properties run is started here at all.
        if (!this.isTmsUpdateNeeded()) {//dont run this if TMS is pending..
            // Test-and-set under stateLock, so concurrent callers start at most one worker. A
            // caller that finds busy already true skips the run; it is not queued.
            synchronized (stateLock) {
                if (!busy) {
                    busy = true;

                    new Thread(() -> {
                        try {
                            applyProperties(properties);
                        } catch (Exception e) {
                            Timber.wtf(e);
                            // Logged and then rethrown, so the exception ends the worker thread
                            // uncaught; the finally block still clears busy.
                            throw e;
                        } finally {
                            // Clearing busy in finally lets a later applyConfiguration start a new
                            // run, even after a failed one.
                            synchronized (stateLock) {
                                busy = false;
                            }
                        }
                    }).start();
                }
            }
        }

        // The error reporter starts only when the stored properties enable it.
        if (properties.isErrorReportingEnabled()) {
            ErrorReporter.start(properties);
        }
    }

    /**
     * Synchronized on the class, so it runs one call at a time alongside the other static
     * synchronized methods. Key priority is PASSWORD, then CHANGE_PASSWORD, then DESTROY, else
     * ParameterMissing. For example, a map holding both PASSWORD and DESTROY only unlocks. Any
     * exception after logging is set up becomes an UnexpectedChipDnaError response.
     */
    public static synchronized Parameters initialize(Context context, Parameters initParams) {
        android.content.Context appContext = context.getApplicationContext();
        try {
            ChipDnaMobileController.initLogging(appContext);
        } catch (IOException e) {
            Log.w("ChipDNAMobile", "Failed to initialize logging", e);
            Parameters errors = new Parameters();
            errors.add("RESULT", "False");
            errors.addError(ChipDnaMobileErrorCode.FailedToInitializeLogging.getErrorString());
            return errors;
        }

        try {
            Parameters response = new Parameters();
            // A null map is treated as empty, so it ends in the ParameterMissing response.
            if (initParams == null) {
                initParams = new Parameters();
            }

            Timber.i("initialize: %s", initParams.toLogString());

            if (initParams.containsKey(PASSWORD)) {
                // A second unlock in the same process is refused with AlreadyInitialized, whatever
                // password is given.
                if (ChipDnaMobileController.isInitialised()) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AlreadyInitialized.getErrorString());
                    Timber.i("initialize response: %s", response.toLogString());

                    return response;
                }

                response = ChipDnaMobileController.initializeWithPassword(initParams.getValue(PASSWORD), appContext);
                Timber.i("initialize response: %s", response.toLogString());

                return response;
            }

            if (initParams.containsKey(CHANGE_PASSWORD)) {
                // Changing the password needs a prior unlock. A false result from the register is
                // reported as FailedToChangePassword.
                if (!ChipDnaMobileController.isInitialised()) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.InitializationRequired.getErrorString());
                } else if (TransactionRegister.getInstance().changePassword(initParams.getValue(CHANGE_PASSWORD))) {
                    response.add("RESULT", "True");
                } else {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.FailedToChangePassword.getErrorString());
                }
            } else if (initParams.containsKey(DESTROY) && "True".equalsIgnoreCase(initParams.getValue(DESTROY))) {
                response = ChipDnaMobileController.destroy(initParams, appContext);
            } else {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ParameterMissing.getErrorString());
            }
            Timber.i("initialize response: %s", response.toLogString());
            return response;
        } catch (Exception thrown) {
            Parameters err = new Parameters();
            err.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            err.add("RESULT", "False");
            Timber.w(thrown, "initialize response: %s", err.toLogString());
            return err;
        }
    }

    /**
     * The file tree is built only when none exists or it is no longer planted, so repeat calls
     * reuse the planted tree. Its minimum level is INFO, so debug and verbose messages are not
     * written to the file. The softwareInfo map is handed to FileLogTree together with the log
     * directory.
     */
    private static void initLogging(Context context) throws IOException {
        if (!Timber.forest().contains(debugTree)) {
        }

        if (fileLogTree == null || !Timber.forest().contains(fileLogTree)) {
            HashMap softwareInfo = new HashMap<>();
            softwareInfo.put("Software Name", ChipDnaMobileProperties.getSoftwareName());
            softwareInfo.put("Software Version Name", ChipDnaMobileProperties.getSoftwareVersionName());
            softwareInfo.put("Software Version", ChipDnaMobileProperties.getSoftwareVersion());
            softwareInfo.put("Platform", "Android");
            softwareInfo.put("Device Model", android.os.Build.MODEL);
            softwareInfo.put("Device OS Version", android.os.Build.VERSION.RELEASE);
            softwareInfo.put("Device Type", "Standard");
            fileLogTree = new FileLogTree(new File(context.getFilesDir(), logDirectory), softwareInfo);
            fileLogTree.setMinimumLevel(android.util.Log.INFO);
            Timber.plant(fileLogTree);
        }

        Timber.i("Timber intialized");
    }

    /**
     * Loads the sqlcipher native library before the register is touched. A rooted device is
     * refused before the password is checked, so no attempt is used up. After a valid password the
     * register is unlocked and the properties, config store and firmware property are initialised.
     * The constructor comes last, because it reads those singletons. A ChipDnaMobileException from
     * these steps becomes RESULT False carrying its error code.
     */
    private static synchronized Parameters initializeWithPassword(String password, Context context) {
        Parameters result = new Parameters();
        System.loadLibrary("sqlcipher");
        if (RootDetector.isDeviceRooted(context)) {
            result.add("RESULT", "False");
            result.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());
            return result;
        } else if (TransactionRegister.isPasswordValid(password, context)) {
            try {
                // Password valid
                TransactionRegister.unlock(password, context);
                ChipDnaMobileProperties.initialise();
                ConfigStore.initialise();
                FirmwareUpdateProperty.initialise();
                instance = new ChipDnaMobileController(context);
                result.add("RESULT", "True");
                // Idle is set only after the instance exists, so operations gated on Idle can
                // start only once construction has succeeded.
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);

                ChipDnaMobileController.logSoftwareInfo();
            } catch (ChipDnaMobileException e) {
                result.add("RESULT", "False");
                result.addError(e.getChipDnaMobileErrorCode().getErrorString());
            }
        } else {
            // Wrong password
            maxAttempts--;
            // Trace from 5: the first wrong password reports 4 and pauses. The fifth reports 0 and
            // resets the register with no pause. Later wrong passwords go below zero and reset the
            // register again.
            result.add("RESULT", "False");
            result.addError(ConfigurationErrorCode.IncorrectPassword.getErrorString());
            result.add("REMAINING_ATTEMPTS", maxAttempts);
            if (maxAttempts > 0) {
                try {
                    // Each failed response is delayed by three seconds. Because the method is
                    // synchronized, the delay also holds up other static synchronized calls. An
                    // interrupt only ends the sleep early.
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                }
            } else {
                // Wrong password too many times
                TransactionRegister.reset(context);
            }
        }
        return result;
    }

    /**
     * Writes the same name, version and device fields used in the log file header to the log at
     * info level.
     */
    static void logSoftwareInfo() {
        Timber.i("Software Name: %s", getSoftwareName());
        Timber.i("Software Version Name: %s", getSoftwareVersionName());
        Timber.i("Software Version: %s", getSoftwareVersion());
        Timber.i("Platform: %s", "Android");
        Timber.i("Device Model: %s", android.os.Build.MODEL);
        Timber.i("Device OS Version: %s", android.os.Build.VERSION.RELEASE);
    }

    /**
     * Refused unless the status is Idle. The check, dispose and register destroy all happen under
     * OperationStatus.lock, so no operation can start between them. If dispose reports False, its
     * response is returned unchanged and the register is kept. On success RESULT True is added to
     * dispose's own response.
     */
    private static synchronized Parameters destroy(Parameters parameters, Context context) {
        Parameters response = new Parameters();
        Parameters destroyResponse;
        synchronized (OperationStatus.lock) {
            if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                return response;
            }

            destroyResponse = ChipDnaMobileController.disposeWithResult((Parameters) null);
            if (destroyResponse.getValue("RESULT").equals("False")) {
                return destroyResponse;
            }
            TransactionRegister.destroy(context);
        }
        destroyResponse.add("RESULT", "True");
        return destroyResponse;
    }


    /**
     * Claims SettingProperties under OperationStatus.lock, so it fails fast with
     * AnotherOperationBeingProcessed rather than waiting. Setter errors are collected in the
     * response while later keys are still processed. Nothing is saved when any error was
     * collected.
     */
    @Override
    public Parameters setProperties(Parameters propertyParams) {
        try {
            if (propertyParams == null) {
                propertyParams = new Parameters();
            }
            Timber.i("setProperties: %s", propertyParams.toLogString());
            Parameters response = new Parameters();
            synchronized (OperationStatus.lock) {
                if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("setProperties response: %s", response.toLogString());
                    return response;
                }
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.SettingProperties);
            }

            ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
            // An empty request acts as a clear only when a pin pad is set. It forgets the pin pad
            // and registration type, disconnects a live pad, drops the cached object and saves. An
            // empty request with no pin pad set falls through and saves the properties unchanged.
            if (propertyParams.count() == 0 && properties.isPinPadSet()) {
                Timber.i("setProperties response: setProperties request is empty, clearing set Pin PAD");
                properties.clearPinPad();
                properties.setRegistrationType((ChipDnaMobileProperties.RegistrationType) null);
                // The pad is disconnected only when it is not already in the disconnected state.
                if (this.pinPad != null && this.pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                    this.pinPad.disconnect();
                }

                this.pinPad = null;
                try {
                    properties.save();
                    this.properties = properties;
                    response.add("RESULT", "True");
                } catch (ChipDnaMobileException ex) {
                    response.add("RESULT", "False");
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }


                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.toLogString());
                return response;
            }

            // Sending both identifiers at once is rejected before any property is touched.
            if (propertyParams.containsKey("API_KEY") && propertyParams.containsKey("TERMINAL_ID")) {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.AmbiguousIdentifier.getErrorString());
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.toLogString());
                return response;
            }

            String value;
            if (propertyParams.containsKey("APPLICATION_IDENTIFIER")) {
                value = propertyParams.getValue("APPLICATION_IDENTIFIER");

                try {
                    properties.setApplicationIdentifier(value);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // A null or empty API_KEY is ignored. The installation id is generated only when none
            // exists, so it stays fixed across later key changes.
            if (propertyParams.getValue("API_KEY") != null && propertyParams.getValue("API_KEY").length() > 0) {
                try {
                    properties.setApiKey(propertyParams.getValue("API_KEY"));
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
                if (properties.getInstallationId() == null) {
                    properties.setInstallationId(UUID.randomUUID().toString());
                }
            }

            if (propertyParams.getValue("TERMINAL_ID") != null && propertyParams.getValue("TERMINAL_ID").length() > 0) {
                value = propertyParams.getValue("TERMINAL_ID");

                try {
                    properties.setTerminalId(value);
                    // When the held properties have an API key, setting a terminal ID clears the
                    // key on the object being edited.
                    if (this.properties.getApiKey() != null && this.properties.getApiKey().length() > 0) {
                        properties.setApiKey((String) null);
                    }
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (propertyParams.getValue("TRANSACTION_KEY") != null && propertyParams.getValue("TRANSACTION_KEY").length() > 0) {
                value = propertyParams.getValue("TRANSACTION_KEY");

                try {
                    properties.setTransactionKey(value);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Unlike API_KEY, an empty CLIENT_ID or CLIENT_SECRET is stored as given.
            if (propertyParams.getValue("CLIENT_ID") != null) {
                properties.setClientId(propertyParams.getValue("CLIENT_ID"));
            }

            if (propertyParams.getValue("CLIENT_SECRET") != null) {
                properties.setClientSecret(propertyParams.getValue("CLIENT_SECRET"));
            }

            // An empty REGISTRATION_URL clears the stored URL; leaving the key out keeps the
            // current URL.
            if (propertyParams.getValue("REGISTRATION_URL") != null) {
                try {
                    if (propertyParams.getValue("REGISTRATION_URL") != null && !propertyParams.getValue("REGISTRATION_URL").equals("")) {
                        properties.setRegistrationUrl(propertyParams.getValue("REGISTRATION_URL"));
                    } else {
                        properties.setRegistrationUrl((String) null);
                    }
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Each accepted value leaves exactly one of live, sandbox or dev set, except STAGING,
            // which clears all three flags. An unrecognised value adds EnvironmentValueInvalid and
            // leaves the flags unchanged.
            if (propertyParams.containsKey("ENVIRONMENT")) {
                value = propertyParams.getValue("ENVIRONMENT");
                if (value.equalsIgnoreCase("LIVE")) {
                    if (properties.isDevEnvironment()) {
                        properties.setDevEnvironment(false);
                    }

                    properties.setSandboxEnvironment(false);
                    properties.setLiveEnvironment(true);
                } else if (value.equalsIgnoreCase("STAGING")) {
                    if (properties.isDevEnvironment()) {
                        properties.setDevEnvironment(false);
                    }

                    properties.setSandboxEnvironment(false);
                    properties.setLiveEnvironment(false);
                } else if (value.equalsIgnoreCase("SANDBOX")) {
                    if (properties.isDevEnvironment()) {
                        properties.setDevEnvironment(false);
                    }

                    properties.setLiveEnvironment(false);
                    properties.setSandboxEnvironment(true);
                } else if (value.equalsIgnoreCase("DEV")) {
                    properties.setSandboxEnvironment(false);
                    properties.setLiveEnvironment(false);
                    properties.setDevEnvironment(true);
                } else {
                    response.addError(ChipDnaMobileErrorCode.EnvironmentValueInvalid.getErrorString());
                }

                // When the properties report that the environment changed, the tap-to-mobile
                // session is disposed and cleared, so it is not reused under the old environment.
                if (this.tapToMobile != null) {
                    if (this.properties.isEnvironmentChanged()) {
                        this.tapToMobile.dispose();
                        this.tapToMobile = null;
                    }
                }
            }


            String pinPadName = null;
            String connectionType = null;
            String ipAddress = null;
            String ipPort = null;
            String bluetoothDeviceId = null;

            String bluetoothId;
            if (propertyParams.containsKey("PIN_PAD_NAME")) {
                pinPadName = propertyParams.getValue("PIN_PAD_NAME");
                if (pinPadName != null) {
                    pinPadName = pinPadName.trim();
                }
            }

            // The ID is trimmed, and a blank one becomes null, so sending whitespace clears the
            // stored Bluetooth ID.
            if (propertyParams.containsKey("BLUETOOTH_DEVICE_ID")) {
                bluetoothId = propertyParams.getValue("BLUETOOTH_DEVICE_ID");
                if (bluetoothId != null) {
                    bluetoothId = bluetoothId.trim();
                    if (bluetoothId.isEmpty()) {
                        bluetoothId = null;
                    }
                }

                bluetoothDeviceId = bluetoothId;
            }

            if (propertyParams.containsKey("PIN_PAD_CONNECTION_TYPE")) {
                connectionType = propertyParams.getValue("PIN_PAD_CONNECTION_TYPE");
            }

            boolean usesMiuraTcp = false;
            // The prefix is rewritten only for a name longer than five characters whose
            // upper-cased form starts with the checked prefix, and only when the connection type
            // is TCPIP_CONNECTION_TYPE, ignoring case. The first five characters are then replaced
            // by the mixed-case prefix, so for a name ending in 010 the suffix 010 is kept as is.
            if (pinPadName != null && pinPadName.length() > 5 && pinPadName.toUpperCase().startsWith("MIURA")) {
                usesMiuraTcp = true;
            }

            if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType) && usesMiuraTcp) {
                pinPadName = String.format("Miura%s", pinPadName.substring(5));
            }

            if (propertyParams.containsKey("PIN_PAD_IP_ADDRESS")) {
                ipAddress = propertyParams.getValue("PIN_PAD_IP_ADDRESS");
            }

            if (propertyParams.containsKey("PIN_PAD_IP_PORT")) {
                ipPort = propertyParams.getValue("PIN_PAD_IP_PORT");
            }

            // setPinPad is called whenever any of the four values was supplied; values not
            // supplied are passed as null. Any existing connected pad is disconnected. The cached
            // pad object is dropped when the new name is invalid or differs from the stored one;
            // otherwise it is kept, disconnected, for reuse.
            if (pinPadName != null || connectionType != null || ipAddress != null || ipPort != null) {
                try {
                    String existingPinPadName = properties.getPinPadName();
                    properties.setPinPad(pinPadName, connectionType, ipAddress, ipPort);
                    if (this.pinPad != null) {
                        if (this.pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                            this.pinPad.disconnect();
                        }

                        if (PinPadUtils.isPinPadNameValid(pinPadName)) {
                            if (existingPinPadName != null && !existingPinPadName.equals(pinPadName) && this.pinPad != null) {
                                this.pinPad = null;
                            }
                        } else {
                            this.pinPad = null;
                        }
                    }
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // The old ID is read before it is overwritten. The cached pad is dropped on any
            // change, such as null to a value or a value to null or another value. Null to null
            // keeps it.
            if (propertyParams.containsKey("BLUETOOTH_DEVICE_ID")) {
                bluetoothId = properties.getBluetoothDeviceId();
                properties.setBluetoothDeviceId(bluetoothDeviceId);
                if (this.pinPad != null) {
                    boolean changed = false;
                    if (bluetoothId == null && bluetoothDeviceId != null) {
                        changed = true;
                    } else if (bluetoothId != null && !bluetoothId.equals(bluetoothDeviceId)) {
                        changed = true;
                    }

                    if (changed) {
                        if (this.pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                            this.pinPad.disconnect();
                        }

                        this.pinPad = null;
                    }
                }
            }


            if (propertyParams.containsKey("WEBMIS_USERNAME")) {
                value = propertyParams.getValue("WEBMIS_USERNAME");

                try {
                    properties.setWebMisUsername(value);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (propertyParams.containsKey("WEBMIS_PASSWORD")) {
                value = propertyParams.getValue("WEBMIS_PASSWORD");

                try {
                    properties.setWebMisPassword(value);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Saving happens only when no setter added an error. A failed save turns RESULT to
            // False and adds its own error code.
            if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                response.add("RESULT", "False");
            } else {
                try {
                    properties.save();
                    this.properties = properties;
                    response.add("RESULT", "True");
                } catch (ChipDnaMobileException ex) {
                    response.add("RESULT", "False");
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }


            // The status returns to Idle on the normal path and also in the catch below, so a
            // failure never leaves SettingProperties set.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
            Timber.i("setProperties response: %s", response.toLogString());
            return response;

        } catch (Exception thrown) {
            Parameters err = new Parameters();
            err.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            err.add("RESULT", "False");
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
            Timber.w(thrown, "setProperties response: %s", err.toLogString());
            return err;
        }
    }
}
