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

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import androidx.annotation.VisibleForTesting;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.Client;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PointOfInteraction;
import com.tellalix.RequestType;
import com.tellalix.TLSSocketFactory;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;
import com.tellalix.chipdnamobile.OfflineQueueEntry.OfflineRequestState;
import com.tellalix.chipdnamobile.OfflineRequest.OfflineRequestType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionDetailsType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionState;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionType;
import com.tellalix.internal.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;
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
        // Only the application context is kept, so a calling Activity is not held by the instance.
        applicationContext = applicationContext.getApplicationContext();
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


    /*
     * Applies configuration requests to the persisted ChipDnaMobileProperties and discovers PIN pads
     * that can be connected. setProperties checks the request and copies each recognised key into a
     * freshly fetched properties object. It closes and drops the cached PinPad or TapToMobile when the
     * settings they were built from change, and saves only if no error was collected.
     * getAvailablePinPads returns at once and runs the Bluetooth, Bluetooth LE and USB search on its
     * own thread, delivering the result through notifyAvailablePinPadsListener. Both methods share the
     * pinpad and properties fields, and both consult the global ChipDnaMobileStatus state.
     */
    /**
     * Neither method ever assigns a new instance to pinpad or tapToMobile; they only close, dispose or
     * null them, so stale device objects are not reused after their settings change.
     */
    /**
     * Answers with RESULT "True" or "False" plus an ERRORS entry; most per-key failures are
     * collected rather than returned early, and any collected error prevents the save, e.g. a bad
     * ENVIRONMENT value alongside a valid TERMINAL_ID leaves both unsaved.
     */
    @Override
    public Parameters setProperties(Parameters properties) {
        // Every exit, including the catch below, sets the state back to Idle; a path that skipped
        // this would make every later call fail with AnotherOperationBeingProcessed.
        try {
            // A null request is treated like an empty one, so on a speed-optimised setup it clears
            // the configured PIN pad.
            if (properties == null)
                properties = new Parameters();

            Timber.i("setProperties: %s", properties.getLoggableString());
            Parameters response = new Parameters();

            // Set the status to say that we are busy

            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
            {
                // The test and the switch to SettingProperties happen under one lock, so two
                // concurrent callers cannot both get past this check.
                if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle)
                {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("setProperties response: %s", response.getLoggableString());
                    return response;
                }

                // We are busy
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.SettingProperties);
            }

            // Get the current persisted properties
            ChipDnaMobileProperties chipdnaMobileProperties = ChipDnaMobileProperties.fetch();

            // An empty request on a speed-optimised setup resets only the PIN pad and registration
            // type and saves; otherwise an empty request continues into the key checks below.
            if ((properties.count() == 0) && (chipdnaMobileProperties.getSpeedOptimisationFeaturesSupported())) {
                Timber.i("setProperties response: setProperties request is empty, clearing set Pin PAD");
                chipdnaMobileProperties.clearPinPad();
                chipdnaMobileProperties.setRegistrationType(null);
                // Only a pad that is not already disconnected is closed, but the reference is
                // dropped either way.
                if (pinpad != null && pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected)
                    pinpad.close();
                pinpad = null;

                try {
                    // The in-memory copy is swapped only after save succeeds, so a failed save
                    // leaves this.properties unchanged.
                    chipdnaMobileProperties.save();
                    this.properties = chipdnaMobileProperties;
                    response.add("RESULT", "True");
                } catch (ChipDnaMobileException ex) {
                    response.add("RESULT", "False");
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }

                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.getLoggableString());
                return response;
            }

            // The two identifiers are mutually exclusive and are checked before anything is
            // modified; containsKey means even an empty value for either key triggers this.
            if (properties.containsKey("API_KEY") && properties.containsKey("TERMINAL_ID")) {
                // Both can't be set
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.AmbiguousIdentifier.getErrorString());
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.getLoggableString());
                return response;
            }

            // A rejected identifier adds an error, which later blocks the save, but the remaining
            // keys are still applied to the fetched copy.
            if (properties.containsKey("APPLICATION_IDENTIFIER")) {
                String appId = properties.getValue("APPLICATION_IDENTIFIER");
                try {
                    chipdnaMobileProperties.setApplicationIdentifier(appId);
                } catch (ChipDnaMobileException ex) {
                    // Report why the appId wasn't set without stopping the setting of the other parameters
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // An empty API_KEY is ignored rather than clearing the stored key.
            if (properties.getValue("API_KEY") != null && properties.getValue("API_KEY").length() > 0) {
                try {
                    chipdnaMobileProperties.setApiKey(properties.getValue("API_KEY"));
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }

                // If Pos Guid is not already set then we need to randomly generate one now
                if (chipdnaMobileProperties.getPosGuid() == null)
                    chipdnaMobileProperties.setPosGuid(UUID.randomUUID().toString());
            }

            // Like API_KEY, an empty TERMINAL_ID is ignored.
            if (properties.getValue("TERMINAL_ID") != null && properties.getValue("TERMINAL_ID").length() > 0) {
                String tid = properties.getValue("TERMINAL_ID");
                try {
                    chipdnaMobileProperties.setCardEaseTerminalId(tid);

                    // The test reads this.properties, the last saved state, while the key is
                    // cleared in the fetched copy that will be saved.
                    if (this.properties.getApiKey() != null && this.properties.getApiKey().length() > 0)
                        chipdnaMobileProperties.setApiKey(null);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (properties.getValue("TRANSACTION_KEY") != null && properties.getValue("TRANSACTION_KEY").length() > 0) {
                String transactionKey = properties.getValue("TRANSACTION_KEY");

                try {
                    chipdnaMobileProperties.setTransactionKey(transactionKey);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Unlike API_KEY, an empty CLIENT_ID or CLIENT_SECRET is passed on as it is, not
            // skipped.
            if (properties.getValue("CLIENT_ID") != null)
                chipdnaMobileProperties.setClientIdOverride(properties.getValue("CLIENT_ID"));

            if (properties.getValue("CLIENT_SECRET") != null)
                chipdnaMobileProperties.setClientSecretOverride(properties.getValue("CLIENT_SECRET"));

            // Present but empty clears the registration URL to null; an absent key leaves it as
            // stored.
            if (properties.getValue("REGISTRATION_URL") != null) {
                try {
                    if (properties.getValue("REGISTRATION_URL") != null && !properties.getValue("REGISTRATION_URL").equals(""))
                        chipdnaMobileProperties.setRegistrationUrl(properties.getValue("REGISTRATION_URL"));
                    else
                        chipdnaMobileProperties.setRegistrationUrl(null);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Values are matched ignoring case: LIVE and STAGING both turn the dev redirect off,
            // DEV sets live mode off and redirect on, and any other value adds
            // EnvironmentValueInvalid.
            if (properties.containsKey("ENVIRONMENT")) {
                String environment = properties.getValue("ENVIRONMENT");

                if (environment.equalsIgnoreCase("LIVE")) {
                    if (chipdnaMobileProperties.redirectToDevEnabled())
                        chipdnaMobileProperties.setRedirectToDev(false);
                    chipdnaMobileProperties.setLiveMode(true);
                } else if (environment.equalsIgnoreCase("STAGING")) {
                    if (chipdnaMobileProperties.redirectToDevEnabled())
                        chipdnaMobileProperties.setRedirectToDev(false);
                    chipdnaMobileProperties.setLiveMode(false);
                } else if (environment.equalsIgnoreCase("DEV")) {
                    chipdnaMobileProperties.setLiveMode(false);
                    chipdnaMobileProperties.setRedirectToDev(true);
                } else {
                    response.addError(ChipDnaMobileErrorCode.EnvironmentValueInvalid.getErrorString());
                }

                // disconnect from TapToMobile if it will need to be re-created
                if (tapToMobile != null &&
                        this.properties.isTapToMobileRegisterRequired()) {
                    // When the saved properties say re-registration is needed, the TapToMobile
                    // instance is disposed and nulled so it is not reused.
                    tapToMobile.dispose();
                    tapToMobile = null;
                }
            }

            // Useful later when deciding whether to create a new instance of the pinpad
            String pinPadName = null;
            // These stay null when their key is absent from the request, which the check further
            // down relies on.
            String pinPadConnectionType = null;
            String pinPadIpAddress = null;
            String pinpadPort = null;
            String bluetoothDeviceId = null;

            // Only surrounding spaces are removed; an empty name is kept as an empty string,
            // unlike the Bluetooth id below.
            if (properties.containsKey("PIN_PAD_NAME")) {
                pinPadName = properties.getValue("PIN_PAD_NAME");

                // Remove leading/trailing spaces
                if (pinPadName != null) {
                    pinPadName = pinPadName.trim();
                }
            }

            // A blank id, e.g. "  ", trims to empty and is stored as null, so "" and whitespace
            // both clear the stored id.
            if (properties.containsKey("BLUETOOTH_DEVICE_ID")) {
                bluetoothDeviceId = properties.getValue("BLUETOOTH_DEVICE_ID");

                if (bluetoothDeviceId != null) {
                    bluetoothDeviceId = bluetoothDeviceId.trim();

                    if (bluetoothDeviceId.isEmpty()) {
                        bluetoothDeviceId = null; // store nulls for empty strings
                    }
                }
            }

            // The name is rewritten only when the same request carries both PIN_PAD_NAME and
            // PIN_PAD_CONNECTION_TYPE; a name saved earlier is not touched.
            if (properties.containsKey("PIN_PAD_CONNECTION_TYPE")) {
                pinPadConnectionType = properties.getValue("PIN_PAD_CONNECTION_TYPE");

                // More than five characters are required, so a name that is just the prefix is
                // left alone; the case-insensitive match lets any casing of the prefix qualify.
                boolean isMiuraPinPad = (pinPadName != null)
                        && (pinPadName.length() > 5)
                        && pinPadName.toUpperCase().startsWith("MIURA");

                // For a TCP/IP connection to a Miura PIN pad, normalise the name prefix to "Miura"
                if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(pinPadConnectionType) && isMiuraPinPad) {
                    // substring(5) keeps everything after the prefix, so a name whose first five
                    // characters match becomes the mixed-case prefix plus the same remainder, e.g.
                    // remainder " 123" stays " 123".
                    pinPadName = String.format("Miura%s", pinPadName.substring(5));
                }
            }

            if (properties.containsKey("PIN_PAD_IP_ADDRESS")) {
                pinPadIpAddress = properties.getValue("PIN_PAD_IP_ADDRESS");
            }

            if (properties.containsKey("PIN_PAD_IP_PORT")) {
                pinpadPort = properties.getValue("PIN_PAD_IP_PORT");
            }

            // Any one of the four pad keys causes setPinPad to be called with all four, and absent
            // keys are passed as null.
            if (pinPadName != null || pinPadConnectionType != null || pinPadIpAddress != null || pinpadPort != null) {
                try {
                    // The old name is read before setPinPad overwrites it, so the change test
                    // below can compare the two.
                    String originalPinPadName = chipdnaMobileProperties.getPinPadName();
                    chipdnaMobileProperties.setPinPad(pinPadName, pinPadConnectionType, pinPadIpAddress, pinpadPort);

                    // A connected pad is always closed here, even when the instance itself is
                    // kept.
                    if (pinpad != null) {
                        if (pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected)
                            pinpad.close();

                        // For names accepted by isIdTechPinPad the closed instance is kept unless
                        // a previous non-null name differs from the new one; for every other name
                        // it is always dropped.
                        if(PinPadUtils.isIdTechPinPad(pinPadName)) {
                            if(originalPinPadName != null && !originalPinPadName.equals(pinPadName)) {
                                if (pinpad != null) {
                                    pinpad = null;
                                }
                            }
                        } else {
                            pinpad = null;
                        }
                    }
                }
                catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Handled after the pad settings, so a changed id still drops a pad instance that the
            // block above kept.
            if (properties.containsKey("BLUETOOTH_DEVICE_ID")) {
                String originalBluetoothDeviceId = chipdnaMobileProperties.getBluetoothDeviceId();
                chipdnaMobileProperties.setBluetoothDeviceId(bluetoothDeviceId);

                if (pinpad != null) {
                    boolean bluetoothIdChanged = false;

                    // null to a value and a value to a different value (including null) count as
                    // changes; null to null and an unchanged id keep the pad.
                    if(originalBluetoothDeviceId == null && bluetoothDeviceId != null) {
                        bluetoothIdChanged = true; // ID newly set, so tear down old instance of pinpad
                    } else if (originalBluetoothDeviceId != null && !originalBluetoothDeviceId.equals(bluetoothDeviceId))  {
                        bluetoothIdChanged = true; // Id changed to another ID, so tear down old instance of pinpad
                    }

                    if (bluetoothIdChanged) {
                        if (pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                            pinpad.close();
                        }

                        pinpad = null;
                    }
                }
            }

            // The WebMIS username and password are applied whenever the key is present, even with
            // an empty value.
            if (properties.containsKey("WEBMIS_USERNAME")) {
                String webMisUsername = properties.getValue("WEBMIS_USERNAME");

                try {
                    chipdnaMobileProperties.setWebMISUsername(webMisUsername);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (properties.containsKey("WEBMIS_PASSWORD")) {
                String webMisPassword = properties.getValue("WEBMIS_PASSWORD");

                try {
                    chipdnaMobileProperties.setWebMISPassword(webMisPassword);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // This setter reports failures as ConfigurationException, so its error code is read
            // with getConfigurationErrorCode instead.
            if (properties.getValue("CERTIFICATE_FINGERPRINT") != null && !properties.getValue("CERTIFICATE_FINGERPRINT").isEmpty()) {
                String certFingerprint = properties.getValue("CERTIFICATE_FINGERPRINT");
                try {
                    chipdnaMobileProperties.setCertificateFingerprint(certFingerprint);
                } catch (ConfigurationException ex) {
                    response.addError(ex.getConfigurationErrorCode().getErrorString());
                }
            }

            // Pad and TapToMobile teardown above has already happened even when errors stop the
            // save here.
            if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0)
                response.add("RESULT", "False");
            else {
                try {
                    chipdnaMobileProperties.save();
                    // Replace the properties (only if we save successfully)
                    this.properties = chipdnaMobileProperties;
                    response.add("RESULT", "True");
                } catch (ChipDnaMobileException ex) {
                    response.add("RESULT", "False");
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Idle is restored only after the save and the swap of this.properties.
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            Timber.i("setProperties response: %s", response.getLoggableString());
            return response;

        } catch (Exception e) {
            // A fresh response is built, so partial errors collected before the exception are not
            // reported.
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            Timber.w(e, "setProperties response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * The direct return is an empty response, with no RESULT; the pad list or the error arrives
     * later through notifyAvailablePinPadsListener from the search thread.
     */
    @Override
    public Parameters getAvailablePinPads(Parameters searchParameters) {
        try {
            Parameters response = new Parameters();

            if (searchParameters == null)
                searchParameters = new Parameters();

            Timber.i("getAvailablePinPads: %s", searchParameters.getLoggableString());

            // An empty request searches classic Bluetooth only; otherwise each kind needs its flag
            // set to "True" in any case, e.g. {SEARCH_PIN_PADS_USB: true} alone searches USB only.
            final boolean searchForBluetoothPinPads = searchParameters.count() == 0 || "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_PIN_PADS_BLUETOOTH"));
            final boolean searchForBluetoothLePinPads = "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_PIN_PADS_BLUETOOTH_LE"));
            final boolean searchForUsbPinPads = "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_PIN_PADS_USB"));
            // When true, bonded pads accepted by isIdTechPinPad are left out of the LE list.
            final boolean searchForOnlineBluetoothLePinPads = "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS"));
            // Passed raw to getBleScanTimeMs when the LE search runs.
            final String scanTimeString = searchParameters.getValue("BLE_SCAN_TIME");

            // The search runs off the caller's thread, and it reads the shared properties and
            // pinpad fields without taking the status lock.
            new Thread() {
                public void run() {
                    try {
                        ///////////////////////////////////////////
                        /////// Search for available pin pads
                        ///////////////////////////////////////////

                        HashMap<String, ArrayList<String>> availablePinPads = new HashMap<>();
                        // For each connection type this holds MAC addresses in the same order as
                        // the names in availablePinPads, so the serializer can pair them by index.
                        HashMap<String, ArrayList<String>> bluetoothMacsByConnectionType = new HashMap<String, ArrayList<String>>();

                        // With speed optimisation and a configured pad, no search is made: the
                        // configured name is returned under its stored connection type, with no
                        // MAC entries.
                        if (properties.getPinPadName() != null && !properties.getPinPadName().isEmpty() && properties.getSpeedOptimisationFeaturesSupported()) {

                            Timber.i("getAvailablePinPads: Pin PAD already set, return set Pin PAD");
                            ArrayList<String> pinpadName = new ArrayList<>();
                            pinpadName.add(properties.getPinPadName());
                            availablePinPads.put(properties.getPinPadConnectionType(),  pinpadName);
                        }
                        else {

                            if (searchForBluetoothPinPads) {
                                // Devices with a null name are skipped for both lists, which keeps
                                // names and MACs aligned by position.
                                ArrayList<BluetoothDevice> pairedBluetoothPinPads = PinPadUtils.getPairedBluetoothDevicesList(PinPadUtils.DeviceType.STANDARD);

                                availablePinPads.put("BLUETOOTH_CONNECTION_TYPE", new ArrayList<String>());
                                ArrayList<String> classicBtMacs = new ArrayList<>();
                                for (BluetoothDevice device : pairedBluetoothPinPads) {
                                    String name = device.getName();
                                    if (name != null) {
                                        // Trim whitespace on the left and right
                                        availablePinPads.get("BLUETOOTH_CONNECTION_TYPE").add(
                                                name.trim()
                                        );
                                        classicBtMacs.add(device.getAddress());
                                    }

                                }
                                bluetoothMacsByConnectionType.put("BLUETOOTH_CONNECTION_TYPE", classicBtMacs);
                            }

                            if (searchForBluetoothLePinPads) {
                                // The scan time is parsed before the adapter checks.
                                int scanTimeMilliseconds = getBleScanTimeMs(scanTimeString);

                                // Fail if Bluetooth is not supported or not enabled
                                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                // Thrown errors are caught by the handlers at the end of this
                                // thread and sent to the listener with RESULT "False".
                                if (bluetoothAdapter == null) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
                                }

                                if (!bluetoothAdapter.isEnabled()) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
                                }

                                BluetoothLePinPadScanner leScanner = new BluetoothLePinPadScanner(
                                        bluetoothAdapter.getBluetoothLeScanner(), scanTimeMilliseconds);
                                // The found devices are read only after performPinPadsScan
                                // returns.
                                leScanner.performPinPadsScan();
                                final Map<String, BluetoothDevice> foundBluetoothLePinPadsByAddress = leScanner.getScannedLePinPads();
                                // Keyed by address, so a device both found by the scan and bonded
                                // appears once, in the position where it was first added.
                                LinkedHashMap<String, BluetoothDevice> pairedBluetoothLePinPadsByAddress = new LinkedHashMap<>();

                                for (BluetoothDevice d : foundBluetoothLePinPadsByAddress.values()) {
                                    if (d != null) {
                                        pairedBluetoothLePinPadsByAddress.put(d.getAddress(), d);
                                    }
                                }

                                // Also add bonded BLE Chipper and ID Tech pin pads
                                availablePinPads.put("BLUETOOTH_LE_CONNECTION_TYPE", new ArrayList<String>());
                                ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                                for (BluetoothDevice bondedDevice : bondedDevices) {

                                    // Only bonded devices of LE type are considered; those
                                    // accepted by isChipperPinPad are always added, while those
                                    // accepted by isIdTechPinPad also need BOND_BONDED and no
                                    // online-only flag.
                                    if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {

                                        if ((PinPadUtils.isChipperPinPad(bondedDevice.getName())) || (PinPadUtils.isIdTechPinPad(bondedDevice.getName()))) {

                                            // Bonded ID Tech pin pads are only listed when the search is not limited to online pin pads
                                            if (PinPadUtils.isIdTechPinPad(bondedDevice.getName())) {

                                                if (bondedDevice.getBondState() == BluetoothDevice.BOND_BONDED && !searchForOnlineBluetoothLePinPads) {
                                                    pairedBluetoothLePinPadsByAddress.put(bondedDevice.getAddress(), bondedDevice);
                                                }
                                            } else {
                                                pairedBluetoothLePinPadsByAddress.put(bondedDevice.getAddress(), bondedDevice);
                                            }
                                        }
                                    }
                                }

                                // As with classic Bluetooth, devices with a null name are dropped
                                // from both lists.
                                ArrayList<String> bleMacs = new ArrayList<>();
                                for (BluetoothDevice device : pairedBluetoothLePinPadsByAddress.values()) {
                                    String name = device.getName();
                                    if (name != null) {
                                        availablePinPads.get("BLUETOOTH_LE_CONNECTION_TYPE").add(name);
                                        bleMacs.add(device.getAddress());
                                    }
                                }
                                bluetoothMacsByConnectionType.put("BLUETOOTH_LE_CONNECTION_TYPE", bleMacs);
                            }

                            if (searchForUsbPinPads) {
                                // Add USB pin pads (the phone has to be in USB host mode)
                                HashMap<String, UsbDevice> availableUsbPinPads = getUsbPinPads();

                                availablePinPads.put("USB_CONNECTION_TYPE", new ArrayList<String>());

                                // Each USB device is opened in a temporary PinPad just to read its
                                // info; that instance is never stored in the pinpad field.
                                for (String name : availableUsbPinPads.keySet()) {

                                    // if this is an IDTech pinpad you can only talk to it if you create a new pinpad. If we have one
                                    // existing we need to ensure it is disconnected.

                                    if ((PinPadUtils.isIdTechPinPad(availableUsbPinPads.get(name))) && (pinpad != null) && (PinPadUtils.isIdTechPinPad(pinpad.pinPadName)) && (pinpad.isConnected())) {
                                        // An open pad of this kind blocks access to the new one:
                                        // it is closed only when the status is Idle, and otherwise
                                        // the whole search fails, discarding any Bluetooth results
                                        // already gathered.
                                        if (ChipDnaMobileStatus.getState() == ChipDnaMobileStatusEnum.Idle) {
                                            pinpad.close();
                                        }
                                        else {
                                            throw new PaymentDeviceException(PaymentDeviceErrorCode.IDTechPinPadSearchUnavailable);
                                        }

                                    }

                                    PinPad usbPinPad = null;
                                    try {
                                        // A null first argument is passed.
                                        usbPinPad = PinPad.createPinPad(null, appContext, availableUsbPinPads.get(name));

                                        usbPinPad.connectAndWait(properties.getConnectToPinPadTimeout());

                                        PinPadInformationResponse pinPadInfo = usbPinPad.getPinPadInfo(properties);

                                        if (pinPadInfo.isSuccess()) {
                                            // The listed name is the make plus the serial's last
                                            // three characters, e.g. make "X" and serial
                                            // "ABC12345" give "X 345".
                                            if (ChipDnaMobileUtils.isPinPadModelSupported(pinPadInfo.getDeviceStatus().getModel())) {
                                                String serial = pinPadInfo.getDeviceStatus().getSerialNumber();
                                                String friendlyName = String.format("%s %s",
                                                        pinPadInfo.getDeviceStatus().getMake(),
                                                        serial.substring(serial.length() - 3));
                                                availablePinPads.get("USB_CONNECTION_TYPE").add(friendlyName);
                                            }
                                        } else {
                                            // A pad whose info read fails is left out of the list;
                                            // the search continues with the next device.
                                            Timber.w("Failed to get USB pinpad info [error = %s]", (pinPadInfo.getError() != null) ? pinPadInfo.getError() : "");
                                            Timber.w("PIN pad may not be in USB mode.");
                                        }

                                    } catch (PaymentDeviceException | ChipDnaMobileException e) {
                                        // Ignore exception - pin pad will not be returned as an available type
                                        Timber.w(e);
                                    } finally {
                                        // The probe is closed whatever the outcome of the info read.
                                        if (usbPinPad != null) {
                                            usbPinPad.closeWithoutListenerCall();
                                        }
                                    }
                                }
                            }
                        }

                        // The search result and the parallel MAC lists are serialized together
                        // into one AVAILABLE_PIN_PADS value.
                        Parameters parameters = new Parameters();
                        parameters.add("AVAILABLE_PIN_PADS", ChipDnaMobileSerializer.serializeAvailablePinPads(availablePinPads, bluetoothMacsByConnectionType));
                        notifyAvailablePinPadsListener(parameters);

                    } catch (ChipDnaMobileException e) {
                        // Each failure type maps to its own error code, and all are delivered
                        // through the same listener as a success.
                        Parameters response = new Parameters();
                        response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                        response.add("RESULT", "False");
                        Timber.w(e);
                        notifyAvailablePinPadsListener(response);

                    } catch (PaymentDeviceException e) {
                        Parameters response = new Parameters();
                        response.addError(e.getPaymentDeviceErrorCode().getErrorString());
                        response.add("RESULT", "False");
                        Timber.w(e);
                        notifyAvailablePinPadsListener(response);

                    } catch (Exception e) {
                        Parameters response = new Parameters();
                        response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                        response.add("RESULT", "False");
                        Timber.w(e);
                        notifyAvailablePinPadsListener(response);
                    }
                }
            }.start();

            // Logs only the immediate empty response, not the search result.
            Timber.i("getAvailablePinPads response: %s", response.getLoggableString());
            return response;

        } catch (Exception e) {
            // Reached only for failures before the search thread starts; failures inside the
            // thread go to the listener.
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "getAvailablePinPads response: %s", response.getLoggableString());
            return response;
        }
    }

    /*
     * Refreshes the terminal's status and configuration from the TMS and reports the outcome through
     * listeners. requestTmsUpdate claims the shared status (Idle to UpdatingFromTMS) under the status
     * lock and checks the device, registration, PIN pad, Tap to Mobile and credentials, collecting
     * every problem as an error. If there are no errors it starts a background thread and returns
     * RESULT True at once. The thread runs doRequestTmsUpdate, then configures or closes a connected
     * PIN pad and refreshes Tap to Mobile, notifies the TMS update listener and always puts the status
     * back to Idle. doRequestTmsUpdate saves TmsUpdateProperty around each TMS step and passes new log
     * capture dates to the static logger and uploader.
     */
    /**
     * Holds per-instance configuration and components, while the file logger and log uploader are
     * static and shared by every instance.
     */
    /**
     * A null string keeps the 5000 ms default. Otherwise the validated string is read as whole
     * seconds, so "10" gives 10 * 1000 = 10000 ms. A string that fails validation throws
     * BLEScanTimeValueInvalid instead of falling back to the default.
     */
    private int getBleScanTimeMs(String scanTimeString) throws ChipDnaMobileException {
        //Set the default scanning time to 5 seconds
        int scanTimeMilliseconds = 5000;
        if (scanTimeString != null) {
            if (!ChipDnaMobileUtils.isValidBLEScanTime(scanTimeString)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid);

            } else {
                scanTimeMilliseconds = Integer.parseInt(scanTimeString) * 1000;
            }
        }
        return scanTimeMilliseconds;
    }

    /**
     * Contact TMS and update status and configuration on a background thread. The result of the
     * update is reported through the TMS update listener.
     */
    @Override
    public Parameters requestTmsUpdate(Parameters requestParameters) {

        Parameters response = new Parameters();

        // A null request is treated as empty, which leaves the defaults below: no full update,
        // firmware applied, no firmware notifications.
        if(requestParameters == null){
            requestParameters = new Parameters();
        }

        Timber.i("requestTmsUpdate: %s", requestParameters.getLoggableString());

        // this synchronized block is done so that only one operation at a time is processed
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            // The check and the change to UpdatingFromTMS happen under one lock, so only one of
            // two concurrent callers can pass. The caller that is turned away returns without
            // touching the state, so it cannot reset the status of the operation already running.
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("requestTmsUpdate response: %s", response.getLoggableString());
                return response;
            } else {
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.UpdatingFromTMS);
            }
        }

        try {

            // Every early return below leaves RESULT False, so the finally block puts the status
            // back to Idle.
            if (Root.isDeviceRooted(appContext)) {

                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());

                Timber.i("requestTmsUpdate response: %s", response.getLoggableString());
                return response;
            }

            // Registration blocks the update only when an API key is set. With a null or empty key
            // this check is skipped even if the registration flag is set.
            if (properties.getRegisterRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0) {
                // we need to register before trying to update
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());

                Timber.i("requestTmsUpdate response: %s", response.getLoggableString());
                return response;
            }

            // The following checks add errors without returning, so one response lists every
            // missing item, for example both the terminal ID and the transaction key.
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
            }

            // a PIN pad must be connected and configured first unless only Tap to Mobile is used
            if (ChipDnaMobileLocalProperties.INSTANCE.getPinPadCheckRequired()) {
                if (!properties.isTapToMobileOnly()) {
                    response.addError(ConfigurationErrorCode.ConnectAndConfigureRequired.getErrorString());
                }
            }

            // A disconnected or absent PIN pad is an error unless only Tap to Mobile is used; in
            // that mode a missing Tap to Mobile session is the error instead.
            if (((pinpad == null) || (pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected)) && (!properties.isTapToMobileOnly())) {
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
            }

            if (tapToMobile == null && properties.isTapToMobileOnly()){
                response.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
            }

            String terminalId = properties.getCardEaseTerminalId();
            String transactionKey = properties.getCardEaseTransactionKey();

            if (terminalId == null || terminalId.length() == 0) {
                response.addError(ConfigurationErrorCode.TerminalIdNotConfigured.getErrorString());
            }

            if (transactionKey == null || transactionKey.length() == 0) {
                response.addError(ConfigurationErrorCode.TransactionKeyNotConfigured.getErrorString());
            }

            boolean fullTmsUpdate = false;
            boolean applyFirmwareUpdate = true;
            // The mere presence of APPLY_FIRMWARE_UPDATE turns on firmware notifications, whatever
            // its value. Only the value "False" (any case) stops the firmware from being applied,
            // so APPLY_FIRMWARE_UPDATE=False gives notifications on and apply off. FULL_TMS_UPDATE
            // counts only when it equals "True", ignoring case.
            boolean firmwareUpdateNoifications = requestParameters.containsKey("APPLY_FIRMWARE_UPDATE");
            if (requestParameters.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(requestParameters.getValue("FULL_TMS_UPDATE"))) {
                fullTmsUpdate = true;
            }

            if (firmwareUpdateNoifications && "False".equalsIgnoreCase(requestParameters.getValue("APPLY_FIRMWARE_UPDATE"))) {
                applyFirmwareUpdate = false;
            }

            if (response.getValue("ERRORS") == null || response.getValue("ERRORS").isEmpty()) {
                // Final copies are needed so the anonymous thread class can capture the flags.
                final boolean fullTmsUpdateFinal = fullTmsUpdate;
                final boolean applyFirmwareUpdateFinal = applyFirmwareUpdate;
                Thread myThread = new Thread() {
                    public void run() {
                        try {
                            // Passing true forces both the status step and the configuration step,
                            // whatever TmsUpdateProperty says is due.
                            Parameters tmsUpdateParameters = doRequestTmsUpdate(true, fullTmsUpdateFinal);

                            // do a configuration of the pin pad when completed the TMS update
                            if (!properties.isTapToMobileOnly() && pinpad != null && pinpad.isConnected()) {
                                try {
                                    // drop the pin pad connection if the P2PE check fails, or if the TMS update failed and an update is required
                                    if (!isP2PECheckPassed() || tmsUpdateParameters.getValue("RESULT").equals("False") && isUpdateRequired()) {
                                        pinpad.close();
                                    } else {
                                        // A configure failure that lists FirmwareUpdateRequired is
                                        // reported as that error, and any other failure as
                                        // PinPadNotConfigured. RESULT keeps the value
                                        // doRequestTmsUpdate set.
                                        Parameters pinPadConfigureResult = pinpad.updateConfiguration(properties, true, applyFirmwareUpdateFinal);
                                        if ("False".equals(pinPadConfigureResult.getValue("RESULT"))) {
                                            Timber.i("PIN pad failed to configure [error=%s]", pinPadConfigureResult.getValue("ERRORS"));

                                            if (pinPadConfigureResult.getValue("ERRORS").contains(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString())) {
                                                tmsUpdateParameters.addError(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString());
                                            } else {
                                                tmsUpdateParameters.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                                            }
                                        }

                                        // Firmware information is added only when the pad was
                                        // configured, not when it was closed.
                                        if (firmwareUpdateNoifications) {
                                            addFirmwareUpdateInformationToResponse(tmsUpdateParameters);
                                        }

                                    }
                                } catch (ConfigurationException e) {
                                    // A configuration failure closes the pad but does not end the
                                    // thread; the Tap to Mobile step and the listener call still
                                    // follow.
                                    Timber.w(e);
                                    pinpad.close();
                                }
                            }

                            if (tapToMobile != null) {
                                try {
                                    tapToMobile.updateJwt(properties);
                                    // With Tap to Mobile present, the listener is called from this
                                    // callback, and any configure error is added to the TMS result
                                    // first.
                                    configureTapToMobile((success, error) -> {
                                        if (!success) {
                                            tmsUpdateParameters.addError(error);
                                        }
                                        notifyTmsUpdateListener(tmsUpdateParameters);
                                    });
                                } catch (ChipDnaMobileException e) {
                                    // A failure in updateJwt or configureTapToMobile reports only
                                    // the error code, and the TMS result parameters are dropped.
                                    notifyTmsUpdateListener(e.getChipDnaMobileErrorCode());
                                }
                            } else {
                                notifyTmsUpdateListener(tmsUpdateParameters);
                            }
                        } catch (TmsUpdateException e) {
                            // Each failure from doRequestTmsUpdate is reported as its own error
                            // code. Anything else is logged and reported as
                            // UnexpectedChipDnaError, so the listener is called on every path.
                            notifyTmsUpdateListener(e.getTmsErrorCode());
                        } catch (ConfigurationException e) {
                            notifyTmsUpdateListener(e.getConfigurationErrorCode());
                        } catch (ChipDnaMobileException e) {
                            notifyTmsUpdateListener(e.getChipDnaMobileErrorCode());
                        } catch (Exception e) {
                            Timber.w(e);

                            notifyTmsUpdateListener(ChipDnaMobileErrorCode.UnexpectedChipDnaError);
                        } finally {
                            // After a successful start, this is the only place the status returns
                            // to Idle, and it runs even if the thread failed.
                            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                            }
                        }
                    }
                };
                myThread.start();

                // True means only that the update was started; its result arrives later through
                // the TMS update listener.
                response.add("RESULT", "True");
            } else {
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                response.add("RESULT", "False");
            }

            Timber.i("requestTmsUpdate response: %s", response.getLoggableString());

            return response;

        } catch (Exception e) {
            // Any unexpected exception replaces the collected errors with a single
            // UnexpectedChipDnaError.
            response = new Parameters();

            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");

            Timber.w(e, "responseTmsUpdate response: %s", response.getLoggableString());

            return response;

        } finally {
            // if update request failed, change the ChipDNA Mobile Status back to Idle, otherwise let status remain unchanged until asynchronous call to update the configuration and status is complete
            if (!response.containsKey("RESULT") || !"True".equalsIgnoreCase(response.getValue("RESULT"))) {
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
    }

    /**
     * Reads the firmware state for the configured PIN pad name and always sets
     * FIRMWARE_UPDATE_AVAILABLE. The status is added, and the firmware listener notified, only
     * when an update is available. It changes and returns the same Parameters object.
     */
    private Parameters addFirmwareUpdateInformationToResponse(Parameters response) {
        FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getPinPadName());
        response.add("FIRMWARE_UPDATE_AVAILABLE", firmwareUpdateProperty.isFirmwareUpdateAvailable() ? "True" : "False");
        if(firmwareUpdateProperty.isFirmwareUpdateAvailable()){
            String firmwareUpdateStatus = ChipDnaMobileSerializer.serializeFirmwareUpdateSatus(firmwareUpdateProperty.getFirmwareUpdateStatus());
            response.add("FIRMWARE_UPDATE_STATUS", firmwareUpdateStatus);

            // Inform the app
            sendFirmwareUpdateAvailable(firmwareUpdateStatus);
        }
        return response;
    }

    /**
     * Builds a separate Parameters object for the firmware listener, so the listener never sees
     * the TMS result keys.
     */
    private void sendFirmwareUpdateAvailable(String firmwareUpdateStatus) {
        Parameters parameters = new Parameters();
        parameters.add("FIRMWARE_UPDATE_AVAILABLE", "True");
        parameters.add("FIRMWARE_UPDATE_STATUS", firmwareUpdateStatus);

        notifyFirmwareUpdateListener(parameters);
    }

    /**
     * The status step runs when a status update is due, is forced, or the terminal is disabled.
     * The configuration step runs only for an enabled terminal when an update is due, is forced,
     * or is still pending after registration. Exceptions pass through to the caller's thread,
     * where they become listener error codes.
     */
    private Parameters doRequestTmsUpdate(boolean forceConfigUpdate, boolean fullTmsUpdate) throws TmsUpdateException, ConfigurationException, ChipDnaMobileException {

        TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();

        // stays null unless TMS was contacted
        Date tmsUtc = null;

        Parameters tmsUpdateParameters = new Parameters();

        // perform a check of TMS status update first, no config update if terminal not enabled
        if (tmsUpdateProperty.isStatusUpdateRequired() || forceConfigUpdate || !tmsUpdateProperty.isTerminalEnabled()) {

            // save with status update attempted set
            tmsUpdateProperty.setStatusUpdateAttempted();
            // Saving the attempted flag before the TMS call keeps a record of the attempt if the
            // call throws. In that case the complete flag is never saved.
            tmsUpdateProperty.save();

            tmsUtc = tmsManager.performStatusUpdate(properties, tmsUpdateProperty);

            tmsUpdateProperty.setStatusUpdateComplete();
            tmsUpdateProperty.save();

            // Log capture dates are refreshed only after a status update that succeeded.
            updateLogCaptureDates(tmsUpdateProperty, properties);
        }

        // Checked again after the status step, which may have changed the enabled flag. A disabled
        // terminal returns RESULT False with no TMS time.
        if (!tmsUpdateProperty.isTerminalEnabled()) {

            tmsUpdateParameters.add("RESULT", "False");
            tmsUpdateParameters.addError(ConfigurationErrorCode.TerminalDisabled.getErrorString());

            return tmsUpdateParameters;
        }

        if (tmsUpdateProperty.isTerminalEnabled() && (tmsUpdateProperty.isConfigUpdateRequired() || forceConfigUpdate || tmsUpdateRequiredAfterRegister)) {
            // remove cached TMS responses before fetching a new configuration
            File[] files = appContext.getCacheDir().listFiles((dir, filename) -> filename.contains("response") && filename.contains(".xml"));
            for (File file : files) {
                if (!file.delete()) {
                    throw new ConfigurationException(ConfigurationErrorCode.TmsUpdateFailed);
                }
            }

            // The terminal must be enabled at this point so perform configuration then set terminal configured and save properties
            tmsUtc = tmsManager.performConfigUpdate(properties, tmsUpdateProperty, appContext, fullTmsUpdate);

            // The pending-after-register flag is cleared only once a configuration update has
            // finished without throwing.
            tmsUpdateRequiredAfterRegister = false;
            tmsUpdateProperty.setTerminalState(true);
            properties.tryToSetDefaultCurrency();
            properties.saveInternalProperties(true);

            tmsUpdateProperty.setConfigUpdateComplete();
            tmsUpdateProperty.save();

            // The new configuration is applied straight away only when setup has already run.
            if (isInitialized()) {
                // already initialized, so apply the new configuration
                setUpChipDnaMobile();
            }

        }

        tmsUpdateParameters.add("RESULT", "True");

        // tmsUtc is null only when neither TMS call ran, and then no time keys are added.
        if (tmsUtc != null) {
            tmsUpdateParameters.add("DATE_TIME_FORMAT", "yyyyMMddHHmmss");

            // Locale.US keeps the fourteen-digit pattern (year first down to the second) in ASCII
            // digits on any device locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            tmsUpdateParameters.add("TMS_UPDATE_UTC", simpleDateFormat.format(tmsUtc));

            Date deviceUtc = new Date();

            // warn if TMS and device clocks differ by more than 30 minutes
            int maxTimeDifferenceInMilliSeconds = 30 * 60 * 1000;

            // The absolute difference catches clocks that are ahead or behind. For example, 31
            // minutes is 1,860,000 ms, which is more than the 1,800,000 ms limit, so a warning is
            // logged. A mismatch only logs and never fails the update.
            long timeDifferenceInMilliSeconds = Math.abs(tmsUtc.getTime() - deviceUtc.getTime());

            if (timeDifferenceInMilliSeconds > maxTimeDifferenceInMilliSeconds) {
                Timber.w("Warning: mismatch between client time and TMS time, this might cause unexpected behaviour. TMS time: %s Client time: %s", simpleDateFormat.format(tmsUtc), simpleDateFormat.format(deviceUtc));
            }
        }

        return tmsUpdateParameters;
    }

    /**
     * When the TMS supplies either capture date, a missing one defaults to now. For example, no
     * begin date and a set end date gives a window from now to that end. The log file is rolled
     * before the new window is passed to the uploader. When neither date is set, the uploader
     * receives nulls.
     */
    private void updateLogCaptureDates(TmsUpdateProperty tmsUpdateProperty, ChipDnaMobileProperties properties) {

        if (tmsUpdateProperty.getLogCaptureBeingUtc() != null || tmsUpdateProperty.getLogCaptureEndUtc() != null) {
            Date now = new Date();
            Date tmsBeginCaptureUtc = tmsUpdateProperty.getLogCaptureBeingUtc() != null ? tmsUpdateProperty.getLogCaptureBeingUtc() : now;
            Date tmsEndCaptureUtc = tmsUpdateProperty.getLogCaptureEndUtc() != null ? tmsUpdateProperty.getLogCaptureEndUtc() : now;

            Date currentBeginCaptureUtc = logFileUploader.currentBeginCapture();
            Date currentEndCaptureUtc = logFileUploader.currentEndCapture();

            if (ChipDnaMobileUtils.shouldRollLogFile(now, tmsBeginCaptureUtc, tmsEndCaptureUtc, currentBeginCaptureUtc, currentEndCaptureUtc)) {
                fileLogger.forceLogFileRoll();
            }
            logFileUploader.newCaptureDatesReceived(tmsBeginCaptureUtc, tmsEndCaptureUtc, properties);
        } else {
            logFileUploader.newCaptureDatesReceived(null, null, properties);
        }
    }

    /*
     * Answers two query calls by building a Parameters map of string keys: it looks up one stored
     * transaction by its user reference, and it reports the SDK's current status.
     * getTransactionInformation reads a single register entry through the database helper and turns
     * its internal enums into fixed public strings. getStatus collects values from the shared
     * properties, the pin pad, the offline manager and the TMS data, and the filtering helpers below
     * decide which keys it includes. Both methods log the request and the response. Any unexpected
     * exception becomes a fresh response that holds only RESULT False and the unexpected-error code,
     * so no exception reaches the caller.
     */
    /**
     * properties and offlineManager are read without null checks inside the try blocks, so if either
     * is unset the queries that reach them return only the unexpected-error response. pinpad is the
     * only field that getStatus expects may be null.
     */
    @SuppressWarnings("WeakerAccess")
    /**
     * Get details of a transaction using its user reference.
     *
     * @return The response parameters.
     */
    @Override
    public synchronized Parameters getTransactionInformation(Parameters requestParameters) {
        // Filled step by step; the unexpected-exception path throws it away and starts a new one,
        // so a half-built lookup result is never returned.
        Parameters parameters = new Parameters();

        try {
            // A null request is treated as an empty one, so it fails the USER_REFERENCE check
            // below with UserReferenceMissing instead of throwing.
            if (requestParameters == null) {
                requestParameters = new Parameters();
            }

            Timber.i("getTransactionInformation: %s", requestParameters.getLoggableString());

            //Validate Application Identifier
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() < 1) {
                // The application identifier is checked first, so a missing identifier is reported
                // even when the reference is also missing; an empty string counts as missing.
                parameters.add("RESULT", "False");
                parameters.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                return parameters;
            }

            //Validate UserReference
            String reference = requestParameters.getValue("USER_REFERENCE");
            // Null and "" are both rejected; a reference made only of spaces passes through and
            // goes to the lookup.
            if (reference == null || reference.length() == 0) {
                parameters.add("RESULT", "False");
                parameters.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());
                return parameters;
            }

            //Look up the transaction
            DatabaseHelper dbHelper = DatabaseHelper.fetch();
            TransactionRegisterEntry registerEntry = null;
            // A failure that the helper reports as ChipDnaMobileException keeps its own error code
            // in a RESULT False response, while any other exception falls through to the generic
            // handler at the end.
            try {
                registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(reference);
            } catch (ChipDnaMobileException ex) {

                parameters.add("RESULT", "False");
                parameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());
                return parameters;
            }

            // No matching entry is a normal outcome and is answered with TransactionNotFound
            // rather than an exception.
            if (registerEntry == null) {
                parameters.add("RESULT", "False");
                parameters.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());
                return parameters;
            }

            // The success path never adds a RESULT key; only the failure branches set it.
            parameters.add("USER_REFERENCE", registerEntry.getUserRef());

            //Currency and Amount(s)
            if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.AccountVerification) {
                // Reached only for types other than account verification, so verifications report
                // no currency or amounts; the currency is also left out when the entry has none.
                if (registerEntry.getCurrency() != null) {
                    parameters.add("CURRENCY", registerEntry.getCurrency().getCharCode());
                }

                if (registerEntry.getTransactionDetails() != null) {
                    // While delayed online processing is set on the details, both amounts are
                    // withheld. An entry with no details at all reports its stored amounts; for
                    // example, a refund without details gets AMOUNT but no TIP_AMOUNT.
                    if (!registerEntry.getTransactionDetails().getDelayedOnlineProcessing()) {
                        parameters.add("AMOUNT", registerEntry.getAmount());
                        // Refunds never report TIP_AMOUNT, in either branch.
                        if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund)
                            parameters.add("TIP_AMOUNT", registerEntry.getGratuity());
                    }
                } else {
                    parameters.add("AMOUNT", registerEntry.getAmount());
                    if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund)
                        parameters.add("TIP_AMOUNT", registerEntry.getGratuity());
                }
            }

            //Environment
            parameters.add("ENVIRONMENT", registerEntry.getEnvironment());

            // PAR is added only when details exist and carry a value.
            if (registerEntry.getTransactionDetails() != null && registerEntry.getTransactionDetails().getPAR() != null) {
                parameters.add("PAR", registerEntry.getTransactionDetails().getPAR());
            }

            //Transaction State
            switch (registerEntry.getTransactionState()) {
                // Only these five states are published, and Authorised appears as UNCOMMITTED. Any
                // other state adds no TRANSACTION_STATE, and a null state throws here, which the
                // outer handler turns into the generic error response.
                case Authorised:
                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                    break;
                case PartiallyConfirmed:
                    parameters.add("TRANSACTION_STATE", "PARTIALLY_COMMITTED");
                    break;
                case Confirmed:
                    parameters.add("TRANSACTION_STATE", "COMMITTED");
                    break;
                case Voided:
                    parameters.add("TRANSACTION_STATE", "VOIDED");
                    break;
                case Delayed:
                    parameters.add("TRANSACTION_STATE", "DELAYED");
                    break;
            }

            //Transaction Type
            if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale) {
                // Only sales and refunds get TRANSACTION_TYPE; account verifications and every
                // other type leave the key out.
                parameters.add("TRANSACTION_TYPE", "SALE");
            } else if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund) {
                parameters.add("TRANSACTION_TYPE", "REFUND");
            }

            //Transaction Result
            switch (registerEntry.getTransactionResult()) {
                // Results outside these four add no TRANSACTION_RESULT; as with the state switch,
                // a null result ends in the generic error response.
                case Approved:
                    parameters.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case Declined:
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    break;
                case PartialApproval:
                    parameters.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Voided:
                    parameters.add("TRANSACTION_RESULT", "VOIDED");
                    break;
            }

            if (registerEntry.getOfflineRequest() != null) {
                // An entry with a queued offline request reads as pending unless that request's
                // state is Failed.
                String publicState = "OFFLINE_PENDING";
                if (registerEntry.getOfflineRequest().getState() == OfflineQueueEntry.OfflineRequestState.Failed) {
                    publicState = "OFFLINE_FAILED";
                }
                parameters.add("OFFLINE_STATUS", publicState);

                // OFFLINE_REQUEST_ERRORS is added only when the error code list is present and not
                // empty.
                if (registerEntry.getOfflineRequest().getErrorCodes() != null && registerEntry.getOfflineRequest().getErrorCodes().isEmpty() == false) {
                    parameters.add("OFFLINE_REQUEST_ERRORS", registerEntry.getOfflineRequest().getErrorCodesString());
                }
            }

            //Linked Refunds
            if (registerEntry.getLinkedRefundRefs() != null && !registerEntry.getLinkedRefundRefs().isEmpty()) {
                // All linked refund references go out as one combined string, and only when at
                // least one exists.
                parameters.add("LINKED_REFUND_REFERENCES", registerEntry.getLinkedRefundsAsString());
            }

            // Every key in this block needs the transaction details; an entry without details
            // reports none of them.
            if (registerEntry.getTransactionDetails() != null) {
                //Card Hash Collection
                if (registerEntry.getTransactionDetails().getCardHashes() != null && registerEntry.getTransactionDetails().getCardHashes().isEmpty() == false) {
                    // Card hashes are serialized into one value, and only when the collection is
                    // not empty.
                    parameters.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(registerEntry.getTransactionDetails().getCardHashes()));
                }

                //Card Reference
                if (registerEntry.getTransactionDetails().getCardReference() != null && registerEntry.getTransactionDetails().getCardReference().length() > 0) {
                    parameters.add("CARD_REFERENCE", registerEntry.getTransactionDetails().getCardReference());
                }

                //Transaction Id
                if (registerEntry.getTransactionDetails().getTransactionId() != null) {
                    parameters.add("TRANSACTION_ID", registerEntry.getTransactionDetails().getTransactionId());
                }

                //Customer Vault Id
                if (registerEntry.getTransactionDetails().getCustomerVaultId() != null) {
                    parameters.add("CUSTOMER_VAULT_ID", registerEntry.getTransactionDetails().getCustomerVaultId());
                }

                //Date and Time
                if (registerEntry.getTransactionDetails().getDateTime() != null) {
                    // The stored date-time is returned as is and also converted to UTC.
                    // DATE_TIME_FORMAT is added only together with them, so it is present exactly
                    // when a date exists.
                    parameters.add("TRANSACTION_DATE_TIME", registerEntry.getTransactionDetails().getDateTime());
                    parameters.add("TRANSACTION_DATE_TIME_UTC", OfflineUtils.convertPublicDateStringToPublicUtcDateString(registerEntry.getTransactionDetails().getDateTime()));
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }

                //CardEase Reference
                if (registerEntry.getTransactionDetails().getCardEaseReference() != null) {
                    parameters.add("CARD_EASE_REFERENCE", registerEntry.getTransactionDetails().getCardEaseReference());
                }

                //Merchant Defined Fields
                if (registerEntry.getTransactionDetails().getMerchantDefinedFields() != null) {
                    for (Map.Entry<String, String> merchantDefinedField : registerEntry.getTransactionDetails().getMerchantDefinedFields().entrySet()) {
                        if (merchantDefinedField.getKey() != null && merchantDefinedField.getValue() != null) {
                            // The test is contains, not a prefix test:
                            // "X_MERCHANT_DEFINED_FIELD_1" passes and is copied under its own key.
                            // Keys without the marker are logged and dropped, and entries with a
                            // null key or value are skipped without logging.
                            if (merchantDefinedField.getKey().contains("MERCHANT_DEFINED_FIELD_")) {
                                parameters.add(merchantDefinedField.getKey(), merchantDefinedField.getValue());
                            } else {
                                Timber.i("Unexpected key in getMerchantDefinedFields: %s", merchantDefinedField.getKey());
                            }
                        }
                    }
                }
            }

            // Only the processed and deleted completion states are published; any other non-null
            // value adds nothing.
            if (registerEntry.getCompletionState() != null) {
                switch (registerEntry.getCompletionState()) {
                    case RequestProcessed:
                        parameters.add("OFFLINE_COMPLETION_STATE", "PROCESSED");
                        break;
                    case RequestDeleted:
                        parameters.add("OFFLINE_COMPLETION_STATE", "DELETED");
                        break;
                }
            }

            if (registerEntry.getCompletionStateDateTime() != null) {
                // The completion time is stored in the SDK date format and converted to the public
                // format before it is returned.
                parameters.add("OFFLINE_COMPLETION_DATETIME", OfflineUtils.convertSdkDateStringToPublicDateString(registerEntry.getCompletionStateDateTime()));
            }

            Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());

            return parameters;
        } catch (Exception ex) {
            // Earlier keys are dropped, so the caller gets only the error and RESULT False,
            // whatever step failed.
            parameters = new Parameters();
            parameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "getTransactionInformation response: %s", parameters.getLoggableString());
            return parameters;
        }
    }

    /**
     * The getStatus keys that a request can set to "True" to limit the response to them.
     *
     * @return The filterable keys.
     */
    private String[] getFilterableGetStatusParameters() {
        // A new array is built on every call and only membership is checked, so the order has no
        // effect. PAYMENT_PLATFORM_TEST is not listed, so it can never switch filtering on.
        return new String[]{"CHIPDNA_STATUS", "PIN_PAD_NAME", "BLUETOOTH_DEVICE_ID", "PIN_PAD_CONNECTION_TYPE", "PIN_PAD_IP_ADDRESS",
                "PIN_PAD_IP_PORT", "MERCHANT_DISPLAY_NAME", "VERSION_INFORMATION", "ENVIRONMENT", "PAYMENT_DEVICE_STATUS",
                "REQUEST_QUEUE_STATUS", "TMS_STATUS", "TERMINAL_STATUS", "APPLICATION_IDENTIFIER", "LINKED_REFUNDS_SUPPORTED",
                "STANDALONE_REFUNDS_SUPPORTED", "CASH_TRANSACTIONS_SUPPORTED", "CHEQUE_TRANSACTIONS_SUPPORTED",
                "TRANSACTION_HISTORY_SUPPORTED", "REFUND_OPERATOR_PIN_SUPPORTED", "EMAIL_RECEIPTING_SUPPORTED", "SMS_RECEIPTING_SUPPORTED",
                "TIPPING_SUPPORTED", "FIRMWARE_UPDATE_STATUS", "FIRMWARE_UPDATE_AVAILABLE", "OFFLINE_PROCESSING_SUPPORTED",
                "CLIENT_ID", "CLIENT_SECRET", "POS_GUID", "TAP_TO_MOBILE_POI_IDENTIFIER"};
    }

    /**
     * Stops at the first request entry whose value equals "True" ignoring case and whose key is in
     * the list. For example, {"TMS_STATUS":"TRUE"} gives true, while {"TMS_STATUS":"yes"} or
     * {"PAYMENT_PLATFORM_TEST":"True"} gives false.
     */
    private boolean isGetStatusFiltering(final Parameters requestParameters) {
        //At least one of the known keys is set to True
        final List<String> filterableParameters = Arrays.asList(getFilterableGetStatusParameters());
        for (final Parameter parameter : requestParameters.toList()) {
            if ("True".equalsIgnoreCase(parameter.getValue()) && filterableParameters.contains(parameter.getKey())) {
                Timber.i("getStatus is filtering");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the key should be included: always when not filtering, and otherwise only
     * when this key is itself set to "True". For example, with {"ENVIRONMENT":"True"} the
     * ENVIRONMENT check passes and the CHIPDNA_STATUS check fails.
     */
    protected boolean isGetStatusParameterFiltered(final boolean isFiltering, final Parameters requestParameters, final String relaventKey) {

        //Check the general filtering flag
        if (!isFiltering)
            return true;

        //Included if the key is set to True
        final List<String> filterableParameters = Arrays.asList(getFilterableGetStatusParameters());
        // A key missing from the request gives a null value, which does not equal "True", so it is
        // excluded. The list check stops keys outside the filterable set from counting as
        // requested.
        if ("True".equalsIgnoreCase(requestParameters.getValue(relaventKey)) == true && filterableParameters.contains(relaventKey) == true) {
            Timber.i("getStatus is filtering for: %s", relaventKey);
            return true;
        }

        return false;
    }

    /**
     * Get the current ChipDNA Mobile status.
     *
     * @return The response parameters.
     */
    @Override
    public Parameters getStatus(Parameters requestParameters) {
        // Unlike getTransactionInformation, this method is not synchronized.
        Parameters parameters = new Parameters();

        try {
            if (requestParameters == null) {
                requestParameters = new Parameters();
            }

            Timber.i("getStatus: %s", requestParameters.getLoggableString());

            // RESULT is set to True first and stays True even if a queue-status error is added
            // later. Filtering is on only when the request is non-empty and some known key is
            // "True"; a request such as {"ENVIRONMENT":"False"} therefore returns every key.
            parameters.add("RESULT", "True");

            //Filtering applies only when a known key is set to True
            final boolean isFiltering = (!requestParameters.toList().isEmpty() && isGetStatusFiltering(requestParameters));

            //Current Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CHIPDNA_STATUS"))
                parameters.add("CHIPDNA_STATUS", ChipDnaMobileStatus.getStateAsString());

            //Version information
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "VERSION_INFORMATION"))
                parameters.add("VERSION_INFORMATION", ChipDnaMobileSerializer.serializeVersionInformation(getVersionInformation()));

            //Environment
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "ENVIRONMENT")) {
                // The dev redirect flag takes priority over the live flag, so DEV is reported even
                // when live mode is also set.
                if (properties.redirectToDevEnabled()) {
                    parameters.add("ENVIRONMENT", "DEV");
                } else {
                    parameters.add("ENVIRONMENT", (properties.isLiveMode() ? "LIVE" : "STAGING"));
                }
            }

            //Pin Pad Name
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_NAME") && properties.getPinPadName() != null && !properties.getPinPadName().isEmpty()) {
                // Even when requested, the pin pad name and Bluetooth id are left out if they are
                // null or empty.
                parameters.add("PIN_PAD_NAME", properties.getPinPadName());
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "BLUETOOTH_DEVICE_ID") && properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty()) {
                parameters.add("BLUETOOTH_DEVICE_ID", properties.getBluetoothDeviceId());
            }

            // With no configured connection type, no connection keys are added, even if they are
            // requested.
            if (properties.getPinPadConnectionType() != null && !properties.getPinPadConnectionType().isEmpty()) {
                if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_CONNECTION_TYPE"))
                    parameters.add("PIN_PAD_CONNECTION_TYPE", properties.getPinPadConnectionType());

                // The address and port are reported only for the TCP/IP connection type, compared
                // ignoring case.
                if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(properties.getPinPadConnectionType())) {
                    if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_IP_ADDRESS"))
                        parameters.add("PIN_PAD_IP_ADDRESS", properties.getPinPadIpAddress());

                    if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_IP_PORT"))
                        parameters.add("PIN_PAD_IP_PORT", properties.getPinPadPort());
                }
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "APPLICATION_IDENTIFIER") && properties.getApplicationIdentifier() != null) {
                parameters.add("APPLICATION_IDENTIFIER", properties.getApplicationIdentifier());
            }

            // Each supported-feature key is added only as "True" when the feature is enabled; a
            // disabled feature is left out, not reported as "False".
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "LINKED_REFUNDS_SUPPORTED") && properties.areLinkedRefundsSupported() == true) {
                parameters.add("LINKED_REFUNDS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "STANDALONE_REFUNDS_SUPPORTED") && properties.areStandaloneRefundsSupported() == true) {
                parameters.add("STANDALONE_REFUNDS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CASH_TRANSACTIONS_SUPPORTED") && properties.areCashTransactionsSupported() == true) {
                parameters.add("CASH_TRANSACTIONS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CHEQUE_TRANSACTIONS_SUPPORTED") && properties.areChequeTransactionsSupported() == true) {
                parameters.add("CHEQUE_TRANSACTIONS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TRANSACTION_HISTORY_SUPPORTED") && properties.isTransactionHistorySupported() == true) {
                parameters.add("TRANSACTION_HISTORY_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "OFFLINE_PROCESSING_SUPPORTED") && properties.isOfflineProcessingSupported() == true) {
                parameters.add("OFFLINE_PROCESSING_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "REFUND_OPERATOR_PIN_SUPPORTED") && properties.isOperatorPinRequiredForRefunds() == true) {
                parameters.add("REFUND_OPERATOR_PIN_SUPPORTED", "True");
            }

            // Email and SMS receipting count as supported when their source is Both or Central;
            // any other source leaves the key out.
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "EMAIL_RECEIPTING_SUPPORTED") && (properties.getReceiptSourceEmail() == ReceiptSourceEnum.Both || properties.getReceiptSourceEmail() == ReceiptSourceEnum.Central)) {
                parameters.add("EMAIL_RECEIPTING_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "SMS_RECEIPTING_SUPPORTED") && (properties.getReceiptSourceSms() == ReceiptSourceEnum.Both || properties.getReceiptSourceSms() == ReceiptSourceEnum.Central)) {
                parameters.add("SMS_RECEIPTING_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TIPPING_SUPPORTED")) {
                // Only the three tipping modes shown are published, and any other value adds
                // nothing. A null value would throw in the switch and end in the generic error
                // response.
                switch (properties.isGratuitySupportAvailable()) {
                    case OnDevice:
                        parameters.add("TIPPING_SUPPORTED", "ON_DEVICE_TIPPING");
                        break;
                    case EndOfDay:
                        parameters.add("TIPPING_SUPPORTED", "END_OF_DAY");
                        break;
                    case Both:
                        parameters.add("TIPPING_SUPPORTED", "BOTH");
                        break;
                }
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "MERCHANT_DISPLAY_NAME") && properties.getMerchantNameAddress() != null) {
                parameters.add("MERCHANT_DISPLAY_NAME", properties.getMerchantNameAddress());
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PAYMENT_DEVICE_STATUS")) {
                // There are three outcomes: a live pin pad reports its own status, a configured
                // name without a pin pad gives a disconnected status, and neither leaves the key
                // out.
                if (pinpad != null) {
                    // Device information is refreshed only when the SDK is idle and the pin pad is
                    // connected; otherwise the pin pad's last held status is returned.
                    if (ChipDnaMobileStatus.getState() == ChipDnaMobileStatusEnum.Idle && isPinPadConnected())
                        pinpad.getPinPadInfo(properties);

                    DeviceStatus deviceStatus = pinpad.getDeviceStatus();
                    // A configured Bluetooth id replaces the one on the returned status object
                    // before it is serialized.
                    if (properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty())
                        deviceStatus.setBluetoothId(properties.getBluetoothDeviceId());

                    parameters.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                } else if (properties.getPinPadName() != null && !properties.getPinPadName().isEmpty()) {
                    // The status is built only from configuration, with the disconnected state and
                    // the configured name.
                    DeviceStatus deviceStatus = new DeviceStatus();
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
                    deviceStatus.setName(properties.getPinPadName());
                    if (properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty())
                        deviceStatus.setBluetoothId(properties.getBluetoothDeviceId());

                    parameters.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                }
            }

            // The firmware keys need a pin pad whose device status has a non-empty name; a null
            // name throws here and produces the generic error response.
            if (pinpad != null && !pinpad.deviceStatus.getName().isEmpty()) {
                FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(pinpad.deviceStatus.getName());
                // The detailed status is added only when an update is available, while
                // FIRMWARE_UPDATE_AVAILABLE always reports True or False when it is included.
                if (isGetStatusParameterFiltered(isFiltering, requestParameters, "FIRMWARE_UPDATE_STATUS") && firmwareUpdateProperty.isFirmwareUpdateAvailable()) {
                    FirmwareUpdateStatus firmwareUpdateStatus = firmwareUpdateProperty.getFirmwareUpdateStatus();
                    parameters.add("FIRMWARE_UPDATE_STATUS", ChipDnaMobileSerializer.serializeFirmwareUpdateSatus(firmwareUpdateStatus));
                }

                if (isGetStatusParameterFiltered(isFiltering, requestParameters, "FIRMWARE_UPDATE_AVAILABLE")) {
                    parameters.add("FIRMWARE_UPDATE_AVAILABLE", (firmwareUpdateProperty.isFirmwareUpdateAvailable() ? "True" : "False"));
                }
            }

            //Offline Request Queue Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "REQUEST_QUEUE_STATUS")) {
                // A queue-status failure adds that exception's error code, but RESULT stays True
                // and the remaining keys are still built.
                try {
                    parameters.add("REQUEST_QUEUE_STATUS", ChipDnaMobileSerializer.serializeRequestQueueStatus(offlineManager.getRequestQueueStatus()));
                } catch (ChipDnaMobileException ex) {
                    parameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            //TMS Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TMS_STATUS")) {
                TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();
                parameters.add("TMS_STATUS", ChipDnaMobileSerializer.serializeTmsStatus(tmsUpdateProperty.getTmsStatus()));
            }

            //Backend connectivity check
            if (requestParameters.containsKey("PAYMENT_PLATFORM_TEST") == true && "True".equalsIgnoreCase(requestParameters.getValue("PAYMENT_PLATFORM_TEST"))) {
                // The platform test ignores filtering: it runs only when PAYMENT_PLATFORM_TEST is
                // explicitly "True", even if other keys are being filtered.
                parameters.add("PAYMENT_PLATFORM_STATUS", ChipDnaMobileSerializer.serializePaymentPlatformStatus(getPaymentPlatformStatus()));
            }

            //Terminal Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TERMINAL_STATUS")) {
                // The terminal status data is serialized into a single value.
                parameters.add("TERMINAL_STATUS", ChipDnaMobileSerializer.serializeTerminalStatus(getTerminalStatusXml()));
            }

            //Public client id
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CLIENT_ID") && properties.getClientIdOverride() != null && !properties.getClientIdOverride().isEmpty()) {
                // The client id and secret overrides are reported only when they are non-empty.
                parameters.add("CLIENT_ID", properties.getClientIdOverride());
            }

            //Public client secret
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CLIENT_SECRET") && properties.getClientSecretOverride() != null && !properties.getClientSecretOverride().isEmpty()) {
                parameters.add("CLIENT_SECRET", properties.getClientSecretOverride());
            }

            //POS Guid
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "POS_GUID") && properties.getPosGuid() != null) {
                // POS_GUID and the tap-to-mobile POI identifier are left out when null; empty
                // strings are still returned.
                parameters.add("POS_GUID", properties.getPosGuid());
            }

            //Tap to mobile POI
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TAP_TO_MOBILE_POI_IDENTIFIER") && properties.getTtmPoiIdentifier() != null) {
                parameters.add("TAP_TO_MOBILE_POI_IDENTIFIER", properties.getTtmPoiIdentifier());
            }

            Timber.i("getStatus response: %s", parameters.getLoggableString());
            return parameters;
        } catch (Exception ex) {
            // Replaces any keys built so far, including RESULT True, with a response that holds
            // only the generic error and RESULT False.
            parameters = new Parameters();
            parameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "getStatus response: %s", parameters.getLoggableString());
            return parameters;
        }
    }

    /*
     * Implements the IChipDnaMobile entry points for a standard payment device: merchant data,
     * available currencies, connect-and-configure, and card reading. Each public method takes a
     * Parameters request, converts a null request to an empty one, and returns a Parameters reply
     * whose RESULT is "True" or "False", with error strings on failure. Any unexpected exception
     * becomes UnexpectedChipDnaError. connectAndConfigure and getCardDetails share the global
     * ChipDnaMobileStatus state under its lock: each proceeds only from Idle and claims a busy state
     * first, so only one such operation runs at a time. The properties and pinpad fields are shared by
     * every method, and getCardDetails replaces properties during its run.
     */
    /**
     * Used both to write the check time and to record which pattern was used, so the later parse
     * in getPaymentPlatformStatus reads the string back with the same pattern, at one-second
     * resolution.
     */
    private static final String PAYMENT_PLATFORM_STATUS_CHECK_TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    //region Build and send xml

    @Override
    public Parameters getMerchantData(Parameters request) {
        // Holds the failure reply; the catch blocks build a new instance instead so no partly
        // filled entries carry over.
        Parameters errorMessage = new Parameters();

        try {
            if (request == null) {
                request = new Parameters();
            }

            Timber.i("getMerchantData: %s", request.getLoggableString());

            // Refuses with RegistrationRequired only when registration is flagged and a non-empty
            // API key is set; if the key is null or empty the request proceeds to the TMS checks.
            String newApikey = properties.getApiKey();
            if(properties.getRegisterRequired() && (null != newApikey && newApikey.length()>0))
            {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("getMerchantData response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // A ConfigurationException from here skips serialization and is answered with that
            // exception's own error code in the first catch.
            performTmsChecks();

            Parameters merchantDataRequest = new Parameters();
            // The merchant list is serialized into one string value under MERCHANT_DATA.
            merchantDataRequest.add("MERCHANT_DATA", ChipDnaMobileSerializer.serializeMerchantData(getMerchantDataObject()));
            merchantDataRequest.add("RESULT", "True");

            Timber.i("getMerchantData response: %s", merchantDataRequest.getLoggableString());
            return merchantDataRequest;
        } catch (ConfigurationException e) {
            errorMessage = new Parameters();
            errorMessage.addError(e.getConfigurationErrorCode().getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.i("getMerchantData response: %s", errorMessage.getLoggableString());
            return errorMessage;
        } catch (Exception e) {
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "getMerchantData response: %s", errorMessage.getLoggableString());
            return errorMessage;
        }
    }

    /**
     * Builds one Merchant per configured merchant account, copying identifier, name and currencies
     * and converting transaction types and card schemes to their ID lists; an empty account list
     * gives a MerchantData with no merchants.
     */
    private MerchantData getMerchantDataObject() {
        MerchantAccounts merchantAccounts = properties.getMerchantAccounts();

        ArrayList<Merchant> merchantArrayList = new ArrayList<Merchant>();
        Merchant merchant = null;
        // The merchant variable is reassigned on each pass, so each list entry is a separate
        // object.
        for (MerchantAccount merchantAccount : merchantAccounts.merchantAccounts) {
            merchant = new Merchant();

            merchant.setNumber(merchantAccount.getMerchantDetails().getMerchantIdentifier());
            merchant.setName(merchantAccount.getMerchantDetails().getMerchantName());
            merchant.setCurrencies(merchantAccount.merchantCurrencies);

            ArrayList<TransactionTypeID> transactionTypeIDS = new ArrayList<TransactionTypeID>();

            for (MerchantTransactionType merchantTransactionType : merchantAccount.merchantTransactionTypes) {
                // Integer transaction type IDs with no TransactionTypeID mapping are dropped
                // silently, so a merchant can end up with fewer types than are configured, or
                // none.
                if (TransactionTypeID.getTransactionTypeIDForInt(merchantTransactionType.getTransactionTypeId()) != null) {
                    transactionTypeIDS.add(TransactionTypeID.getTransactionTypeIDForInt(merchantTransactionType.getTransactionTypeId()));
                }
            }
            merchant.setTransactionTypes(transactionTypeIDS);

            ArrayList<CardSchemeID> cardSchemeIds = new ArrayList<CardSchemeID>();

            for (MerchantCardScheme merchantCardScheme : merchantAccount.merchantCardSchemes) {
                cardSchemeIds.add(merchantCardScheme.getCardSchemeId());
            }
            merchant.setMerchantCardSchemes(cardSchemeIds);
            // The category code is left-padded with '0' to four characters, for example 742
            // becomes 0742.
            merchant.setCategoryCode(ChipDnaMobileUtils.padLeft(merchantAccount.getMerchantDetails().getMerchantCategoryCode(), '0', 4));
            merchantArrayList.add(merchant);
        }
        return new MerchantData(merchantArrayList);
    }

    /**
     * Copies the terminal's enabled flag, CardEase terminal ID, transaction key, API key and
     * WebMIS credentials from properties into a TerminalStatus.
     */
    private TerminalStatus getTerminalStatusXml() {
        TerminalStatus terminalStatus = new TerminalStatus();
        terminalStatus.setEnabled(TmsUpdateProperty.fetch().isTerminalEnabled());
        terminalStatus.setTerminalId(properties.getCardEaseTerminalId());
        terminalStatus.setTransactionKey(properties.getCardEaseTransactionKey());
        terminalStatus.setApiKey(properties.getApiKey());
        terminalStatus.setWebMisUserName(properties.getWebMISUsername());
        terminalStatus.setWebMisPassword(properties.getWebMISPassword());

        return terminalStatus;
    }

    /**
     * Returns the cached status while it is still fresh; otherwise runs a live CardEase test and
     * caches the result. For example, with an interval of 300 the cache is reused for 301 to 330
     * seconds after the last check.
     */
    private PaymentPlatformStatus getPaymentPlatformStatus() {
        // Reuse the last status until the polling interval (plus a random delay) has passed
        if (lastPaymentPlatformStatus != null) {
            Random timerRandom = new Random();
            int timeInterval = properties.getPaymentPlatformStatusInterval();
            // nextInt(30) gives 0 to 29, so 1 to 30 seconds are added, and each call draws a new
            // value.
            timeInterval = timeInterval + timerRandom.nextInt(30) + 1;
            // Parses with the pattern stored on the cached status itself, not with the class
            // constant.
            DateFormat inputDateFormat = new SimpleDateFormat(lastPaymentPlatformStatus.getPaymentPlatformStatusCheckDateTimeFormat(), Locale.US);
            try {
                Date lastPlatformStatusCheckTime = inputDateFormat.parse(lastPaymentPlatformStatus.getPaymentPlatformStatusCheckDateTime());
                Date nowDate = new Date();
                long diffMilliSec = nowDate.getTime() - lastPlatformStatusCheckTime.getTime();

                // The interval is in seconds and the difference in milliseconds, hence the 1000
                // factor; a difference equal to or beyond the threshold falls through to a new
                // check.
                if (((timeInterval * 1000) > diffMilliSec)) {
                    return lastPaymentPlatformStatus;
                }
            } catch (ParseException e) {
                // An unparseable check time is logged and treated as stale, so a fresh test runs.
                Timber.w(e);
            }
        }

        PaymentPlatformStatus paymentPlatformStatus = new PaymentPlatformStatus();

        // Performs the live test against the platform with the current properties; only an
        // Approved online result counts as Available.
        CardEaseXML cardEaseXML = new CardEaseXML(properties);
        RequestResponse response = cardEaseXML.performTest();

        OnlineResult result = response.getOnlineResultCode();
        if (result == OnlineResult.Approved) {
            paymentPlatformStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Available);
        } else {
            paymentPlatformStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Unavailable);

            // Errors are attached only when the response carries some; an Unavailable status with
            // no error codes has no error list set.
            if (!response.getErrorCodes().isEmpty()) {
                List<String> errors = new ArrayList<String>();
                for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
                    errors.add(errorCode.getErrorString());
                }
                paymentPlatformStatus.setErrors(errors);
            }
        }

        // The local date and time and their format come from the test response, while the check
        // time below is taken from this device's clock.
        paymentPlatformStatus.setLocalDateTime(response.getDateTime());
        paymentPlatformStatus.setLocalDateTimeFormat(response.getLocalDateTimeFormat());

        DateFormat dateFormat = new SimpleDateFormat(PAYMENT_PLATFORM_STATUS_CHECK_TIME_FORMAT, Locale.US);
        paymentPlatformStatus.setPaymentPlatformStatusCheckDateTime(dateFormat.format(new Date().getTime()));
        paymentPlatformStatus.setPaymentPlatformStatusCheckDateTimeFormat(PAYMENT_PLATFORM_STATUS_CHECK_TIME_FORMAT);

        // The cache is overwritten on every fresh check, whether Available or Unavailable, so a
        // failed check is also reused until it goes stale.
        lastPaymentPlatformStatus = paymentPlatformStatus;

        return paymentPlatformStatus;
    }

    /**
     * Combines the static software version, version name and software name into one
     * VersionInformation.
     */
    private VersionInformation getVersionInformation() {
        return new VersionInformation(ChipDnaMobileProperties.getSoftwareVersion(), ChipDnaMobileProperties.getSoftwareVersionName(), ChipDnaMobileProperties.getSoftwareName());
    }

    //endregion

    //region Interface implementation

    @Override
    public synchronized Parameters getAvailableCurrencies(Parameters request) {
        // Filled only by the TMS failure branch; the outer catch replaces it.
        Parameters errorMessage = new Parameters();

        try {
            if (request == null) {
                request = new Parameters();
            }

            Timber.i("getAvailableCurrencies: %s", request.getLoggableString());

            // A TMS configuration failure returns straight away with its own error code; this
            // early return is not written to the response log.
            try {
                performTmsChecks();
            } catch (ConfigurationException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getConfigurationErrorCode().getErrorString());
                return errorMessage;
            }

            Parameters availableCurrenciesRequest = new Parameters();
            // Serializes the currencies from properties into one string under
            // AVAILABLE_CURRENCIES.
            availableCurrenciesRequest.add("AVAILABLE_CURRENCIES", ChipDnaMobileSerializer.serializeAvailableCurrencies(properties.getAvailableCurrencies()));
            availableCurrenciesRequest.add("RESULT", "True");

            Timber.i("getAvailableCurrencies response: %s", availableCurrenciesRequest.getLoggableString());
            return availableCurrenciesRequest;
        } catch (Exception e) {
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "getAvailableCurrencies response: %s", errorMessage.getLoggableString());
            return errorMessage;
        }
    }

    @Override
    public synchronized Parameters connectAndConfigure(Parameters request) {
        // Every validation failure below adds RESULT False plus one error code and returns before
        // the global state is touched, so a rejected request never leaves the SDK busy.
        Parameters errorMessage = new Parameters();

        try {
            if (request == null) {
                request = new Parameters();
            }

            // The payment device point of interaction defaults to enabled when the key is absent,
            // while tap-to-mobile defaults to disabled. A request with PAYMENT_DEVICE_POI=False
            // and no TAP_TO_MOBILE_POI therefore fails with NoPoiSelected.
            boolean isPaymentDevice;
            if (!request.containsKey("PAYMENT_DEVICE_POI")) {
                isPaymentDevice = true;
            } else {
                isPaymentDevice = "True".equalsIgnoreCase(request.getValue("PAYMENT_DEVICE_POI"));
            }

            boolean isTapToMobile = request.containsKey("TAP_TO_MOBILE_POI") && "True".equalsIgnoreCase(request.getValue("TAP_TO_MOBILE_POI"));

            if (!(isPaymentDevice || isTapToMobile)) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(ChipDnaMobileErrorCode.NoPoiSelected.getErrorString());

                Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // With speed optimisation supported, a forced TMS update is dropped from the request
            // here, so forceTmsUpdate below reads false. This match is case-sensitive on "True",
            // while the later read ignores case.
            if (request.containsKey("FORCE_TMS_UPDATE") && request.getValue("FORCE_TMS_UPDATE").equals("True")
                    && properties.getSpeedOptimisationFeaturesSupported()) {
                Timber.i("connectAndConfigure: Removing Force TMS Update = True from request");
                request.remove("FORCE_TMS_UPDATE");
            }

            Timber.i("connectAndConfigure: %s", request.getLoggableString());

            // Set default BLE scan time to zero.
            int bleScanTime = 0;

            // If the BLE_SCAN_TIME parameter is present, validate its value.
            if (request.containsKey("BLE_SCAN_TIME")) {

                // Validated as a string first, so the parse that follows only sees values accepted
                // by isValidBLEScanTime; the value is in seconds and becomes milliseconds, for
                // example 5 becomes 5000.
                String bleScanTimeStr = request.getValue("BLE_SCAN_TIME");
                if (!ChipDnaMobileUtils.isValidBLEScanTime(bleScanTimeStr)) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                // Valid BLE scan time. Convert it to milliseconds.
                bleScanTime = Integer.parseInt(request.getValue("BLE_SCAN_TIME")) * 1000;
            }

            // If the Application identifier is missing, fail.
            if ((properties.getApplicationIdentifier() == null) || (properties.getApplicationIdentifier().isEmpty())) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());

                Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // Without an API key, both the CardEase terminal ID and the transaction key are
            // required; when an API key is set neither is checked.
            if ((properties.getApiKey() == null) || (properties.getApiKey().isEmpty())) {
                if ((properties.getCardEaseTerminalId() == null) || (properties.getCardEaseTerminalId().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.CardEaseTerminalId.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                if ((properties.getCardEaseTransactionKey() == null) || (properties.getCardEaseTransactionKey().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.TransactionKey.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }
            }

            // A payment device connection needs a PIN pad name.
            if (isPaymentDevice) {
                if ((properties.getPinPadName() == null) || (properties.getPinPadName().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.PinPadNameInvalid.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }
            }

            // Tap-to-mobile checks run in this order: application type, initialisation result,
            // location permission or service, API key, then certificate fingerprint. The first
            // failure is the only error returned.
            if (isTapToMobile) {
                if (!(appContext instanceof ChipDnaApplication)) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.InvalidApplicationInstance.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                // The cast is safe because the instanceof check above has already returned for any
                // other context type.
                boolean tapToMobileInitialised = ((ChipDnaApplication) appContext).isTtmInitializedWithSuccess();

                if (!tapToMobileInitialised) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.FailedToInitializeTapToMobile.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                // When both location conditions fail, only the permission error is reported, since
                // it is tested first.
                if (LocationUtils.isLocationPermissionNotGranted(appContext)
                        || LocationUtils.isLocationServiceNotEnabled(appContext)) {
                    errorMessage.add("RESULT", "False");
                    if (LocationUtils.isLocationPermissionNotGranted(appContext)) {
                        errorMessage.addError(ChipDnaMobileErrorCode.LocationPermissionsNotGranted.getErrorString());
                    } else {
                        errorMessage.addError(ChipDnaMobileErrorCode.LocationServiceNotEnabled.getErrorString());
                    }

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                if ((properties.getApiKey() == null) || (properties.getApiKey().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.ApiKeyMissing.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                if (properties.getCertificateFingerprint() == null || properties.getCertificateFingerprint().isEmpty()) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.CertificateFingerprintMissing.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }
            }

            // FORCE_TMS_UPDATE and FULL_TMS_UPDATE need an explicit "True", in any case, to be
            // enabled.
            final boolean forceTmsUpdate = request.containsKey("FORCE_TMS_UPDATE") && "True".equalsIgnoreCase(request.getValue("FORCE_TMS_UPDATE"));
            final boolean fullTmsUpdate = request.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(request.getValue("FULL_TMS_UPDATE"));
            // Firmware updates default to being applied; only an explicit "False", in any case,
            // disables them.
            final boolean applyFirmwareUpdate = !request.containsKey("APPLY_FIRMWARE_UPDATE") || !"False".equalsIgnoreCase(request.getValue("APPLY_FIRMWARE_UPDATE"));

            // Recorded separately so the worker can tell an explicit "True" from an absent key,
            // which both give applyFirmwareUpdate true.
            final boolean isFirmwareApplyUpdatePresent = request.containsKey("APPLY_FIRMWARE_UPDATE");

            // The check for Idle and the change to ConnectingToPinPad happen under one lock, so
            // two concurrent callers cannot both start a connection.
            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ConnectingToPinPad);
            }

            // Start a new thread for connecting and configuring.
            // The connection runs on its own thread with the validated flags; this method does not
            // wait for it.
            Thread connectAndConfigure = new Thread(
                    new ConnectAndConfigurable(forceTmsUpdate, fullTmsUpdate, bleScanTime, applyFirmwareUpdate,
                            isFirmwareApplyUpdatePresent, isPaymentDevice, isTapToMobile));
            connectAndConfigure.start();

            // "True" means only that the background connect was started, not that it succeeded.
            errorMessage.add("RESULT", "True");
            Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
            return errorMessage;
        } catch (Exception e) {
            // Any unexpected exception, including one after the state was set to
            // ConnectingToPinPad, is answered with UnexpectedChipDnaError.
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "connectAndConfigure response: %s", errorMessage.getLoggableString());
            return errorMessage;
        }
    }

    @Override
    public Parameters getCardDetails(Parameters request) {
        // The finally block reads this variable to decide whether to release the busy state, so
        // every exit path must leave its RESULT set.
        Parameters errorMessage = new Parameters();

        if (request == null) {
            request = new Parameters();
        }

        Timber.i("getCardDetails: %s", request.getLoggableString());

        // Claims the GettingCardDetails state before the try; the busy rejection returns outside
        // the try, so its finally does not reset the state owned by the other operation.
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.GettingCardDetails);
        }

        try {
            // Anything other than a fully connected pinpad is refused; a connected but
            // unconfigured pinpad gets a more specific error than a missing or disconnected one.
            if (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {

                errorMessage.add("RESULT", "False");
                if (pinpad != null && pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                    errorMessage.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                    FirmwareUpdateProperty firmwareUpdate =
                            new FirmwareUpdateProperty(properties.getPinPadName());
                    // FirmwareUpdateRequired is added alongside PinPadNotConfigured only when an
                    // update is both available and critical for the named pinpad.
                    if (firmwareUpdate.isFirmwareUpdateAvailable() &&
                            firmwareUpdate.isFirmwareUpdateCritical()) {
                        errorMessage.addError(ConfigurationErrorCode.FirmwareUpdateRequired.
                                getErrorString());
                    }
                } else {
                    errorMessage.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // Same registration rule as getMerchantData: refused only when registration is flagged
            // and a non-empty API key is set.
            String newApikey = properties.getApiKey();
            if(properties.getRegisterRequired() && (null != newApikey && newApikey.length()>0))
            {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            try {
                // A missing or empty CURRENCY falls back to the configured default currency; with
                // no default it stays null or empty and is passed as is to performCurrencyChecks.
                String cardCurrency = request.getValue("CURRENCY");
                if (cardCurrency == null || cardCurrency.isEmpty()) {
                    Currency defaultCurrency = properties.getCurrency();
                    if (defaultCurrency != null) {
                        cardCurrency = defaultCurrency.getCharCode();
                    }
                }

                // The currency is checked before it is set, so a rejected currency leaves the
                // current setting unchanged.
                performCurrencyChecks(PaymentMethod.Card, cardCurrency);
                setCurrency(cardCurrency, PaymentMethod.Card);

                // Replaces the shared properties after setCurrency, so the TMS and firmware checks
                // and the pinpad call all use the fetched instance.
                properties = ChipDnaMobileProperties.fetch();
                performTmsChecks();
                performFirmwareChecks();

                // Reached only after every check has passed; each of the three typed exceptions
                // above maps to its own error code.
                pinpad.startCardRead(properties);
            } catch (ConfigurationException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getConfigurationErrorCode().getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            } catch (ChipDnaMobileException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            } catch (PaymentDeviceException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getPaymentDeviceErrorCode().getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // On success the busy state stays GettingCardDetails, since the finally block releases
            // it only for failure replies.
            errorMessage.add("RESULT", "True");
            Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());

            return errorMessage;
        } catch (Exception e) {
            // The reassigned reply has RESULT False, so the finally block sees a failure and
            // returns the state to Idle.
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "getCardDetails response: %s", errorMessage.getLoggableString());
            return errorMessage;
        } finally {
            // On any failure the operation is over, so release the busy state.
            if ((!errorMessage.containsKey("RESULT") || !"True".equalsIgnoreCase(errorMessage.getValue("RESULT")))) {
                // Covers every failure return inside the try as well as the catch-all, so a failed
                // read never leaves the SDK stuck in GettingCardDetails.
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
    }

    //endregion

    /*
     * Validates a transaction request and starts it on a card reader, tap-to-mobile or as a cash or
     * cheque sale, while keeping the global operation state consistent. startTransaction claims the
     * shared ChipDnaMobileStatus under its lock and fetches fresh properties. It then runs a fixed
     * chain of checks on the request Parameters, and only after they all pass does it hand card work
     * to processCardTransaction or cash and cheque work to processCashChequeTransaction. Every failure
     * comes back as a Parameters response with RESULT False and an error string rather than as a
     * thrown exception, and the finally block puts the state back to Idle unless RESULT is True.
     * performTransactionListenerChecks and configureTapToMobile read the properties field, so they
     * depend on startTransaction having fetched it first.
     */
    /**
     * Holds the registered listener sets and the two possible points of interaction, tapToMobile and
     * pinpad, across calls; a null field means that route is unavailable.
     */
    /**
     * Runs the whole validation chain and returns a response whose RESULT is True only when a
     * transaction was actually handed to a device or recorded as cash or cheque. Errors are
     * reported in the response, and the global state is restored to Idle on every path that did
     * not start a transaction.
     */
    @Override
    public synchronized Parameters startTransaction(Parameters parameters) {
        // The response is created up front so the finally block can always inspect it; null
        // parameters are treated as an empty request, which then fails later validation instead of
        // throwing.
        Parameters response = new Parameters();
        if (parameters == null) {
            parameters = new Parameters();
        }
        Timber.i("startTransaction: %s", parameters.getLoggableString());

        // Testing and setting the state inside one lock stops two callers from both seeing Idle.
        // The busy return below happens before the try, so the finally block does not reset a
        // state this call never claimed.
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            // Only one operation may be processed at a time
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            }
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            // We will default to the card payment method where specified unknown, accepted and defaulted behaviour
            PaymentMethod paymentMethod = PaymentMethod.Card;
            if (parameters.containsKey("PAYMENT_METHOD")) {
                String paymentMethodStr = parameters.getValue("PAYMENT_METHOD");
                if ("CASH".equalsIgnoreCase(paymentMethodStr)) {
                    paymentMethod = PaymentMethod.Cash;
                } else if ("CHEQUE".equalsIgnoreCase(paymentMethodStr)) {
                    paymentMethod = PaymentMethod.Cheque;
                }
            }

            String amount = parameters.getValue("AMOUNT");
            String reference = parameters.getValue("USER_REFERENCE");
            try {

                // Fetch the latest properties
                properties = ChipDnaMobileProperties.fetch();

                // Registration blocks the transaction only when an API key is present; with a null
                // or empty key this check passes.
                if (properties.getRegisterRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("startTransaction response: %s", response.getLoggableString());
                    return response;
                }

                // Where a TMS is involved, make the following initial checks
                performTmsChecks();

                // Check that the payment device detected type and version are currently supported, don't allow transactions if they are not
                performFirmwareChecks();

                // Firstly determine the currency that we should be transacting in
                // Directly from the currency parameter
                // If this is not specified, default to the currency from the properties
                String requestedCurrencyCode = parameters.getValue("CURRENCY");
                // With no CURRENCY in the request, the properties currency is used; if that is
                // null too, null reaches performCurrencyChecks.
                if (requestedCurrencyCode == null || requestedCurrencyCode.isEmpty()) {
                    Currency currencyFromTms = properties.getCurrency();
                    if (currencyFromTms != null) {
                        requestedCurrencyCode = currencyFromTms.getCharCode();
                    }
                }

                performCurrencyChecks(paymentMethod, requestedCurrencyCode);

                setCurrency(requestedCurrencyCode, paymentMethod);

                // Check the reference and that required listeners are attached
                ChipDnaMobileUtils.performReferenceChecks(reference);
                // Missing listeners are collected together so the caller sees every one in a
                // single response. These checks run before the PAYMENT_METHOD default is added
                // below, so they see only the value the caller sent.
                ArrayList<String> errors = performTransactionListenerChecks(parameters);
                for (String error: errors) {
                    response.addError(error);
                }
                // Stops here with RESULT False if the ERRORS entry holds anything.
                if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Strict pass: an unrecognised value throws PaymentMethodInvalid, and cash or
                // cheque must also be enabled in properties. With no value, CARD is written into
                // the request so later lookups of PAYMENT_METHOD find one.
                if (parameters.containsKey("PAYMENT_METHOD")) {
                    String paymentMethodStr = parameters.getValue("PAYMENT_METHOD");
                    if ("CARD".equalsIgnoreCase(paymentMethodStr)) {
                        paymentMethod = PaymentMethod.Card;
                    } else if ("CASH".equalsIgnoreCase(paymentMethodStr)) {
                        if (!properties.areCashTransactionsSupported()) {
                            throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
                        }
                        paymentMethod = PaymentMethod.Cash;
                    } else if ("CHEQUE".equalsIgnoreCase(paymentMethodStr)) {
                        if (!properties.areChequeTransactionsSupported()) {
                            throw new ConfigurationException((ConfigurationErrorCode.ChequeTransactionsNotSupported));
                        }
                        paymentMethod = PaymentMethod.Cheque;
                    } else {
                        throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                    }
                } else {
                    parameters.add("PAYMENT_METHOD", "CARD");
                }

                // if we have a PAN key entry request and it is not supported, throw exception
                if (parameters.containsKey("PAN_KEY_ENTRY")) {
                    // Only the exact string True enables PAN key entry; any other value skips all
                    // four checks below. For example, PAN_KEY_ENTRY=True with any TIPPING_TYPE, on
                    // a setup that allows PAN key entry, fails with PANKeyEntryTippingNotAllowed.
                    boolean panKeyEntry = parameters.getValue("PAN_KEY_ENTRY").equals("True");
                    if (panKeyEntry && !properties.arePANKeyTransactionsSupported()) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTransactionsNotSupported);
                    }
                    if (panKeyEntry && (parameters.getValue("TIPPING_TYPE") != null)) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTippingNotAllowed);
                    }
                    // PAYMENT_METHOD is always present here because the default above fills it in.
                    if (panKeyEntry && !parameters.getValue("PAYMENT_METHOD").equalsIgnoreCase("CARD")) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryWithoutCardNotAllowed);
                    }
                    if (panKeyEntry && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                        throw new TransactionException(TransactionErrorCode.DelayPanKeyEntryNotAllowed);
                    }
                }

                // Check for a valid transaction type had it been specified
                TransactionTypeEnum transactionType;
                // A transaction type is mandatory. A card REFUND also needs standalone refund
                // support, while cash and cheque refunds skip that check.
                if (parameters.containsKey("TRANSACTION_TYPE")) {
                    String transactionTypeStr = parameters.getValue("TRANSACTION_TYPE");
                    if ("ACCOUNT_VERIFICATION".equalsIgnoreCase(transactionTypeStr)) {
                        transactionType = TransactionTypeEnum.ACCOUNT_VERIFICATION;
                    } else if ("SALE".equalsIgnoreCase(transactionTypeStr)) {
                        transactionType = TransactionTypeEnum.SALE;
                    } else if ("REFUND".equalsIgnoreCase(transactionTypeStr)) {
                        if (paymentMethod == PaymentMethod.Card && !properties.areStandaloneRefundsSupported()) {
                            throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
                        }
                        transactionType = TransactionTypeEnum.REFUND;
                    } else {
                        throw new TransactionException(TransactionErrorCode.TransactionTypeInvalid);
                    }
                } else {
                    throw new TransactionException(TransactionErrorCode.TransactionTypeMissing);
                }

                // Check for delayed processing with account verification
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION
                        && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                    throw new TransactionException(TransactionErrorCode.DelayAccountVerificationNotAllowed);
                }

                // Check delay online processing is supported
                if ("True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))
                        && !properties.getDelayOnlineProcessingSupported()) {
                    throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
                }

                // Check auto confirm supported
                if ("True".equals(parameters.getValue("AUTO_CONFIRM"))
                        && !properties.getAutoConfirmSupported()) {
                    throw new TransactionException(TransactionErrorCode.AutoConfirmNotSupported);
                }

                // Enable tipping if requested and supported
                ChipDnaMobileTippingEnum tippingType = ChipDnaMobileTippingEnum.None;

                // Tipping is allowed only on a card SALE. END_OF_DAY together with
                // AUTO_CONFIRM=True matches no branch and falls through to TippingTypeInvalid.
                if (parameters.containsKey("TIPPING_TYPE")) {
                    if (paymentMethod != PaymentMethod.Card || transactionType != TransactionTypeEnum.SALE) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }

                    String tippingTypeStr = parameters.getValue("TIPPING_TYPE");
                    if ("ON_DEVICE_TIPPING".equalsIgnoreCase(tippingTypeStr)) {
                        tippingType = ChipDnaMobileTippingEnum.OnDevice;
                    } else if ("END_OF_DAY".equalsIgnoreCase(tippingTypeStr) && !"True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                        tippingType = ChipDnaMobileTippingEnum.EndOfDay;
                    } else if ("BOTH".equalsIgnoreCase(tippingTypeStr)) {
                        tippingType = ChipDnaMobileTippingEnum.Both;
                    } else {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                }

                // Having tipping and auto confirm is disallowed
                if ((tippingType == ChipDnaMobileTippingEnum.EndOfDay || tippingType == ChipDnaMobileTippingEnum.Both)
                        && "True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                    throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                }

                // Perform amount checks
                if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION
                        && !"True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                    ChipDnaMobileUtils.performAmountChecks(amount);
                } else {
                    if (amount != null) {
                        throw new TransactionException(TransactionErrorCode.AmountInvalid);
                    }
                    if (paymentMethod == PaymentMethod.Cheque || paymentMethod == PaymentMethod.Cash) {
                        throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                    }
                    // Having tipping without an amount is disallowed
                    if (tippingType == ChipDnaMobileTippingEnum.OnDevice ||
                            tippingType == ChipDnaMobileTippingEnum.EndOfDay ||
                            tippingType == ChipDnaMobileTippingEnum.Both) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                }

                // Applied only after every tipping rule has passed; None when no TIPPING_TYPE was
                // given.
                setGratuityEnabled(tippingType);

                // Check CustomerVaultId field if specified
                if (parameters.getValue("CUSTOMER_VAULT_ID") != null && parameters.getValue("CUSTOMER_VAULT_ID").length() > 199) {
                    throw new TransactionException(TransactionErrorCode.CustomerVaultIdInvalid);
                }

                // Check CustomerVaultCommand field if specified
                if (parameters.getValue("CUSTOMER_VAULT_COMMAND") != null && parameters.getValue("CUSTOMER_VAULT_COMMAND").length() > 199) {
                    throw new TransactionException(TransactionErrorCode.CustomerVaultCommandInvalid);
                }

                // Check the MerchantDefined Fields
                errors = ChipDnaMobileUtils.validateMerchantDefinedFields(parameters);
                for (String error: errors) {
                    response.addError(error);
                }
                if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Check the billing information fields
                errors = ChipDnaMobileUtils.validateBillingInformationFields(parameters);
                for (String error: errors) {
                    response.addError(error);
                }
                if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // PO number and tax amount failures are caught here and turned into the same
                // RESULT False response the outer handlers would build.
                try {
                    if (parameters.containsKey("PO_NUMBER")) {
                        ChipDnaMobileUtils.performPONumberChecks(parameters.getValue("PO_NUMBER"));
                    }
                    if (parameters.containsKey("TAX_AMOUNT")) {
                        ChipDnaMobileUtils.performTaxAmountChecks(parameters.getValue("TAX_AMOUNT"));
                    }
                } catch (TransactionException e1) {
                    response.add("RESULT", "False");
                    response.addError(e1.getTransactionErrorCode().getErrorString());
                    Timber.i("startTransaction response: %s", response.getLoggableString());
                    return response;
                }

                // processCardTransaction sets RESULT itself, and a False result there still
                // triggers the Idle reset in finally.
                if (paymentMethod == PaymentMethod.Card) {
                    processCardTransaction(parameters, response);
                    Timber.i("startTransaction response: %s", response.getLoggableString());
                    return response;
                }
                // Check for a cash or cheque transaction... if we are processing as such
                if (paymentMethod == PaymentMethod.Cash) {
                    processCashChequeTransaction(amount, reference, ProcessTypeEnum.CASH, transactionType);
                }
                if (paymentMethod == PaymentMethod.Cheque) {
                    processCashChequeTransaction(amount, reference, ProcessTypeEnum.CHEQUE, transactionType);
                }

                response.add("RESULT", "True");
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            } catch (ConfigurationException exception) {
                response.add("RESULT", "False");
                response.addError(exception.getConfigurationErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            } catch (TransactionException transactionException) {
                response.add("RESULT", "False");
                response.addError(transactionException.getTransactionErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            } catch (ChipDnaMobileException chipDnaMobileException) {
                // There has been some form of failure
                response.add("RESULT", "False");
                response.addError(chipDnaMobileException.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            }
        } catch (Exception ex) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "startTransaction response: %s", response.getLoggableString());
        } finally {
            // Runs after every return inside the try, including early validation returns, so only
            // a response with RESULT True leaves the state at ProcessingTransaction.
            if (!(response.containsKey("RESULT") && "True".equalsIgnoreCase(response.getValue("RESULT")))) {
                // If we have not returned the started response at this point, the transaction has not started and we therefore not busy, set the status back to idle
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
        // Reached only after the generic catch above, because every other path returns inside the
        // try.
        return response;
    }

    /**
     * Picks the point of interaction and starts the card transaction, writing RESULT into the
     * caller's response. An explicit TRANSACTION_POI must be PAYMENT_DEVICE or TAP_TO_MOBILE, and
     * that route must be available. Without one, a connected pinpad is preferred and tap-to-mobile
     * is the fallback. Example: no TRANSACTION_POI, pinpad connected and tapToMobile set gives
     * PAYMENT_DEVICE.
     */
    @VisibleForTesting
    protected void processCardTransaction(Parameters parameters, Parameters response) throws ConfigurationException, TransactionException, ChipDnaMobileException {

        PaymentType paymentType = PaymentType.PAYMENT_DEVICE;
        if (parameters.getValue("TRANSACTION_POI") != null) {
            String poiType = parameters.getValue("TRANSACTION_POI");
            // The comparison is exact and case-sensitive, unlike the payment method checks in
            // startTransaction.
            if (!"PAYMENT_DEVICE".equals(poiType) && !"TAP_TO_MOBILE".equals(poiType)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOIInvalid.getErrorString());
                return;
            }
            if ("TAP_TO_MOBILE".equals(poiType)) {
                if (tapToMobile == null) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                    return;
                }
                paymentType = PaymentType.TAP_TO_MOBILE;
            }
            // An explicit PAYMENT_DEVICE request never falls back to tap-to-mobile, even when
            // tapToMobile is available.
            if ("PAYMENT_DEVICE".equals(poiType) && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                return;
            }
        } else {
            // Fails only when neither route exists: tapToMobile and the pinpad are both null.
            if (tapToMobile == null && pinpad == null) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                return;
            }
            if (pinpad != null && tapToMobile == null && pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                response.add("RESULT", "False");
                if (pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                    response.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                } else {
                    response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }
                return;
            }
            // Tap-to-mobile is chosen only when the pinpad is missing or not connected; with both
            // available the pinpad wins.
            if (tapToMobile != null && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                paymentType = PaymentType.TAP_TO_MOBILE;
            }
        }

        // Configuration and transaction failures on the tap path are written into the response
        // here, while any other ChipDnaMobileException propagates to startTransaction's handlers.
        if (PaymentType.TAP_TO_MOBILE == paymentType) {
            try {
                tapToMobile.startTransaction(parameters, properties);
                response.add("RESULT", "True");
            } catch (TransactionException transactionException) {
                response.add("RESULT", "False");
                response.addError(transactionException.getTransactionErrorCode().getErrorString());
            } catch (ConfigurationException e) {
                response.add("RESULT", "False");
                response.addError(e.getConfigurationErrorCode().getErrorString());
            }
        } else {
            // A TIP_AMOUNT in the request is refused on the pinpad path before anything is sent to
            // the device.
            if (parameters.getValue("TIP_AMOUNT") != null) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TipAmountNotAllowed.getErrorString());
                return;
            }
            // Exceptions thrown here are not caught in this method and reach startTransaction's
            // catch blocks, which report RESULT False.
            pinpad.startTransaction(parameters, properties);
            response.add("RESULT", "True");
        }
    }

    /**
     * Configures tapToMobile with the stored appContext and properties and passes its outcome,
     * together with onFinished, to onTapToMobileConfigured. Both tapToMobile and properties
     * must already be set, or the call receives or dereferences null.
     */
    @VisibleForTesting
    protected void configureTapToMobile(final BiConsumer<Boolean, String> onFinished) {
        tapToMobile.configure(appContext, properties,
                (success, errorMessage) -> onTapToMobileConfigured(onFinished, success, errorMessage));
    }

    /**
     * Returns every missing-listener error rather than stopping at the first. The finished
     * listener is always required, and the card-specific checks run only when the caller passed
     * PAYMENT_METHOD as CARD in any case. properties must already be fetched.
     */
    ArrayList<String> performTransactionListenerChecks(Parameters parameters) {
        ArrayList<String> errors = new ArrayList<>();

        // Transaction finished listener is always required
        if (transactionFinishedListeners == null || transactionFinishedListeners.isEmpty()) {
            errors.add(ConfigurationErrorCode.TransactionFinishedListenerRequired.getErrorString());
        }

        // Check if the payment method has been specified here as that is enough to determine whether this is card
        if (parameters.containsKey("PAYMENT_METHOD") && parameters.getValue("PAYMENT_METHOD").equalsIgnoreCase("CARD")) {
            if (properties.getPartialApprovalsSupported()) {
                if (partialApprovalListeners == null || partialApprovalListeners.isEmpty()) {
                    errors.add(ConfigurationErrorCode.PartialApprovalListenerRequired.getErrorString());
                }
            }

            // Check PAN key entry and if not required, check the listeners required for an EMV chip transaction
            if (!(parameters.containsKey("PAN_KEY_ENTRY") && parameters.getValue("PAN_KEY_ENTRY").equals("True"))) {
                if (signatureVerificationListeners == null || signatureVerificationListeners.isEmpty()) {
                    errors.add(ConfigurationErrorCode.SignatureVerificationListenerRequired.getErrorString());
                }
                if (properties.getSignatureCaptureSupported()) {
                    if (signatureCaptureListeners == null || signatureCaptureListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.SignatureCaptureListenerRequired.getErrorString());
                    }
                }
                if (PinPadUtils.isChipperPinPad(properties.getPinPadName())) {
                    if (userNotificationListeners == null || userNotificationListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.UserNotificationListenerRequired.getErrorString());
                    }
                    if (applicationSelectionListeners == null || applicationSelectionListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.ApplicationSelectionListenerRequired.getErrorString());
                    }
                }
                if (properties.getDeferredAuthsSupported()) {
                    if (deferredAuthorizationListeners == null || deferredAuthorizationListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.DeferredAuthorizationListenerRequired.getErrorString());
                    }
                }
                if (properties.getForcedAcceptanceSupported()) {
                    if (forceAcceptanceListeners == null || forceAcceptanceListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.ForcedAcceptanceListenerRequired.getErrorString());
                    }
                }

                // Check API key to see if we are in registered mode
                if (properties.getApiKey() == null || properties.getApiKey().length() == 0) {
                    if (voiceReferralListeners == null || voiceReferralListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.VoiceReferralListenerRequired.getErrorString());
                    }
                }
            }

            String poiType = parameters.getValue("TRANSACTION_POI");
            // Repeats the default routing rule from processCardTransaction, so a request without
            // TRANSACTION_POI needs a request activity listener exactly when it would run on
            // tap-to-mobile. The local boolean shadows the field name.
            boolean tapToMobile = this.tapToMobile != null && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);
            if (("TAP_TO_MOBILE".equals(poiType) || (poiType == null && tapToMobile)) && requestActivityListeners.isEmpty()) {
                errors.add(ConfigurationErrorCode.RequestActivityListenerRequired.getErrorString());
            }
        }
        return errors;
    }

    /*
     * Passes the app's answers to prompts raised during a transaction on to a connected pinpad, and
     * hands an Activity to a tap-to-mobile session. Each pinpad method follows the same path: a null
     * input becomes an empty Parameters, the input is logged, and a missing or disconnected pinpad is
     * refused. Then RESULT is parsed as True or False, any optional extras are picked up, one pinpad
     * call is made, and a Parameters is returned with RESULT "True" or with RESULT "False" plus an
     * error string. TransactionException and ChipDnaMobileException are reported with their own codes,
     * and any other exception is reported as UnexpectedChipDnaError.
     */
    /**
     * Every method here catches Exception at its outer level, so a caller always gets back a
     * Parameters with RESULT set and never an exception.
     */
  /**
   * @see IChipDnaMobile#continueSignatureVerification(Parameters)
   */
  @Override
  public Parameters continueSignatureVerification(Parameters parameters) {
    // The response is created first so that every early exit below fills and returns the same
    // object.
    Parameters response = new Parameters();
    // A null input is treated as empty, so a connected pinpad then fails at the RESULT check with
    // ResultMissing instead of a NullPointerException.
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueSignatureVerification: %s", parameters.getLoggableString());
    // The connection check comes before any parsing, so a disconnected pinpad with no RESULT
    // reports PinPadNotConnected, not ResultMissing.
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      String operatorPin = null;

      // RESULT is required even when the caller has nothing else to send; ResultMissing is thrown
      // into the TransactionException handler below.
      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      // The match ignores case: "TRUE" or "true" gives true, "false" in any case keeps the default
      // false, and anything else, such as "yes", gives ResultInvalid. If getValue yields null
      // here, the call on it throws and the generic catch reports UnexpectedChipDnaError.
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      // The operator PIN is optional; when the key is absent, null goes to the pinpad.
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      // The inner catch returns directly instead of rethrowing, but the caller sees the same thing
      // as in the other methods: RESULT "False" with OperatorPinIncorrect.
      try {
        this.pinpad.onSignatureVerified(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        response.add("RESULT", "False");
        response.addError(TransactionErrorCode.OperatorPinIncorrect.getErrorString());
        Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
        return response;
      }

      // "True" means the pinpad took the answer, not that the signature was accepted; an input
      // RESULT of "False" that reaches the pinpad still gets "True" here.
      response.add("RESULT", "True");
      Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
      return response;
    } catch (Exception e) {
      // A fresh Parameters drops anything added before the failure, so the caller sees only the
      // generic error and RESULT "False".
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueSignatureVerification response: %s", response.getLoggableString());
      return response;
    }

  }

  /**
   * @see IChipDnaMobile#continueDeferredAuthorization(Parameters)
   */
  @Override
  public Parameters continueDeferredAuthorization(Parameters parameters) {
    // The steps match continueSignatureVerification: null becomes empty input, the connection is
    // checked, then RESULT and OPERATOR_PIN are parsed.
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueDeferredAuthorization: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // An IllegalArgumentException from the pinpad is turned into OperatorPinIncorrect and
        // rethrown, so it reaches the shared TransactionException handler below.
        this.pinpad.onDeferredAuthorization(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueVoiceReferral(Parameters)
   */
  @Override
  public Parameters continueVoiceReferral(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueVoiceReferral: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      String operatorPin = null;
      // The empty default means toUpperCase below never runs on null, whether the referral is
      // declined or AUTH_CODE is absent.
      String authorizationCode = "";

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }
      // The authorization code is read only when the referral is approved; a decline always sends
      // "" even if AUTH_CODE was supplied.
      if (result) {
        if (parameters.containsKey("AUTH_CODE")) {
          authorizationCode = parameters.getValue("AUTH_CODE");
          // AUTH_CODE may be present with a null value; that case falls back to "" as well.
          if (authorizationCode == null) {
            authorizationCode = "";
          }
        }
      }

      try {
        // Upper-casing with Locale.US keeps the result the same on every device locale, so "ab12c"
        // always becomes "AB12C".
        this.pinpad.onVoiceReferralResult(result, authorizationCode.toUpperCase(Locale.US), operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continuePartialApproval(Parameters)
   */
  @Override
  public Parameters continuePartialApproval(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continuePartialApproval: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continuePartialApproval response: %s", response.getLoggableString());
      return response;
    }
    try {
      // The RESULT and OPERATOR_PIN rules are the same as in the methods above.
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // The pinpad receives the accept or decline choice for the partial amount, with the
        // optional operator PIN.
        this.pinpad.onPartialApproval(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continuePartialApproval response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continuePartialApproval response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continuePartialApproval response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueForceAcceptance(Parameters)
   */
  @Override
  public Parameters continueForceAcceptance(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("contiueForcedAccpetance: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    }
    try {
      // The RESULT and OPERATOR_PIN handling matches the earlier methods; only the pinpad call
      // differs.
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // A PIN the pinpad rejects surfaces as IllegalArgumentException and is reported as
        // OperatorPinIncorrect.
        this.pinpad.onForceAcceptance(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueIdVerification(Parameters)
   */
  @Override
  public Parameters continueIdVerification(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueIdVerification: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueIdVerfication response: %s", response.getLoggableString());
      return response;
    }
    try {
      // The same RESULT parsing applies: the value must be present and must be True or False, in
      // any case.
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // The pinpad receives the ID check outcome with the optional operator PIN.
        this.pinpad.onIdVerified(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueIdVerfication response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueIdVerfication response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueIdVerfication response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueApplicationSelection(Parameters)
   */
  @Override
  public Parameters continueApplicationSelection(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueApplicationSelection: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      // Unlike the other methods, no OPERATOR_PIN is read; the optional SELECTED_APPLICATION goes
      // to the pinpad instead, as null when absent.
      String selectedApplication = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("SELECTED_APPLICATION")) {
        selectedApplication = parameters.getValue("SELECTED_APPLICATION");
      }

      try {
        // The RESULT flag and the chosen application go to the pinpad together.
        this.pinpad.onApplicationSelected(result, selectedApplication);
      } catch (IllegalArgumentException e) {
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      // The value of SELECTED_APPLICATION is not checked here; any value the pinpad accepts gives
      // RESULT "True".
      response.add("RESULT", "True");
      Timber.i("continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueSignatureCapture(Parameters)
   */
  @Override
  public Parameters continueSignatureCapture(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueSignatureCapture: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    }
    // No RESULT key is read here; whether SIGNATURE_DATA is present decides the outcome.
    try {
      if (parameters.containsKey("SIGNATURE_DATA")) {
        // The raw value is wrapped in a Signature before the handoff; a false return from
        // setSignature is reported as InvalidState rather than as a thrown error.
        if (this.pinpad.onSignatureResult(new Signature(parameters.getValue("SIGNATURE_DATA")))) {
          response.add("RESULT", "True");
        } else {
          response.add("RESULT", "False");
          response.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
        }
      } else {
        // When there is no SIGNATURE_DATA key, the pinpad is never called and SignatureDataMissing
        // is returned.
        response.add("RESULT", "False");
        response.addError(TransactionErrorCode.SignatureDataMissing.getErrorString());
      }
      // All three outcomes above share this single log and return.
      Timber.i("continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    } catch (ChipDnaMobileException e) {
      response.add("RESULT", "False");
      response.addError(e.getChipDnaMobileErrorCode().getErrorString());
      Timber.i("continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueRequestedActivity(Activity)
   */
  @Override
  public Parameters continueRequestedActivity(Activity activity) {
    // No pinpad connection check applies here; only the tap-to-mobile session must exist.
    Parameters response = new Parameters();
    // When the session is null, the method returns without logging, unlike the pinpad methods.
    if (this.tapToMobile == null) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
      return response;
    }
    try {
      // The Activity is handed to the tap-to-mobile session; a ConfigurationException from it is
      // reported with its own error code.
      this.tapToMobile.setActivity(activity);
      // The success path also returns without logging.
      response.add("RESULT", "True");
      return response;
    } catch (ConfigurationException e) {
      response.add("RESULT", "False");
      response.addError(e.getConfigurationErrorCode().getErrorString());
      Timber.i("continueRequestedActivity response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      // As in the other methods, the response is rebuilt so that only the generic error and RESULT
      // "False" go back.
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueRequestedActivity response: %s", response.getLoggableString());
      return response;
    }
  }

    /*
     * Validates and runs a linked refund against an earlier sale. The public entry point first checks
     * the device status, the configuration and the request fields. It then finds the sale, either in
     * the local transaction register or through the gateway, and hands off to processing while a lock
     * keyed by the refund's user reference is held on the offline manager. A private helper sends the
     * refund online against the sale's CardEase reference and turns the gateway reply into a response
     * bag with receipt and card data. It then records the refund in the local register. The shared
     * ChipDnaMobileStatus state must be Idle to start, is switched to ProcessingTransaction under its
     * lock, and is set back to Idle on exit.
     */

	/**
	 * Processes a linked refund transaction against a previous sale, identified either by its CardEase reference or by its user reference.
	 */
	@Override
	public Parameters linkedRefundTransaction(Parameters requestParameters)
	{
		Parameters response = new Parameters();
		// A null request is treated as empty, so it ends in a missing-field decline further down
		// instead of a NullPointerException.
		if (requestParameters == null) requestParameters = new Parameters();
		Timber.i("linkedRefundTransaction: %s", requestParameters.getLoggableString());
		try
		{
			// The status test and the switch to ProcessingTransaction happen under one lock, so
			// two callers cannot both see Idle and both start.
			synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
			{
				if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle)
				{
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
				ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
			}

			// Declines with RegistrationRequired only when registration is flagged as required and
			// a non-empty API key is also set; both conditions must hold.
			if (properties.getRegisterRequired() && (properties.getApiKey() != null && properties.getApiKey().length() > 0))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			try
			{
				// Terminal management checks run before any request field is examined. A
				// ConfigurationException from them becomes a decline carrying that exception's
				// error code.
				performTmsChecks();
			}
			catch (ConfigurationException exc)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(exc.getConfigurationErrorCode().getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			// The payment method comparison ignores case, so "cash" and "Cash" are both caught. An
			// absent PAYMENT_METHOD gives null and passes this test.
			if (properties.areCashTransactionsSupported() == false && "CASH".equalsIgnoreCase(requestParameters.getValue("PAYMENT_METHOD")))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.CashTransactionsNotSupported.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			if (properties.areChequeTransactionsSupported() == false && "CHEQUE".equalsIgnoreCase(requestParameters.getValue("PAYMENT_METHOD")))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.ChequeTransactionsNotSupported.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			if (properties.areLinkedRefundsSupported() == false)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.LinkedRefundNotSupported.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}
			if ((properties.getApplicationIdentifier() == null) || (properties.getApplicationIdentifier().length() == 0))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			// Each required field must be present, non-null and at least one character long.
			// USER_REFERENCE is the new refund's own reference; the sale is named by other keys.
			if (!requestParameters.containsKey("USER_REFERENCE") || requestParameters.getValue("USER_REFERENCE") == null || requestParameters.getValue("USER_REFERENCE").length() < 1)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			if (!requestParameters.containsKey("AMOUNT") || requestParameters.getValue("AMOUNT") == null || requestParameters.getValue("AMOUNT").length() < 1)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.AmountMissing.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			try
			{
				// The amount is checked with both flags false, and the reference rules apply to
				// the refund's user reference. Each exception type becomes a decline with its own
				// error code.
				ChipDnaMobileUtils.performAmountChecks(requestParameters.getValue("AMOUNT"), false, false);
				ChipDnaMobileUtils.performReferenceChecks(requestParameters.getValue("USER_REFERENCE"));
			}
			catch (TransactionException exc)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(exc.getTransactionErrorCode().getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}
			catch (ChipDnaMobileException exc)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(exc.getChipDnaMobileErrorCode().getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			String saleCexReference = requestParameters.getValue("CARD_EASE_REFERENCE");
			String userReference = requestParameters.getValue("USER_REFERENCE");
			String saleReference = requestParameters.getValue("SALE_REFERENCE");
			String refundAmount = requestParameters.getValue("AMOUNT");
			// Card is the default when PAYMENT_METHOD is absent. The cash and cheque support tests
			// here repeat the ones made above.
			PaymentMethod paymentMethod = PaymentMethod.Card;
			if (requestParameters.containsKey("PAYMENT_METHOD"))
			{
				String paymentMethodValue = requestParameters.getValue("PAYMENT_METHOD");
				if ("CASH".equalsIgnoreCase(paymentMethodValue))
				{
					if (properties.areCashTransactionsSupported() == false) throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
					paymentMethod = PaymentMethod.Cash;
				}
				else if ("CHEQUE".equalsIgnoreCase(paymentMethodValue))
				{
					if (properties.areChequeTransactionsSupported() == false) throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
					paymentMethod = PaymentMethod.Cheque;
				}
				else if (!"CARD".equalsIgnoreCase(paymentMethodValue))
				{
					// Any other value, for example "VOUCHER", is declined with PaymentMethodInvalid.
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(TransactionErrorCode.PaymentMethodInvalid.getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
			}

			// The sale may be named by CARD_EASE_REFERENCE or by SALE_REFERENCE, but not both.
			// Giving both non-empty is declined as ambiguous, and giving neither is declined below
			// as SaleReferenceMissing.
			if (saleCexReference != null && saleCexReference.length() > 0 && saleReference != null && saleReference.length() > 0)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.AmbiguousReference.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			DatabaseHelper dbHelper = DatabaseHelper.fetch();
			TransactionRegisterEntry saleRegisterEntry = null;
			// Without a CardEase reference, the sale is first looked up by its user reference in
			// the local register.
			if (saleCexReference == null || (saleCexReference.length() == 0))
			{
				if (saleReference == null || saleReference.length() < 1)
				{
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(TransactionErrorCode.SaleReferenceMissing.getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
				try
				{
					saleRegisterEntry = dbHelper.getTransactionRegisterEntryByUserReference(saleReference);
				}
				catch (ChipDnaMobileException exc)
				{
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(exc.getChipDnaMobileErrorCode().getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
				// When the sale is not in the local register, the gateway is asked for the
				// CardEase reference of that user reference. saleRegisterEntry stays null, so the
				// register-based rules below are skipped and processing continues with only the
				// returned reference.
				if (saleRegisterEntry == null)
				{
					CardEaseXML cardEaseXML = new CardEaseXML(properties);
					saleCexReference = cardEaseXML.getCardEaseReference(saleReference, null);
					if (saleCexReference == null)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
				}
				else
				{
					// A local sale must have details, be a SALE, not be delayed for online
					// processing, carry a CardEase reference, not have been declined, and be
					// committed. Each failed rule declines with its own error code.
					if (saleRegisterEntry.getTransactionDetails() == null)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionDetailsNotFound.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					// This runs before the general SALE test, so an account verification gets its
					// own error instead of TransactionNotSale.
					if (saleRegisterEntry.getTransactionDetails().getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.RefundAccountVerificationNotAllowed.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getDelayedOnlineProcessing() == true)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.RefundDelayOnlineProcessingNotAllowed.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getTransactionType() != TransactionTypeEnum.SALE)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionNotSale.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getCardEaseReference() == null || saleRegisterEntry.getTransactionDetails().getCardEaseReference().length() == 0)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.CardEaseReferenceMissing.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getResult() == TransactionResultEnum.Declined)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getState() != TransactionStateEnum.Committed)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionNotCommitted.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
				}
			}
			else
			{
				// A CardEase reference is a 36 character identifier
				if (saleCexReference.length() != 36)
				{
					// Only the length is checked, and no register lookup is made, so
					// saleRegisterEntry stays null. This path answers with RESULT False instead of
					// a TRANSACTION_RESULT value.
					response.addError(TransactionErrorCode.CardEaseReferenceInvalid.getErrorString());
					response.add("RESULT", "False");
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
			}

			try
			{
				// The user reference lock is taken only after all validation has passed. It is
				// released in the finally block even when processing throws, so an exception
				// cannot leave the reference locked.
				Timber.i("[LinkedRefund] Pre-Acquire lock for [" + userReference + "]");
				offlineManager.setLockedUserReference(userReference);
				Timber.i("[LinkedRefund] Post-Acquire lock for [" + userReference + "]");

				// saleRegisterEntry is null whenever the sale came from a caller-supplied CardEase
				// reference or from the gateway lookup.
				return doProcessLinkedRefundTransaction(saleRegisterEntry, dbHelper, userReference, refundAmount, saleCexReference, paymentMethod);
			} finally
			{
				Timber.i("[LinkedRefund] Pre-Release lock for [" + userReference + "]");
				offlineManager.clearLockedUserReference(userReference);
				Timber.i("[LinkedRefund] Post-Release lock for [" + userReference + "]");
			}
		}
		catch (Exception exc)
		{
			// Any uncaught exception, including those thrown for the payment method above,
			// discards the partial response. A fresh response with RESULT False is returned
			// instead.
			response = new Parameters();
			response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
			response.add("RESULT", "False");
			Timber.w(exc, "linkedRefundTransaction response: %s", response.getLoggableString());
			return response;
		}
		finally
		{
			// Runs on every exit from the try, declines and exceptions included, putting the
			// shared status back to Idle.
			synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
			{
				ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
			}
		}
	}

	/**
	 * Sends the refund to the gateway and builds the response. currency and saleMaskedPan serve as
	 * fallbacks when the reply lacks them. saleRegisterEntry may be null, in which case the
	 * process type comes from the payment method. Every outcome except an empty result writes a
	 * register entry.
	 */
	private Parameters doProcessLinkedRefundTransactionOnline(CardEaseXML cardEaseXML, Currency currency, String saleCardEaseReference, String refundUserReference, String refundAmount, String transactionId, String saleMaskedPan, DatabaseHelper dbHelper, PaymentMethod paymentMethod, TransactionRegisterEntry saleRegisterEntry)
	{
		Parameters response = new Parameters();
		AuthResponse refundResponse = cardEaseXML.performRefundOnCardEaseReference(saleCardEaseReference, refundAmount, refundUserReference, transactionId, paymentMethod, getPaymentType(saleRegisterEntry));
		// Gateway error codes are copied into the response even when a result follows. A
		// description parameter is then added from the same codes.
		if ((refundResponse.getErrorCodes() != null) && (refundResponse.getErrorCodes().isEmpty() == false))
		{
			for (AbstractChipDnaMobileErrorCode errorCode : refundResponse.getErrorCodes())
			{
				response.addError(errorCode.getErrorString());
			}
			response = ChipDnaMobileUtils.addErrorDescriptionParameter(response, refundResponse.getErrorCodes());
		}

		// An empty online result means there is no usable reply. The method declines at once,
		// returns only any errors, and writes nothing to the register.
		if (refundResponse.getOnlineResultCode() == OnlineResult.Empty)
		{
			response.add("TRANSACTION_RESULT", "DECLINED");
			return response;
		}

		// A currency in the gateway reply overrides the one passed in, and it is used both in the
		// register entry and in the CURRENCY field.
		if (refundResponse.getCurrency() != null)
		{
			currency = refundResponse.getCurrency();
		}

		TransactionRegisterEntry linkedRefundRegisterEntry = new TransactionRegisterEntry();
		linkedRefundRegisterEntry.setAmount(refundAmount);
		linkedRefundRegisterEntry.setUserRef(refundUserReference);

		// Live mode takes precedence. Otherwise the dev redirect flag chooses DEV, and anything
		// else is recorded as STAGING.
		if (properties.isLiveMode()) linkedRefundRegisterEntry.setEnvironment("LIVE");
		else if (properties.redirectToDevEnabled()) linkedRefundRegisterEntry.setEnvironment("DEV");
		else linkedRefundRegisterEntry.setEnvironment("STAGING");

		linkedRefundRegisterEntry.setCurrency(currency);

		linkedRefundRegisterEntry.setTransactionType(TransactionTypeEnum.REFUND);
		linkedRefundRegisterEntry.setTerminalId(properties.getCardEaseTerminalId());
		linkedRefundRegisterEntry.setTransactionKey(properties.getCardEaseTransactionKey());
		linkedRefundRegisterEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
		// A reply that is neither approved nor declined, or one without a refund CardEase
		// reference, is recorded as Unknown and Declined. No transaction details are attached, so
		// no receipt or card fields are returned.
		if ((refundResponse.getOnlineResultCode() != OnlineResult.Approved && refundResponse.getOnlineResultCode() != OnlineResult.Declined) || refundResponse.getCardEaseReference() == null)
		{
			linkedRefundRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
			linkedRefundRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
			response.add("TRANSACTION_RESULT", "DECLINED");
		}
		else
		{
			String cardScheme = TransactionUtils.getCardSchemeForTransactionDetails(refundResponse, saleMaskedPan);
			ProcessTypeEnum processType = null;
			// The process type is copied from the local sale when known. Otherwise Cash and Cheque
			// map directly, and Card leaves it null.
			if (saleRegisterEntry != null && saleRegisterEntry.getTransactionDetails() != null)
			{
				processType = saleRegisterEntry.getTransactionDetails().getProcessType();
			}
			else
			{
				if (paymentMethod == PaymentMethod.Cash)
				{
					processType = ProcessTypeEnum.CASH;
				}
				else if (paymentMethod == PaymentMethod.Cheque)
				{
					processType = ProcessTypeEnum.CHEQUE;
				}
			}
			// Approved maps to Approved and Committed. A declined reply, the only other outcome
			// reaching this point, maps to Declined and UnCommitted.
			TransactionDetails refundDetails = new TransactionDetails(refundAmount, 0L, currency, refundResponse.getAuthCode(), refundResponse.getCardEaseReference(), refundResponse.getMaskedPan(), refundResponse.getPAR(), cardScheme, TransactionUtils.convertDate(refundResponse.getDateTime()), refundResponse.getOnlineResultCode() == OnlineResult.Approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined, refundResponse.getOnlineResultCode() == OnlineResult.Approved ? TransactionStateEnum.Committed : TransactionStateEnum.UnCommitted, processType, TransactionTypeEnum.REFUND, null);

			refundDetails.setTerminalIdentifier(properties.getCardEaseTerminalId());
			// Uses the sale's masked PAN when the gateway returns none, so receipts and the scheme
			// lookup still have a PAN.
			refundDetails.setMaskedPan(refundResponse.getMaskedPan() != null ? refundResponse.getMaskedPan() : saleMaskedPan);
			refundDetails.setTransactionId(refundResponse.getTransactionId());
			refundDetails.setPaymentType(getPaymentType(saleRegisterEntry));
			if (refundResponse.getCardHash() != null)
			{
				final CardHash cardHash = new CardHash(refundResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
				final List<CardHash> cardHashes = Arrays.asList(cardHash);
				refundDetails.setCardHashes(cardHashes);
			}
			if (refundResponse.cardReference != null)
			{
				refundDetails.setCardReference(refundResponse.cardReference);
			}

			linkedRefundRegisterEntry.setTransactionDetails(refundDetails);
			// A declined refund still gets details and receipts, but its register state stays
			// Unknown. Only an approval is recorded as Confirmed.
			if (refundResponse.getOnlineResultCode() == OnlineResult.Declined)
			{
				linkedRefundRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
				linkedRefundRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
				response.add("TRANSACTION_RESULT", "DECLINED");
			}
			else
			{
				linkedRefundRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
				linkedRefundRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
				response.add("TRANSACTION_RESULT", "APPROVED");

				// TRANSACTION_ID is added only for approvals that carry a non-empty id.
				if (refundResponse.getTransactionId() != null && refundResponse.getTransactionId().length() != 0) response.add("TRANSACTION_ID", refundResponse.getTransactionId());
			}
			// Receipt data are built for both approved and declined refunds. The merchant and
			// customer texts differ only in the flag passed.
			ReceiptData receiptData = new ReceiptData(refundDetails, true);
			response.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
			response.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
			response.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
			if (refundDetails.getAuthCode() != null) response.add("AUTH_CODE", refundDetails.getAuthCode());
			if (refundDetails.getCardHashes() != null && !refundDetails.getCardHashes().isEmpty())
			{
				response.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(refundDetails.getCardHashes()));
			}
			// The scheme id is derived from the masked PAN's leading digits. When no scheme
			// matches, no CARD_SCHEME_ID is sent.
			CardSchemeID cardSchemeID = CardSchemeID.cardSchemeIdForIin(refundDetails.getMaskedPan());
			if (cardSchemeID != null)
			{
				String cardSchemeIdString = String.valueOf(CardSchemeIdEnum.fromInt(cardSchemeID.getCardSchemeID()));
				if (cardSchemeIdString != null) response.add("CARD_SCHEME_ID", cardSchemeIdString);
			}
			if (refundDetails.getCardReference() != null) response.add("CARD_REFERENCE", refundDetails.getCardReference());
			if (refundDetails.getCardEaseReference() != null) response.add("CARD_EASE_REFERENCE", refundDetails.getCardEaseReference());
			if (refundDetails.getMaskedPan() != null) response.add("MASKED_PAN", refundDetails.getMaskedPan());
			// Only a non-empty date string adds the date together with the pattern it is formatted
			// in.
			if (refundDetails.getDateTime().length() > 0)
			{
				response.add("TRANSACTION_DATE_TIME", refundDetails.getDateTime());
				response.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
			}
			if (refundResponse.getPAR() != null)
			{
				response.add("PAR", refundResponse.getPAR());
			}
		}

		// These fields are added for every outcome past the empty-result check, including the
		// Unknown case without details.
		if (currency != null)
		{
			response.add("CURRENCY", currency.getCharCode());
		}
		if (refundUserReference != null)
		{
			response.add("USER_REFERENCE", refundUserReference);
		}
		response.add("TRANSACTION_TYPE", "REFUND");
		if (refundAmount != null)
		{
			response.add("AMOUNT", refundAmount);
		}
		String dateTimeUTC = TransactionUtils.getDateTimeUTC(refundResponse);
		if (dateTimeUTC != null)
		{
			response.add("TRANSACTION_DATE_TIME_UTC", dateTimeUTC);
		}

		// A failed register write adds an error to the response but leaves TRANSACTION_RESULT
		// unchanged. The caller may therefore receive an approved refund that was not recorded.
		try
		{
			dbHelper.addTransactionRegisterEntry(linkedRefundRegisterEntry);
		}
		catch (ChipDnaMobileException exc)
		{
			response.addError(exc.getChipDnaMobileErrorCode().getErrorString());
		}

		return response;
	}

    /*
     * Confirms an earlier transaction found by its user reference, and handles a linked refund against
     * a stored sale. The shared ChipDnaMobileStatus state is moved from Idle to ProcessingTransaction
     * under its lock, and confirmTransaction always resets it to Idle when it finishes. Between those
     * steps the request goes through a chain of checks against the register entry, and the tip and
     * amount may be updated. The user reference is then locked in the offline manager while doConfirm
     * runs. For a linked refund, queued recovery voids from earlier refunds of the same sale are sent
     * first, then the new refund goes online and its reference is recorded on the sale if it is
     * approved.
     */
    /**
     * The shown code reads configuration from properties and locks user references through
     * offlineManager; it keeps no other per-call state.
     */
    /**
     * Builds a Parameters response with TRANSACTION_RESULT set. When saleRegisterEntry is null,
     * the caller's cardEaseReference and the configured currency are used and no register update
     * is made.
     */
    private Parameters doProcessLinkedRefundTransaction(TransactionRegisterEntry saleRegisterEntry, DatabaseHelper dbHelper, String userReference, String refundAmount, String cardEaseReference, PaymentMethod paymentMethod) {
        // Create empty parameters to hold response in
        Parameters response = new Parameters();

        // The same CardEaseXML instance carries both the recovery voids and the online refund
        // request.
        CardEaseXML cardEaseXML = new CardEaseXML(properties);

        // Get all recovery voids associated with the linked refund references and send them to the Gateway.
        // Those approved by the Gateway are removed from the offline queue.

        if (saleRegisterEntry != null && saleRegisterEntry.getLinkedRefundRefs() != null && !saleRegisterEntry.getLinkedRefundRefs().isEmpty()) {
            // Any exception from one refund reference stops the whole call before the new refund
            // is sent. Voids already approved for earlier references in the list stay deleted.
            for (String refundRef : saleRegisterEntry.getLinkedRefundRefs()) {
                try
                {
                    processLinkedRefundRecoveryVoids(refundRef, cardEaseXML, dbHelper);
                }
                catch (TransactionException e)
                {
                    // A serious failure occured sending the recovery void request to the Gateway so stop processing
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    // Both exception types give a DECLINED result; only the source of the error
                    // string differs.
                    response.addError(e.getTransactionErrorCode().getErrorString());
                    return response;
                } catch (ChipDnaMobileException e) {
                    // A serious failure occured sending the recovery void request to the Gateway so stop processing
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return response;
                }
            }
        }

        // These stay null when there is no sale entry, and are passed on as they are to the online
        // call.
        Currency currency = null;
        String transactionId = null;
        String maskedPan = null;

        if (saleRegisterEntry != null) {
            currency = saleRegisterEntry.getCurrency();
            // The stored sale's own gateway reference overrides whatever the caller passed in.
            cardEaseReference = saleRegisterEntry.getTransactionDetails().getCardEaseReference();
            transactionId = saleRegisterEntry.getTransactionDetails().getTransactionId();
            maskedPan = saleRegisterEntry.getTransactionDetails().getMaskedPan();
        }

        // Used when there is no sale entry or when the sale stored no currency.
        if (currency == null) {
            currency = properties.getCurrency();
        }

        // Process online
        response = doProcessLinkedRefundTransactionOnline(cardEaseXML, currency, cardEaseReference, userReference, refundAmount, transactionId, maskedPan, dbHelper, paymentMethod, saleRegisterEntry);

        // If it is approved then add the linked refund reference (userReference) to the sale transaction detail list of linked updates
        if (saleRegisterEntry != null) {
            // A sale with no earlier linked refunds has a null list, so a new list is created for
            // the first approved refund.
            List<String> saleRegisterEntryLinkedRefundRefs = saleRegisterEntry.getLinkedRefundRefs();
            if (saleRegisterEntryLinkedRefundRefs == null) {
                saleRegisterEntryLinkedRefundRefs = new ArrayList<>();
            }

            // Only an APPROVED online result records the reference. For example, a sale holding
            // [R1] whose refund R2 is approved ends up holding [R1, R2].
            if (response.getValue("TRANSACTION_RESULT").equals("APPROVED")) {
                saleRegisterEntryLinkedRefundRefs.add(userReference);
                saleRegisterEntry.setLinkedRefundRefs(saleRegisterEntryLinkedRefundRefs);
            }

            // The entry is written back even when the refund was not approved. A failed write adds
            // an error but keeps the online TRANSACTION_RESULT, so an approved refund can come
            // back carrying an error.
            try {
                dbHelper.updateTransactionRegistryEntry(saleRegisterEntry);
            } catch (ChipDnaMobileException e) {
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("LinkedRefundTransaction response: %s", response.getLoggableString());
            }
        }

        Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());

        return response;
    }

    // Gets all pending recovery voids associated with the linked refund reference, sends them to the gateway
    // and removes the approved ones from the offline queue
    private void processLinkedRefundRecoveryVoids(String refundRef, CardEaseXML cardEaseXML, DatabaseHelper dbHelper)
            throws ChipDnaMobileException,
            TransactionException
    {
        // Selects only Pending RecoveryVoid entries stored under this one refund reference.
        List<OfflineQueueEntry> pendingRequests = dbHelper.getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending,
                OfflineRequest.OfflineRequestType.RecoveryVoid, refundRef);

        if((pendingRequests != null) && !pendingRequests.isEmpty())
        {
            for(OfflineQueueEntry request : pendingRequests)
            {
                // Each stored request XML is resent to the gateway unchanged.
                RequestResponse response = cardEaseXML.performRequest(request.getRequestXml());
                // Approved voids leave the queue. Results other than Approved and Empty leave the
                // entry pending and move on to the next one. Empty means no reply, and it aborts
                // the remaining voids with ServerCommunicationError.
                if(response.getOnlineResultCode() == OnlineResult.Approved)
                {
                    try
                    {
                        // A failed delete is only logged, so that entry stays Pending and matches
                        // this query again next time.
                        dbHelper.deleteOfflineRequest(request);
                    }catch(ChipDnaMobileException ex){
                        // Remove entry failed
                        Timber.i(ex,"Delete of request failed %s", request.getUserRef());
                    }
                }
                else if(response.getOnlineResultCode() == OnlineResult.Empty)
                {
                    // No response was received from the gateway
                    throw new TransactionException(TransactionErrorCode.ServerCommunicationError);
                }
            }
        }
    }

    /**
     * Reads USER_REFERENCE (required) and the optional AMOUNT, TIP_AMOUNT and CLOSE_TRANSACTION.
     * Each failed check returns TRANSACTION_RESULT DECLINED with one error; otherwise the result
     * comes from doConfirm.
     */
    @Override
    public Parameters confirmTransaction(Parameters requestParameters) {
        // Create empty parameters to hold response in
        Parameters response = new Parameters();

        // If not request parameters then create a empty object to avoid null handling
        if(requestParameters == null){
            // A null request becomes empty and is then declined for the missing user reference.
            requestParameters = new Parameters();
        }

        DatabaseHelper dbHelper;

        // This logs every request, including those later refused because another operation is
        // running.
        Timber.i("confirmTransaction: %s", requestParameters.getLoggableString());

        // Ensure another process is not accessing chip dna mobile
        synchronized(ChipDnaMobileStatus.chipDnaMobileStatusAccessLock){
            // The check and the state change happen under one lock, so only one caller can move
            // the state from Idle. The busy return comes before the try, so the finally below does
            // not reset a state this call never claimed.
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
                // Chip dna mobile is not idle and is busy completing a transaction
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            } else {
                // Record Chip Dna mobile is now processing a transaction
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
            }
        }

        // From here on, every return and every exception passes through the finally that restores
        // Idle.
        try
        {
            // Declines when registration is required and a non-empty API key is configured.
            if (properties.getRegisterRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0)
            {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Check user reference
            // Ensures that the plug in application has provided the user reference to be sent back
            if (!requestParameters.containsKey("USER_REFERENCE") || requestParameters.getValue("USER_REFERENCE") == null || requestParameters.getValue("USER_REFERENCE").length() < 1) {
                // Catches a missing key, a null value and an empty string.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }
            String userReference = requestParameters.getValue("USER_REFERENCE");

            // Gain access to local database
            dbHelper = DatabaseHelper.fetch();

            // Look up the transaction for the user reference
            TransactionRegisterEntry registerEntry = null;
            try {
                // A non-declined entry is preferred. The fallback below finds declined or voided
                // entries, so they reach the specific errors further down instead of
                // TransactionNotFound.
                registerEntry = dbHelper.getNonDeclinedTransactionRegisterEntryWithUserReference(userReference);
            } catch (ChipDnaMobileException e) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            if (registerEntry == null)
            {
                try
                {
                    registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(userReference);
                }
                catch (ChipDnaMobileException e)
                {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
                if (registerEntry == null)
                {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }

            // Account verifications can never be confirmed.
            if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification)
            {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.ConfirmAccountVerificationNotAllowed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Decline if the delay online processing flag is set
            if (registerEntry.getTransactionDetails() != null && registerEntry.getTransactionDetails().getDelayedOnlineProcessing())
            {
                // A transaction flagged for delayed online processing cannot be confirmed here.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.ConfirmDelayOnlineProcessingNotAllowed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Check that the transaction hasn't alreay been confirmed.
            if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed)
            {
                // A fully confirmed transaction is refused outright. A PartiallyConfirmed one is
                // allowed through here and only checked again further down.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }
            // Both cases report DECLINED; the state decides whether the error says voided or
            // originally declined.
            if (registerEntry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Declined)
            {
                response.add("TRANSACTION_RESULT", "DECLINED");
                if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided)
                {
                    response.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());	// If the transaction has been Voided, error differently.
                }
                else
                {
                    response.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());	// If the transaction was originally Declined, error differently.
                }
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }
            // Check that we have the card details to process with.  If we haven't we can't process the confirm.
            if (registerEntry.getCompletionDetails() == null)
            {
                // Completion details are required before any confirm can go ahead.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.CardDetailsNotFound.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Only the text "False", in any letter case, keeps the transaction open. Any other
            // value, such as "no" or "0", still closes it.
            boolean closeTransaction = true;
            if (requestParameters.containsKey("CLOSE_TRANSACTION") && "False".equalsIgnoreCase(requestParameters.getValue("CLOSE_TRANSACTION")))
            {
                closeTransaction = false;
            }

            // If we aren't closing the transaction then we need to check the device will support Tip Confirmation
            if (!closeTransaction)
            {
                // Leaving the transaction open needs a sale with EndOfDay or Both tipping.
                // Non-sale types pass this check. A voice referral completion is always refused
                // here, whatever its tipping setting.
                if (((registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.EndOfDay) && (registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.Both) &&
                        registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale) || registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.EndOfDayTippingNotEnabled.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }

            // An empty string counts the same as a missing value for both amounts.
            String tmpConfirmAmount = requestParameters.getValue("AMOUNT");
            String tmpTipAmount = requestParameters.getValue("TIP_AMOUNT");
            if (tmpConfirmAmount != null && tmpConfirmAmount.length() > 0)
            {
                // Validate the amount
                try {
                    // The confirm amount gets the default checks; the tip below is checked with a
                    // different set of options.
                    ChipDnaMobileUtils.performAmountChecks(tmpConfirmAmount);
                } catch (TransactionException e) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getTransactionErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }
            if (tmpTipAmount != null && tmpTipAmount.length() > 0)
            {
                // Validate the tip amount
                try {
                    ChipDnaMobileUtils.performAmountChecks(tmpTipAmount, false, true);
                } catch (TransactionException e) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getTransactionErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }

            // if the transaction has already being partially confirmed, and another partial confirm is being attempted, Fail
            if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.PartiallyConfirmed && !closeTransaction)
            {
                    // A second partial confirm is refused. Closing a transaction that is already
                    // partially confirmed goes on to the next steps.
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
            }

            //Otherwise Check for tip values supplied to the transaction class
            if (tmpTipAmount != null && tmpTipAmount.length() > 0)
            {
                //Tipping requires a sale with end of day tipping enabled
                if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Sale ||
                        (registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.EndOfDay
                                && registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.Both))
                {
                    // A tip is accepted only on a sale with EndOfDay or Both tipping, whether or
                    // not the transaction is being closed.
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TippingNotAllowed.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }

                //Store the tip amount
                registerEntry.setGratuity(tmpTipAmount);
                // The tip is stored twice: as the string on the entry and as a long in the
                // details. A parse failure here falls through to the general catch below.
                registerEntry.getTransactionDetails().setGratuityAmount(Long.parseLong(tmpTipAmount));
            }

            // Tells doConfirm whether the sale amount was changed.
            boolean amountChanged = false;
            //Need to check whether the amount has changed and act accordingly!
            if (tmpConfirmAmount != null && tmpConfirmAmount.length() > 0)
            {
                // The amounts are compared as strings, so "1000" against "01000" counts as a
                // change.
                if (!registerEntry.getTransactionDetails().getSaleAmountMinor().equalsIgnoreCase(tmpConfirmAmount))
                {
                    // Only sales can change amount, and not when they were completed Offline or by
                    // VoiceReferral.
                    if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Sale
                            || (registerEntry.getCompletionDetails() != null &&
                            (registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline
                                    || registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)))
                    {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.AmountModificationNotAllowed.getErrorString());
                        return response;
                    }

                    // The entry amount and the detail sale amount are kept equal.
                    registerEntry.setAmount(tmpConfirmAmount);
                    registerEntry.getTransactionDetails().setSaleAmountMinor(tmpConfirmAmount);
                    amountChanged = true;
                }
            }
            try
            {
                // Lock the user reference against offline processing while confirming
                Timber.i("[Confirm] Pre-Acquire lock for [" + userReference + "]");
                // The lock covers only doConfirm, and the finally releases it even if doConfirm
                // throws.
                offlineManager.setLockedUserReference(userReference);
                Timber.i("[Confirm] Post-Acquire lock for [" + userReference + "]");

                response = doConfirm(dbHelper, registerEntry, closeTransaction, amountChanged);
            }
            finally
            {
                Timber.i("[Confirm] Pre-Release lock for [" + userReference + "]");
                offlineManager.clearLockedUserReference(userReference);
                Timber.i("[Confirm] Post-Release lock for [" + userReference + "]");
            }

        }
        catch (Exception ex)
        {
            // Any partial response is thrown away. This path reports RESULT False instead of
            // TRANSACTION_RESULT.
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "confirmTransaction response: %s", response.getLoggableString());
        }
        finally
        {
            // Ensures that chip dna mobile is always released when confirm finishes
            synchronized(ChipDnaMobileStatus.chipDnaMobileStatusAccessLock){
                // Runs on every path after the state was claimed, including the early DECLINED
                // returns, so the next operation can start.
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }
        }

        // Returns either a DECLINED response from a check, the doConfirm result, or the error
        // response from the catch.
        return response;
    }

    /*
     * Completes a recorded transaction: doConfirm turns a transaction register entry into a CardEase
     * XML request chosen by its completion type, then commits it locally, queues it for later sending,
     * or sends it online and applies the server's result. The register entry is changed in place
     * (state, completion details, offline request, CardEase reference) and saved through the
     * DatabaseHelper on each branch that finishes. The returned Parameters carry a TRANSACTION_RESULT
     * of APPROVED, DECLINED or RETRY_REQUEST, plus error strings, and receipt fields when approved.
     * The properties field supplies request settings, server URL, timeout and the offline-processing
     * switch.
     */
	/**
	 * closeTransaction true asks for a final commit, and false for a confirmation that leaves the
	 * transaction open. amountChanged forces the full amount into a Conf request even after a
	 * partial approval. The returned Parameters are built up along one of several branches, and
	 * every early return carries DECLINED.
	 */
	private Parameters doConfirm(DatabaseHelper dbHelper, TransactionRegisterEntry registerEntry, boolean closeTransaction, 
			boolean amountChanged) {
		Parameters response = new Parameters();

		// A new CardEaseXML is built from properties on each call and is used both to generate the
		// request and to send it.
		CardEaseXML cardEaseXML = new CardEaseXML(properties);
		String requestXml = null;
		
		// Every type other than Sale maps to REFUND; only the Conf request uses this value.
		TransactionTypeEnum cexTransactionType = registerEntry.getTransactionType() == TransactionType.Sale ? TransactionTypeEnum.SALE : TransactionTypeEnum.REFUND;
		
		try {
			// A completion type that matches none of these cases leaves requestXml null, which the
			// check after the try block handles.
			switch(registerEntry.getCompletionDetails().getType()) {
			case Conf:
				String confAmount;
				// Example: a partial approval of 500 against a total of 1000 sends a Conf for 500
				// when amountChanged is false, and 1000 when it is true. Results that are not
				// partial approvals always send the total.
				if(amountChanged || registerEntry.getTransactionDetails().getResult() != TransactionResultEnum.PartialApproval) {
					confAmount = registerEntry.getTransactionDetails().getTotalAmountMinor();
				} else {
					confAmount = registerEntry.getTransactionDetails().getAmountPartiallyAuthorisedMinor();	
				}
				// Passes !closeTransaction, so a non-closing confirmation is marked that way in
				// the generated request.
				requestXml = cardEaseXML.generateConfRequestXML(registerEntry.getTransactionDetails().getCardEaseReference(), 
						registerEntry.getTransactionDetails().getTransactionId(), 
						confAmount, 
						TransactionUtils.getAmountMinor(registerEntry.getTransactionDetails().getGratuityAmount()),
						registerEntry.getCompletionDetails().getIccTags(),
						registerEntry.getCompletionDetails().getExtendedProperties(),
						registerEntry.getCompletionDetails().getEncryptedTrack2(),
						!closeTransaction,
						cexTransactionType);
				break;
			case Void:
				requestXml = cardEaseXML.generateVoidRequestXML(registerEntry.getTransactionDetails().getCardEaseReference(), 
						registerEntry.getTransactionDetails().getTransactionId(),
						registerEntry.getCompletionDetails().getIccTags(),
						registerEntry.getCompletionDetails().getExtendedProperties(),
						registerEntry.getCompletionDetails().getEncryptedTrack2());
				break;
			case Offline:
			case DeferredAuth:
			case VoiceReferral:
				
				// autoConfirm becomes false only for an authorised sale using EndOfDay or Both
				// tipping when the call is not closing. Refunds, closing calls and other tipping
				// modes keep it true.
				boolean autoConfirm = true;
				if((registerEntry.getTransactionDetails().getTippingUsed() == ChipDnaMobileTippingEnum.EndOfDay || registerEntry.getTransactionDetails().getTippingUsed() == ChipDnaMobileTippingEnum.Both) &&
						registerEntry.getTransactionType() == TransactionType.Sale &&
						registerEntry.getTransactionState() == TransactionState.Authorised &&
						!closeTransaction) {
					autoConfirm = false;
				}

				// Refunds always use RequestType.Refund and DeferredAuth completions use
				// DeferredAuth; everything else, VoiceReferral included, stays Offline. The voice
				// referral branch below does not read this value.
				RequestType requestType = RequestType.Offline;
				if(registerEntry.getTransactionType() == TransactionType.Refund) {
					requestType = RequestType.Refund;
				} else if (registerEntry.getCompletionDetails().getType() == CompletionDetailsType.DeferredAuth) {
					requestType = RequestType.DeferredAuth;
				}
				
				if(registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral) {
					// The referral result is reduced to two values: Approved maps to Approved, and
					// any other register result is sent as Declined.
					requestXml = cardEaseXML.generateVoiceNotificationRequestXML(registerEntry.getUserRef(),
							registerEntry.getTransactionDetails().getCardEaseReference(),
							registerEntry.getTransactionDetails().getAuthCode(),
							registerEntry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Approved ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
							registerEntry.getCompletionDetails().getExtendedProperties(), autoConfirm);
				} else {
					// Get the TerminalCapabilities
					TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().build(properties, registerEntry.getCompletionDetails().getTerminalProperties());
	
					// The offline request carries the transaction's own recorded date, converted
					// from its public string form, rather than the current time.
					requestXml = cardEaseXML.generateOfflineRequestXML(requestType,
							registerEntry.getTransactionDetails().getTotalAmountMinor(),
							registerEntry.getTransactionDetails().getAmountType(),
							TransactionUtils.getAmountMinor(registerEntry.getTransactionDetails().getGratuityAmount()),
							registerEntry.getUserRef(),
							registerEntry.getCompletionDetails().getEncryptedTrack2(),
							registerEntry.getTransactionDetails().getAuthCode(), 
							registerEntry.getTransactionDetails().getInterfaceType(),
							registerEntry.getCompletionDetails().getIccTags(),
							registerEntry.getCompletionDetails().getExtendedProperties(),
							registerEntry.getTransactionDetails().isFallback(),
							autoConfirm,
							registerEntry.getTransactionDetails().getPurchaseLevel2Data(),
							registerEntry.getCurrency(),
							OfflineUtils.convertPublicDateStringToDate(registerEntry.getTransactionDetails().getDateTime()),
							registerEntry.getCompletionDetails().getPANKeyEntryData(),
							terminalCapabilities,
							registerEntry.getTransactionDetails().getCredentialOnFile(),
							registerEntry.getTransactionDetails().getMerchantDefinedFields());
				}
				
				break;
			}
		} catch(CardEaseXMLRequestException e) {
			// A generation failure leaves requestXml null, so the check below decides whether to
			// decline.
			e.printStackTrace();
		}
		
		// A null request is fatal only when the entry has not already been partially confirmed and
		// has no queued offline request. Otherwise processing goes on, because those entries can
		// be closed without a new request.
		if(requestXml == null && registerEntry.getTransactionState() != TransactionState.PartiallyConfirmed && registerEntry.getOfflineRequest() == null) {
			response.add("TRANSACTION_RESULT", "DECLINED");
			response.addError(TransactionErrorCode.ServerRequestError.getErrorString());
			return response;
		} else {

			// Commit an authorised refund without sending a request online;
			// a refund completed offline is queued for later.
			if(registerEntry.getTransactionType() == TransactionType.Refund && 
				registerEntry.getTransactionState() == TransactionState.Authorised) {
				
				// An authorised refund is committed here without any call to performRequest,
				// whatever its completion type.
				registerEntry.setTransactionState(TransactionState.Confirmed);
				registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);

				// Queue an offline refund request for an offline completion
				if(registerEntry.getCompletionDetails() != null && registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline) {
					// An offline refund is queued as a newly generated Auth-style Refund request
					// built from the register amount and gratuity, not as the offline XML made
					// above.
					CompletionDetails completionDetails = registerEntry.getCompletionDetails();
					String requestXML = null;
					try {
						requestXML = cardEaseXML.generateAuthRequestXML(RequestType.Refund, 
																		registerEntry.getAmount(),
																		registerEntry.getTransactionDetails().getAmountType(),
																		registerEntry.getGratuity(), 
																		registerEntry.getUserRef(), 
																		completionDetails.getEncryptedTrack2(), 
																		registerEntry.getTransactionDetails().getMaskedPan(), 
																		registerEntry.getTransactionDetails().getAuthCode(),
																		registerEntry.getTransactionDetails().isFallback(), 
																		completionDetails.getIccTags(), 
																		completionDetails.getExtendedProperties(), 
																		registerEntry.getTransactionDetails().getInterfaceType(),
																		completionDetails.getPANKeyEntryData(),
																		registerEntry.getTransactionDetails().getMerchantDefinedFields());
					} catch(CardEaseXMLRequestException e) {
						e.printStackTrace();
					}
					
					// On these early returns the Confirmed and Committed states set above exist
					// only in memory, because updateTransactionRegistryEntry has not run yet.
					if(requestXML == null) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.ServerRequestError.getErrorString());
						return response;
					}
					
					try {
						// Storage limits are checked against the total amount before anything is
						// queued; a failed check or an exception declines with the matching error.
						if(!OfflineUtils.isStorageAvailableForAmount(registerEntry.getTransactionDetails().getTotalAmountMinor()))	{
							response.add("TRANSACTION_RESULT", "DECLINED");
							response.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
							return response;
						}
					} catch(ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
						return response;
					}
					
					// The queued refund is Pending, linked to this register entry by identifier,
					// and dated with the transaction's own time.
					OfflineQueueEntry offlineRefundRequest = new OfflineQueueEntry();
					offlineRefundRequest.setRequestXml(requestXML);
					offlineRefundRequest.setRegisterId(registerEntry.getIdentifier());
					offlineRefundRequest.setUserRef(registerEntry.getUserRef());
					offlineRefundRequest.setState(OfflineRequestState.Pending);
					offlineRefundRequest.setType(OfflineRequestType.Refund);
					offlineRefundRequest.setServerUrl(properties.getServerUrl());
					offlineRefundRequest.setTimeout(properties.getServerTimeout());
					offlineRefundRequest.setDateTime(OfflineUtils.convertPublicDateStringToSdkDateString(registerEntry.getTransactionDetails().getDateTime()));
					registerEntry.setOfflineRequest(offlineRefundRequest);
				}
				
				try {
					// A save failure adds an error but sets no TRANSACTION_RESULT, so this branch
					// still ends as APPROVED at the end of the method.
					dbHelper.updateTransactionRegistryEntry(registerEntry);
				} catch (ChipDnaMobileException e) {
					e.printStackTrace();
					response.addError(e.getChipDnaMobileErrorCode().getErrorString());
				}
			} else {
	
				// Starts as Empty, so Empty afterwards means the request was either held back here
				// or performRequest returned Empty.
				AuthResponse onlineResponse = new AuthResponse();
				onlineResponse.setOnlineResultCode(OnlineResult.Empty);
				
				// Send the request online unless offline processing is supported
				// and the request is to be handled offline.
				
				if(((registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline) || 
						(registerEntry.getCompletionDetails().getType() == CompletionDetailsType.DeferredAuth) ||
						(registerEntry.getTransactionState() == TransactionState.PartiallyConfirmed) ||
						(registerEntry.getOfflineRequest() != null)) &&
						(properties.isOfflineProcessingSupported())) {
						// don't send the request online
				} else {
					// Sent when offline processing is off, or when the entry is a Conf, Void or
					// VoiceReferral with no earlier partial confirmation and no queued offline
					// request.
					onlineResponse = cardEaseXML.performRequest(requestXml);
				}
				
				// Error descriptions from the server are added only when a result came back.
				if(onlineResponse.getOnlineResultCode() != OnlineResult.Empty) {
					response = ChipDnaMobileUtils.addErrorDescriptionParameter(response, onlineResponse.getErrorCodes());
				}
				
				// An entry that was partially confirmed and already holds an offline request is
				// closed locally when nothing was sent. It uses canStoreAmountOffline, where the
				// generic branch below uses isStorageAvailableForAmount.
				if((onlineResponse.getOnlineResultCode() == OnlineResult.Empty) &&
						(registerEntry.getTransactionState() == TransactionState.PartiallyConfirmed) && 
						(registerEntry.getOfflineRequest() != null)) {

					try {
						if(!OfflineUtils.canStoreAmountOffline(registerEntry.getTransactionDetails().getTotalAmountMinor())) {
							response.add("TRANSACTION_RESULT", "DECLINED");
							response.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
							return response;
						}
					} catch(ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
						return response;
					}
					
					// Mark that a later close is still required.
					registerEntry.setPostCommitCloseRequired(true);
					registerEntry.setTransactionState(TransactionState.Confirmed);
					registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);
					registerEntry.setCompletionDetails(null);
					
					try {
						dbHelper.updateTransactionRegistryEntry(registerEntry);
					} catch (ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
						return response;
					}
					
				} else if (onlineResponse.getOnlineResultCode() == OnlineResult.Empty && (properties.isOfflineProcessingSupported())) {

					// Generic offline queueing: reached only when nothing came back and offline
					// processing is supported.
					try {
						if(!OfflineUtils.isStorageAvailableForAmount(registerEntry.getTransactionDetails().getTotalAmountMinor())) {
							response.add("TRANSACTION_RESULT", "DECLINED");
							response.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
							return response;
						}
					} catch(ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
						return response;
					}
					
					// Save the transaction request so that it can be completed later
					OfflineQueueEntry offlineRequest = new OfflineQueueEntry();
					// Stamped with the current time; the storage-period check below reads this
					// entry, and a request that is too old gets the transaction's own date
					// instead.
					offlineRequest.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
					offlineRequest.setServerUrl(properties.getServerUrl());
					offlineRequest.setTimeout(properties.getServerTimeout());
					offlineRequest.setRequestXml(requestXml);
					offlineRequest.setUserRef(registerEntry.getUserRef());
					
					// Maps each completion type to the matching queue type; the default case gives
					// Unknown.
					switch(registerEntry.getCompletionDetails().getType()) {
					case Conf:
						offlineRequest.setType(OfflineRequestType.Conf);
						break;
					case Void:
						offlineRequest.setType(OfflineRequestType.Void);
						break;
					case Offline:
						offlineRequest.setType(OfflineRequestType.Offline);
						break;
					case DeferredAuth:
						offlineRequest.setType(OfflineRequestType.DeferredAuth);
						break;
					case VoiceReferral:
						offlineRequest.setType(OfflineRequestType.VoiceReferral);
						break;
					default:
						offlineRequest.setType(OfflineRequestType.Unknown);
						break;
					}
					
					offlineRequest.setState(OfflineRequestState.Pending);
					
					// A request older than the storage period is stored as failed
					if(OfflineUtils.isDateOverStoragePeriodLimit(offlineRequest)) {
						try {
							if (offlineRequest.getType().equals(OfflineRequestType.Offline)) {
								requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.Offline);
								offlineRequest.setRequestXml(requestXml);
							} else if (offlineRequest.getType().equals(OfflineRequestType.DeferredAuth)) {
								requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.DeferredAuth);
								offlineRequest.setRequestXml(requestXml);
							} else if (offlineRequest.getType().equals(OfflineRequestType.Conf)) {
								requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.Conf);
								offlineRequest.setRequestXml(requestXml);
							}
						} catch (TransactionException e) {
							e.printStackTrace();
						}
						
						// A request that is too old is forced to close and stored as Failed.
						// OfflineRequestTooOld is added as an error but no result is set, so the
						// response still defaults to APPROVED.
						closeTransaction = true;
						offlineRequest.setDateTime(OfflineUtils.convertPublicDateStringToSdkDateString(registerEntry.getTransactionDetails().getDateTime()));
						offlineRequest.setState(OfflineRequestState.Failed);
						response.addError(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
					}
					
					// Save the offline request in the registry if the server is not available
					registerEntry.setOfflineRequest(offlineRequest);
					// The transaction details are Committed whether or not the transaction is
					// closed.
					registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);
					
					// If it's a close request then close the transaction.
					if(closeTransaction) {
						registerEntry.setTransactionState(TransactionState.Confirmed);
						registerEntry.setCompletionDetails(null);
					} else {
						// Record the fact that the transaction was partially
						// confirmed offline so that the offline confirmed 
						// requests and postauth requests can both be processed later
						registerEntry.setTransactionState(TransactionState.PartiallyConfirmed);
						registerEntry.getCompletionDetails().setType(CompletionDetailsType.Conf);  // This is the request that needs to be committed later
					}
					
					try {
						dbHelper.updateTransactionRegistryEntry(registerEntry);
					} catch (ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
						return response;
					}
					
				} else {
					// With offline processing off, an Empty result returns RETRY_REQUEST at once
					// with any error codes. Nothing is saved and no receipt is added.
					if(onlineResponse.getOnlineResultCode() == OnlineResult.Empty){
						response.add("TRANSACTION_RESULT", "RETRY_REQUEST");
						
						if(onlineResponse.getErrorCodes() != null && !onlineResponse.getErrorCodes().isEmpty()) {
							for(AbstractChipDnaMobileErrorCode errorCode : onlineResponse.getErrorCodes()) {
								response.addError(errorCode.getErrorString());
							}
						}
						
						return response;
					}
					
					if (onlineResponse.getErrorCodes() != null && !onlineResponse.getErrorCodes().isEmpty()) {
						
						// A NotAllowed error is treated as approved.
						String errorString = ChipDnaMobileUtils.getErrorsString(onlineResponse.getErrorCodes());
						if(errorString.contains(TransactionErrorCode.NotAllowed.getErrorString())) {
							onlineResponse.setOnlineResultCode(OnlineResult.Approved);
						}
					}

					// The server's reference replaces the stored one only for approved Offline
					// completions that returned a non-null reference.
					if (onlineResponse.getOnlineResultCode() == OnlineResult.Approved) {
						if(onlineResponse.getCardEaseReference() != null) {
							// After an offline auth, take the CEX reference returned by the server
							if(registerEntry.getCompletionDetails() != null && registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline) {
								registerEntry.getTransactionDetails().setCardEaseReference(onlineResponse.getCardEaseReference());
							}
						}
					}

					// A voice notification takes the CEX reference returned by the server
					if ((registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral)) {
						// For voice referrals the reference is copied whatever the result, so a
						// response without one sets it to null.
						registerEntry.getTransactionDetails().setCardEaseReference(onlineResponse.getCardEaseReference());
					}
					
					// Update the transaction states
					if(closeTransaction && onlineResponse.getOnlineResultCode() == OnlineResult.Approved) {
						registerEntry.setTransactionState(TransactionState.Confirmed);
						registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);
						registerEntry.setCompletionDetails(null);
					} else if(!closeTransaction && onlineResponse.getOnlineResultCode() == OnlineResult.Approved) {
						registerEntry.setTransactionState(TransactionState.PartiallyConfirmed);
					}

					try {
						// A save failure here is logged and reported as an error, but the server's
						// result is still returned.
						dbHelper.updateTransactionRegistryEntry(registerEntry);
					} catch (ChipDnaMobileException e) {
						Timber.w(e);
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
					}
					
					// Any result other than Approved, including one changed from NotAllowed, is
					// reported here as approved or DECLINED accordingly.
					response.add("TRANSACTION_RESULT", onlineResponse.getOnlineResultCode() == OnlineResult.Approved ? "APPROVED" : "DECLINED");
					
					if(onlineResponse.getOnlineResultCode() == OnlineResult.Declined) {
						// Set after the save above, so this call does not persist the Declined
						// result to the database.
						registerEntry.getTransactionDetails().setResult(TransactionResultEnum.Declined);
						
						if(onlineResponse.getErrorCodes() != null && !onlineResponse.getErrorCodes().isEmpty()) {
							for(AbstractChipDnaMobileErrorCode errorCode : onlineResponse.getErrorCodes()) {
								response.addError(errorCode.getErrorString());
							}
						}
					}
				}
			}
		}

		// Branches that never set a result default to APPROVED: the local refund commit, offline
		// queueing and the local close of a partially confirmed entry.
		if(!response.containsKey("TRANSACTION_RESULT")) {
			response.add("TRANSACTION_RESULT", "APPROVED");
		}
		
		if(response.containsKey("TRANSACTION_RESULT") && "APPROVED".equalsIgnoreCase(response.getValue("TRANSACTION_RESULT"))) {

			// Receipts are built only for approved results, from the entry's transaction details
			// as they stand after the updates above; true selects the merchant copy and false the
			// customer copy.
			ReceiptData receiptData = ReceiptData.getReceiptData(registerEntry.getTransactionDetails());
			response.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
			response.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
			response.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
		}
		
		return response;
	}

    /*
     * Voids a recorded card transaction and terminates a transaction in progress on a payment device.
     * voidTransaction claims the shared ChipDnaMobileStatus state under its lock, runs configuration
     * and register-entry checks, holds the offline manager's lock on the user reference while
     * doVoidTransaction runs, and always sets the state back to Idle in a finally block.
     * doVoidTransaction either deletes a queued offline request or builds and sends a void or
     * voice-notification XML request, queues it offline when no response comes back, then writes the
     * updated register entry to the database. terminateTransaction stops a running Tap To Mobile
     * transaction first, otherwise the connected pinpad's. Every outcome comes back in a Parameters
     * object holding TRANSACTION_RESULT or RESULT plus error strings, rather than as a thrown
     * exception.
     */
    /**
     *  An implementation of ChipDnaMobile which allows card payments to be taken.
     */
    /**
     * Voids the register entry found by the USER_REFERENCE parameter. Each failed check returns
     * early with TRANSACTION_RESULT DECLINED and a single error. Any unexpected exception instead
     * yields RESULT False with UnexpectedChipDnaError. For example, a second call made while the
     * first is still running finds a non-Idle state and is declined with
     * AnotherOperationBeingProcessed.
     */
    @Override
    public Parameters voidTransaction(Parameters parameters) {
        Parameters returnParameters = new Parameters();

        // A null input is treated as empty, so it reaches the USER_REFERENCE check and is declined
        // with UserReferenceMissing instead of throwing.
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("voidTransaction: %s", parameters.getLoggableString());

        // only allow one active transaction
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            // Reading and setting the state inside one synchronized block makes the claim atomic,
            // so two concurrent voids cannot both see Idle.
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                // This return sits outside the try, so the finally that resets the state to Idle
                // does not run; this call never claimed the state and must not release another
                // operation's claim.
                return returnParameters;
            }

            // From here on the state belongs to this call, and the outer finally puts it back to
            // Idle on every path, including exceptions.
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            // in "Register Required" mode a void is refused while an Api Key is set
            if (properties.getRegisterRequired()) {
                if ((properties.getApiKey() != null) && (properties.getApiKey().length() > 0)) {
                    returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                    returnParameters.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                    return returnParameters;
                }
            }

            // check the TMS config for validity
            try {
                // Runs before the application identifier check, so a TMS configuration error is
                // the one reported when both are wrong.
                performTmsChecks();
            } catch (ConfigurationException ce) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(ce.getConfigurationErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // A missing key, a null value and an empty string are all declined the same way.
            if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null || parameters.getValue("USER_REFERENCE").length() < 1) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            String userRef = parameters.getValue("USER_REFERENCE");
            DatabaseHelper databaseHelper = DatabaseHelper.fetch();

            TransactionRegisterEntry transactionRegisterEntry;
            try {
                // A lookup failure is reported with the exception's own error code, while a null
                // result is handled separately below as TransactionNotFound.
                transactionRegisterEntry = databaseHelper.getTransactionRegisterEntryByUserReference(userRef);
            } catch (ChipDnaMobileException e) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            if (transactionRegisterEntry == null) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // if the transaction type is Account Verification then attempting to void it will be caught here
            if (transactionRegisterEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.VoidAccountVerificationNotAllowed.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // Entries without transaction details skip this check and continue; doVoidTransaction
            // then treats them as having no reference to void online.
            if (transactionRegisterEntry.getTransactionDetails() != null) {
                if (transactionRegisterEntry.getTransactionDetails().getDelayedOnlineProcessing()) {
                    returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                    returnParameters.addError(TransactionErrorCode.VoidDelayOnlineProcessingNotAllowed.getErrorString());
                    Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                    return returnParameters;
                }
            }

            // Stops a second void of the same entry, because an approved void sets the entry state
            // to Voided.
            if (transactionRegisterEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // do not allow void transaction if a refund is already linked to this transaction
            if (!transactionRegisterEntry.getLinkedRefundRefs().isEmpty()) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionAlreadyRefunded.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            try {
                Timber.i("[Void] Pre-Acquire lock for [" + userRef + "]");
                // The lock is taken only after every validation passes, and the inner finally
                // releases it even if doVoidTransaction throws, before the outer catch and finally
                // run.
                offlineManager.setLockedUserReference(userRef);
                Timber.i("[Void] Post-Acquire lock for [" + userRef + "]");

                // The returned object replaces returnParameters entirely, so nothing added earlier
                // survives.
                returnParameters = doVoidTransaction(transactionRegisterEntry, databaseHelper);
                return returnParameters;
            } finally {
                Timber.i("[Void] Pre-Release lock for [" + userRef + "]");
                offlineManager.clearLockedUserReference(userRef);
                Timber.i("[Void] Post-Release lock for [" + userRef + "]");
            }
        }
        catch(Exception e){
            // A fresh Parameters discards any partial output, so the caller sees only RESULT False
            // and the generic error, with no TRANSACTION_RESULT.
            returnParameters = new Parameters();
            returnParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            returnParameters.add("RESULT", "False");
            Timber.w(e, "voidTransaction response: %s", returnParameters.getLoggableString());
            return returnParameters;
        }
        finally{
            // Runs after every return inside the try, including the early declines, releasing the
            // claim made above.
            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

    /**
     * Performs the entry stage validation and executes the void request.
     * @param entry The transaction to void.
     * @param databaseHelper A reference to the active DatabaseHelper object to use.
     * @return The result of the void processing.
     */
    private Parameters doVoidTransaction(final TransactionRegisterEntry entry, final DatabaseHelper databaseHelper) {
        Parameters returnParameters = new Parameters();

        // without a CardEase reference no void request is sent; only a queued offline request is removed
        if (entry.getTransactionDetails() == null || entry.getTransactionDetails().getCardEaseReference() == null || entry.getTransactionDetails().getCardEaseReference().length() <= 0) {

            // Deleting a still-queued request cancels the transaction without contacting the
            // server; if the entry has neither a reference nor an offline request, nothing is sent
            // and the void falls through to APPROVED.
            if (entry.getOfflineRequest() != null) {

                // If the OfflineRequest is still in the Offline Data Queue delete it now.
                try {
                    databaseHelper.deleteOfflineRequest(entry.getOfflineRequest());
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to removed offline auto confirmed transaction from queue");
                    returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                    returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return returnParameters;
                }

                // Cleared on the entry so the register update below no longer refers to the
                // deleted queue row.
                entry.setOfflineRequest(null);
            }
        }
        else{
            CardEaseXML xmlHelper = new CardEaseXML(properties);

            // decline the void if the original transaction was declined
            if (entry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Declined && entry.getTransactionDetails().getState() != TransactionStateEnum.UnCommittedVoid) {
                // Reached for an entry recorded as Declined, unless its details are in the
                // UnCommittedVoid state, which is allowed to go on and send a request.
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
                Timber.i("doVoidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // These stay null for entries without completion details, and only the unconfirmed,
            // non-voice-referral request uses them.
            List<ICCTag> iccTags = null;
            List<ExtendedProperty> extendedProperties = null;
            String encryptedData = null;
            if (entry.getCompletionDetails()!= null) {
                iccTags = entry.getCompletionDetails().getIccTags();
                extendedProperties = entry.getCompletionDetails().getExtendedProperties();
                encryptedData = entry.getCompletionDetails().getEncryptedTrack2();
            }

            String xml = null;

            try {
                // A confirmed transaction is voided by reference and transaction id alone; an
                // unconfirmed one also carries the completion ICC tags, extended properties and
                // encrypted track data, or is sent as a Declined voice notification when it was
                // completed by voice referral.
                if (entry.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed) {
                    xml = xmlHelper.generateVoidRequestXML(entry.getTransactionDetails().getCardEaseReference(), entry.getTransactionDetails().getTransactionId(), null, null, null, getPaymentType(entry));
                }
                else {
                    if (entry.getCompletionDetails() != null && entry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                        xml = xmlHelper.generateVoiceNotificationRequestXML(entry.getUserRef(), entry.getTransactionDetails().getCardEaseReference(), entry.getTransactionDetails().getAuthCode(), VoiceReferralResult.Declined, entry.getCompletionDetails().getExtendedProperties(), true);
                    } else {
                        xml = xmlHelper.generateVoidRequestXML(entry.getTransactionDetails().getCardEaseReference(), entry.getTransactionDetails().getTransactionId(), iccTags, extendedProperties, encryptedData, getPaymentType(entry));
                    }
                }
            }
            catch (CardEaseXMLRequestException e) {
                e.printStackTrace();
            }

            // Covers a request that could not be generated, since a CardEaseXMLRequestException
            // above leaves xml null.
            if (xml == null) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                return returnParameters;
            }

            // Only Declined, Empty and Approved are handled below; any other result code leaves
            // TRANSACTION_RESULT unset, so it becomes APPROVED further down.
            AuthResponse response = xmlHelper.performRequest(xml, getPaymentType(entry));

            // return the error descriptions unless no response was received
            if (response.getOnlineResultCode() != OnlineResult.Empty)
                 returnParameters = ChipDnaMobileUtils.addErrorDescriptionParameter(returnParameters, response.getErrorCodes());

            if (response.getOnlineResultCode() == OnlineResult.Declined) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
                        returnParameters.addError(errorCode.getErrorString());
                    }
                }
            } else if (response.getOnlineResultCode() == OnlineResult.Empty) {
                // With no response, an unconfirmed transaction is queued for later sending when
                // offline processing is supported; a confirmed one, or any transaction when
                // offline processing is off, returns RETRY_REQUEST with the response's errors.
                if (properties.isOfflineProcessingSupported() && entry.getTransactionState() != TransactionRegisterEntry.TransactionState.Confirmed) {

                    // The queued entry stores the exact XML already built, the current server URL
                    // and timeout, and links back to the register entry by identifier and user
                    // reference.
                    OfflineQueueEntry offlineRequest = new OfflineQueueEntry();
                    offlineRequest.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                    offlineRequest.setRequestXml(xml);
                    offlineRequest.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                    offlineRequest.setServerUrl(properties.getServerUrl());
                    offlineRequest.setTimeout(properties.getServerTimeout());
                    offlineRequest.setRegisterId(entry.getIdentifier());
                    offlineRequest.setUserRef(entry.getUserRef());
                    offlineRequest.setType(OfflineRequest.OfflineRequestType.Void);

                    try {
                        offlineRequest = databaseHelper.addOfflineQueueEntry(offlineRequest);
                        // The stored entry returned by the database is kept, and
                        // TRANSACTION_RESULT stays unset, so the void is reported APPROVED and the
                        // entry marked Voided while the request waits in the queue.
                        entry.setOfflineRequest(offlineRequest);
                    } catch (ChipDnaMobileException e) {
                        e.printStackTrace();
                        returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                        returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                        return returnParameters;
                    }

                } else {
                    returnParameters.add("TRANSACTION_RESULT", "RETRY_REQUEST");
                    if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                        for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
                            returnParameters.addError(errorCode.getErrorString());
                        }
                    }
                }
            } else if (response.getOnlineResultCode() == OnlineResult.Approved) {
                // After an approved void, any pending offline request for this transaction is
                // removed; a failed delete is only logged and does not change the APPROVED result.
                if (entry.getOfflineRequest() != null) {
                    try {
                        databaseHelper.deleteOfflineRequest(entry.getOfflineRequest());
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e, "Failed to remove confirm request from the offline queue. Error: %s", e.getChipDnaMobileErrorCode().getErrorString());
                    }

                    entry.setOfflineRequest(null);
                }
            }
        }

        // if we did not set the transaction result in one of the above blocks then set it to APPROVED
        if (!returnParameters.containsKey("TRANSACTION_RESULT"))
            returnParameters.add("TRANSACTION_RESULT", "APPROVED");

        // update the register entry with the result
        // this void transaction has been approved and so is now in the Voided state
        if ("APPROVED".equalsIgnoreCase(returnParameters.getValue("TRANSACTION_RESULT"))) {
            // The details, when present, and the register entry are marked Declined as well as Void
            // or Voided, and completion details are dropped, so a later void of the same entry stops
            // at the TransactionAlreadyVoided check.
            if (entry.getTransactionDetails() != null) {
                entry.getTransactionDetails().setState(TransactionStateEnum.Void);
                entry.getTransactionDetails().setResult(TransactionResultEnum.Declined);
            }
            entry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided);
            entry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
            entry.setCompletionDetails(null);

            // only add the receipt text here if the transaction result was APPROVED and details exist
            if (entry.getTransactionDetails() != null) {
                ReceiptData receiptData = ReceiptData.getReceiptData(entry.getTransactionDetails());
                // Receipts are built from the details after their state was set to Void; true asks for
                // the merchant copy and false for the customer copy.
                returnParameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
                returnParameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
                returnParameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
            }
        }

        try {
            // The entry is written back on every path that gets this far, so a newly queued
            // offline request or a removed one is saved even when the void was declined or must be
            // retried.
            databaseHelper.updateTransactionRegistryEntry(entry);
        } catch (ChipDnaMobileException e) {
            e.printStackTrace();
            // A save failure adds an error but keeps the TRANSACTION_RESULT already set, so the
            // caller can receive APPROVED together with this error.
            returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
            return returnParameters;
        }

        Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
        return returnParameters;
    }

    /**
     * Stops whichever device has a transaction running and reports RESULT True or False; unlike
     * voidTransaction it never reads or changes the shared status state. For example, an idle Tap
     * To Mobile with a disconnected pinpad returns InvalidState, while the same pinpad with no Tap
     * To Mobile returns PinPadNotConnected.
     */
    @Override
    public Parameters terminateTransaction(Parameters parameters) {
        Parameters returnParameters;

        try {
            if (parameters == null) {
                parameters = new Parameters();
            }

            Timber.i("terminateTransaction: %s", parameters.getLoggableString());

            // terminate the Tap To Mobile transaction if one is being processed
            if (tapToMobile != null) {
                // Tap To Mobile takes priority even when a pinpad is also connected.
                if (tapToMobile.isTransactionInProgress()) {
                    try {
                        tapToMobile.terminateTransaction();
                        returnParameters = new Parameters();
                        returnParameters.add("RESULT", "True");
                        Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                        return returnParameters;
                    } catch (PaymentDeviceException e) {
                        returnParameters = new Parameters();
                        returnParameters.add("RESULT", "False");
                        returnParameters.addError(e.getPaymentDeviceErrorCode().getErrorString());
                        Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                        return returnParameters;
                    }
                } else if (pinpad == null || !pinpad.isConnected()) {
                    returnParameters = new Parameters();
                    returnParameters.add("RESULT", "False");
                    returnParameters.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
                    Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                    return returnParameters;
                }
            }

            // if the pinpad is configured terminate its current transaction
            if (pinpad != null && pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "False");
                returnParameters.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            } else if (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "False");
                returnParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            try {
                // Reached only with a pinpad that is not null and has status
                // DeviceStatusConnected.
                pinpad.cancelTransaction();
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "True");
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            } catch (PaymentDeviceException e) {
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "False");
                returnParameters.addError(e.getPaymentDeviceErrorCode().getErrorString());
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }
        }
        catch(Exception e){
            // Catches runtime failures from either device path and returns RESULT False with the
            // generic error.
            returnParameters = new Parameters();
            returnParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            returnParameters.add("RESULT", "False");
            Timber.w(e, "terminateTransaction response: %s", returnParameters.getLoggableString());
            return returnParameters;
        }
    }

    /*
     * Retries or deletes a failed offline request, found by its user reference, and sets or clears the
     * pin pad's idle text. Retry and delete use the same guard. The global status must be Idle, and
     * the static busy flag is checked under the static lock before the status moves to
     * ProcessingTransaction. A finally block puts the status back to Idle. Both methods then run the
     * TMS checks, require an application identifier and a USER_REFERENCE, load the register entry from
     * the database and act only when its offline request is in the Failed state. Retry resends the
     * stored request XML and updates the queue and register from the online result, and
     * processOfflineRequest simply delegates to it.
     */
    /**
     * Retry a failed offline request.
     *
     * @param requestParameters Unsolicited Request parameters
     * @return Unsolicited Request response parameters
     */
    @Override
    public synchronized Parameters retryFailedOfflineRequest(Parameters requestParameters){
        Parameters response = new Parameters();
        ReceiptData receiptData;
        RequestResponse cexResponse;
        OfflineQueueEntry requestEntry = null;
        TransactionRegisterEntry registerEntry;
        String userRef;

        // A null argument becomes an empty set, so the checks below report a missing
        // USER_REFERENCE instead of throwing.
        if (requestParameters == null) requestParameters = new Parameters();

        Timber.i( "retryFailedOfflineRequest: %s", requestParameters.getLoggableString());

        // This check runs outside the try, so returning here leaves the global status as it was;
        // only the finally block below resets it.
        if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
            response.add("TRANSACTION_RESULT", "False");
            response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        }
        // Checking the busy flag and setting the status under the shared static lock means only
        // one thread at a time can reach this point. Once the status is ProcessingTransaction, the
        // Idle checks in the other operations fail until the finally block runs.
        synchronized (failedTransactionRequestLock) {
            if (processingFailedTransaction) {
                response.add("TRANSACTION_RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        // Every return inside this try, early declines included, passes through the finally that
        // restores Idle. Any unexpected exception discards the partly built response and returns
        // only UnexpectedChipDnaError with RESULT False.
        try {
            try {
                // A ConfigurationException from the TMS checks becomes a DECLINED result carrying
                // that exception's error code.
                performTmsChecks();
            }catch (ConfigurationException e) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(e.getConfigurationErrorCode().getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // A null or zero-length application identifier declines the call before the database
            // is touched.
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError( ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // The reference must be present, non-null and non-empty, so a value of "" fails the
            // length check and returns UserReferenceMissing.
            if (!requestParameters.containsKey("USER_REFERENCE")
                    || requestParameters.getValue("USER_REFERENCE") == null
                    || requestParameters.getValue("USER_REFERENCE").length() < 1) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            userRef = requestParameters.getValue("USER_REFERENCE");

            DatabaseHelper dbHelper = DatabaseHelper.fetch();

            //Get the TransactionRegisterEntry by user reference
            try {
                // A database failure during the lookup is reported as DECLINED with the database's
                // own error code.
                registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(userRef);
            }catch (ChipDnaMobileException e) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // Only an entry whose attached offline request is in the Failed state can be retried.
            // A missing entry, an entry with no request, or a request in any other state all
            // report TransactionNotFound.
            if (registerEntry == null || registerEntry.getOfflineRequest() == null
                    || registerEntry.getOfflineRequest().getState() != OfflineQueueEntry.OfflineRequestState.Failed ) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            // The reference is echoed back only from here on, so the earlier declines never carry
            // USER_REFERENCE.
            response.add("USER_REFERENCE", userRef);

            requestEntry = registerEntry.getOfflineRequest();
            //try the request xml again and update the request entry based on response
            CardEaseXML cardEaseXML = new CardEaseXML(properties);
            // The stored request XML is sent again unchanged, and the online result code of the
            // reply chooses the branch below. A code outside both groups leaves TRANSACTION_RESULT
            // unset, with only USER_REFERENCE in the response.
            cexResponse = cardEaseXML.performRequest(requestEntry.getRequestXml());

            // Empty, Declined and VoiceReferralRequired all count as a decline. The request stays
            // queued, and only its error list and last attempt time change.
            if (cexResponse.getOnlineResultCode() == OnlineResult.Empty
                    || cexResponse.getOnlineResultCode() == OnlineResult.Declined
                    || cexResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                //attach error codes and record the attempt time
                if (cexResponse.getErrorCodes() != null && !cexResponse.getErrorCodes().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode errorCode : cexResponse.getErrorCodes()){
                        // A RegistrationRequired error sets the register-required flag and saves
                        // the properties. A failed save is only logged, and every code is still
                        // added to the response.
                        if (errorCode.getErrorString().equalsIgnoreCase(TransactionErrorCode.RegistrationRequired.getErrorString())){
                            properties.setRegisterRequired(true);
                            try {
                                properties.save();
                            } catch (ChipDnaMobileException e) {
                                Timber.w(e, "Failed to save properties to database");
                            }
                        }
                        response.addError(errorCode.getErrorString());
                    }
                }

                // The same error strings are stored on the queue entry together with the current
                // time in the SDK date format, so the entry records the outcome of its latest
                // attempt.
                List<String> errorCodes = new ArrayList<>();

                for (AbstractChipDnaMobileErrorCode code: cexResponse.getErrorCodes()) {
                    errorCodes.add(code.getErrorString());
                }

                requestEntry.setErrorCodes(errorCodes);
                requestEntry.setLastAttemptDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));

                try {
                    // If the queue entry cannot be updated, an error is added, but the result
                    // stays DECLINED.
                    dbHelper.updateOfflineQueueEntry(requestEntry);
                } catch (ChipDnaMobileException e) {
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }

            } else if (cexResponse.getOnlineResultCode() == OnlineResult.Approved
                    || cexResponse.getOnlineResultCode() == OnlineResult.PartialApproval){
                //handle removal
                try {
                    // On approval or partial approval the queued request is deleted. A failed
                    // delete only adds an error, and the result still ends as APPROVED.
                    dbHelper.deleteOfflineRequest(requestEntry);
                } catch (ChipDnaMobileException e) {
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }

                // For Offline and DeferredAuth requests, the new CardEase reference is stored in
                // the transaction details when they exist. Otherwise it is returned to the caller
                // as CARD_EASE_REFERENCE.
                if (requestEntry.getType() == OfflineRequest.OfflineRequestType.Offline
                        || requestEntry.getType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
                    if (registerEntry.getTransactionDetails() != null) {
                        registerEntry.getTransactionDetails().setCardEaseReference(cexResponse.getCardEaseReference());
                    } else {
                        response.add("CARD_EASE_REFERENCE", cexResponse.getCardEaseReference());
                    }
                }

                // When a post-commit close is required, the register entry is given a new queue
                // entry generated from this reply and is not marked complete. Otherwise the
                // request is detached and the entry is marked RequestProcessed with the current
                // time.
                if (registerEntry.isPostCommitCloseRequired()) {
                    OfflineQueueEntry postCloseRequest = offlineManager.generateCloseConfirmation(registerEntry, requestEntry, cexResponse);
                    registerEntry.setOfflineRequest(postCloseRequest);
                } else {
                    registerEntry.setOfflineRequest(null);
                    registerEntry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestProcessed);
                    registerEntry.setCompletionStateDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                }

                try {
                    // A failure to persist the register entry is only printed, and the response is
                    // unaffected.
                    dbHelper.updateTransactionRegistryEntry(registerEntry);
                } catch (ChipDnaMobileException e) {
                    e.printStackTrace();
                }

                //add receipt data when the transaction details are known
                if (registerEntry.getTransactionDetails() != null) {
                    // The receipt is built from the stored transaction details: serialized receipt
                    // fields, plus preformatted merchant text (true) and customer text (false).
                    receiptData = ReceiptData.getReceiptData(registerEntry.getTransactionDetails());
                    response.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
                    response.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
                    response.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
                }
                response.add("TRANSACTION_RESULT", "APPROVED");
            }

            Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "retryFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        } finally {
            // Runs for every exit from the try, returning the status to Idle.
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
        }
        return response;
    }

    /**
     * Delete a failed offline request.
     *
     * @param requestParameters Unsolicited Request parameters
     * @return Unsolicited Request response parameters
     */
    @Override
    public synchronized Parameters deleteFailedOfflineRequest(Parameters requestParameters){
        Parameters response = new Parameters();
        OfflineQueueEntry requestEntry;
        String userRef;
        TransactionRegisterEntry registerEntry;

        // As in retry, a null argument becomes empty, so the later checks report
        // UserReferenceMissing.
        if (requestParameters == null) requestParameters = new Parameters();

        Timber.i( "deleteFailedOfflineRequest: %s", requestParameters.getLoggableString());
        
        // Failures in this method report under RESULT.
        if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        }
        // This is the same lock, flag and status change as in retry, so a retry and a delete
        // cannot overlap.
        synchronized (failedTransactionRequestLock) {
            if (processingFailedTransaction) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }
        // Every return inside this try passes through the finally that restores Idle. An
        // unexpected exception replaces the response with UnexpectedChipDnaError and RESULT False.
        try {
            try {
                performTmsChecks();
            } catch (ConfigurationException e) {
                response.add("RESULT", "False");
                response.addError(e.getConfigurationErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            if (!requestParameters.containsKey("USER_REFERENCE")
                    || requestParameters.getValue("USER_REFERENCE") == null
                    || requestParameters.getValue("USER_REFERENCE").length() < 1) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            userRef = requestParameters.getValue("USER_REFERENCE");

            //get tx entry
            DatabaseHelper dbHelper = DatabaseHelper.fetch();
            //Get the TransactionRegisterEntry by user reference
            try {
                registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(userRef);
            }catch (ChipDnaMobileException e) {
                response.add("RESULT", "False");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // Only a request in the Failed state can be deleted. Any other case reports
            // TransactionNotFound.
            if (registerEntry == null || registerEntry.getOfflineRequest() == null
                    || registerEntry.getOfflineRequest().getState() != OfflineQueueEntry.OfflineRequestState.Failed) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            requestEntry = registerEntry.getOfflineRequest();
            //delete the request
            try {
                // RESULT True is added as soon as the queue delete succeeds. If the register
                // update below then fails, the response holds True and an error together.
                dbHelper.deleteOfflineRequest(requestEntry);
                response.add("RESULT", "True");
            }catch (ChipDnaMobileException e) {
                e.printStackTrace();
                response.add("RESULT", "False");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            //mark the register entry as deleted
            try {
                // The register entry is detached from its request and marked RequestDeleted with
                // the current time, which keeps its history after the queued request is gone.
                registerEntry.setOfflineRequest(null);
                registerEntry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestDeleted);
                registerEntry.setCompletionStateDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));

                dbHelper.updateTransactionRegistryEntry(registerEntry);
            }catch (ChipDnaMobileException e) {
                e.printStackTrace();
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "deleteFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        } finally {
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
        }
        return response;
    }

    /**
     * Retry the failed offline request named in the parameters.
     *
     *   @param requestParameters Unsolicited Request parameters
     *   @return Unsolicited Request response parameters
     */
    @Override
    public Parameters processOfflineRequest(Parameters requestParameters){

        // This method adds no checks of its own, so its result is always exactly what
        // retryFailedOfflineRequest returns. It is not synchronized, but the method it calls is.
        if (requestParameters == null) requestParameters = new Parameters();
        Timber.i( "processOfflineRequest: %s", requestParameters.getLoggableString());

        return retryFailedOfflineRequest(requestParameters);
    }

    /**
     * Set the default display message.
     *
     *   @param requestParameters Unsolicited Request parameters
     *   @return Unsolicited Request response parameters
     */
    @Override
    public Parameters setIdleMessage(Parameters requestParameters){
        String message;
        Parameters response = new Parameters();
        // -1 is the value used when DISPLAY_TIME is absent, and it is passed to displayText
        // unchanged.
        int displayTime = -1;

        // Unlike retry and delete, this method only requires Idle and never changes the global
        // status. Any unexpected exception yields UnexpectedChipDnaError with RESULT False.
        try {
            if (requestParameters == null) requestParameters = new Parameters();

            Timber.i( "setIdleMessage: %s", requestParameters.getLoggableString());

            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            // The pin pad must both exist and report itself connected before any text is sent.
            if (pinpad == null || !pinpad.isConnected()) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            // The message must be present and non-null. An empty string passes and is shown as is.
            if (!requestParameters.containsKey("IDLE_MESSAGE") || requestParameters.getValue("IDLE_MESSAGE") == null ) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTextMissing.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }
            message = requestParameters.getValue("IDLE_MESSAGE");

            // A key that is present with a non-numeric or null value makes parseInt throw, which
            // is reported as DisplayTimeInvalid.
            if(requestParameters.containsKey("DISPLAY_TIME")){
                try {
                    displayTime = Integer.parseInt(requestParameters.getValue("DISPLAY_TIME"));
                }catch (NumberFormatException e){
                    response.add("RESULT", "False");
                    response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());
                    Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                    return response;
                }
            }

            // Only the upper bound is enforced. For example, 2147484 is rejected, while 0 or -5
            // pass through to the pin pad.
            if (displayTime > 2147483) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            try {
                // The literal CLEAR_MESSAGE, in any letter case, clears the display instead of
                // showing text, and the display time is then ignored.
                if ("CLEAR_MESSAGE".equalsIgnoreCase(message)) {
                    pinpad.clearText();
                } else {
                    pinpad.displayMessage(message, displayTime);
                }
            } catch (PaymentDeviceException e) {
                response.add("RESULT", "False");
                response.addError(e.getPaymentDeviceErrorCode().getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            response.add("RESULT", "True");
            Timber.i( "setIdleMessage response: %s", response.getLoggableString());
            return response;
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "setIdleMessage response: %s", response.getLoggableString());
            return response;
        }
    }

    /*
     * Delivers receipts and disconnects the pin pad for a standard device, and keeps the listener sets
     * that publish asynchronous results. processReceipt checks a request on the caller's thread and
     * looks up the stored transaction by user reference. It then starts one background thread for each
     * requested channel (SMS, email, print) and returns at once. The SMS and email threads each open a
     * new POST connection from getReceiptConnection and write an XML request; the print thread drives
     * the connected pin pad under the shared ChipDnaMobileStatus state. Each worker reports its own
     * outcome through notifyProcessReceiptFinishedListener, so one request can produce up to three
     * separate notifications in no fixed order.
     */
    /**
     * The ChipDnaStandardDevice class provides the implementation for a Standard Device. It contains methods for connecting
     * to and configuring paired PinPads, as well as processing receipts
     */
    /**
     * RESULT "True" only means every check passed and the requested jobs were started; the
     * delivery outcome arrives later through the process-receipt listener. Checks run in a fixed
     * order and only the first failure is reported. For example, SMS_RECEIPT "true" with the SMS
     * source set to Device and no RECEIPT_TEXT gives ReceiptSourceSMSNotSupported, not
     * ReceiptTextMissing. The method is synchronized, so concurrent calls are checked one at a
     * time, though their worker threads may overlap.
     */
    @Override
    public synchronized Parameters processReceipt(Parameters requestParameters) {
        Parameters response = new Parameters();
        try {
            if (requestParameters == null) {
                // A null request is treated as empty; with an application id configured it then
                // stops at SourceNameMissing instead of throwing.
                requestParameters = new Parameters();
            }
            Timber.i("processReceipt: %s", requestParameters.getLoggableString());
            // The application identifier is checked before anything else, and a null or empty
            // value fails the same way.
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //SMS receipt requested but the configured SMS receipt source does not support it
            ReceiptSourceEnum receiptSourceSms = properties.getReceiptSourceSms();
            // Only the Neither and Device sources reject SMS. The flag is compared with
            // equalsIgnoreCase, so "TRUE" and "true" both count, while a missing value compares as
            // false.
            if ((receiptSourceSms == ReceiptSourceEnum.Neither || receiptSourceSms == ReceiptSourceEnum.Device) &&
                    "True".equalsIgnoreCase(requestParameters.getValue("SMS_RECEIPT"))) {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.ReceiptSourceSMSNotSupported.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //Email receipt requested but the configured email receipt source does not support it
            ReceiptSourceEnum receiptSourceEmail = properties.getReceiptSourceEmail();
            // Same rule as for SMS, applied to the email receipt source and the EMAIL_RECEIPT
            // flag.
            if ((receiptSourceEmail == ReceiptSourceEnum.Neither || receiptSourceEmail == ReceiptSourceEnum.Device) &&
                    "True".equalsIgnoreCase(requestParameters.getValue("EMAIL_RECEIPT"))) {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.ReceiptSourceEmailNotSupported.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //Source name not supplied
            if (!requestParameters.containsKey("RECEIPT_SOURCE_NAME") || requestParameters.getValue("RECEIPT_SOURCE_NAME") == null || requestParameters.getValue("RECEIPT_SOURCE_NAME").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.SourceNameMissing.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //Receipt text not supplied
            if (!requestParameters.containsKey("RECEIPT_TEXT") || requestParameters.getValue("RECEIPT_TEXT") == null || requestParameters.getValue("RECEIPT_TEXT").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.ReceiptTextMissing.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //User reference not supplied
            if (!requestParameters.containsKey("USER_REFERENCE") || requestParameters.getValue("USER_REFERENCE") == null || requestParameters.getValue("USER_REFERENCE").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            // Email fields are checked only when EMAIL_RECEIPT is true, so they are ignored
            // otherwise. The address is checked for presence before format, so an empty value
            // gives EmailAddressMissing rather than InvalidEmailAddress.
            if ("True".equalsIgnoreCase(requestParameters.getValue("EMAIL_RECEIPT"))) {

                //Needed only if email receipt requested but either email address not supplied or email address is
                //invalid
                if (!requestParameters.containsKey("EMAIL_ADDRESS") || requestParameters.getValue("EMAIL_ADDRESS") == null || requestParameters.getValue("EMAIL_ADDRESS").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.EmailAddressMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                } else if (!ChipDnaMobileUtils.isValidEmailAddress(requestParameters.getValue("EMAIL_ADDRESS"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidEmailAddress.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }

                //Needed only if email receipt required
                if (!requestParameters.containsKey("RECEIPT_SOURCE_EMAIL") || requestParameters.getValue("RECEIPT_SOURCE_EMAIL") == null || requestParameters.getValue("RECEIPT_SOURCE_EMAIL").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.SourceEmailMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }

                //Receipt email subject not supplied
                if (!requestParameters.containsKey("RECEIPT_EMAIL_SUBJECT") || requestParameters.getValue("RECEIPT_EMAIL_SUBJECT") == null || requestParameters.getValue("RECEIPT_EMAIL_SUBJECT").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.ReceiptSubjectMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }
            }

            // SMS needs a phone number that passes ChipDnaMobileUtils.isValidPhoneNumber; unlike
            // email, no sender address is needed.
            if ("True".equalsIgnoreCase(requestParameters.getValue("SMS_RECEIPT"))) {
                //Needed only if sms receipt requested but either phone number not supplied or phone number is
                //invalid
                if (!requestParameters.containsKey("PHONE_NUMBER") || requestParameters.getValue("PHONE_NUMBER") == null || requestParameters.getValue("PHONE_NUMBER").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.PhoneNumberMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                } else if (!ChipDnaMobileUtils.isValidPhoneNumber(requestParameters.getValue("PHONE_NUMBER"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidPhoneNumber.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }
            }

            //Needed only if print receipt requested and PinPad is not connected
            if ("True".equalsIgnoreCase(requestParameters.getValue("PRINT_RECEIPT")) && (pinpad == null || pinpad.getDeviceStatus().getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            // The transaction must exist in the local register. A lookup exception reports the
            // exception's own error code, and no match reports TransactionNotFound.
            DatabaseHelper dbHelper = DatabaseHelper.fetch();
            TransactionRegisterEntry transRegisterEntry;
            try {
                transRegisterEntry = dbHelper.getTransactionRegisterEntryByUserReference(requestParameters.getValue("USER_REFERENCE"));
            } catch (ChipDnaMobileException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            if (transRegisterEntry == null) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //All validation passed - send receipt data

            String receiptText = requestParameters.getValue("RECEIPT_TEXT");
            // May be null when no SMS was requested; it is used only on the SMS path, which has
            // already checked it.
            String toPhoneNumber = requestParameters.getValue("PHONE_NUMBER");
            String fromName = requestParameters.getValue("RECEIPT_SOURCE_NAME");
            // The stored transaction's reference ties each SMS or email request to the original
            // transaction.
            String transCardEaseRef = transRegisterEntry.getTransactionDetails().getCardEaseReference();

            // Each channel starts its own thread and this method does not wait for them, so an
            // exception inside a worker never reaches the catch below.
            if ("True".equalsIgnoreCase(requestParameters.getValue("SMS_RECEIPT"))) {
                sendSmsData(receiptText, toPhoneNumber, fromName, transCardEaseRef);
            }
            if ("True".equalsIgnoreCase(requestParameters.getValue("EMAIL_RECEIPT"))) {
                String emailSubject = requestParameters.getValue("RECEIPT_EMAIL_SUBJECT");
                String fromEmailAddress = requestParameters.getValue("RECEIPT_SOURCE_EMAIL");
                String toEmailAddress = requestParameters.getValue("EMAIL_ADDRESS");
                sendEmailData(emailSubject, receiptText, toEmailAddress, fromEmailAddress, fromName, transCardEaseRef);

            }
            // Printing starts last and runs alongside any SMS or email worker already started.
            if ("True".equalsIgnoreCase(requestParameters.getValue("PRINT_RECEIPT"))) {
                printReceipt(receiptText);
            }

            response.add("RESULT", "True");
            Timber.i("processReceipt response: %s", response.getLoggableString());
            return response;
        } catch (Exception ex) {
            // Any unexpected exception discards the partial response and replaces it with a single
            // UnexpectedChipDnaError and RESULT "False".
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "processReceipt response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * Sends an email receipt on a new thread and reports EMAIL_RECEIPT_RESULT through the
     * process-receipt listener. Because of the finally block, each call produces exactly one
     * notification, including early returns after connection or I/O failures.
     */
    private void sendEmailData(final String subject, final String text, final String toEmailAddress, final String fromEmailAddress, final String fromName, final String transactionCardEaseReference) {

        new Thread() {
            @Override
            public void run() {
                Parameters processReceiptParameters = new Parameters();
                HttpsURLConnection connResponse = null;

                try {
                    try {
                        //Get connection to TMS
                        connResponse = getReceiptConnection();
                    } catch (ChipDnaMobileException ex) {
                        // The connection error code is reported as given; the return still runs
                        // the finally block that notifies.
                        processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                        return;
                    }

                    // Getting the output stream opens the connection, so connection failures
                    // surface here as an IOException.
                    OutputStream os = connResponse.getOutputStream();

                    XMLWriter xmlWriter = new XMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    // Writes the request body with the terminal credentials and the transaction
                    // reference; reading the response code next completes the exchange.
                    generateEmailRequestXml(xmlWriter, properties.getCardEaseTerminalId(), properties.getCardEaseTransactionKey(), properties.getApplicationIdentifier(), toEmailAddress, subject, text, fromEmailAddress, fromName, transactionCardEaseReference);

                    //Check the response code
                    int responseCode = connResponse.getResponseCode();

                    // Only status 200 counts as success; for example, 201 or 500 both give "False"
                    // with UnsuccessfulHttpRequest. The response body is never read.
                    if (responseCode != 200) {
                        processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                    } else {
                        processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "True");
                    }
                } catch (MalformedURLException ex) {
                    // This handler must come before the IOException one because
                    // MalformedURLException is its subclass; the compiler rejects the other order.
                    processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                    return;
                } catch (IOException ex) {
                    // Any other I/O failure, including a failed write, is reported as
                    // UnableToReadResponseXml.
                    processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                    return;
                } catch (Exception ex) {
                    Timber.w(ex);
                    processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    return;
                } finally {
                    if (connResponse != null) {
                        connResponse.disconnect();
                    }
                    notifyProcessReceiptFinishedListener(processReceiptParameters);
                }
            }

        }.start();
    }

    /**
     * Follows the same flow as sendEmailData, with SMS_RECEIPT_RESULT as the result key and no
     * subject or sender email address in the request.
     */
    private void sendSmsData(final String text, final String toPhoneNumber, final String fromName, final String transactionCardEaseReference) {

        new Thread() {
            @Override
            public void run() {
                Parameters processReceiptParameters = new Parameters();
                HttpsURLConnection connResponse = null;
                try {
                    try {
                        //Get connection to TMS
                        connResponse = getReceiptConnection();
                    } catch (ChipDnaMobileException ex) {
                        processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                        return;
                    }

                    OutputStream os = connResponse.getOutputStream();

                    XMLWriter xmlWriter = new XMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    generateSmsRequestXml(xmlWriter, properties.getCardEaseTerminalId(), properties.getCardEaseTransactionKey(), properties.getApplicationIdentifier(), toPhoneNumber, text, fromName, transactionCardEaseReference);

                    //Check the response code
                    int responseCode = connResponse.getResponseCode();

                    if (responseCode != 200) {
                        processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                    } else {
                        processReceiptParameters.add("SMS_RECEIPT_RESULT", "True");
                    }
                } catch (MalformedURLException ex) {
                    processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                    return;
                } catch (IOException ex) {
                    processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                    return;
                } catch (Exception ex) {
                    Timber.w(ex);
                    processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    return;
                } finally {
                    if (connResponse != null) {
                        connResponse.disconnect();
                    }
                    notifyProcessReceiptFinishedListener(processReceiptParameters);
                }
            }
        }.start();
    }

    /**
     * Prints on the pin pad in a worker thread, guarded by the global ChipDnaMobileStatus state.
     * If any other operation is running, it reports AnotherOperationBeingProcessed without
     * touching the pin pad.
     */
    private void printReceipt(final String text) {
        new Thread() {
            @Override
            public void run() {
                Parameters processReceiptParameters = new Parameters();
                try {
                    boolean busy;
                    synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                        busy = ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle;
                        // While the state is PrintingReceipt, disconnect and any other print
                        // request refuse to run.
                        if (!busy) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.PrintingReceipt);
                        }
                    }
                    if (busy) {
                        processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    } else {
                        try {
                            // On success, the pin pad's own result parameters replace the local
                            // ones, and listeners receive those.
                            processReceiptParameters = pinpad.printReceipt(text);
                        } catch (PaymentDeviceException ex) {
                            processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                            processReceiptParameters.addError(ex.getPaymentDeviceErrorCode().getErrorString());
                        } catch (ConfigurationException cex) {
                            processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                            processReceiptParameters.addError(cex.getConfigurationErrorCode().getErrorString());
                        } finally {
                            //Printing finished - release the state before notifying
                            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                // Resetting to Idle in finally, under the status lock, means a
                                // failed print never leaves the state marked busy.
                                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Timber.w(ex);
                    // A new object is built so that any result set before the failure is
                    // discarded.
                    processReceiptParameters = new Parameters();
                    processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    return;

                } finally {
                    // Runs on every path, so each print request produces exactly one notification.
                    notifyProcessReceiptFinishedListener(processReceiptParameters);
                }
            }
        }.start();
    }

    /**
     * Builds a new, not yet connected POST connection for each receipt. It is synchronized on this
     * object, so it waits while processReceipt is checking a request. Live mode takes priority
     * over the dev redirect flag, which in turn takes priority over the default test endpoint.
     * Each stage that can fail maps to its own error code.
     */
    private synchronized HttpsURLConnection getReceiptConnection() throws ChipDnaMobileException {

        //Create URL
        HttpsURLConnection conn;
        try {
            if (properties.isLiveMode()) {
                conn = (HttpsURLConnection) new URL("https://tms.receipts.example").openConnection();
            } else if (properties.redirectToDevEnabled()) {
                conn = (HttpsURLConnection) new URL("https://dev.receipts.example:22443").openConnection();
            } else {
                conn = (HttpsURLConnection) new URL("https://testtms.receipts.example").openConnection();
            }
        } catch (IOException ioex) {
            // A failure to open the connection is wrapped, so callers only need to handle
            // ChipDnaMobileException here.
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }

        //Create SSL socket factory object
        try {
            // Any failure while building the TLS socket factory becomes UnableToCreateTLSSockets.
            conn.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
        }

        try {
            //Set connection parameters
            conn.setConnectTimeout(10000);
            // Read timeout of 45000 ms, next to the 10000 ms connect timeout above; a reply slower
            // than 45 s surfaces in the worker as an IOException.
            conn.setReadTimeout(45000);

            //Set the request method to POST and set content type to XML
            conn.setDoOutput(true);
            // setDoOutput must be set before the worker calls getOutputStream. setRequestMethod is
            // the call that can throw ProtocolException, which is mapped below.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");

            return conn;
        } catch (ProtocolException pex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }
    }

    /**
     * Makes the given ISO currency code the current currency. Nothing happens if the current
     * currency already has that code, compared ignoring case, so "gbp" matches "GBP". Otherwise
     * the code is looked up among the currencies available for the payment method. If none is
     * found, it throws CurrencyNotFound before anything is saved.
     */
    private void setCurrency(String isoCurrencyCode, PaymentMethod paymentMethod) throws ConfigurationException, ChipDnaMobileException {

        //If currency is already correct - just do nothing
        Currency propertiesCurrency = properties.getCurrency();
        if (propertiesCurrency != null && propertiesCurrency.getCharCode().equalsIgnoreCase(isoCurrencyCode))
            return;

        //Set new object as current currency
        Currency newCurrency = ChipDnaMobileUtils.findCurrency(isoCurrencyCode, properties.getAvailableCurrencies().get(paymentMethod));

        if (newCurrency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
        }

        //Save currency in chipdna mobile properties
        properties.setCurrency(newCurrency);
        // Saves and then fetches again, so the field holds the stored copy rather than the locally
        // changed object.
        properties.save();

        properties = ChipDnaMobileProperties.fetch();
    }

    /**
     * Closes the connected pin pad. It refuses while any operation is running or when no pin pad
     * is connected. Unlike processReceipt, it is not synchronized.
     */
    @Override
    public Parameters disconnect(Parameters requestParameters) {
        Parameters response = new Parameters();
        try {
            if (requestParameters == null) {
                requestParameters = new Parameters();
            }
            Timber.i("disconnect: %s", requestParameters.getLoggableString());

            //Another operation being processed so return with an error
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");
                Timber.i("disconnect response: %s", response.getLoggableString());
                return response;
            }

            //No PinPad connected - so do nothing
            if (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("disconnect response: %s", response.getLoggableString());
                return response;
            }

            // Clearing the field after close makes later print requests fail their check with
            // PinPadNotConnected.
            pinpad.close();
            pinpad = null;
            response.add("RESULT", "True");
            Timber.i("disconnect response: %s", response.getLoggableString());
            return response;
        } catch (Exception ex) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "disconnect response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * Adds a listener to the set of IAvailablePinPadsListener
     *
     * @param listener listener to be added
     */
    @Override
    public void addAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        // A listener already in the set is not added again; a null listener is accepted and
        // skipped when notifying.
        availablePinPadsListener.add(listener);
    }

    /**
     * Removes a listener from the set of IAvailablePinPadsListener
     *
     * @param listener listener to be deleted
     */
    @Override
    public void removeAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        availablePinPadsListener.remove(listener);
    }

    /**
     * Clears the set of IAvailablePinPadsListener
     */
    @Override
    public void clearAllAvailablePinPadsListeners() {
        availablePinPadsListener.clear();
    }

    /**
     * Sends notification to all listeners of IAvailablePinPadsListener interface
     *
     * @param notificationParameters parameters to be sent
     */
    private void notifyAvailablePinPadsListener(Parameters notificationParameters) {
        // A null payload is logged as empty but still passed to each listener. Listeners are
        // called one after another on the caller's thread.
        Timber.i("availablePinPads notification: %s", notificationParameters == null ? "" : notificationParameters.getLoggableString());
        for (IAvailablePinPadsListener listener : availablePinPadsListener) {
            if (listener != null) {
                listener.onAvailablePinPads(notificationParameters);
            }
        }
    }

    /**
     * Adds a listener to the set of IConnectAndConfigureFinishedListener
     *
     * @param listener listener to be added
     */
    @Override
    public void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        // Works the same way as the available-pin-pads listener set.
        connectAndConfigureFinishedListeners.add(listener);
    }

    /**
     * Removes a listener from the set of IConnectAndConfigureFinishedListener
     *
     * @param listener listener to be deleted
     */
    @Override
    public void removeConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        connectAndConfigureFinishedListeners.remove(listener);
    }

    /**
     * Clears the set of IConnectAndConfigureFinishedListener
     */
    @Override
    public void clearAllConnectAndConfigureFinishedListeners() {
        connectAndConfigureFinishedListeners.clear();
    }

    /**
     * Sends notification to all listeners of IConnectAndConfigureFinishedListener interface
     *
     * @param notificationParameters parameters to be sent
     */
    private void notifyConnectAndConfigureFinishedListeners(Parameters notificationParameters) {
        // Calls each registered listener in turn on the caller's thread and skips null entries. If
        // a listener throws, the listeners after it are not notified.
        Timber.i("connectionAndConfigureFinished notification: %s", notificationParameters == null ? "" : notificationParameters.getLoggableString());
        for (IConnectAndConfigureFinishedListener listener : connectAndConfigureFinishedListeners) {
            if (listener != null) {
                listener.onConnectAndConfigureFinished(notificationParameters);
            }
        }
    }

    /*
     * Implements IChipDnaMobile for a device that takes payments through an external pin pad or
     * through the phone itself via tap-to-mobile. It keeps one HashSet per listener kind. The add,
     * remove and clear methods change those sets, and each private notify method logs its Parameters
     * through Timber and then calls every non-null listener. Some notifications also move the shared
     * ChipDnaMobileStatus state, for example to Idle when a transaction finishes or to an updating
     * state during configuration. The tap-to-mobile helpers set POI details, register with the
     * gateway, refresh the JWT and reconfigure, then set Idle and report connect-and-configure
     * completion.
     */
    // Provides access to a base device.
    /**
     * Reports a failed connect-and-configure. It builds Parameters holding the error string and
     * RESULT "False", closes the pin pad if one is connected, and sets the state to Idle under the
     * status lock. It then passes the result to the Parameters overload. State is reset before any
     * listener runs, so a listener that retries the connection sees Idle.
     */
    private void notifyConnectAndConfigureFinishedListeners(AbstractChipDnaMobileErrorCode errorCode) {
        Parameters errors = new Parameters();
        errors.addError(errorCode.getErrorString());
        errors.add("RESULT", "False");

        // The pin pad is closed only when connected, and the field keeps its reference here,
        // unlike the tap-to-mobile failure path, which also nulls it.
        if (isPinPadConnected()) {
            pinpad.close();
        }

        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
        {
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
        }

        notifyConnectAndConfigureFinishedListeners(errors);
    }

        // We provide a list of all active IDeviceUpdate listeners so we can update them with current device information.
        @Override
        public void addDeviceUpdateListener(IDeviceUpdateListener listener) {
            deviceUpdateListeners.add(listener);
        }
        @Override
        public void removeDeviceUpdateListener(IDeviceUpdateListener listener) {
            deviceUpdateListeners.remove(listener);
        }
        @Override
        public void clearAllDeviceUpdateListeners() {
            deviceUpdateListeners.clear();
        }

        // A method that notifies all IDeviceUpdate listeners with specified device information.
        void notifyDeviceUpdateListeners(Parameters parameters) {
            // A null Parameters is logged as an empty string but is still passed unchanged to
            // every listener.
            Timber.i("deviceUpdate notification: %s", parameters == null ? "" : parameters.getLoggableString());
            // This loop walks the live set, so a listener must not add or remove device update
            // listeners from inside its callback, or the HashSet iterator throws
            // ConcurrentModificationException.
            for (IDeviceUpdateListener listener : deviceUpdateListeners) {
                if (listener != null) {
                    listener.onDeviceUpdate(parameters);
                }
            }
        }

    // We can provide a list of all active IConfigurationUpdateListeners that get updated on configuration changes.
        // This will include the state of updating Pin Pad configurations.
        @Override
        public void addConfigurationUpdateListener(IConfigurationUpdateListener listener) {
            configurationUpdateListeners.add(listener);
        }
        @Override
        public void removeConfigurationUpdateListener(IConfigurationUpdateListener listener) {
            configurationUpdateListeners.remove(listener);
        }
        @Override
        public void clearAllConfigurationUpdateListeners() {
            configurationUpdateListeners.clear();
        }

        /**
         * Before notifying, this may change the global status. It does so only when the Parameters
         * contain CONFIGURATION_UPDATE and the status is not Idle. Example: a value of
         * UPDATING_PIN_PAD_FIRMWARE while processing moves the status to UpdatingPinPadFirmware,
         * while the same value received while Idle leaves the status at Idle.
         */
        private void notifyConfigurationUpdateListeners(Parameters parameters) {
            Timber.i("configurationUpdate notification: %s", parameters == null ? "" : parameters.getLoggableString());

            if (parameters != null && parameters.containsKey("CONFIGURATION_UPDATE")) {
                String value = parameters.getValue("CONFIGURATION_UPDATE");
                // An update that arrives while Idle never pulls the status out of Idle. Values
                // other than the three matched below leave the state unchanged.
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    if (ChipDnaMobileStatus.staticState != ChipDnaMobileStatusEnum.Idle) {//ie, not idle
                        // These two values are compared case-sensitively, but the firmware value below
                        // uses equalsIgnoreCase. So "updating_pin_pad_firmware" matches, but
                        // "updating_pin_pad_configuration" does not change the state.
                        if (value.equals("UPDATING_PIN_PAD_CONFIGURATION") || value.equals("UPDATING_SECURITY_CONFIGURATION")) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.UpdatingPinPadConfiguration);
                        }
                        else if (value.equalsIgnoreCase("UPDATING_PIN_PAD_FIRMWARE"))
                        {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.UpdatingPinPadFirmware);
                        }
                    }
                }
            }

            // Listeners are called after the state change, so a listener that reads
            // ChipDnaMobileStatus sees the updating state.
            for (IConfigurationUpdateListener listener : configurationUpdateListeners) {
                if (listener != null) {
                    listener.onConfigurationUpdateListener(parameters);
                }
            }
        }

        // A method to broadcast a configuration update state.
        private void notifyConfigurationUpdateListeners(String update) {
            // Wraps a single status string in a one-entry Parameters under CONFIGURATION_UPDATE,
            // so it follows the same state mapping as a full update. For example,
            // "UPDATING_SECURITY_CONFIGURATION" sets UpdatingPinPadConfiguration when not Idle.
            Parameters updateParameters = new Parameters();
            updateParameters.add("CONFIGURATION_UPDATE", update);
            notifyConfigurationUpdateListeners(updateParameters);
        }

    // Transaction listeners
        @Override
        public void addTransactionUpdateListener(ITransactionUpdateListener listener) {
            transactionUpdateListeners.add(listener);
        }
        @Override
        public void removeTransactionUpdateListener(ITransactionUpdateListener listener) {
            transactionUpdateListeners.remove(listener);
        }
        @Override
        public void clearAllTransactionUpdateListener()
        {
            transactionUpdateListeners.clear();
        }

        /**
         * Progress updates only forward the Parameters. Unlike the finished notification, they
         * leave the status untouched.
         */
        private void notifyTransactionUpdateListener(Parameters parameters) {
            Timber.i("transactionUpdate notification: %s", parameters == null ? "" : parameters.getLoggableString());

            for (ITransactionUpdateListener listener : transactionUpdateListeners) {
                if (listener != null) {
                    listener.onTransactionUpdateListener(parameters);
                }
            }
        }

        @Override
        public void addTransactionFinishedListener(ITransactionFinishedListener listener) {
            transactionFinishedListeners.add(listener);
        }
        @Override
        public void removeTransactionFinishedListener(ITransactionFinishedListener listener) {
            transactionFinishedListeners.remove(listener);
        }
        @Override
        public void clearAllTransactionFinishedListener()
        {
            transactionFinishedListeners.clear();
        }

        /**
         * Ends a transaction. The status is set to Idle before any listener is called, so a
         * listener can start the next operation from inside its callback.
         */
        private void notifyTransactionFinishedListener(Parameters parameters) {
            Timber.i("transactionFinished notification: %s", parameters == null ? "" : parameters.getLoggableString());
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            // Create a temp HashSet so that we can clear out listeners in a callback
            HashSet<ITransactionFinishedListener> tempTransactionFinishedListeners = new HashSet<>(this.transactionFinishedListeners);
            // The loop walks a copy taken just before, so a listener may remove itself or clear
            // all finished listeners during the callback without a
            // ConcurrentModificationException. Listeners removed mid-loop still get this one call
            // because they are still in the copy.
            for (ITransactionFinishedListener listener : tempTransactionFinishedListeners) {
                if (listener != null) {
                    listener.onTransactionFinishedListener(parameters);
                }
            }
        }

        @Override
        public void addDeferredAuthorizationListener(IDeferredAuthorizationListener listener) {
            deferredAuthorizationListeners.add(listener);
        }
        @Override
        public void removeDeferredAuthorizationListener(IDeferredAuthorizationListener listener) {
            deferredAuthorizationListeners.remove(listener);
        }
        @Override
        public void clearAllDeferredAuthorizationListener()
        {
            deferredAuthorizationListeners.clear();
        }

        // Broadcast a deffered Authorization Notification.
        private void notifyDeferredAuthorizationListener(Parameters parameters) {
            // Forwards deferred authorization requests unchanged. This does not change the status.
            Timber.i("deferredAuthorization notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (IDeferredAuthorizationListener listener : deferredAuthorizationListeners) {
                if (listener != null) {
                    listener.onDeferredAuthorizationListener(parameters);
                }
            }
        }

        @Override
        public void addSignatureVerificationListener(ISignatureVerificationListener listener) {
            signatureVerificationListeners.add(listener);
        }
        @Override
        public void removeSignatureVerificationListener(ISignatureVerificationListener listener) {
            signatureVerificationListeners.remove(listener);
        }
        @Override
        public void clearAllSignatureVerificationListener()
        {
            signatureVerificationListeners.clear();
        }

        // Broadcast a signature verification notification.
        private void notifySignatureVerificationListener(Parameters parameters) {
            // Forwards the Parameters to each verification listener. The status is left as it was.
            Timber.i("signatureVerification notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (ISignatureVerificationListener listener : signatureVerificationListeners) {
                if (listener != null) {
                    listener.onSignatureVerification(parameters);
                }
            }
        }

        // Add a listener to a signature capture event.
        @Override
        public void addSignatureCaptureListener(ISignatureCaptureListener listener) {
            signatureCaptureListeners.add(listener);
        }
        // Remove a listener to a signature capture event
        @Override
        public void removeSignatureCaptureListener(ISignatureCaptureListener listener) {
            signatureCaptureListeners.remove(listener);
        }
        // Clear all listeners to a signature capture event
        @Override
        public void clearAllSignatureCaptureListeners()
        {
            signatureCaptureListeners.clear();
        }

        // Broadcast a signature capture notification when a signature capture is received.
        private void notifySignatureCaptureListener(Parameters parameters) {
            // Forwards captured signature data to each listener without changing the status.
            Timber.i("signatureCapture notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (ISignatureCaptureListener listener : signatureCaptureListeners) {
                if (listener != null) {
                    listener.onSignatureCapture(parameters);
                }
            }
        }

        // Add a listener to a firmware update event.
        @Override
        public void addFirmwareUpdateListener(IFirmwareUpdateListener listener) {
            firmwareUpdateListeners.add(listener);
        }

        // Remove a listener to a firmware update event.
        @Override
        public void removeFirmwareUpdateListener(IFirmwareUpdateListener listener) {
            firmwareUpdateListeners.remove(listener);
        }

        @Override
        public void clearAllFirmwareUpdateListeners() {
            firmwareUpdateListeners.clear();
        }

        // Broadcast a firmware update notification when a firmware update event occurs.
        private void notifyFirmwareUpdateListener(Parameters parameters) {
            // Forwards firmware update events only. The status switch to UpdatingPinPadFirmware
            // happens in the configuration update path, not here.
            Timber.i("firmwareUpdate notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (IFirmwareUpdateListener listener : firmwareUpdateListeners) {
                if (listener != null) {
                    listener.onFirmwareUpdate(parameters);
                }
            }
        }

        // Add a listener for Voice Referral Notifications.
        @Override
        public void addVoiceReferralListener(IVoiceReferralListener listener) {
            voiceReferralListeners.add(listener);
        }
        @Override
        public void removeVoiceReferralListener(IVoiceReferralListener listener) {
            voiceReferralListeners.remove(listener);
        }
        @Override
        public void clearAllVoiceReferralListeners()
        {
            voiceReferralListeners.clear();
        }

        // Broadcast a Voice Referral Notification.
        private void notifyVoiceReferralListener(Parameters parameters) {
            // Forwards voice referral requests to each listener. The status is not changed.
            Timber.i("voiceReferral notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (IVoiceReferralListener listener : voiceReferralListeners) {
                if (listener != null) {
                    listener.onVoiceReferral(parameters);
                }
            }
        }

        // Add a listener for Partial Approval Notifications.
        @Override
        public void addPartialApprovalListener(IPartialApprovalListener listener) {
            partialApprovalListeners.add(listener);
        }
        @Override
        public void removePartialApprovalListener(IPartialApprovalListener listener) {
            partialApprovalListeners.remove(listener);
        }
        @Override
        public void clearAllPartialApprovalListener()
        {
            partialApprovalListeners.clear();
        }

        // Broadcast a Partial Approval Notification.
        private void notifyPartialApprovalListener(Parameters parameters) {
            // Forwards partial approval requests to each listener. The status is not changed.
            Timber.i("partialApproval notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (IPartialApprovalListener listener : partialApprovalListeners) {
                if (listener != null) {
                    listener.onPartialApproval(parameters);
                }
            }
        }

        // Add a listener for Force Acceptance Notifications.
        @Override
        public void addForceAcceptanceListener(IForceAcceptanceListener listener) {
            forceAcceptanceListeners.add(listener);
        }
        @Override
        public void removeForceAcceptanceListener(IForceAcceptanceListener listener) {
            forceAcceptanceListeners.remove(listener);
        }
        @Override
        public void clearAllForceAcceptanceListener()
        {
            forceAcceptanceListeners.clear();
        }

        // Broadcast a Force Acceptance Notification.
        private void notifyForceAcceptanceListener(Parameters parameters) {
            // Forwards force acceptance requests to each listener. The status is not changed.
            Timber.i("forcedAccpetance notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (IForceAcceptanceListener listener : forceAcceptanceListeners) {
                if (listener != null) {
                    listener.onForceAcceptance(parameters);
                }
            }
        }

        // Add a listener for Verify ID Notifications.
        @Override
        public void addVerifyIdListener(IVerifyIdListener listener) {
            verifyIdListeners.add(listener);
        }
        @Override
        public void removeVerifyIdListener(IVerifyIdListener listener) {
            verifyIdListeners.remove(listener);
        }
        @Override
        public void clearAllVerifyIdListener()
        {
            verifyIdListeners.clear();
        }

        // Broadcast a Verify ID Notification.
        private void notifyVerifyIdListener(Parameters parameters) {
            // Unlike the other notify methods, this log line calls getLoggableString without a
            // null check, so parameters must not be null here or a NullPointerException is thrown
            // before any listener runs.
            Timber.i("verifyId notification: %s", parameters.getLoggableString());
            for (IVerifyIdListener listener : verifyIdListeners) {
                if (listener != null) {
                    listener.onVerifyId(parameters);
                }
            }
        }

        // Add a listener for Card Details Notifications.
        @Override
        public void addCardDetailsListener(ICardDetailsListener listener) {
            cardDetailsListeners.add(listener);
        }
        @Override
        public void removeCardDetailsListener(ICardDetailsListener listener) {
            cardDetailsListeners.remove(listener);
        }
        @Override
        public void clearAllCardDetailsListener()
        {
            cardDetailsListeners.clear();
        }

        /**
         * Card details end a standalone card read but not a transaction. Under the status lock,
         * any state other than ProcessingTransaction is reset to Idle. For example, a read during
         * ProcessingTransaction keeps that state, while a read during any other state leaves the
         * status Idle before listeners run.
         */
        private void notifyCardDetailsListener(Parameters parameters) {
            Timber.i("cardDetail notification: %s", parameters == null ? "" : parameters.getLoggableString());

            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.ProcessingTransaction) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
            }

            // Listeners run outside the synchronized block, so their callbacks never hold the
            // status lock.
            for (ICardDetailsListener listener : cardDetailsListeners) {
                if (listener != null) {
                    listener.onCardDetails(parameters);
                }
            }
        }

        // Add a listener for TMS update notifications.
        @Override
        public void addTmsUpdateListener(ITmsUpdateListener listener) {
            tmsUpdateListeners.add(listener);
        }
        // Remove a listener for TMS update Notifications.
        @Override
        public void removeTmsUpdateListener(ITmsUpdateListener listener) {
            tmsUpdateListeners.remove(listener);
        }
        @Override
        public void clearAllTmsUpdateListener()
        {
            tmsUpdateListeners.clear();
        }

        // Broadcast a TMS update notification to all active ITmsUpdateListener listeners
        private void notifyTmsUpdateListener(Parameters parameters) {
            // Forwards TMS update results to each listener. The status is not changed.
            Timber.i("tmsUpdate notification: %s", parameters == null ? "" : parameters.getLoggableString());
            for (ITmsUpdateListener listener : tmsUpdateListeners) {
                if (listener != null) {
                    listener.onTmsUpdate(parameters);
                }
            }
        }

        /**
         * Reports a TMS failure using the same RESULT "False" plus error layout as the connect
         * failure. It does not close the pin pad or touch the status.
         */
        private void notifyTmsUpdateListener(AbstractChipDnaMobileErrorCode errorCode) {
            Parameters errors = new Parameters();
            errors.addError(errorCode.getErrorString());
            errors.add("RESULT", "False");

            notifyTmsUpdateListener(errors);
        }

        @Override
        public void addProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener) {
            processReceiptListeners.add(listener);
        }
        @Override
        public void removeProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener) {
            processReceiptListeners.remove(listener);
        }
        @Override
        public void clearAllProcessReceiptFinishedListener()
        {
            processReceiptListeners.clear();
        }
        private void notifyProcessReceiptFinishedListener(Parameters parameters) {
            // Forwards receipt processing results to each listener. The status is not changed.
            Timber.i("processReceiptFinished notification: %s", parameters == null ? "" : parameters.getLoggableString());

            for (IProcessReceiptFinishedListener listener : processReceiptListeners)
            {
                if (listener != null) {
                    listener.onProcessReceiptFinishedListener(parameters);
                }
            }
        }

        // Add a listener to get callbacks on application selection.
        @Override
        public void addApplicationSelectionListener(IApplicationSelectionListener listener)
        {
            applicationSelectionListeners.add(listener);
        }
        @Override
        public void removeApplicationSelectionListener(IApplicationSelectionListener listener)
        {
            applicationSelectionListeners.remove(listener);
        }
        @Override
        public void clearAllApplicationSelectionListener(){applicationSelectionListeners.clear();}
        private void notifyApplicationSelectionListener(Parameters parameters)
        {
            // Forwards application selection requests to each listener. The status is not changed.
            Timber.i("applicationSelection notification: %s", parameters == null ? "" : parameters.getLoggableString());

            for (IApplicationSelectionListener listener : applicationSelectionListeners)
            {
                if (listener != null)
                {
                    listener.onApplicationSelection(parameters);
                }
            }
        }

        // Add a listener for User Notification Events. The device is able to provide messages about the occurance of relevant events
        // during a transaction. Eg 'Present Card' etc. This allows display of those messages to the user so they may interact with the transaction.
        @Override
        public void addUserNotificationListener(IUserNotificationListener listener)
        {
            userNotificationListeners.add(listener);
        }
        @Override
        public void removeUserNotificationListener(IUserNotificationListener listener)
        {
            userNotificationListeners.remove(listener);
        }
        @Override
        public void clearAllUserNotificationListener(){userNotificationListeners.clear();}

        // Request activity listeners.
        @Override
        public void addRequestActivityListener(IRequestActivityListener listener) {
            requestActivityListeners.add(listener);
        }
        @Override
        public void removeRequestActivityListener(IRequestActivityListener listener) {
            requestActivityListeners.remove(listener);
        }

        @Override
        public void clearAllRequestActivityListener() {
            requestActivityListeners.clear();
        }

        // Broadcast a request activity notification.
        private void notifyRequestActivityListener() {
            // There is no Parameters for this event, so only the number of registered listeners is
            // logged. That count includes a null entry if one was added.
            Timber.i("RequestActivityListener notification: notify %s registered listeners", requestActivityListeners.size());

            for (IRequestActivityListener listener : requestActivityListeners) {
                if (listener != null) {
                    listener.onRequestActivity();
                }
            }
        }

        private void notifyUserNotificationListener(Parameters parameters)
        {
            // Forwards user prompt messages, such as present-card prompts, to each listener
            // without changing the status.
            Timber.i("userNotification notification: %s", parameters == null ? "" : parameters.getLoggableString());

            for (IUserNotificationListener listener : userNotificationListeners)
            {
                if (listener != null)
                {
                    listener.onUserNotification(parameters);
                }
            }
        }

    /**
     * Copies make, model, serial number and firmware name and version from the DeviceStatus into a
     * new PointOfInteraction and stores it on properties. It then persists the internal
     * properties, and only after that marks the pin pad check as done and records revision, OS
     * version and kernels hash. If the save throws ChipDnaMobileException, the local properties
     * are left unchanged and the pin pad check stays required.
     */
    private void setPoiInfo(DeviceStatus deviceStatus) throws ChipDnaMobileException {
        PointOfInteraction poiInformation = new PointOfInteraction();
        poiInformation.setMake(deviceStatus.getMake());
        poiInformation.setModel(deviceStatus.getModel());
        poiInformation.setSerialNumber(deviceStatus.getSerialNumber());
        poiInformation.setFirmwareName(deviceStatus.getFirmwareName());
        poiInformation.setFirmwareVersion(deviceStatus.getFirmwareVersion());
        properties.setPoiInformation(poiInformation);

        // save the details for the paired device
        properties.saveInternalProperties(false);

        // pin pad check no longer required
        ChipDnaMobileLocalProperties.INSTANCE.setPinPadCheckRequired(false);
        // Revision, OS version and kernels hash are not part of PointOfInteraction, so they are
        // kept in the local properties singleton instead.
        ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadRevision(deviceStatus.getRevision());
        ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadOsVersion(deviceStatus.getOsVersion());
        ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadKernelsHash(deviceStatus.getKernelsHash());
    }

    /**
     * Describes the phone itself as the point of interaction. Make, model and firmware name are
     * fixed strings, the firmware version is the Android release string, and the serial number is
     * the TTM POI identifier. It only sets the value in memory, and the caller decides whether it
     * is saved or replaced.
     */
    private void setTapToMobilePoiInformation() {
        Timber.d("setTapToMobilePoiInformation");
        PointOfInteraction poiInformation = new PointOfInteraction();
        poiInformation.setMake("chipdna");
        poiInformation.setModel("cots-android");
        poiInformation.setFirmwareName("Android");
        poiInformation.setFirmwareVersion(Build.VERSION.RELEASE);
        poiInformation.setSerialNumber(properties.getTtmPoiIdentifier());
        properties.setPoiInformation(poiInformation);
    }

    /**
     * Passing true closes a connected pin pad and always drops the pinpad reference. Passing false
     * only clears the flag and leaves any pin pad as it was. Properties are saved in both cases,
     * and if save() throws, a closed pin pad stays closed.
     */
    private void setTapToMobileOnly(boolean tapToMobileOnly) throws ChipDnaMobileException {
        Timber.d("setTapToMobileOnly ? %s", tapToMobileOnly);
        if (tapToMobileOnly) {
            if (pinpad != null && pinpad.isConnected()) {
                pinpad.close();
            }
            pinpad = null;
            properties.setTapToMobileOnly(true);
        } else {
            properties.setTapToMobileOnly(false);
        }
        properties.save();
    }

    /**
     * Connects to the tap-to-mobile reader and reports completion to the connect-and-configure
     * listeners using the caller's response. Failure details are added to that same object. It
     * throws TapToMobileNotSupported before creating anything or changing state. If
     * reconfiguration is needed, completion is reported from the configure callback, so this
     * method may return before listeners are told.
     */
    private void connectToTapToMobile(Parameters response,
                                      final boolean forceTmsUpdate,
                                      final boolean fullTmsUpdate) throws ChipDnaMobileException {
        Timber.d("connectToTapToMobile forceTmsUpdate ? %s, fullTmsUpdate ? %s", forceTmsUpdate, fullTmsUpdate);
        if (!properties.isTapToMobileSupported()) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TapToMobileNotSupported);
        }

        if (tapToMobile == null) {
            // Built only once and reused by later connects until a failed configuration disposes
            // it.
            tapToMobile = TapToMobile.getNewTapToMobile(this.appContext);
        }

        // if the JWT is almost expired need to get a new key
        if (tapToMobile.isJwtExpired(true) || forceTmsUpdate || fullTmsUpdate) {
            // The JWT is refreshed when isJwtExpired(true) reports it as expired or near expiry,
            // and also whenever either TMS flag is set, even if the current token is still valid.
            tapToMobile.updateJwt(properties);
        }

        if (tapToMobile.isUpdateRequired(properties)) { // check if a re-configure is required
            // On failure, the callback adds RESULT "False" and the error to the caller's response,
            // then tears down both readers. On success the response goes out as the caller built
            // it.
            configureTapToMobile((success,error)->{
                if (!success) {
                    response.add("RESULT", "False");
                    // Because there may be cases of partial failure, ensure that disposal is attempted.
                    response.addError(error);

                    // Disposal runs even after a partial failure, and the field is set to null so
                    // the next connect creates a fresh instance through getNewTapToMobile.
                    if (tapToMobile != null) {
                        tapToMobile.dispose();
                        tapToMobile = null;
                    }

                    // A connected pin pad is closed and dropped as well. A pin pad that is present
                    // but not connected keeps its reference.
                    if (pinpad != null && pinpad.isConnected())
                    {
                        pinpad.close();
                        pinpad = null;
                    }
                }

                // Idle is set on both success and failure before the listeners run, matching the
                // no-update branch below.
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }

                notifyConnectAndConfigureFinishedListeners(response);
            });
        } else {
            // No reconfiguration is needed, so completion is reported at once with the response
            // unchanged.
            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }

            notifyConnectAndConfigureFinishedListeners(response);
        }
    }

    /**
     * Registers the phone as a tap-to-mobile device with the gateway. When the registration type
     * is PaymentDevice, the current external pin pad POI is saved, the tap-to-mobile POI is
     * swapped in for the registration, and the old POI is restored afterwards. It returns false on
     * gateway failure and leaves the register-required flag set, so registration is attempted
     * again later.
     */
    private boolean registerTapToMobile() throws ChipDnaMobileException {
        Timber.d("registerTapToMobile");
        PointOfInteraction paymentDevicePoi = null;
        if (properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
            Timber.d("registerTapToMobile - save PaymentDevice POI");
            // save off the current POI settings so they can be set back after registration
            paymentDevicePoi = properties.getPoiInformation();
        }

        // register using the tap to mobile POI settings for the registration
        setTapToMobilePoiInformation();
        // The finally block restores the pin pad POI whether registration succeeds, returns false
        // or throws. For any other registration type nothing is restored, so the tap-to-mobile POI
        // remains in place.
        try {
            // register using the tap to mobile android device and not the external pinpad device
            boolean success = registerWithPaymentGateway(true);
            Timber.d("registerTapToMobile - register with success ? %s", success);
            if (!success) {
                return false;
            }
        } finally {
            if (paymentDevicePoi != null) {
                Timber.d("registerTapToMobile - reset PaymentDevice POI");
                // restore the external pinpad device POI
                properties.setPoiInformation(paymentDevicePoi);
            }
        }

        // The flag is cleared only after a successful registration. The save also persists
        // whichever POI is now set: the restored pin pad POI, or the tap-to-mobile POI when the
        // type is not PaymentDevice.
        properties.setTapToMobileRegisterRequired(false);
        properties.save();

        return true;
    }

    /*
     * Runs the payment device side of a mobile card-payment library as a single shared instance. It
     * registers the terminal with the payment gateway and stores the returned terminal credentials in
     * the shared properties. It finds and connects a USB pin pad by matching the make and serial
     * suffix the pin pad reports, checks that pin pad against a P2PE whitelist, decides whether a TMS
     * update is needed, builds CardEase TMS email and SMS request XML, and tears everything down in
     * dispose. Results go to the connect-and-configure listeners and to the global
     * ChipDnaMobileStatus, and every state change here is made while holding that status lock.
     */
    /**
     * Return flag for whether registering with payment gateway was successful.
     */
    private boolean registerWithPaymentGateway(boolean tapToMobileSpecific) {
        // Sends the register request, then handles one of three outcomes. Transport or protocol
        // errors reset the status to Idle and are reported as a Parameters error list. An
        // approved result is processed and persisted. A decline or bad payload is reported as a
        // single error code.
        Timber.d("registerWithPaymentGateway - tapToMobileSpecific ? %s", tapToMobileSpecific);
        CardEaseXML cardEaseXML = new CardEaseXML(properties);
        final RequestResponse registerResponse = cardEaseXML.performPaymentGatewayRegisterRequest(tapToMobileSpecific);

        if (registerResponse.getErrorCodes() != null && !registerResponse.getErrorCodes().isEmpty()) {
            // Error occurred
            Parameters response = new Parameters();
            // If the stored properties still say registration is required, RegistrationRequired is
            // appended to the response's own error codes before they are copied out, so listeners
            // see it alongside the gateway errors.
            if (properties.getRegisterRequired()) {
                registerResponse.addErrorCode(TransactionErrorCode.RegistrationRequired);
            }

            for (int i = 0; i < registerResponse.getErrorCodes().size(); i++) {
                response.addError(registerResponse.getErrorCodes().get(i).getErrorString());
            }

            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                // Idle before the listeners hear the errors, so a retry from a listener is taken.
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }

            notifyConnectAndConfigureFinishedListeners(response);

            return false;
        }

        try {
            if (registerResponse.getOnlineResultCode() == OnlineResult.Approved) {
                // This call may throw before the register flag is cleared. In that case the flag
                // stays set and nothing is saved, so a failed payload leaves registration still
                // required.
                processSuccessfulRegistration(registerResponse, tapToMobileSpecific);
                properties.setRegisterRequired(false);
                properties.save();
                return true;
            } else {
                notifyConnectAndConfigureFinishedListeners(ChipDnaMobileErrorCode.RegistrationFailed);
            }
        } catch (ChipDnaMobileException e) {
            notifyConnectAndConfigureFinishedListeners(e.getChipDnaMobileErrorCode());
        }

        return false;
    }

    private void processSuccessfulRegistration(RequestResponse response, boolean tapToMobileSpecific) throws ChipDnaMobileException {
        Timber.d("processSuccessfulRegistration - tapToMobileSpecific ? %s", tapToMobileSpecific);
        // An approved response with no extended properties carries no credentials, so it is
        // treated as a registration failure and not as a success.
        if (response.getExtendedProperties() == null ||
                response.getExtendedProperties().isEmpty()) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailed);
        }

        String terminalId = null;
        String transactionKey = null;

        // Names are matched case-insensitively. If a name appears twice, the last value wins.
        // "tms-update" only needs to be present, because its value is never read.
        for (ExtendedProperty extendedProp : response.getExtendedProperties()) {
            if (extendedProp.getName().equalsIgnoreCase("terminalid")) {
                terminalId = extendedProp.getValue();
            } else if (extendedProp.getName().equalsIgnoreCase("transactionkey")) {
                transactionKey = extendedProp.getValue();
            } else if (extendedProp.getName().equalsIgnoreCase("tms-update")) {
                tmsUpdateRequiredAfterRegister = true;
            }
        }

        // Both credentials are required, and the terminal ID is checked first. A response missing
        // both reports RegistrationFailedToRetrieveTerminalId.
        if (terminalId == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTerminalId);
        }

        if (transactionKey == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTransactionKey);
        }

        // The two destinations are independent. A tap-to-mobile registration whose type is not
        // PaymentDevice writes the same pair into both the tap-to-mobile and the CardEase fields.
        if (tapToMobileSpecific) {
            Timber.d("processSuccessfulRegistration - set TapToMobile TerminalId & TransactionKey");
            properties.setTapToMobileTerminalId(terminalId);
            properties.setTapToMobileTransactionKey(transactionKey);
        }

        if (properties.getRegistrationType() != ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
            Timber.d("processSuccessfulRegistration - set CardEase TerminalId & TransactionKey");
            properties.setCardEaseTerminalId(terminalId);
            properties.setTransactionKey(transactionKey);
        }
    }

    /**
     * Fails only when P2PE is supported, a non-empty whitelist exists for the pin pad's make and
     * model, the serial is known, and the serial is absent from the list. A null or empty
     * whitelist, or a null serial, passes.
     */
    private boolean isP2PECheckPassed() {
        if (properties.getPciP2PESupported()) {
            String pinPadId = properties.getPoiInformation().getSerialNumber();
            ArrayList<String> deviceWhitelist =
                    properties.getPciP2PEConfiguration()
                            .getDeviceWhitelist(properties.getPoiInformation().getMake(),
                                    properties.getPoiInformation().getModel());
            if (deviceWhitelist != null
                    && !deviceWhitelist.isEmpty()
                    && pinPadId != null
                    && !deviceWhitelist.contains(pinPadId)) {
                // On a rejected device, an unknown-device event is raised and a TMS configuration
                // update is flagged. The flag is saved so the next update check will see it.
                P2peEventManager.sharedInstance().sendUnknownDeviceEvent(pinPadId);

                TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();
                tmsUpdateProperty.setConfigRequiredUtc("True");

                try {
                    tmsUpdateProperty.save();
                } catch (ChipDnaMobileException e) {
                    // A failed save is only printed, and the check still returns false.
                    e.printStackTrace();
                }

                return false;
            }
        }
        return true;
    }

    /**
     * Tries every USB pin pad the system lists. Each one is opened, connected and asked for its
     * information, then its friendly name is compared with devName. The matching pin pad is kept
     * in the pinpad field, and any pin pad that was opened and did not match is closed in the
     * finally block.
     */
    private boolean connectToUsbPinPad(String devName) {
        AbstractChipDnaMobileErrorCode lastError = null;
        boolean success = false;

        // If a pin pad is already connected, no scan happens, and the result depends only on the
        // existing pinpad and the null lastError.
        if (!isPinPadConnected()) {
            HashMap<String, UsbDevice> deviceMap = getUsbPinPads();

            try {
                for (String pinPadName : deviceMap.keySet()) {
                    // Reset on each pass so the finally block below judges only the current
                    // device.
                    success = false;
                    PinPad tmpPinPad = null;
                    try {
                        tmpPinPad = PinPad.createPinPad(properties, appContext, deviceMap.get(pinPadName));
                        notifyConfigurationUpdateListeners("CONNECTING");
                        tmpPinPad.connectAndWait(properties.getConnectToPinPadTimeout());

                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }

                        PinPadInformationResponse response = tmpPinPad.getPinPadInfo(properties);

                        notifyConfigurationUpdateListeners("VERIFYING_PIN_PAD");

                        if (response != null &&
                                response.isSuccess() &&
                                response.getDeviceStatus() != null &&
                                response.getDeviceStatus().getSerialNumber() != null) {
                            // The given device is a usb pin pad
                            final String serialNumber = response.getDeviceStatus().getSerialNumber();
                            // Built as make, a space, then the last three characters of the
                            // serial. A make of "Acme" with serial "12345678" gives "Acme 678",
                            // which is compared with devName ignoring case.
                            final String friendlyName = String.format(
                                    "%s %s",
                                    response.getDeviceStatus().getMake(),
                                    serialNumber.substring(serialNumber.length() - 3, serialNumber.length()));

                            if (devName.equalsIgnoreCase(friendlyName)) {
                                setPoiInfo(response.getDeviceStatus());
                                success = true;
                            }
                        } else {
                            // An unusable information response ends the whole connect attempt at
                            // once: listeners get RESULT False, and the error if there is one, and
                            // the status returns to Idle. The finally blocks still run, so this
                            // device is closed.
                            Timber.w(pinPadName + " - PinPadInformationResponse error");
                            Parameters pinPadInformationResponse = new Parameters();
                            if (response != null && response.getError() != null) {
                                pinPadInformationResponse.addError(response.getError());
                            }
                            pinPadInformationResponse.add("RESULT", "False");
                            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                            }
                            notifyConnectAndConfigureFinishedListeners(pinPadInformationResponse);
                            return false;
                        }
                    } catch (PaymentDeviceException e) {
                        Timber.w(e, pinPadName);
                        // Connection errors do not stop the loop. Only the most recent error is
                        // kept, and it is reported by the outer finally if no later device
                        // succeeded.
                        lastError = e.getPaymentDeviceErrorCode();
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e, pinPadName);
                        lastError = e.getChipDnaMobileErrorCode();
                    } finally {
                        // Keep the matching pin pad, close every other one
                        if (success) {
                            pinpad = tmpPinPad;
                            // A match clears any error left by earlier devices, so an earlier
                            // failure is not reported once a pin pad has been accepted.
                            lastError = null;
                        } else if (tmpPinPad != null) {
                            tmpPinPad.close();
                        }
                    }
                }
            } finally {
                if (lastError != null) {
                    notifyConnectAndConfigureFinishedListeners(lastError);
                }
            }
        }
        // Succeeds when a pin pad object is held and no error is pending.
        return (pinpad != null) && (lastError == null);
    }

    public synchronized static ChipDnaStandardDevice getInstance() {
        // Throws ChipDnaMobileInitialisationException instead of returning null, so callers never
        // receive a missing instance.
        if (!isInitialized()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return instance;
    }

    public synchronized static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Refuses to tear down unless the status is Idle, returning RESULT False with
     * AnotherOperationBeingProcessed. When nothing is initialised it still returns RESULT True, so
     * a repeated call succeeds.
     */
    public synchronized static Parameters dispose(Parameters request) {
        try {
            // A null request is logged as an empty string, so a caller may pass null.
            Timber.i("dispose: %s", ( request == null ? "" : request.getLoggableString() ) );

            final ChipDnaMobileStatusEnum status = ChipDnaMobileStatus.getState();
            if (status != ChipDnaMobileStatusEnum.Idle) {
                Parameters response = new Parameters();
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");
                return response;
            }

            if (isInitialized()) {
                // Order of teardown: stop the active components (tap to mobile, pin pad, offline
                // manager, callbacks thread), then release the shared property stores and the
                // database, then the loggers, and last of all the singleton.
                if (instance.tapToMobile != null) {
                    instance.tapToMobile.dispose();
                }

                if (instance.pinpad != null) {
                    instance.pinpad.close();
                }

                if (instance.offlineManager != null) {
                    instance.offlineManager.dispose();
                }

                instance.stopCallbacksThread();

                ChipDnaMobileProperties.dispose();
                TmsUpdateProperty.dispose();
                FirmwareUpdateProperty.dispose();
                SOAPTransactionHistory.dispose();

                DatabaseHelper.dispose();

                // The file logger is closed only if it is still planted in Timber.
                if (fileLogger != null && Timber.forest().contains(fileLogger)) {
                    Timber.uproot(fileLogger);
                    fileLogger.close();
                    fileLogger = null;
                }

                if (Timber.forest().contains(debugTree)) {
                    Timber.uproot(debugTree);
                }

                // Cleared last. If any earlier step throws, the catch below returns RESULT False
                // and the instance stays set, with the steps already done not undone.
                instance = null;
                remainingPasswordAttempts = 5;
            }

            Parameters response = new Parameters();
            response.add("RESULT", "True");
            Timber.i("dispose response: %s", response.getLoggableString());
            return response;
        } catch (Exception e) {
            // Any exception during teardown is turned into RESULT False with
            // UnexpectedChipDnaError, so dispose never throws to its caller.
            Parameters response = new Parameters();
            response.add("RESULT", "False");
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            Timber.w(e, "dispose response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * True when a status update is pending, when the terminal is disabled, when it is enabled with
     * a config update pending, or when the last registration returned a "tms-update" property.
     */
    private boolean isUpdateRequired() {
        TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();
        return tmsUpdateProperty.isStatusUpdateRequired()
                || (tmsUpdateProperty.isTerminalEnabled() && tmsUpdateProperty.isConfigUpdateRequired())
                || !tmsUpdateProperty.isTerminalEnabled()
                || tmsUpdateRequiredAfterRegister;
    }

    /**
     * Writes a complete CardEaseTms email request and closes the writer, so the caller must pass a
     * fresh writer and read its output afterwards. The device, terminal and pin pad header is the
     * same as in generateSmsRequestXml, so a change to one header should be made in both methods.
     */
    private void generateEmailRequestXml(
            XMLWriter xmlWriter,
            String terminalID,
            String transactionKey,
            String applicationIdentifier,
            String email,
            String subject,
            String messageBody,
            String fromEmailAddress,
            String fromName,
            String transactionCardEaseReference
    ) throws IOException {
        xmlWriter.writeStartDocument();

        // Start tag
        xmlWriter.writeStartElement("CardEaseTms");
        xmlWriter.writeAttributeString("version", "1.0.0");

        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("type", "email");

        // Application
        xmlWriter.writeStartElement("Application");
        xmlWriter.writeAttributeString("version", ChipDnaMobileProperties.getSoftwareVersion());
        xmlWriter.writeAttributeString("revision", applicationIdentifier);
        xmlWriter.writeString(ChipDnaMobileProperties.getSoftwareName());
        xmlWriter.writeEndElement();

        // Platform
        xmlWriter.writeStartElement("Platform");
        xmlWriter.writeAttributeString("version", Build.VERSION.RELEASE);
        xmlWriter.writeString("Android");
        xmlWriter.writeEndElement();

        xmlWriter.writeElementString("Manufacturer", Build.MANUFACTURER);

        xmlWriter.writeStartElement("Device");
        xmlWriter.writeString(Build.MODEL);
        xmlWriter.writeEndElement();

        // Terminal
        xmlWriter.writeStartElement("Terminal");
        xmlWriter.writeAttributeString("format", "cardease");
        xmlWriter.writeElementString("TerminalId", terminalID);
        xmlWriter.writeElementString("TransactionKey", transactionKey);
        xmlWriter.writeEndElement();

        // PinPad
        xmlWriter.writeStartElement("PinPad");
        // A missing or empty kernel version still writes the attribute, with an empty value, so
        // the PinPad element always has a version attribute.
        if (properties.getLastTmsKernelVersion() != null &&
                properties.getLastTmsKernelVersion().length() > 0) {
            xmlWriter.writeAttributeString("version", properties.getLastTmsKernelVersion());
        } else {
            xmlWriter.writeAttributeString("version", "");
        }
        // BluePad-50 pin pads are named by a fixed prefix plus the stored pin pad name, with
        // "Ctls-" added for contactless devices. All other pin pads use the friendly name.
        if (PinPadUtils.isBluepad50PinPad(properties.getPinPadName())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xmlWriter.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadName());
            } else {
                xmlWriter.writeString("Datecs-BluePad-50-" + properties.getPinPadName());
            }
        } else {
            xmlWriter.writeString(properties.getFriendlyPinPadName());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Response");
        xmlWriter.writeAttributeString("type", "application/x-deflate");
        xmlWriter.writeEndElement();

        // The transaction reference element is written only when a reference is given. Without it
        // the request carries no transaction link.
        if (transactionCardEaseReference != null) {
            xmlWriter.writeStartElement("CardEaseReference");
            xmlWriter.writeString(transactionCardEaseReference);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeStartElement("Email");

        xmlWriter.writeStartElement("Body");
        xmlWriter.writeAttributeString("format", "text/plain,text/html,application/pdf");
        xmlWriter.writeString(messageBody);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("From");
        xmlWriter.writeStartElement("Name");
        xmlWriter.writeString(fromName);
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("Address");
        xmlWriter.writeString(fromEmailAddress);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Subject");
        xmlWriter.writeString(subject);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Tos");
        xmlWriter.writeStartElement("To");
        xmlWriter.writeString(email);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        // Include any copy recipients
        Vector<String> copyToAddresses = properties.getReceiptCopyToEmailAddresses();
        // A BCCs block is written only when copy addresses are configured. With a null or empty
        // list the element is left out entirely.
        if (copyToAddresses != null && !copyToAddresses.isEmpty()) {
            xmlWriter.writeStartElement("BCCs");

            for (String copyToEmail : copyToAddresses) {
                xmlWriter.writeStartElement("BCC");
                xmlWriter.writeString(copyToEmail);
                xmlWriter.writeEndElement();
            }

            xmlWriter.writeEndElement();
        }

        // These three end calls close Email, Request and CardEaseTms in that order. Removing one
        // would leave the document unbalanced.
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.close();
    }

    /**
     * Writes a complete CardEaseTms SMS request and closes the writer. Before writing, it turns
     * the given phone number into international form.
     */
    private void generateSmsRequestXml(
            XMLWriter xmlWriter,
            String terminalID,
            String transactionKey,
            String applicationIdentifier,
            String phoneNumber,
            String messageBody,
            String fromName,
            String transactionCardEaseReference) throws IOException {

        xmlWriter.writeStartDocument();

        // Start tag
        xmlWriter.writeStartElement("CardEaseTms");
        xmlWriter.writeAttributeString("version", "1.0.0");

        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("type", "sms");

        // Application
        xmlWriter.writeStartElement("Application");
        xmlWriter.writeAttributeString("version", ChipDnaMobileProperties.getSoftwareVersion());
        xmlWriter.writeAttributeString("revision", applicationIdentifier);
        xmlWriter.writeString(ChipDnaMobileProperties.getSoftwareName());
        xmlWriter.writeEndElement();

        // Platform
        xmlWriter.writeStartElement("Platform");
        xmlWriter.writeAttributeString("version", Build.VERSION.RELEASE);
        xmlWriter.writeString("Android");
        xmlWriter.writeEndElement();

        xmlWriter.writeElementString("Manufacturer", Build.MANUFACTURER);

        xmlWriter.writeStartElement("Device");
        xmlWriter.writeString(Build.MODEL);
        xmlWriter.writeEndElement();

        // Terminal
        xmlWriter.writeStartElement("Terminal");
        xmlWriter.writeAttributeString("format", "cardease");
        xmlWriter.writeElementString("TerminalId", terminalID);
        xmlWriter.writeElementString("TransactionKey", transactionKey);
        xmlWriter.writeEndElement();

        // PinPad
        xmlWriter.writeStartElement("PinPad");
        if (properties.getLastTmsKernelVersion() != null &&
                properties.getLastTmsKernelVersion().length() > 0) {
            xmlWriter.writeAttributeString("version", properties.getLastTmsKernelVersion());
        } else {
            xmlWriter.writeAttributeString("version", "");
        }
        if (PinPadUtils.isBluepad50PinPad(properties.getPinPadName())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xmlWriter.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadName());
            } else {
                xmlWriter.writeString("Datecs-BluePad-50-" + properties.getPinPadName());
            }
        } else {
            xmlWriter.writeString(properties.getFriendlyPinPadName());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Response");
        xmlWriter.writeAttributeString("type", "application/x-deflate");
        xmlWriter.writeEndElement();

        if (transactionCardEaseReference != null) {
            xmlWriter.writeStartElement("CardEaseReference");
            xmlWriter.writeString(transactionCardEaseReference);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeStartElement("Sms");

        xmlWriter.writeStartElement("Body");
        xmlWriter.writeString(messageBody);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("From");
        xmlWriter.writeString(fromName);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("PhoneNumbers");
        xmlWriter.writeStartElement("PhoneNumber");

        // The phone number is sent in international format ("+" followed by the country code).
        String smsPhoneNumber;
        // Rules apply in order. A number already starting "+" is kept. A leading "00" becomes "+".
        // A number starting with the trunk prefix has that prefix replaced by "+" and the calling
        // code. Any other number just gets "+". With trunk prefix "0" and calling code "44",
        // "0123456" gives "+44123456" and "0044123" gives "+44123".
        if (phoneNumber.startsWith("+")) {
            // Already in international format
            smsPhoneNumber = phoneNumber;
        } else {
            if (phoneNumber.startsWith("00")) {
                smsPhoneNumber = "+" + phoneNumber.substring(2);
            } else {
                // An empty trunk prefix always takes this branch, so the calling code is put in
                // front of the whole number. With code "44", "123456" gives "+44123456".
                if (phoneNumber.startsWith(properties.getPhoneNumberTrunkPrefix()) || properties.getPhoneNumberTrunkPrefix().length() == 0) {
                    String countryCodePrefix = "+".concat(properties.getPhoneNumberInternationalCallingCode());
                    int prefixLength = properties.getPhoneNumberTrunkPrefix().length();
                    smsPhoneNumber = countryCodePrefix + phoneNumber.substring(prefixLength);
                } else {
                    smsPhoneNumber = "+" + phoneNumber;
                }
            }
        }

        xmlWriter.writeString(smsPhoneNumber);
        // These end calls close PhoneNumber, PhoneNumbers, Sms, Request and CardEaseTms in that
        // order.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.close();
    }

    /**
     * Returns the attached devices that PinPadUtils recognises as USB pin pads, keyed by system
     * device name. The map is empty when the USB service is unavailable or nothing matches, and
     * then the connect loop does nothing.
     */
    private HashMap<String, UsbDevice> getUsbPinPads() {
        HashMap<String, UsbDevice> list = new HashMap<>();

        final UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

            for (UsbDevice usbDevice : devices.values()) {
                if (PinPadUtils.isUSBPinPad(usbDevice)) {
                    list.put(usbDevice.getDeviceName(), usbDevice);
                }
            }
        }

        return list;
    }

    private boolean isPinPadConnected() {
        // A dirty instance refuses queries by throwing. Callers may therefore get
        // InvalidInstanceException instead of false.
        if (isDirty) {
            throw new InvalidInstanceException();
        }

        if (pinpad != null) {
            return pinpad.isConnected();
        }

        return false;
    }

    /*
     * Implements a payment device that settles cash and cheque transactions with the server through
     * CardEaseXML requests, records each accepted one in the transaction register, and reports the
     * outcome to listeners as a Parameters map. When the server cannot be reached and offline
     * processing is allowed, the request is queued in the register for later sending. When the
     * register write fails, the code tries to void the server-side transaction and reports the result
     * as declined. Configuration checks (TMS, currency, firmware, gratuity) turn settings into
     * ConfigurationException codes. Listener callbacks go into a list guarded by a shared monitor, and
     * a waiting thread is woken on each change.
     */
    /**
     * Processes a Cash or Cheque transaction
     * @param amount the transaction amount
     * @param reference the user reference
     * @param processType ProcessTypeEnum.CASH or the cheque process type
     * @param transactionType the transaction type, e.g. TransactionTypeEnum.SALE
     */
    private void processCashChequeTransaction(final String amount, final String reference,
                                              final ProcessTypeEnum processType, final TransactionTypeEnum transactionType) {
        // The whole request runs on a new thread, so the caller returns at once. The outcome
        // arrives only through notifyTransactionFinishedListener, and each path below ends in
        // exactly one such call.
        Thread transactionThread = new Thread() {
            @Override
            public void run() {
                String paymentMethod;

                // Any process type other than CASH is reported as CHEQUE.
                if (processType == ProcessTypeEnum.CASH) {
                    paymentMethod = "CASH";
                } else {
                    paymentMethod = "CHEQUE";
                }

                // Get the merchant name so it can be returned with the result.
                MerchantAccount merchantAccount = properties.getMerchantAccounts().findMerchantAccountByPaymentMethod(
                        PaymentMethod.Card, properties.getCurrency());
                // The account is looked up for the Card payment method and the current currency.
                // The name stays null if either the account or its details are missing.
                final String merchantName = merchantAccount != null && merchantAccount.getMerchantDetails() != null ?
                        merchantAccount.getMerchantDetails().getMerchantName() : null;

                String requestXML = null;
                RequestResponse response = null;
                OnlineResult result = null;
                // Stays false unless the offline check below passes. An Empty result without
                // offline storage therefore falls through to the final else branch.
                boolean storeOffline = false;

                // The previous transaction's details are cleared before this attempt, so a failed
                // attempt cannot leave stale details behind. A failure to clear them is ignored.
                try {
                    // Reset last completed transaction details.
                    properties.setLastCompletedTransactionDetails(null);
                } catch(ChipDnaMobileException ignored) {
                }

                CardEaseXML cardEaseXML = new CardEaseXML(properties);

                // Generate Cash/Cheque Request Xml
                try {
                    // If the request XML cannot be built, the server is never contacted and the
                    // transaction is reported as DECLINED with ServerRequestError.
                    requestXML = cardEaseXML.generateCashChequeRequestXML(amount,
                            reference,
                            processType,
                            transactionType);
                } catch(CardEaseXMLRequestException cardEaseXMLRequestException) {
                    Parameters errorParameters = new Parameters();
                    errorParameters.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                    errorParameters.add("TRANSACTION_RESULT", "DECLINED");
                    errorParameters.add("PAYMENT_METHOD", paymentMethod);
                    errorParameters.add("USER_REFERENCE", reference);
                    errorParameters.add("MERCHANT_NAME", merchantName);
                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(errorParameters);
                    return;
                }

                // Perform actual request
                response = cardEaseXML.performRequest(requestXML);
                result = response.getOnlineResultCode();

                // An empty result means the server was not reached; store offline if supported and storage allows.
                if (requestXML != null && requestXML.length() > 0 &&
                        result == OnlineResult.Empty && properties.isOfflineProcessingSupported()) {
                    try {
                        storeOffline = OfflineUtils.isStorageAvailableForAmount(amount);
                    } catch (ChipDnaMobileException e) {
                        storeOffline = false;
                    }
                }

                // A server approval and an offline-stored request both follow the approval path
                // and are written to the register.
                if(result == OnlineResult.Approved || storeOffline) {
                    // The server date is converted when possible. For example, if the response
                    // carries no usable date, as with an unreached server, the current time is
                    // formatted instead.
                    String registerEntryDate = TransactionUtils.convertDate(response.getDateTime());

                    if (registerEntryDate == null) {
                        registerEntryDate = TransactionUtils.formatDate(new Date());
                    }

                    // Here we create a new object for completed transaction tracking.
                    TransactionDetails details = new TransactionDetails(amount, 0L, properties.getCurrency(),
                            null, response.getCardEaseReference(), null, null, null, registerEntryDate,
                            TransactionResultEnum.Approved, TransactionStateEnum.Committed, processType, transactionType, null);
                    String tii = properties.getCardEaseTerminalId();
                    details.setTerminalIdentifier(tii);

                    try {
                        properties.setLastCompletedTransactionDetails(details);
                    } catch(ChipDnaMobileException ignored) {
                    }

                    // The receipt built from these details is only passed to the listener on the
                    // success path.
                    ReceiptData receiptData = new ReceiptData(details, false);

                    TransactionRegisterEntry registerEntry = new TransactionRegisterEntry();
                    registerEntry.setUserRef(reference);
                    registerEntry.setAmount(amount);
                    registerEntry.setGratuity("0");
                    // The register entry is stamped with the current time, separately from the
                    // date kept in the details.
                    registerEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                    registerEntry.setCurrency(properties.getCurrency());
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    registerEntry.setTransactionType(transactionType);
                    registerEntry.setTransactionDetails(details);

                    // LIVE takes precedence over DEV, and STAGING is the fallback when neither
                    // flag is set.
                    if (properties.isLiveMode()) {
                        registerEntry.setEnvironment("LIVE");
                    } else if (properties.redirectToDevEnabled()) {
                        registerEntry.setEnvironment("DEV");
                    } else {
                        registerEntry.setEnvironment("STAGING");
                    }

                    // On this path Empty means the request was stored offline, so it is recorded
                    // as Approved alongside a real server approval.
                    if(result == OnlineResult.Approved || result == OnlineResult.Empty) {
                        registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
                    } else {
                        registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
                    }

                    // The original request XML is kept so it can be resent later. SALE becomes an
                    // Offline request and every other type a Refund.
                    if(result == OnlineResult.Empty) {
                        OfflineQueueEntry queueEntry = new OfflineQueueEntry();
                        queueEntry.setRequestXml(requestXML);
                        queueEntry.setUserRef(reference);
                        queueEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                        queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);

                        if(transactionType == TransactionTypeEnum.SALE) {
                            queueEntry.setType(OfflineRequest.OfflineRequestType.Offline);
                        } else {
                            queueEntry.setType(OfflineRequest.OfflineRequestType.Refund);
                        }

                        // The server URL and timeout are captured when the entry is queued rather
                        // than read again when it is sent.
                        queueEntry.setServerUrl(properties.getServerUrl());
                        queueEntry.setTimeout(properties.getServerTimeout());

                        registerEntry.setOfflineRequest(queueEntry);
                    }

                    ChipDnaMobileErrorCode error = null;

                    try {
                        DatabaseHelper.fetch().addTransactionRegisterEntry(registerEntry);
                    } catch (ChipDnaMobileException e) {
                        error = e.getChipDnaMobileErrorCode();
                    }

                    // When the register write fails, the outcome is always reported as DECLINED,
                    // whatever the server said. TRANSACTION_STATE then tells what became of the
                    // money.
                    if(error != null) {
                        Parameters errorParameters = new Parameters();
                        List<AbstractChipDnaMobileErrorCode> errors = response.getErrorCodes();

                        if(errors != null && !errors.isEmpty()) {
                            for(AbstractChipDnaMobileErrorCode errorCode : errors) {
                                errorParameters.addError(errorCode.getErrorString());
                            }
                        }

                        // Request finished but we did not store record to register
                        // Try to reverse the transaction

                        if(storeOffline) {
                            errorParameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                        } else {
                            String voidRequest = null;

                            try {
                                // The void targets the approved transaction by its reference and
                                // transaction id.
                                voidRequest = cardEaseXML.generateVoidRequestXML(response.getCardEaseReference(),
                                        response.getTransactionId(), null, null, null);
                            } catch(CardEaseXMLRequestException cardEaseXMLRequestException) {
                                // If the void XML cannot be built, the error is only printed and
                                // voidRequest stays null.
                                cardEaseXMLRequestException.printStackTrace();
                            }

                            RequestResponse rr = cardEaseXML.performRequest(voidRequest);
                            // An approved void gives VOIDED. An unreached server with offline
                            // support queues the void instead, and any other outcome gives
                            // UNCOMMITTED_VOID.
                            if(rr.getOnlineResultCode() == OnlineResult.Approved) {
                                errorParameters.add("TRANSACTION_STATE", "VOIDED");
                            } else if (voidRequest != null && voidRequest.length() > 0 &&
                                    rr.getOnlineResultCode() == OnlineResult.Empty && properties.isOfflineProcessingSupported()) {
                                // Here we queue the void in case we don't have connection.
                                OfflineQueueEntry queueEntry = new OfflineQueueEntry();
                                // The queued void replaces the entry's offline request, and the
                                // entry is marked Voided before the register write is tried again.
                                queueEntry.setRequestXml(voidRequest);
                                queueEntry.setUserRef(reference);
                                queueEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                                queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);

                                if(transactionType == TransactionTypeEnum.SALE) {
                                    queueEntry.setType(OfflineRequest.OfflineRequestType.Offline);
                                } else {
                                    queueEntry.setType(OfflineRequest.OfflineRequestType.Refund);
                                }

                                queueEntry.setServerUrl(properties.getServerUrl());
                                queueEntry.setTimeout(properties.getServerTimeout());

                                registerEntry.setOfflineRequest(queueEntry);
                                registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Voided);

                                // Reset so that only the outcome of the second write decides the
                                // state. If that write succeeds, no TRANSACTION_STATE key is
                                // added.
                                error = null;

                                try {
                                    DatabaseHelper.fetch().addTransactionRegisterEntry(registerEntry);
                                } catch (ChipDnaMobileException e) {
                                    error = e.getChipDnaMobileErrorCode();
                                }

                                if(error != null) {
                                    // Reversal was not successful as we couldn't store it in register
                                    errorParameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                                }
                            } else {
                                errorParameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                            }
                        }

                        errorParameters.add("TRANSACTION_RESULT", "DECLINED");
                        errorParameters.add("PAYMENT_METHOD", paymentMethod);
                        errorParameters.add("USER_REFERENCE", reference);
                        errorParameters.add("MERCHANT_NAME", merchantName);

                        ChipDnaStandardDevice.this.notifyTransactionFinishedListener(errorParameters);
                        return;
                    }

                    // Approved result with receipt data, turned into listener keys by
                    // getTransactionResultParameters.
                    TransactionResult transactionResult = new TransactionResult(TransactionResultEnum.Approved,
                            response.getCardEaseReference(),
                            amount,
                            TransactionUtils.getDateTime(response, new Date()),
                            TransactionUtils.getDateTimeUTC(response),
                            receiptData,
                            properties.getCurrency());

                    Parameters parameters = getTransactionResultParameters(transactionResult);

                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", reference);
                    parameters.add("MERCHANT_NAME", merchantName);

                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(parameters);
                } else if(result == OnlineResult.Declined) {
                    // A declined result carries no receipt data. The server's error codes are
                    // appended after the mapped keys.
                    TransactionResult transactionResult = new TransactionResult(TransactionResultEnum.Declined,
                            response.getCardEaseReference(),
                            amount,
                            TransactionUtils.getDateTime(response, new Date()),
                            TransactionUtils.getDateTimeUTC(response),
                            null,
                            properties.getCurrency());

                    Parameters parameters = getTransactionResultParameters(transactionResult);

                    List<AbstractChipDnaMobileErrorCode> errors = response.getErrorCodes();

                    if(errors != null && !errors.isEmpty()) {
                        for(AbstractChipDnaMobileErrorCode errorCode : errors) {
                            parameters.addError(errorCode.getErrorString());
                        }
                    }

                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", reference);
                    parameters.add("MERCHANT_NAME", merchantName);

                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(parameters);
                } else {
                    // Any other result, such as Empty without offline storage, produces no
                    // TRANSACTION_RESULT key, only the errors and identifying fields.
                    Parameters parameters = new Parameters();
                    List<AbstractChipDnaMobileErrorCode> errors = response.getErrorCodes();

                    if(errors != null && !errors.isEmpty()) {
                        for(AbstractChipDnaMobileErrorCode errorCode : errors) {
                            parameters.addError(errorCode.getErrorString());
                        }
                    }

                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", reference);
                    parameters.add("MERCHANT_NAME", merchantName);

                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(parameters);
                }
            }
        };

        transactionThread.start();
    }

    /**
     * Maps a TransactionResult onto named listener keys. A null result yields an empty Parameters,
     * and optional fields are added only when present and non-empty.
     */
    private Parameters getTransactionResultParameters(TransactionResult transactionResult) {
        Parameters parameters = new Parameters();

        if(transactionResult != null) {
            // Only these three results set TRANSACTION_RESULT, and any other value leaves the key
            // absent.
            switch(transactionResult.transactionResult()) {
                case Approved:
                    parameters.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case PartialApproval:
                    parameters.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Declined:
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    break;
            }

            // AMOUNT is added unconditionally for a non-null result.
            parameters.add("AMOUNT", transactionResult.amount());

            if(transactionResult.cardEaseReference() != null && transactionResult.cardEaseReference().length() > 0) {
                parameters.add("CARD_EASE_REFERENCE", transactionResult.cardEaseReference());
            }

            if(transactionResult.dateTime() != null && transactionResult.dateTime().length() > 0) {
                // The format key travels with the local date so that the receiver can parse it.
                parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                parameters.add("TRANSACTION_DATE_TIME", transactionResult.dateTime());
            }

            if(transactionResult.dateTimeUTC() != null && transactionResult.dateTimeUTC().length() > 0) {
                // Prevents a second DATE_TIME_FORMAT entry when both local and UTC times are
                // present.
                if(!parameters.containsKey("DATE_TIME_FORMAT")) {
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }

                parameters.add("TRANSACTION_DATE_TIME_UTC", transactionResult.dateTimeUTC());
            }

            // Receipt keys appear only when the receipt has at least one field. The customer text
            // uses false and the merchant text uses true.
            if(transactionResult.getReceiptData() != null && transactionResult.getReceiptData().getAllFields().size() > 0) {
                parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(transactionResult.getReceiptData().getAllFields()));
                parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", transactionResult.getReceiptData().getPreformattedReceiptText(false));
                parameters.add("PREFORMATTED_MERCHANT_RECEIPT", transactionResult.getReceiptData().getPreformattedReceiptText(true));
            }

            if(transactionResult.getTransactionCurrency() != null) {
                // The currency is sent as its character code.
                parameters.add("CURRENCY", transactionResult.getTransactionCurrency().getCharCode());
            }

            if(transactionResult.getCardSchemeId() != null) {
                parameters.add("CARD_SCHEME_ID", transactionResult.getCardSchemeId().toString());
            }

            if(transactionResult.getAcquirerResponseCode() != null && transactionResult.getAcquirerResponseCode().length() > 0) {
                parameters.add("ACQUIRER_RESPONSE_CODE", transactionResult.getAcquirerResponseCode());
            }
        }

        return parameters;
    }

    /**
     * Returns the first failing TMS condition in priority order, or null when all pass. For
     * example, an application update being required together with a disabled terminal yields
     * ApplicationUpdateRequired.
     */
    private ConfigurationErrorCode getTmsChecksErrorCode() {
        TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();

        if (tmsUpdateProperty.isApplicationUpdateRequired()) {
            return ConfigurationErrorCode.ApplicationUpdateRequired;
        } else if (tmsUpdateProperty.isConfigUpdateCritical() || tmsUpdateProperty.isStatusUpdateCritical()) {
            return ConfigurationErrorCode.TMSUpdateRequired;
        } else if(!tmsUpdateProperty.isTerminalEnabled()) {
            return ConfigurationErrorCode.TerminalDisabled;
        }

        return null;
    }

    /**
     * Turns a non-null TMS error code into a ConfigurationException and returns normally
     * otherwise.
     */
    private void performTmsChecks() throws ConfigurationException {
        ConfigurationErrorCode errorCode = getTmsChecksErrorCode();

        if(errorCode != null) {
            throw new ConfigurationException(errorCode);
        }
    }

    /**
     * A null currency and a currency not among the available currencies for this payment method
     * are reported with different error codes.
     */
    private void performCurrencyChecks(PaymentMethod paymentMethod, String currency) throws ConfigurationException {
        if(currency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSet);
        }

        Currency theCurrency = ChipDnaMobileUtils.findCurrency(currency, properties.getAvailableCurrencies().get(paymentMethod));

        if(theCurrency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSupportedForPaymentMethod);
        }
    }

    /**
     * Fails only when an update is both available and critical. An available non-critical update
     * passes.
     */
    private void performFirmwareChecks() throws ConfigurationException {
        FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getPinPadName());

        if(firmwareUpdateProperty.isFirmwareUpdateAvailable() && firmwareUpdateProperty.isFirmwareUpdateCritical()) {
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateRequired);
        }
    }

    /**
     * Queues a callback and wakes the thread waiting on the callback monitor.
     * @param listenerCallback interface used as a callback; null is ignored
     */
    @Override
    public void addCallback(ListenerCallback listenerCallback) {
        // Returns before taking the lock, so a null callback is never queued.
        if(listenerCallback == null) {
            return;
        }

        synchronized (listenerCallbackMonitor) {
            listenerCallbacks.add(listenerCallback);
            // Notify is called inside the synchronized block, as wait/notify requires, so a thread
            // waiting on the monitor wakes and sees the new entry.
            listenerCallbackMonitor.notify();
        }
    }

    /**
     * Clears the flag and wakes the waiting thread under the same lock, so the thread sees the
     * flag change as soon as it wakes.
     */
    private void stopCallbacksThread() {
        synchronized (listenerCallbackMonitor) {
            callbackThreadNeeded = false;
            listenerCallbackMonitor.notify();
        }
    }

    /**
     * Stores the requested tipping mode only when the configuration supports it, and throws a
     * mode-specific ConfigurationException otherwise.
     */
    private void setGratuityEnabled(ChipDnaMobileTippingEnum tippingEnum) throws ConfigurationException {
        if(isDirty) {
            throw new InvalidInstanceException();
        }

        ChipDnaMobileTippingEnum supportedGratuity = properties.isGratuitySupportAvailable();

        // None is always accepted, as is an exact match or support for Both. For example, OnDevice
        // against EndOfDay support throws OnDeviceTippingNotSupported, while EndOfDay against Both
        // support is stored.
        if (tippingEnum != supportedGratuity && tippingEnum != ChipDnaMobileTippingEnum.None && supportedGratuity != ChipDnaMobileTippingEnum.Both) {
            switch (tippingEnum) {
                case OnDevice:
                    throw new ConfigurationException(ConfigurationErrorCode.OnDeviceTippingNotSupported);
                case EndOfDay:
                    throw new ConfigurationException(ConfigurationErrorCode.EndOfDayTippingNotSupported);
                case Both:
                    throw new ConfigurationException(ConfigurationErrorCode.GratuityNotSupported);
            }
        } else {
            // The accepted mode is kept in the shared local properties singleton.
            ChipDnaMobileLocalProperties.INSTANCE.setTippingEnabled(tippingEnum);
        }
    }

    /**
     * Deletes register entries older than two configured cutoffs, and only when maintenance
     * settings exist and are enabled. A failure in one delete does not stop the other.
     */
    private void removeExpiredRegisterEntries(ChipDnaMobileProperties mobileProperties) {

        if (mobileProperties.getRegisterMaintenanceSettings() != null &&
                mobileProperties.getRegisterMaintenanceSettings().isEnabled()) {
            Timber.i("Register maintenance");

            RegisterMaintenanceSettings settings = mobileProperties.getRegisterMaintenanceSettings();
            DatabaseHelper dbHelper = DatabaseHelper.fetch();

            //Delete all the "Completed" registry entries that have passed the Completed Register Interval
            Calendar expiredCompletedDate = Calendar.getInstance();
            // The interval is subtracted from the current time. For example, an interval of 86400
            // seconds sets the cutoff to exactly one day before now.
            expiredCompletedDate.add(Calendar.SECOND, -settings.getCompletedRegisterIntervalInSeconds());
            String cutoffCompletedDate = OfflineUtils.convertDateToSdkDateString(expiredCompletedDate.getTime());
            try {
                Timber.i("Delete Completed Register Entries - Expiry Date [%s]", cutoffCompletedDate);
                // Only Completed entries older than the first cutoff are removed here.
                long rowsDeleted = dbHelper.deleteCompletedRegisterEntries(cutoffCompletedDate);
                Timber.i("Delete Completed Register Entries - Count = [%s]", rowsDeleted);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
            }

            //Delete all the registry entries that have passed the Expired Register Interval
            Calendar expiredDate = Calendar.getInstance();
            // A second, independent cutoff, applied to all entries regardless of state.
            expiredDate.add(Calendar.SECOND, -settings.getExpiredRegisterIntervalInSeconds());
            String cutoffDate = OfflineUtils.convertDateToSdkDateString(expiredDate.getTime());

            try {
                Timber.i("Delete All Expired Register Entries - Expiry Date [%s]", cutoffDate);
                long rowsDeleted = dbHelper.deleteAllExpiredRegisterEntries(cutoffDate);
                Timber.i("Delete All Expired Register Entries - Count = [%s]", rowsDeleted);
            } catch (ChipDnaMobileException e) {
                Timber.w(e);
            }
        }
    }

    /**
     * Uses the payment type from the entry's details when one is present, and defaults to
     * PAYMENT_DEVICE for a null entry, missing details or a missing type.
     */
    private PaymentType getPaymentType(TransactionRegisterEntry registerEntry) {
        if(registerEntry != null &&
                registerEntry.getTransactionDetails() != null &&
                registerEntry.getTransactionDetails().getPaymentType() != null) {
           return registerEntry.getTransactionDetails().getPaymentType();
        }

        return PaymentType.PAYMENT_DEVICE;
    }

    /**
     * Returns kotlin Unit so it can serve as a Kotlin function-typed callback. It forwards the
     * success flag and error to onFinished.
     */
    private static Unit onTapToMobileConfigured(BiConsumer onFinished, Boolean withSuccess, String error) {
        Timber.i("TapToMobile configure - withSuccess ? %1s, error = %2s", withSuccess, error);
        String theError = error;
        // A failure reported without a message gets a fixed error text, so the consumer never
        // receives a failure with a null error.
        if (!withSuccess && error == null) {
            theError = "Unknown error during TTM configure";
        }
        onFinished.accept(withSuccess, theError);
        return kotlin.Unit.INSTANCE;
    }

    /*
     * Runs a device's connect-and-configure sequence and delivers queued listener callbacks in order.
     * ConnectAndConfigurable is a Runnable that goes through these steps in turn: connect and verify
     * the PIN pad, register, do a TMS update, configure the PIN pad, then connect tap-to-mobile. Each
     * step can end the run early. Most exits set the shared ChipDnaMobileStatus to Idle under
     * chipDnaMobileStatusAccessLock and then report through
     * notifyConnectAndConfigureFinishedListeners. ListenerCallbackManager is the consumer of the
     * listenerCallbacks queue. It waits on listenerCallbackMonitor while callbackThreadNeeded is set
     * and dispatches each entry by its callback type.
     */
    /**
     * Holds one request's options in final fields, so a single instance always runs with the same
     * settings.
     */
    private class ConnectAndConfigurable implements Runnable {
        private final boolean forceTmsUpdate;
        private final boolean fullTmsUpdate;
        private final int bleScanTime;
        private final boolean applyFirmware;
        private final boolean firmwareUpdateNotifications;
        private final boolean isPaymentDevice;
        private final boolean isTapToMobile;

        /**
         * fullUpdate is stored as fullTmsUpdate; the flags decide which of the payment-device and
         * tap-to-mobile branches of run execute.
         */
        public ConnectAndConfigurable(boolean forceTmsUpdate, boolean fullUpdate, final int bleScanTime, final boolean applyFirmwareUpdate, final boolean firmwareUpdateNotifications, final boolean isPaymentDevice, final boolean isTapToMobile) {
            this.forceTmsUpdate = forceTmsUpdate;
            this.fullTmsUpdate = fullUpdate;
            this.bleScanTime = bleScanTime;
            this.applyFirmware = applyFirmwareUpdate;
            this.firmwareUpdateNotifications = firmwareUpdateNotifications;
            this.isPaymentDevice = isPaymentDevice;
            this.isTapToMobile = isTapToMobile;
        }

        @Override
        public void run() {
            try {
                notifyConfigurationUpdateListeners("CONNECT_AND_CONFIGURE_STARTED");
                
                Parameters response = null;
                
                // The POI identifier is generated only when missing and saved at once, so later
                // tap-to-mobile runs reuse the same value.
                if(isTapToMobile && properties.getTtmPoiIdentifier() == null) {
                    properties.setTtmPoiIdentifier(UUID.randomUUID().toString());
                    properties.save();
                }

                if(isPaymentDevice) {
                    String pinPadName = properties.getPinPadName();
                    if("USB_CONNECTION_TYPE".equalsIgnoreCase(properties.getPinPadConnectionType())) {
                        // A false result ends the run immediately; no finished notification or
                        // status change is made here.
                        if (!connectToUsbPinPad(pinPadName)) {
                            return;
                        }
                    } else {
                        // Not a USB Pin Pad
                        // Connect to the PinPad if not already connected
                        if(!isPinPadConnected()) {
                            try {
                                if (pinpad == null) {
                                    // Reuses an existing pinpad and only builds one when none
                                    // exists yet.
                                    pinpad = PinPad.createPinPad(properties, appContext, null);
                                }
                                notifyConfigurationUpdateListeners("CONNECTING");
                                if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(properties.getPinPadConnectionType())) {
                                    // BLE connections also take the Bluetooth manager and scan
                                    // time; other types use only the connect timeout.
                                    pinpad.connectWithManager(bluetoothManager, bleScanTime, properties.getConnectToPinPadTimeout());
                                } else {
                                    pinpad.connectAndWait(properties.getConnectToPinPadTimeout());
                                }
                            } catch (PaymentDeviceException e) {
                                // Connection errors are reported by their error code; the status
                                // is not reset to Idle on this path.
                                notifyConnectAndConfigureFinishedListeners(e.getPaymentDeviceErrorCode());
                                return;
                            } catch (ChipDnaMobileException e) {
                                notifyConnectAndConfigureFinishedListeners(e.getChipDnaMobileErrorCode());
                                return;
                            }
                        }

                        // Verify PinPad serial number
                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            // Status moves to CheckingPinPadConfiguration before the device is
                            // queried, so observers see the check in progress.
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }
                        try {
                            notifyConfigurationUpdateListeners("VERIFYING_PIN_PAD");
                            PinPadInformationResponse pinPadInfoResponse = pinpad.getPinPadInfo(properties);
                            // A null response, an unsuccessful one, or a missing device status or
                            // serial number all count as failure. The error text defaults to
                            // UnsupportedPaymentDevice unless the response carries its own error.
                            if ((pinPadInfoResponse == null) || (!pinPadInfoResponse.isSuccess()) || (pinPadInfoResponse.getDeviceStatus() == null) || (pinPadInfoResponse.getDeviceStatus().getSerialNumber() == null)) {
                                Timber.w("PinPadInformationResponse error");
                                response = new Parameters();
                                String errorString = ChipDnaMobileErrorCode.UnsupportedPaymentDevice.getErrorString();
                                if (pinPadInfoResponse != null && pinPadInfoResponse.getError() != null) {
                                    errorString = pinPadInfoResponse.getError();
                                }
                                
                               response.addError(errorString);
                               response.add("RESULT", "False");
                               synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                   ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                               }
                               notifyConnectAndConfigureFinishedListeners(response);
                               return;
                            }
                            if (!ChipDnaMobileUtils.isPinPadModelSupported(pinPadInfoResponse.getDeviceStatus().getModel())) {
                                // Caught just below and reported by its error code like other
                                // verification errors.
                                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnsupportedPaymentDevice);
                            }
                            if (pinpad.connectionType == PinPad.ConnectionType.TcpIp && "Miura".equalsIgnoreCase(pinPadInfoResponse.getDeviceStatus().getMake())) {
                                String pinPadSerialNumber = pinPadInfoResponse.getDeviceStatus().getSerialNumber();
                                // A TCP/IP Miura is named after the last three digits of its serial number
                                String miuraName = String.format("Miura %s", pinPadSerialNumber.substring(pinPadSerialNumber.length() - 3));
                                if (!properties.getPinPadName().equalsIgnoreCase(miuraName)) {
                                    response = new Parameters();
                                    response.addError(ChipDnaMobileErrorCode.PinPadNameMismatch.getErrorString());
                                    response.add("RESULT", "False");
                                    // The pad is closed before reporting the name mismatch, so a
                                    // wrongly named TCP/IP device does not stay connected.
                                    pinpad.close();
                                    synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                        ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                                    }
                                    notifyConnectAndConfigureFinishedListeners(response);
                                    return;
                                }
                            }
                            // Reached only when verification passed; the verified device status is
                            // handed on to setPoiInfo.
                            setPoiInfo(pinPadInfoResponse.getDeviceStatus());
                        } catch (PaymentDeviceException e) {
                            notifyConnectAndConfigureFinishedListeners(e.getPaymentDeviceErrorCode());
                            return;
                        } catch (ChipDnaMobileException e) {
                            notifyConnectAndConfigureFinishedListeners(e.getChipDnaMobileErrorCode());
                            return;
                        }
                    }
                }

                // Tap-to-mobile-only mode is set when tap-to-mobile is requested without a payment
                // device, and cleared otherwise.
                setTapToMobileOnly(isTapToMobile && !isPaymentDevice);

                // Registration is attempted only when a non-empty API key is configured.
                if (properties.getApiKey() != null && !properties.getApiKey().isEmpty()) {
                    boolean registeringSent = false;
                    boolean registered;

                    Timber.d("connectAndConfigure - isPaymentDevice ? %s, registerRequired ? %s, isTapToMobile ? %s, tapToMobileRegisterRequired ? %s, getRegistrationType = %s",
                            isPaymentDevice,
                            properties.getRegisterRequired(),
                            isTapToMobile,
                            properties.isTapToMobileRegisterRequired(),
                            properties.getRegistrationType());
                    // Payment-device registration also runs when the stored registration type is
                    // TapToMobile. Success records PaymentDevice, so a later tap-to-mobile
                    // registration can switch the type back.
                    if (isPaymentDevice && (properties.getRegisterRequired() || properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.TapToMobile)) {
                        notifyConfigurationUpdateListeners("REGISTERING");
                        registeringSent = true;
                        registered = registerWithPaymentGateway(false);
                        Timber.d("connectAndConfigure - isPaymentDeviceRegistered ? %s", registered);
                        if (registered) {
                            properties.setRegistrationType(ChipDnaMobileProperties.RegistrationType.PaymentDevice);
                            properties.save();
                        } else {
                            // A failed registration ends the run without a finished notification
                            // or status change here.
                            return;
                        }
                    }
                    if (isTapToMobile && properties.isTapToMobileRegisterRequired()) {
                        // REGISTERING is sent at most once even when both registrations run in the
                        // same pass.
                        if (!registeringSent) {
                            notifyConfigurationUpdateListeners("REGISTERING");
                        }
                        registered = registerTapToMobile();
                        Timber.d("connectAndConfigure - isTapToMobileRegistered ? %s", registered);
                        if (registered) {
                            properties.setRegistrationType(ChipDnaMobileProperties.RegistrationType.TapToMobile);
                            properties.save();
                        } else {
                            return;
                        }
                    }
                }

                // Perform TMS update
                response = new Parameters();
                response.add("RESULT", "True");
                boolean tmsUpdateOccurred = false;
                // An update runs when forced, when isUpdateRequired says so, or when the stored
                // TMS property recommends one at the 0.66 threshold.
                if (forceTmsUpdate || isUpdateRequired() || TmsUpdateProperty.fetch().isConfigUpdateRecommended(0.66)) {
                    try {
                        notifyConfigurationUpdateListeners("PERFORMING_TMS_UPDATE");
                        response = doRequestTmsUpdate(forceTmsUpdate, fullTmsUpdate);
                        // A False result is not final: continueWithTmsUpdateError decides whether
                        // configuration may go on.
                        if (response.getValue("RESULT").equals("False")) {
                            //continue, if the TMS checks allow it
                            response = continueWithTmsUpdateError(response);
                        }
                        // Set only when doRequestTmsUpdate returned, even after a continued error;
                        // exceptions leave it false, and it is passed to pinpad.configure.
                        tmsUpdateOccurred = true;
                    } catch (TmsUpdateException e) {
                        // Each exception type adds its own error string and then goes through the
                        // same continuation check as a False result.
                        response.addError(e.getTmsErrorCode().getErrorString());
                        response = continueWithTmsUpdateError(response);
                    } catch (ConfigurationException e) {
                        response.addError(e.getConfigurationErrorCode().getErrorString());
                        response = continueWithTmsUpdateError(response);
                    } catch (ChipDnaMobileException e) {
                        response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                        response = continueWithTmsUpdateError(response);
                    }

                }

                if(isPaymentDevice) {
                    // Perform Pin Pad configuration
                    if (response.getValue("RESULT").equals("False")) {
                        if (isPinPadConnected()) {
                            pinpad.close();
                        }
                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                        }
                        notifyConnectAndConfigureFinishedListeners(response);
                        return;
                    }
                    if (!isP2PECheckPassed()) {
                        // Return to idle state if p2pe test failed
                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                        }
                        // A failed P2PE check is reported as DeviceNotPresentOnWhitelist and the
                        // pad is left as it is.
                        notifyConnectAndConfigureFinishedListeners(ConfigurationErrorCode.DeviceNotPresentOnWhitelist);
                        return;
                    }

                    try {
                        notifyConfigurationUpdateListeners("CHECKING_PIN_PAD_CONFIGURATION");
                        Parameters pinPadResponse = pinpad.updateConfiguration(properties, tmsUpdateOccurred, applyFirmware);
                        // The configure result replaces the TMS RESULT, and its errors are copied
                        // over when present.
                        response.add("RESULT", pinPadResponse.getValue("RESULT"));
                        if (pinPadResponse.containsKey("ERRORS")) {
                            response.add("ERRORS", pinPadResponse.getValue("ERRORS"));
                        }

                        if (firmwareUpdateNotifications) {
                            // Add firmware update info to the response
                            addFirmwareUpdateInformationToResponse(response);
                        }

                        // A False result from configure closes the pad and finishes here.
                        if (response.getValue("RESULT").equals("False")) {
                            if (isPinPadConnected()) {
                                pinpad.close();
                            }
                            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                            }
                            notifyConnectAndConfigureFinishedListeners(response);
                            return;
                        }
                    } catch (ConfigurationException e) {
                        // A ConfigurationException marks the result False but does not return. A
                        // payment-only run reports it just below; a tap-to-mobile run still goes
                        // on to connectToTapToMobile carrying the False result.
                        response.add("RESULT", "False");
                        String error = e.getConfigurationErrorCode().getErrorString();
                        response.addError(error);
                    }

                    // A payment-only run finishes here; tap-to-mobile runs fall through so both
                    // are set up in one pass.
                    if (!isTapToMobile) {
                        // We're done
                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                        }
                        notifyConnectAndConfigureFinishedListeners(response);
                        return;
                    }
                } 
                
                if(isTapToMobile) {
                    try {
                        // Gets the accumulated response and the TMS flags. On success no finished
                        // notification is made in this method.
                        connectToTapToMobile(response, forceTmsUpdate, fullTmsUpdate);
                    } catch (ChipDnaMobileException exception) {
                       // On failure both the tap-to-mobile instance and a connected pad are
                       // released and nulled, so the next run starts from scratch.
                       if (tapToMobile != null) {
                            tapToMobile.dispose();
                            tapToMobile = null;
                        }
                        if (pinpad != null && pinpad.isConnected()) {
                            pinpad.close();
                            pinpad = null;
                        }
                        response.add("RESULT", "False");
                        response.addError(exception.getChipDnaMobileErrorCode().getErrorString());
                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                        }
                        notifyConnectAndConfigureFinishedListeners(response);
                    }
                }
            } catch (Exception e) {
                Timber.w(e);
                Parameters response = new Parameters();
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
                notifyConnectAndConfigureFinishedListeners(response);
            }
        }

        /**
         * Decides whether a TMS failure may be passed over. It first marks the response False and
         * keeps it that way when getTmsChecksErrorCode returns a code; otherwise it sets RESULT
         * back to True.
         */
        private Parameters continueWithTmsUpdateError(Parameters tmsResponse) {
            tmsResponse.add("RESULT", "False");
            ConfigurationErrorCode configurationErrorCode = getTmsChecksErrorCode();
            if (configurationErrorCode != null) {
                //should not continue
                return tmsResponse;
            }

            //Tms update failed, but should continue
            tmsResponse.add("RESULT", "True");
            // A check that was neither forced nor full is treated as skipped, so its errors are
            // dropped. A forced or full update that failed keeps its errors and also gets
            // TmsUpdateFailed, but still returns True.
            if (!forceTmsUpdate && !fullTmsUpdate) {
                //TMS update was skipped
                tmsResponse.remove("ERRORS");
            } else {
                //TMS update failed
                tmsResponse.addError(ConfigurationErrorCode.TmsUpdateFailed.getErrorString());
            }
            return tmsResponse;
        }

    }

    /**
     * Consumer side of the callback queue. It runs callbacks one at a time in queue order until
     * callbackThreadNeeded is cleared.
     */
    private class ListenerCallbackManager implements Runnable {

        @Override
        public void run() {
            try {
                while (callbackThreadNeeded) {
                    ListenerCallback listenerCallback;
                    // Only block adding new callbacks whilst we get the next one
                    synchronized (listenerCallbackMonitor) {
                        // Looping instead of a single wait covers spurious wakeups and ignored
                        // interrupts; an interrupt alone never stops the consumer.
                        while (callbackThreadNeeded && listenerCallbacks.isEmpty()) {
                            try {
                                listenerCallbackMonitor.wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                        // Rechecked after waking so a stop request exits without taking another
                        // entry, even when entries remain.
                        if(!callbackThreadNeeded){
                            return;
                        }
                        listenerCallback = listenerCallbacks.remove(0);
                    }
                    // Run the callback outside the lock
                    carryOutCallback(listenerCallback);
                }
            } catch (Exception e) {
                Timber.wtf(e);
                // After logging, the exception is rethrown, which ends this run method and leaves
                // the queue undrained.
                throw e;
            }
        }

        /**
         * A null entry is skipped. Each callback type goes to its matching notify method with the
         * entry's parameters; RequestActivity takes none, and unknown types are ignored.
         */
        private void carryOutCallback(ListenerCallback listenerCallback) {
            if(listenerCallback == null){
                return;
            }
            switch (listenerCallback.getCallbackType()){
                case DeviceUpdate:
                    notifyDeviceUpdateListeners(listenerCallback.getParameters());
                    break;
                case ConfigurationUpdate:
                    notifyConfigurationUpdateListeners(listenerCallback.getParameters());
                    break;
                case ProcessUpdate:
                    notifyTransactionUpdateListener(listenerCallback.getParameters());
                    break;
                case VoiceReferral:
                    notifyVoiceReferralListener(listenerCallback.getParameters());
                    break;
                case SignatureVerification:
                    notifySignatureVerificationListener(listenerCallback.getParameters());
                    break;
                case IdVerification:
                    notifyVerifyIdListener(listenerCallback.getParameters());
                    break;
                case ForcedAcceptance:
                    notifyForceAcceptanceListener(listenerCallback.getParameters());
                    break;
                case DeferredAuthorization:
                    notifyDeferredAuthorizationListener(listenerCallback.getParameters());
                    break;
                case PartialApproval:
                    notifyPartialApprovalListener(listenerCallback.getParameters());
                    break;
                case TransactionResult:
                    notifyTransactionFinishedListener(listenerCallback.getParameters());
                    break;
                case CardDetails:
                    notifyCardDetailsListener(listenerCallback.getParameters());
                    break;
                case ApplicationSelection:
                    notifyApplicationSelectionListener(listenerCallback.getParameters());
                    break;
                case RequestActivity:
                    notifyRequestActivityListener();
                    break;
                case UserNotification:
                    notifyUserNotificationListener(listenerCallback.getParameters());
                    break;
                case SignatureCapture:
                    notifySignatureCaptureListener(listenerCallback.getParameters());
                    break;
                case FirmwareUpdate:
                    notifyFirmwareUpdateListener(listenerCallback.getParameters());
                    break;
                default:
                    break;
            }
        }
    }
}
