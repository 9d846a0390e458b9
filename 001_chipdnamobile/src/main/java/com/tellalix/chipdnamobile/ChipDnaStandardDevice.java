/*
 * Manages the lifecycle of the ChipDNA Mobile SDK on a standard Android device and holds its
 * single instance. The public static initialize sets up file logging, then picks one action:
 * unlock with PASSWORD, change the password, or destroy the databases. A correct password opens
 * the encrypted database and the property stores, then builds the instance. The constructor starts
 * the listener callback thread and configures the Client protocol, offline queue, log uploader,
 * register cleanup and P2PE events. Static state (instance, fileLogger, logFileUploader,
 * remainingPasswordAttempts) is shared by every call, and the static synchronized entry points all
 * lock on this class, so they never run at the same time.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import com.tellalix.Client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {
    
    /**
     * Set only by the private initialize after a correct password; a later successful unlock
     * replaces it with a fresh instance.
     */
    private static ChipDnaStandardDevice instance;
    private boolean isDirty;
    private ChipDnaMobileProperties properties;
    private OfflineManager offlineManager;
    private BluetoothManager bluetoothManager;
    private PinPad pinpad;
    private TapToMobile tapToMobile;
    /**
     * Volatile so the callback thread started in the constructor sees the list assigned before
     * that thread was launched.
     */
    private volatile List<ListenerCallback> listenerCallbacks;
    private final Object listenerCallbackMonitor;
    /**
     * Set to true before the callback thread starts, so the thread sees it as true from its first
     * check.
     */
    private volatile boolean callbackThreadNeeded;
    private final Object registerCleanupLock = new Object();
    /**
     * Guarded by registerCleanupLock; it is true while a register cleanup thread runs, so at most
     * one cleanup runs at a time even if setup is repeated.
     */
    private volatile boolean registerCleanupLockInProgress;
    private volatile boolean tmsUpdateRequiredAfterRegister;
    private TmsManager tmsManager;
    private PaymentPlatformStatus lastPaymentPlatformStatus = null;
    /**
     * Maps EMV tag identifiers, written as hexadecimal strings such as "0x9F26", to readable
     * names; keys must use this exact "0x" and uppercase form to match.
     */
    private static Hashtable<String, String> tags;
    private Context appContext;
    static Object failedTransactionRequestLock = new Object();
    static boolean processingFailedTransaction;
    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    static TimberFileLogger fileLogger = null;
    static LogFileUploader logFileUploader = null;
    /**
     * A relative directory resolved against the app's files directory in setUpLogging; with
     * Android's '/' separator it becomes "NMI/ChipDNA/logs/".
     */
    private static final String chipDNALogPathComponent = "NMI"
            + File.separator + "ChipDNA" + File.separator + "logs" + File.separator;
    /**
     * Counts down once per wrong password across all initialize calls, because it is static.
     * Nothing in this class resets it after a successful unlock. When it reaches zero the
     * encrypted database is deleted.
     */
    private static int remainingPasswordAttempts = 5;
    /* holds the listeners during the lifetime of the ChipDNAMobile class */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListener = new HashSet<IAvailablePinPadsListener>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureFinishedListeners = new HashSet<IConnectAndConfigureFinishedListener>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<IConfigurationUpdateListener>();
    private HashSet<ITransactionUpdateListener> transactionUpdateListeners = new HashSet<ITransactionUpdateListener>();
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<ITransactionFinishedListener>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<IDeferredAuthorizationListener>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<ISignatureVerificationListener>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<IVoiceReferralListener>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<IPartialApprovalListener>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();
    private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<IVerifyIdListener>();
    private HashSet<ICardDetailsListener> cardDetailsListeners = new HashSet<ICardDetailsListener>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<ITmsUpdateListener>();
    private HashSet<IProcessReceiptFinishedListener> processReceiptListeners = new HashSet<IProcessReceiptFinishedListener>();
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<IDeviceUpdateListener>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<IApplicationSelectionListener>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<IUserNotificationListener>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<ISignatureCaptureListener>();
    private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners = new HashSet<IFirmwareUpdateListener>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<IRequestActivityListener>();

    static {
        // Built once when the class loads, before any instance exists, so it can be read from
        // static code.
        tags = new Hashtable<String, String>();
        tags.put("0x9F26", "Application Cryptogram");
        tags.put("0x9F02", "Amount, Authorised(Numeric)");
        tags.put("0x9F03", "Amount, Other (Numeric)");
        tags.put("0x82", "Application Interchange Profile");
        tags.put("0x9F36", "ATC");
        tags.put("0x9F37", "Unpredictable Number");
        tags.put("0x95", "TVR");
        tags.put("0x9C", "Transaction Type");
        tags.put("0x9F10", "Issuer Application Data");
        tags.put("0x9F27", "Cryptogram Information Data");
        tags.put("0x9F34", "CVM Results");
        tags.put("0x9B", "Transaction Status Information");
        tags.put("0x9F0D", "IAC - Default");
        tags.put("0x9F0E", "IAC - Denial");
        tags.put("0x9F0F", "IAC - Online");
        tags.put("0x9A", "Transaction Date");
        tags.put("0x5F2A", "Transaction Currency Code");
        tags.put("0x9F1A", "Terminal Country Code");
        tags.put("0x8A", "Authorisation Response Code");
        tags.put("0x5A", "PAN (truncated)");
        tags.put("0x5F34", "PAN Sequence Number");
    }

    /**
     * Reached only through the private initialize, which runs after setUpLogging and after the
     * property stores are initialised. That order is why fileLogger is non-null and properties can
     * be fetched during setUpChipDnaMobile.
     */
    private ChipDnaStandardDevice(Context appContext) {
        this.appContext = appContext;
        // Hands the application context to AudioUtils before any other component is set up.
        AudioUtils.setContext(this.appContext);
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The list and its monitor must exist before the callback thread starts, or the thread
        // could find them null.
        listenerCallbacks = new ArrayList<>();
        listenerCallbackMonitor = new Object();
        callbackThreadNeeded = true;
        (new Thread(new ListenerCallbackManager())).start();
        // Runs last, after the callback thread is running, so components set up here can already
        // queue listener callbacks.
        setUpChipDnaMobile();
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
     * Reads the stored properties and applies them to the Client protocol, TMS, logging, the
     * offline queue and P2PE. It can run more than once, so it disposes the old offline manager
     * and keeps a single log uploader.
     */
    private void setUpChipDnaMobile() {
        // sets up the ChipDNA Mobile SDK for the local device from the stored properties
        properties = ChipDnaMobileProperties.fetch();
        //set protocol data based on read initialization properties
        Client.setConfigOption("TransferMode", 1);
        // The three timeouts come from the stored properties, so a changed property takes effect
        // the next time this setup runs.
        Client.setConfigOption("ReliabilityMode", 1);
        Client.setConfigOption("OperationHeadTimeout", properties.getOperationHeadTimeout());
        Client.setConfigOption("OperationPostTimeout", properties.getOperationPostTimeout());
        Client.setConfigOption("TransferModePullIntervalTimeout", properties.getTransferModePullIntervalTimeout());

        // This manager belongs to the instance; the log uploader below gets its own TmsManager.
        tmsManager = new TmsManager();

        // logFileUploader is static, so it is built only on the first setup; its log capture
        // window is read from TmsUpdateProperty at that moment only.
        if (logFileUploader == null) {
            TmsUpdateProperty updateProperty = TmsUpdateProperty.fetch();
            logFileUploader = new LogFileUploader(
                    fileLogger,
                    new TmsManager(),
                    properties,
                    updateProperty.getLogCaptureBeingUtc(),
                    updateProperty.getLogCaptureEndUtc());
        }
        // The file count limit is applied on every setup, so a changed property affects the shared
        // logger even though the uploader is not rebuilt.
        fileLogger.setMaxNumberOfFiles(properties.getLogFileStoreCountLimit());

        // Disposes the previous offline manager before replacing it, so two queues never run at
        // once when setup repeats.
        if (offlineManager != null) {
            offlineManager.dispose();
        }
        offlineManager = new OfflineManager
                (properties.getRequestQueueMinimumTimeInterval(),
                        properties.getRequestQueueMaximumTimeInterval(),
                        properties.getRequestQueueRandomTimeInterval());

        // Clean up expired register entries on a background thread
        if (!isUpdateRequired()) {
            // Checking and setting the flag under one lock keeps two setups from both seeing false
            // and starting two cleanup threads.
            synchronized (registerCleanupLock) {
                if (!registerCleanupLockInProgress) {
                    registerCleanupLockInProgress = true;
                    (new Thread(() -> {
                        try {
                            // Runs on its own thread so setup does not wait for the register
                            // purge.
                            removeExpiredRegisterEntries(properties);
                        } catch (Exception ex) {
                            Timber.wtf(ex);
                            // The exception is logged with Timber.wtf and then rethrown, which
                            // ends only this background thread; the finally block still clears the
                            // flag.
                            throw ex;
                        } finally {
                            synchronized (registerCleanupLock) {
                                // Clearing the flag under the same lock lets a later setup start a
                                // new cleanup once this one has ended, whether it finished or
                                // failed.
                                registerCleanupLockInProgress = false;
                            }
                        }
                    })).start();
                }
            }
        }

        // The P2PE event manager is set up only when the stored properties say PCI P2PE is
        // supported.
        if (properties.getPciP2PESupported()) {
            P2peEventManager.initialise(properties);
        }
    }
    
    // Static, standard SDK methods, which are not associated with any ChipDNAStandardDevice instance (instances of ChipDnaStandardDevice).
    
    /**
     * 
     * <body>
     *   <p>Initialises the ChipDNA Mobile SDK, changes the database password or destroys the databases,
     *   depending on the parameters supplied.</p>
     *   <p>When a PASSWORD is supplied this method performs the following steps:</p> 
     *   <ol>
     *      <li>Verifies that the password is correct</li>
     *      <li>Deletes the encrypted database if the permitted number of failed attempts at password validation has been used up</li>
     *      <li>Initialises the database</li>
     *   </ol>
     *   <p>On successful completion the ChipDNA Mobile SDK will be in an idle state.</p>
     * 
     * <h2>InitialisationParameter Names</h2>
     * <table>
     *   <caption>InitialisationParameter Names</caption>
     *   <thead>
     *      <tr>
     *         <th scope="col">Parameter</th>
     *         <th scope="col">Description</th>
     *      </tr>
     *   </thead>
     *   <tbody>
     *      <tr>
     *         <td>PASSWORD</td>
     *         <td>Password for database access</td>
     *      </tr>
     *      <tr>
     *         <td>CHANGE_PASSWORD</td>
     *         <td>New password for database access</td>
     *      </tr>
     *      <tr>
     *         <td>DESTROY</td>
     *         <td>When True, disposes the SDK and deletes the databases</td>
     *      </tr>
     *   </tbody>
     * </table>
     * 
     * <h2>Response Parameters</h2>
     * <table>
     *   <caption>Response Parameters</caption>
     *   <thead>
     *     <tr>
     *       <th scope="col">Parameter</th>
     *       <th scope="col">Description</th>
     *     </tr>
     *   </thead>
     *   <tbody>
     *      <tr>
     *          <td>REMAINING_ATTEMPTS</td>
     *          <td>Number of remaining attempts permitted (provided if the response contains the IncorrectPassword error)</td>
     *      </tr>
     *   </tbody>
     * </table>
     * 
     * <h2>ErrorCodes</h2>
     * <table>
     *   <caption>Error Codes</caption>
     *   <thead>
     *     <tr>
     *       <th scope="col">Error Code</th>
     *       <th scope="col">Description</th>
     *     </tr>
     *   </thead>
     *   <tbody>
     *     <tr>
     *       <td>DeviceRooted</td>
     *       <td>The device is rooted</td>
     *     </tr>
     *     <tr>
     *       <td>AlreadyInitialized</td>
     *       <td>The SDK is already initialised.</td>
     *     </tr>
     *     <tr>
     *       <td>IncorrectPassword</td>
     *       <td>The password is not the current password for the database.</td>
     *     </tr>
     *     <tr>
     *       <td>InitializationRequired</td>
     *       <td>The password cannot be changed before the SDK is initialised</td>
     *     </tr>
     *     <tr>
     *       <td>FailedToChangePassword</td>
     *       <td>The database password could not be changed</td>
     *     </tr>
     *     <tr>
     *       <td>ParameterMissing</td>
     *       <td>None of the recognised parameters was included in the request</td>
     *     </tr>
     *   </tbody>
     * </table>
     * 
     * 
     * @param initialisationParameters an array of name-value pairs in the form
     * of a Parameters Object.
     * @return a Parameters object containing the result. When an error occurs, the response will include
     * the error information. When the error is IncorrectPassword, the REMAINING_ATTEMPTS parameter will be present.
     * 
     */
    public static synchronized Parameters initialize(Context applicationContext, Parameters initialisationParameters) {
        // Logging is set up before anything else. If it fails, the call returns
        // FailedToInitializeLogging without touching the database or state.
        try {
            setUpLogging(applicationContext);
        } catch (IOException ex) {
            Log.w("ChipDNAMobile", "Failed to initialize logging", ex);
            Parameters response = new Parameters();
            response.add("RESULT", "False");
            response.addError(ChipDnaMobileErrorCode.FailedToInitializeLogging.getErrorString());
            return response;
        }
        try {
            Parameters response = new Parameters();
            // A null argument is treated as an empty set, so it ends in the ParameterMissing
            // branch instead of a NullPointerException.
            if (initialisationParameters == null) {
                initialisationParameters = new Parameters();
            }

            Timber.i("initialize: %s", initialisationParameters.getLoggableString());

            // Keys are checked in this order: PASSWORD, then CHANGE_PASSWORD, then DESTROY. A
            // request holding both PASSWORD and CHANGE_PASSWORD only tries to unlock.
            if (initialisationParameters.containsKey("PASSWORD")) {
                // A second unlock while initialized is refused, so a repeated PASSWORD call
                // neither rebuilds the instance nor uses up a password attempt.
                if (isInitialized()) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AlreadyInitialized.getErrorString());
                    Timber.i("initialize response: %s", response.getLoggableString());
                    return response;
                }

                response = initialize(initialisationParameters.getValue("PASSWORD"), applicationContext);
            } else if (initialisationParameters.containsKey("CHANGE_PASSWORD")) {
                // Changing the password needs an opened database, so it is refused until a
                // PASSWORD call has succeeded.
                if (!isInitialized()) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.InitializationRequired.getErrorString());
                } else if (DatabaseHelper.fetch().changePassword(initialisationParameters.getValue("CHANGE_PASSWORD"))) {
                    response.add("RESULT", "True");
                } else {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.FailedToChangePassword.getErrorString());
                }
            } else if (initialisationParameters.containsKey("DESTROY")
                    && "True".equalsIgnoreCase(initialisationParameters.getValue("DESTROY"))) {
                response = destroy(initialisationParameters, applicationContext);
            } else {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ParameterMissing.getErrorString());
            }
            Timber.i("initialize response: %s", response.getLoggableString());
            return response;
        } catch (Exception ex) {
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "initialize response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * Creates and plants the file logger only if none exists or it is no longer planted, so
     * repeated initialize calls do not plant duplicate loggers.
     */
    private static void setUpLogging(Context applicationContext) throws IOException {
        // No debug tree is planted
        if (!Timber.forest().contains(debugTree)) {
        }
        if (fileLogger == null || !Timber.forest().contains(fileLogger)) {
            // This metadata is passed to the file logger together with the log directory.
            HashMap<String, String> metaData = new HashMap<>();
            metaData.put("Software Name", ChipDnaMobileProperties.getSoftwareName());
            metaData.put("Software Version Name", ChipDnaMobileProperties.getSoftwareVersionName());
            metaData.put("Software Version", ChipDnaMobileProperties.getSoftwareVersion());
            metaData.put("Platform", "Android");
            metaData.put("Device Model", android.os.Build.MODEL);
            metaData.put("Device OS Version", android.os.Build.VERSION.RELEASE);
            metaData.put("Device Type", "Standard");
            fileLogger = new TimberFileLogger(new File(applicationContext.getFilesDir(), chipDNALogPathComponent), metaData);
            // The file logger is set to INFO, so debug and verbose messages are not written to the
            // log files.
            fileLogger.setLoggingLevel(Log.INFO);
            Timber.plant(fileLogger);
        }
        Timber.i("Timber intialized");
    }

    private static synchronized Parameters initialize(String password, Context applicationContext) {
        // Loads the native sqlcipher library before any encrypted database call below needs it.
        System.loadLibrary("sqlcipher");
        Parameters response = new Parameters();
        // The root check comes before the password check, so on a rooted device the call fails
        // without using up a password attempt.
        if (Root.isDeviceRooted(applicationContext)) {
            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());
            return response;
        }

        if (DatabaseHelper.correctPassword(password, applicationContext)) {
            try {
                // Order matters: the database is opened first, then the property stores that read
                // from it, and only then the instance whose constructor fetches those properties.
                DatabaseHelper.initialise(password, applicationContext);
                ChipDnaMobileProperties.initialise();
                TmsUpdateProperty.initialise();
                FirmwareUpdateProperty.initialise();
                instance = new ChipDnaStandardDevice(applicationContext);
                response.add("RESULT", "True");
                // The state becomes Idle only after the instance is built; if construction throws
                // a ChipDnaMobileException, the state is left unchanged here.
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                logInitialisationInformation();
            } catch (ChipDnaMobileException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
            }
        } else {
            // For example, starting from 5, the first wrong password reports REMAINING_ATTEMPTS 4
            // and waits three seconds. The fifth wrong password reports 0 and deletes the
            // encrypted database.
            remainingPasswordAttempts--;
            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.IncorrectPassword.getErrorString());
            response.add("REMAINING_ATTEMPTS", remainingPasswordAttempts);
            if (remainingPasswordAttempts > 0) {
                try {
                    // Each wrong guess blocks for three seconds while the class lock is held, so
                    // other static synchronized entry points wait too, which slows repeated
                    // guessing.
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException ex) {
                }
            } else {
                DatabaseHelper.deleteEncryptedDatabase(applicationContext);
            }
        }
        return response;
    }

    /**
     * Writes the same details as the logger metadata, except the device type, to the log after
     * each successful unlock.
     */
    static void logInitialisationInformation() {
        Timber.i("Software Name: %s", ChipDnaMobileProperties.getSoftwareName());
        Timber.i("Software Version Name: %s", ChipDnaMobileProperties.getSoftwareVersionName());
        Timber.i("Software Version: %s", ChipDnaMobileProperties.getSoftwareVersion());
        Timber.i("Platform: %s", "Android");
        Timber.i("Device Model: %s", android.os.Build.MODEL);
        Timber.i("Device OS Version: %s", android.os.Build.VERSION.RELEASE);
    }

    private static synchronized Parameters destroy(Parameters initialisationParameters, Context applicationContext) {
        Parameters response = new Parameters();
        // Holds the status lock for both the Idle check and the teardown, so no operation can
        // start between them.
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                return response;
            }

            // dispose must report success before the databases are deleted; a False result is
            // returned unchanged and the databases are kept.
            response = dispose(null);
            if (response.getValue("RESULT").equals("False")) {
                return response;
            }
            DatabaseHelper.deleteDatabases(applicationContext);
        }
        response.add("RESULT", "True");
        return response;
    }

}
