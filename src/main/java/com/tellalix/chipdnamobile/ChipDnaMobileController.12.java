/*
 * Sits between SmartPosApi callers and the internal components. It keeps one listener set per
 * event kind, lets callers add, remove and clear entries, and sends each internal event to every
 * registered listener after logging it through Timber. Some notifications also move the shared
 * StatusManager state: back to Idle when a transaction finishes or a connect fails, or into an
 * update state while configuration or firmware is loading. The surcharge methods decide on each
 * connect whether surcharging is active. They try a live check first, fall back to a verdict
 * persisted in ConfigStore, and attach the chosen SurchargeConfig to the PinPad. applyDeviceStatus
 * copies a connected device's identity into the session and local properties.
 */
package com.tellalix.chipdnamobile;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import com.tellalix.PointOfInteraction;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import timber.log.Timber;

/**
 * Every listener registry follows one pattern. add ignores a listener that is already present,
 * remove and clear drop entries, and each notify method skips null entries, since a HashSet
 * accepts null.
 */
class ChipDnaMobileController implements SmartPosApi {
    private static ChipDnaMobileController instance;
    private static int maxAttempts = 5;
    private boolean started;
    /**
     * Session properties; applyDeviceStatus writes the point of interaction and the pin pad check
     * flag into them.
     */
    private ChipDnaMobileProperties properties;
    private SecurityConfigurationManager securityConfigurationManager;
    private Context context;
    private BluetoothManager bluetoothManager;
    /**
     * Current pin pad, which may be null. A null pin pad forces surcharging off in
     * configureSurcharge and applySurcharge, and connectAndConfigureFailed disconnects it when
     * connected.
     */
    private PinPad pinPad;
    private TapToMobile tapToMobile;
    /**
     * Volatile only makes a swap of the list reference visible to other threads; it does not make
     * changes to the list's contents thread-safe.
     */
    private volatile List<ListenerCallback> pendingCallbacks;
    private final Object callbacksLock = new Object();
    private volatile boolean callbacksDispatching;
    /**
     * Final, so every thread that synchronizes on it uses the same monitor object for the lifetime
     * of the controller.
     */
    private final Object connectionLock = new Object();
    /**
     * Volatile flags, so a value written by one thread is seen by others without holding a lock.
     */
    private volatile boolean connectInProgress;
    private volatile boolean disconnectInProgress;
    private SessionHandler sessionHandler;
    /**
     * Starts as null and stays null until a platform status is assigned.
     */
    private PaymentPlatformStatus paymentPlatformStatus = null;
    /**
     * Static and shared by all instances. Hashtable synchronizes each single call, but a read
     * followed by a write still needs outside locking to stay atomic.
     */
    private static Hashtable<String, String> configurationValues;
    /**
     * Static, so one monitor object is shared by every instance of the controller.
     */
    static Object staticLock = new Object();
    static boolean initialised;
    /**
     * A single Timber DebugTree, created when the class loads and shared by all instances.
     */
    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    /**
     * HashSets give no ordering, so listeners of one kind may be called in any order during a
     * notification.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureFinishedListeners = new HashSet<>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<ITransactionUpdateListener> transactionUpdateListeners = new HashSet<>();
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
    private HashSet<ISurchargeListener> surchargeListeners = new HashSet<>();
    /**
     * Volatile so readers on other threads see the latest verdict. It starts false, so surcharging
     * stays off until configureSurcharge turns it on.
     */
    private volatile boolean surchargeEnabled = false;
    /**
     * Null whenever surcharging is off. Otherwise it holds the address from the live check or from
     * the cached eligibility.
     */
    private String surchargeAddress = null;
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

    @Override
    public void addAvailablePinPadsListener(IAvailablePinPadsListener availablePinPadsListener) {
        // Registering the same listener twice keeps one entry, so a single remove unregisters it
        // completely.
        this.availablePinPadsListeners.add(availablePinPadsListener);
    }

    @Override
    public void removeAvailablePinPadsListener(IAvailablePinPadsListener availablePinPadsListener) {
        this.availablePinPadsListeners.remove(availablePinPadsListener);
    }

    @Override
    public void clearAllAvailablePinPadsListeners() {
        this.availablePinPadsListeners.clear();
    }

    /**
     * Iterates the live set, so a callback must not add or remove listeners of this kind while it
     * is being notified. Null parameters are logged as an empty string but still passed on.
     */
    private void notifyAvailablePinPads(Parameters parameters) {
        Timber.i("availablePinPads notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IAvailablePinPadsListener availablePinPadsListener : this.availablePinPadsListeners) {
            if (null != availablePinPadsListener) {
                availablePinPadsListener.onAvailablePinPads(parameters);
            }
        }
    }

    @Override
    public void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener connectAndConfigureFinishedListener) {
        this.connectAndConfigureFinishedListeners.add(connectAndConfigureFinishedListener);
    }

    @Override
    public void removeConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener connectAndConfigureFinishedListener) {
        this.connectAndConfigureFinishedListeners.remove(connectAndConfigureFinishedListener);
    }

    @Override
    public void clearAllConnectAndConfigureFinishedListeners() {
        this.connectAndConfigureFinishedListeners.clear();
    }

    /**
     * Reached on both outcomes of connect-and-configure; the failure path arrives here through
     * connectAndConfigureFailed with RESULT set to False.
     */
    private void notifyConnectAndConfigureFinished(Parameters parameters) {
        Timber.i("connectionAndConfigureFinished notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IConnectAndConfigureFinishedListener connectAndConfigureFinishedListener : this.connectAndConfigureFinishedListeners) {
            if (null != connectAndConfigureFinishedListener) {
                connectAndConfigureFinishedListener.onConnectAndConfigureFinished(parameters);
            }
        }
    }

    /**
     * Builds a failure result from the error code's string plus RESULT=False, tears down the
     * connection and returns the status to Idle, then reports to the connect-and-configure
     * listeners.
     */
    private void connectAndConfigureFailed(AbstractChipDnaMobileErrorCode abstractChipDnaMobileErrorCode) {
        Parameters parameters = new Parameters();
        parameters.addError(abstractChipDnaMobileErrorCode.getErrorString());
        parameters.add("RESULT", "False");
        // Disconnects before listeners are told, so a listener that reacts to the failure does not
        // find a pin pad still connected.
        if (isPinPadConnected()) {
            pinPad.disconnect();
        }
        // Changes the status while holding StatusManager.LOCK, so other code holding that lock
        // never sees the change half done.
        synchronized (StatusManager.LOCK) {
            StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
        }
        // Notifies last, so listeners already see both the disconnect and the Idle status.
        notifyConnectAndConfigureFinished(parameters);
    }

    @Override
    public void addDeviceUpdateListener(IDeviceUpdateListener deviceUpdateListener) {
        this.deviceUpdateListeners.add(deviceUpdateListener);
    }

    @Override
    public void removeDeviceUpdateListener(IDeviceUpdateListener deviceUpdateListener) {
        this.deviceUpdateListeners.remove(deviceUpdateListener);
    }

    @Override
    public void clearAllDeviceUpdateListeners() {
        this.deviceUpdateListeners.clear();
    }

    /**
     * Package-private rather than private, so other classes in this package can raise device
     * updates directly.
     */
    void notifyDeviceUpdate(Parameters parameters) {
        Timber.i("deviceUpdate notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IDeviceUpdateListener deviceUpdateListener : this.deviceUpdateListeners) {
            if (null != deviceUpdateListener) {
                deviceUpdateListener.onDeviceUpdate(parameters);
            }
        }
    }

    @Override
    public void addConfigurationUpdateListener(IConfigurationUpdateListener configurationUpdateListener) {
        this.configurationUpdateListeners.add(configurationUpdateListener);
    }

    @Override
    public void removeConfigurationUpdateListener(IConfigurationUpdateListener configurationUpdateListener) {
        this.configurationUpdateListeners.remove(configurationUpdateListener);
    }

    @Override
    public void clearAllConfigurationUpdateListeners() {
        this.configurationUpdateListeners.clear();
    }

    /**
     * Before passing an update on, moves the shared status into a matching update state. This
     * happens only when the payload carries CONFIGURATION_UPDATE and the status is not Idle.
     */
    private void notifyConfigurationUpdate(Parameters parameters) {
        Timber.i("configurationUpdate notification: %s", parameters == null ? "" : parameters.toLogString());
        if (null != parameters && parameters.containsKey("CONFIGURATION_UPDATE")) {
            String value = parameters.getValue("CONFIGURATION_UPDATE");
            // Leaves an Idle status alone. For example, a firmware update reported while Idle
            // keeps the status Idle, but the same update during ProcessingTransaction switches it
            // to UpdatingPinPadFirmware.
            synchronized (StatusManager.LOCK) {
                if (StatusManager.status != ChipDnaMobileStatusEnum.Idle) {
                    // Both of these values map to UpdatingPinPadConfiguration and must match exactly,
                    // while the firmware value is compared ignoring case. Any other value leaves the
                    // status unchanged.
                    if (value.equals("UPDATING_PIN_PAD_CONFIGURATION") || value.equals("UPDATING_SECURITY_CONFIGURATION")) {
                        StatusManager.setStatus(ChipDnaMobileStatusEnum.UpdatingPinPadConfiguration);
                    } else if (value.equalsIgnoreCase("UPDATING_PIN_PAD_FIRMWARE")) {
                        StatusManager.setStatus(ChipDnaMobileStatusEnum.UpdatingPinPadFirmware);
                    }
                }
            }
        }
        // Listeners run after the status change, and they are called even when parameters is null
        // or lacks the key.
        for (IConfigurationUpdateListener configurationUpdateListener : this.configurationUpdateListeners) {
            if (null != configurationUpdateListener) {
                configurationUpdateListener.onConfigurationUpdateListener(parameters);
            }
        }
    }

    /**
     * Wraps a single update value, such as UPDATING_PIN_PAD_FIRMWARE, into a Parameters holding
     * one CONFIGURATION_UPDATE entry, so it goes through the same status logic.
     */
    private void notifyConfigurationUpdate(String str) {
        Parameters parameters = new Parameters();
        parameters.add("CONFIGURATION_UPDATE", str);
        notifyConfigurationUpdate(parameters);
    }

    @Override
    public void addTransactionUpdateListener(ITransactionUpdateListener transactionUpdateListener) {
        this.transactionUpdateListeners.add(transactionUpdateListener);
    }

    @Override
    public void removeTransactionUpdateListener(ITransactionUpdateListener transactionUpdateListener) {
        this.transactionUpdateListeners.remove(transactionUpdateListener);
    }

    @Override
    public void clearAllTransactionUpdateListener() {
        this.transactionUpdateListeners.clear();
    }

    private void notifyTransactionUpdate(Parameters parameters) {
        Timber.i("transactionUpdate notification: %s", parameters == null ? "" : parameters.toLogString());
        for (ITransactionUpdateListener transactionUpdateListener : this.transactionUpdateListeners) {
            if (null != transactionUpdateListener) {
                transactionUpdateListener.onTransactionUpdateListener(parameters);
            }
        }
    }

    @Override
    public void addTransactionFinishedListener(ITransactionFinishedListener transactionFinishedListener) {
        this.transactionFinishedListeners.add(transactionFinishedListener);
    }

    @Override
    public void removeTransactionFinishedListener(ITransactionFinishedListener transactionFinishedListener) {
        this.transactionFinishedListeners.remove(transactionFinishedListener);
    }

    @Override
    public void clearAllTransactionFinishedListener() {
        this.transactionFinishedListeners.clear();
    }

    /**
     * Ends a transaction by setting the status to Idle before any listener runs. A listener that
     * checks the status or starts a new operation therefore already sees Idle.
     */
    private void notifyTransactionFinished(Parameters parameters) {
        Timber.i("transactionFinished notification: %s", parameters == null ? "" : parameters.toLogString());
        StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
        // Iterate over a copy so listeners may unregister themselves while being notified.
        for (ITransactionFinishedListener transactionFinishedListener : new HashSet<>(this.transactionFinishedListeners)) {
            if (null != transactionFinishedListener) {
                transactionFinishedListener.onTransactionFinishedListener(parameters);
            }
        }
    }

    @Override
    public void addDeferredAuthorizationListener(IDeferredAuthorizationListener deferredAuthorizationListener) {
        this.deferredAuthorizationListeners.add(deferredAuthorizationListener);
    }

    @Override
    public void removeDeferredAuthorizationListener(IDeferredAuthorizationListener deferredAuthorizationListener) {
        this.deferredAuthorizationListeners.remove(deferredAuthorizationListener);
    }

    @Override
    public void clearAllDeferredAuthorizationListener() {
        this.deferredAuthorizationListeners.clear();
    }

    /**
     * Like the other notifiers, it walks the live set, so callbacks must not change this listener
     * set while they run.
     */
    private void notifyDeferredAuthorization(Parameters parameters) {
        Timber.i("deferredAuthorization notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IDeferredAuthorizationListener deferredAuthorizationListener : this.deferredAuthorizationListeners) {
            if (null != deferredAuthorizationListener) {
                deferredAuthorizationListener.onDeferredAuthorizationListener(parameters);
            }
        }
    }

    @Override
    public void addSignatureVerificationListener(ISignatureVerificationListener signatureVerificationListener) {
        this.signatureVerificationListeners.add(signatureVerificationListener);
    }

    @Override
    public void removeSignatureVerificationListener(ISignatureVerificationListener signatureVerificationListener) {
        this.signatureVerificationListeners.remove(signatureVerificationListener);
    }

    @Override
    public void clearAllSignatureVerificationListener() {
        this.signatureVerificationListeners.clear();
    }

    private void notifySignatureVerification(Parameters parameters) {
        Timber.i("signatureVerification notification: %s", parameters == null ? "" : parameters.toLogString());
        for (ISignatureVerificationListener signatureVerificationListener : this.signatureVerificationListeners) {
            if (null != signatureVerificationListener) {
                signatureVerificationListener.onSignatureVerification(parameters);
            }
        }
    }

    @Override
    public void addSignatureCaptureListener(ISignatureCaptureListener signatureCaptureListener) {
        this.signatureCaptureListeners.add(signatureCaptureListener);
    }

    @Override
    public void removeSignatureCaptureListener(ISignatureCaptureListener signatureCaptureListener) {
        this.signatureCaptureListeners.remove(signatureCaptureListener);
    }

    @Override
    public void clearAllSignatureCaptureListeners() {
        this.signatureCaptureListeners.clear();
    }

    /**
     * Forwards the payload unchanged; the status is not touched, unlike the transaction finished
     * and card details paths.
     */
    private void notifySignatureCapture(Parameters parameters) {
        Timber.i("signatureCapture notification: %s", parameters == null ? "" : parameters.toLogString());
        for (ISignatureCaptureListener signatureCaptureListener : this.signatureCaptureListeners) {
            if (null != signatureCaptureListener) {
                signatureCaptureListener.onSignatureCapture(parameters);
            }
        }
    }

    @Override
    public void addFirmwareUpdateListener(IFirmwareUpdateListener firmwareUpdateListener) {
        this.firmwareUpdateListeners.add(firmwareUpdateListener);
    }

    @Override
    public void removeFirmwareUpdateListener(IFirmwareUpdateListener firmwareUpdateListener) {
        this.firmwareUpdateListeners.remove(firmwareUpdateListener);
    }

    @Override
    public void clearAllFirmwareUpdateListeners() {
        this.firmwareUpdateListeners.clear();
    }

    private void notifyFirmwareUpdate(Parameters parameters) {
        Timber.i("firmwareUpdate notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IFirmwareUpdateListener firmwareUpdateListener : this.firmwareUpdateListeners) {
            if (null != firmwareUpdateListener) {
                firmwareUpdateListener.onFirmwareUpdate(parameters);
            }
        }
    }

    @Override
    public void addVoiceReferralListener(IVoiceReferralListener voiceReferralListener) {
        this.voiceReferralListeners.add(voiceReferralListener);
    }

    @Override
    public void removeVoiceReferralListener(IVoiceReferralListener voiceReferralListener) {
        this.voiceReferralListeners.remove(voiceReferralListener);
    }

    @Override
    public void clearAllVoiceReferralListeners() {
        this.voiceReferralListeners.clear();
    }

    private void notifyVoiceReferral(Parameters parameters) {
        Timber.i("voiceReferral notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IVoiceReferralListener voiceReferralListener : this.voiceReferralListeners) {
            if (null != voiceReferralListener) {
                voiceReferralListener.onVoiceReferral(parameters);
            }
        }
    }

    @Override
    public void addPartialApprovalListener(IPartialApprovalListener partialApprovalListener) {
        this.partialApprovalListeners.add(partialApprovalListener);
    }

    @Override
    public void removePartialApprovalListener(IPartialApprovalListener partialApprovalListener) {
        this.partialApprovalListeners.remove(partialApprovalListener);
    }

    @Override
    public void clearAllPartialApprovalListener() {
        this.partialApprovalListeners.clear();
    }

    private void notifyPartialApproval(Parameters parameters) {
        Timber.i("partialApproval notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IPartialApprovalListener partialApprovalListener : this.partialApprovalListeners) {
            if (null != partialApprovalListener) {
                partialApprovalListener.onPartialApproval(parameters);
            }
        }
    }

    @Override
    public void addSurchargeListener(ISurchargeListener surchargeListener) {
        surchargeListeners.add(surchargeListener);
    }

    @Override
    public void removeSurchargeListener(ISurchargeListener surchargeListener) {
        surchargeListeners.remove(surchargeListener);
    }

    @Override
    public void clearAllSurchargeListener() {
        surchargeListeners.clear();
    }

    /**
     * Package-private setters that configureSurcharge and applySurcharge use to keep the enabled
     * flag and address in step.
     */
    void setSurchargeEnabled(boolean value) {
        this.surchargeEnabled = value;
    }

    void setSurchargeAddress(String value) {
        this.surchargeAddress = value;
    }

    /**
     * Decides whether surcharging stays active for this session and configures
     * the {@link PinPad} and this controller accordingly. Surcharging is turned
     * off when the device does not support it or no API key is configured. When
     * the live check is not clean or fails, the persisted verdict is used instead.
     */
    void configureSurcharge(ChipDnaMobileProperties properties) {
        // First gate: a device without surcharging support turns it off right away, before any
        // cache read or live check.
        if (!properties.isSurchargingSupported()) {
            setSurchargeEnabled(false);
            setSurchargeAddress((String) null);
            if (null != pinPad) {
                // Clears the pin pad's config, so a config attached on an earlier connect does not
                // outlive a verdict that turns surcharging off.
                pinPad.surchargeConfig = null;
            }
            Timber.i("connectAndConfigure: surcharge disabled — SurchargingSupported=N for this device (TMS)");
            return;
        }

        String configuredApiKey = properties.getSurchargeApiKey();
        // Second gate: a null or empty API key disables surcharging just as an unsupported device
        // does.
        if (null == configuredApiKey || configuredApiKey.isEmpty()) {
            setSurchargeEnabled(false);
            setSurchargeAddress((String) null);
            if (null != pinPad) {
                pinPad.surchargeConfig = null;
            }
            Timber.i("connectAndConfigure: surcharge disabled — no apiKey configured for this session");
            return;
        }

        // Defaults used when the store is unavailable or reading it fails. With these values the
        // fallback disables surcharging, because cachedEnabled is false and the eligibility is
        // null.
        boolean cachedEnabled = false;
        SurchargeConfig.SurchargeEligibility cachedEligibility = null;
        try {
            // Snapshot the persisted eligibility so a failed check can fall back to it.
            if (ConfigStore.isAvailable()) {
                ConfigStore cfg = ConfigStore.getInstance();
                cachedEnabled = cfg.isSurchargeEnabled();
                cachedEligibility = new SurchargeConfig.SurchargeEligibility(cfg.getSurchargeAddress(),
                        cfg.getSurchargeMode(), cfg.getSurchargePercentage(), cfg.getSurchargeFixedAmount(),
                        cfg.getSurchargeMaximumAmount());
            }
        } catch (Exception cacheReadEx) {
            Timber.w(cacheReadEx, "connectAndConfigure: failed to load persisted surcharge eligibility");
        }

        // Declared outside the try, so a check that is not clean still hands the built config to
        // applySurcharge. If the constructor throws, cfg stays null and the fallback disables
        // surcharging whatever the cache says.
        SurchargeConfig cfg = null;
        try {
            cfg = new SurchargeConfig(properties);
            SurchargeConfig.SurchargeCheckResult result = cfg.check();
            if (result.clean) {
                // The live verdict only counts when a pin pad exists. For example, result.enabled
                // true with pinPad null gives surchargeEnabled false, yet true is still persisted
                // below.
                setSurchargeEnabled(result.enabled && null != pinPad);
                setSurchargeAddress(result.enabled && null != pinPad ? cfg.getAddress() : null);
                if (null != pinPad) {
                    pinPad.surchargeConfig = cfg;
                }
                // Persists the raw result.enabled rather than the pin-pad-gated value, so a later
                // connect with a pin pad can reuse the positive verdict.
                persistSurchargeEligibility(result.enabled, cfg.getEligibility());
                Timber.i("connectAndConfigure: surchargeEnabled=%s (pinpad=%b) address=%s",
                        (result.enabled && null != pinPad), (null != pinPad), cfg.getAddress());
                // Returns here so a clean check never runs into the cached fallback.
                return;
            }
            Timber.w("connectAndConfigure: surcharge check not clean; keeping cached verdict");
        } catch (Exception ex) {
            Timber.w(ex, "connectAndConfigure: surcharge enabled-check failed (non-fatal); keeping cached verdict");
        }

        // Reached when the check was not clean or threw; the verdict snapshotted before the check
        // is applied instead.
        applySurcharge(cfg, cachedEnabled, cachedEligibility);
    }

    /**
     * Applies a cached surcharge verdict. Surcharging and its address are only
     * kept when a pin pad and a surcharge configuration are both present.
     */
    void applySurcharge(SurchargeConfig cfg, boolean enabled,
            SurchargeConfig.SurchargeEligibility cachedEligibility) {
        // Despite its name, hasPinPad is true only when both a pin pad and a SurchargeConfig
        // exist.
        boolean hasPinPad = (null != pinPad && null != cfg);
        setSurchargeEnabled(enabled && hasPinPad);
        // The address comes only from the cache and is kept only when every condition holds. For
        // example, enabled true with a pin pad and config but a null cachedEligibility leaves the
        // address null while surcharging stays enabled.
        setSurchargeAddress(enabled && hasPinPad && null != cachedEligibility ? cachedEligibility.address : null);
        if (hasPinPad) {
            // Loads the cached eligibility into the config before the pin pad receives it, so the
            // pin pad never holds a config lacking these values.
            cfg.applyEligibility(cachedEligibility);
            pinPad.surchargeConfig = cfg;
        }
    }

    /**
     * Stores the surcharge verdict in the {@link ConfigStore} and saves it.
     * Storage failures are logged and do not break the connect flow.
     */
    private void persistSurchargeEligibility(final boolean enabled,
                                             final SurchargeConfig.SurchargeEligibility result) {
        try {
            // Without an available store nothing is written, and the next failed check falls back
            // to the defaults of false and null.
            if (!ConfigStore.isAvailable()) {
                return;
            }
            ConfigStore cfg = ConfigStore.getInstance();
            // A null eligibility stores all five fields as null, but the enabled flag is still
            // written.
            cfg.setSurchargeEligibility(enabled,
                    null != result ? result.address : null,
                    null != result ? result.mode : null,
                    null != result ? result.percentage : null,
                    null != result ? result.fixedAmount : null,
                    null != result ? result.maximumAmount : null);
            // Saves right after setting, so the verdict is stored at once.
            cfg.save();
        } catch (Exception ex) {
            Timber.w(ex, "connectAndConfigure: failed to persist surcharge eligibility");
        }
    }

    /**
     * Forwards surcharge data unchanged; whether surcharging is active at all is decided
     * separately by configureSurcharge.
     */
    private void notifySurcharge(final Parameters data) {
        Timber.i("surcharge notification: %s", data == null ? "" : data.toLogString());
        for (final ISurchargeListener listener : surchargeListeners) {
            if (null != listener) {
                listener.onSurcharge(data);
            }
        }
    }

    @Override
    public void addForceAcceptanceListener(IForceAcceptanceListener forceAcceptanceListener) {
        this.forceAcceptanceListeners.add(forceAcceptanceListener);
    }

    @Override
    public void removeForceAcceptanceListener(IForceAcceptanceListener forceAcceptanceListener) {
        this.forceAcceptanceListeners.remove(forceAcceptanceListener);
    }

    @Override
    public void clearAllForceAcceptanceListener() {
        this.forceAcceptanceListeners.clear();
    }

    /**
     * Walks the live listener set; null parameters are logged as empty and still passed on.
     */
    private void notifyForceAcceptance(Parameters parameters) {
        Timber.i("forcedAccpetance notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IForceAcceptanceListener forceAcceptanceListener : this.forceAcceptanceListeners) {
            if (null != forceAcceptanceListener) {
                forceAcceptanceListener.onForceAcceptance(parameters);
            }
        }
    }

    @Override
    public void addVerifyIdListener(IVerifyIdListener verifyIdListener) {
        this.verifyIdListeners.add(verifyIdListener);
    }

    @Override
    public void removeVerifyIdListener(IVerifyIdListener verifyIdListener) {
        this.verifyIdListeners.remove(verifyIdListener);
    }

    @Override
    public void clearAllVerifyIdListener() {
        this.verifyIdListeners.clear();
    }

    /**
     * Unlike the other notifiers, parameters must be non-null here, because toLogString is called
     * on it directly.
     */
    private void notifyVerifyId(Parameters parameters) {
        Timber.i("verifyId notification: %s", parameters.toLogString());
        for (IVerifyIdListener verifyIdListener : this.verifyIdListeners) {
            if (null != verifyIdListener) {
                verifyIdListener.onVerifyId(parameters);
            }
        }
    }

    @Override
    public void addCardDetailsListener(ICardDetailsListener cardDetailsListener) {
        this.cardDetailsListeners.add(cardDetailsListener);
    }

    @Override
    public void removeCardDetailsListener(ICardDetailsListener cardDetailsListener) {
        this.cardDetailsListeners.remove(cardDetailsListener);
    }

    @Override
    public void clearAllCardDetailsListener() {
        this.cardDetailsListeners.clear();
    }

    /**
     * Returns the status to Idle unless a transaction is in progress. A card read outside a
     * transaction therefore ends that operation, while a read during ProcessingTransaction leaves
     * the transaction state in place.
     */
    private void notifyCardDetails(Parameters parameters) {
        Timber.i("cardDetail notification: %s", parameters == null ? "" : parameters.toLogString());
        // The check and the set happen under the same lock, so no other status change can slip in
        // between them.
        synchronized (StatusManager.LOCK) {
            if (StatusManager.getStatus() != ChipDnaMobileStatusEnum.ProcessingTransaction) {
                StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
        // Listeners run after the status change, so they already see Idle when the read was
        // outside a transaction.
        for (ICardDetailsListener cardDetailsListener : this.cardDetailsListeners) {
            if (null != cardDetailsListener) {
                cardDetailsListener.onCardDetails(parameters);
            }
        }
    }

    @Override
    public void addTmsUpdateListener(ITmsUpdateListener tmsUpdateListener) {
        this.tmsUpdateListeners.add(tmsUpdateListener);
    }

    @Override
    public void removeTmsUpdateListener(ITmsUpdateListener tmsUpdateListener) {
        this.tmsUpdateListeners.remove(tmsUpdateListener);
    }

    @Override
    public void clearAllTmsUpdateListener() {
        this.tmsUpdateListeners.clear();
    }

    private void notifyTmsUpdate(Parameters parameters) {
        Timber.i("tmsUpdate notification: %s", parameters == null ? "" : parameters.toLogString());
        for (ITmsUpdateListener tmsUpdateListener : this.tmsUpdateListeners) {
            if (null != tmsUpdateListener) {
                tmsUpdateListener.onTmsUpdate(parameters);
            }
        }
    }

    /**
     * Builds the same error-plus-RESULT=False shape as connectAndConfigureFailed but only
     * notifies. It neither disconnects nor changes the status.
     */
    private void tmsUpdateFailed(AbstractChipDnaMobileErrorCode code) {
        Parameters parameters = new Parameters();
        parameters.addError(code.getErrorString());
        parameters.add("RESULT", "False");
        notifyTmsUpdate(parameters);
    }

    @Override
    public void addProcessReceiptFinishedListener(IProcessReceiptFinishedListener processReceiptFinishedListener) {
        this.processReceiptFinishedListeners.add(processReceiptFinishedListener);
    }

    @Override
    public void removeProcessReceiptFinishedListener(IProcessReceiptFinishedListener processReceiptFinishedListener) {
        this.processReceiptFinishedListeners.remove(processReceiptFinishedListener);
    }

    @Override
    public void clearAllProcessReceiptFinishedListener() {
        this.processReceiptFinishedListeners.clear();
    }

    /**
     * Forwards receipt completion results to every registered listener without touching the
     * status.
     */
    private void notifyProcessReceiptFinished(Parameters parameters) {
        Timber.i("processReceiptFinished notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IProcessReceiptFinishedListener processReceiptFinishedListener : this.processReceiptFinishedListeners) {
            if (null != processReceiptFinishedListener) {
                processReceiptFinishedListener.onProcessReceiptFinishedListener(parameters);
            }
        }
    }

    @Override
    public void addApplicationSelectionListener(IApplicationSelectionListener applicationSelectionListener) {
        this.applicationSelectionListeners.add(applicationSelectionListener);
    }

    @Override
    public void removeApplicationSelectionListener(IApplicationSelectionListener applicationSelectionListener) {
        this.applicationSelectionListeners.remove(applicationSelectionListener);
    }

    @Override
    public void clearAllApplicationSelectionListener() {
        this.applicationSelectionListeners.clear();
    }

    /**
     * Passes the selection payload straight through; listeners receive null parameters too.
     */
    private void notifyApplicationSelection(Parameters parameters) {
        Timber.i("applicationSelection notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IApplicationSelectionListener applicationSelectionListener : this.applicationSelectionListeners) {
            if (null != applicationSelectionListener) {
                applicationSelectionListener.onApplicationSelection(parameters);
            }
        }
    }

    @Override
    public void addUserNotificationListener(IUserNotificationListener userNotificationListener) {
        this.userNotificationListeners.add(userNotificationListener);
    }

    @Override
    public void removeUserNotificationListener(IUserNotificationListener userNotificationListener) {
        this.userNotificationListeners.remove(userNotificationListener);
    }

    @Override
    public void clearAllUserNotificationListener() {
        this.userNotificationListeners.clear();
    }

    @Override
    public void addRequestActivityListener(IRequestActivityListener requestActivityListener) {
        this.requestActivityListeners.add(requestActivityListener);
    }

    @Override
    public void removeRequestActivityListener(IRequestActivityListener requestActivityListener) {
        this.requestActivityListeners.remove(requestActivityListener);
    }

    @Override
    public void clearAllRequestActivityListener() {
        this.requestActivityListeners.clear();
    }

    /**
     * Carries no payload, so it logs only how many listeners are registered before calling each
     * one.
     */
    private void notifyRequestActivity() {
        Timber.i("RequestActivityListener notification: notify %s registered listeners", this.requestActivityListeners.size());
        for (IRequestActivityListener requestActivityListener : this.requestActivityListeners) {
            if (null != requestActivityListener) {
                requestActivityListener.onRequestActivity();
            }
        }
    }

    /**
     * Logs and then forwards user-facing messages; null parameters are logged as empty and still
     * delivered.
     */
    private void notifyUserNotification(Parameters parameters) {
        Timber.i("userNotification notification: %s", parameters == null ? "" : parameters.toLogString());
        for (IUserNotificationListener userNotificationListener : this.userNotificationListeners) {
            if (null != userNotificationListener) {
                userNotificationListener.onUserNotification(parameters);
            }
        }
    }

    /**
     * Records the connected device's identity. Make, model, serial and firmware go into a new
     * PointOfInteraction on the session properties, while revision, OS version and kernels hash go
     * into the local properties.
     */
    private void applyDeviceStatus(DeviceStatus deviceStatus) throws ChipDnaMobileException {
        PointOfInteraction poi = new PointOfInteraction();
        poi.setMake(deviceStatus.getMake());
        poi.setModel(deviceStatus.getModel());
        poi.setSerialNumber(deviceStatus.getSerialNumber());
        poi.setFirmwareName(deviceStatus.getFirmwareName());
        poi.setFirmwareVersion(deviceStatus.getFirmwareVersion());

        // Replaces the whole point of interaction, so no field from a previously connected device
        // is kept.
        this.properties.setPointOfInteraction(poi);
        // Clears the pin pad check flag in both the session and the local properties, so neither
        // copy still asks for a check once the device status is known.
        this.properties.setPinPadCheckRequired(false);
        ChipDnaMobileLocalProperties.INSTANCE.setPinPadCheckRequired(false);
        ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadRevision(deviceStatus.getRevision());
        ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadOsVersion(deviceStatus.getOsVersion());
        ChipDnaMobileLocalProperties.INSTANCE.setConnectedPinPadKernelsHash(deviceStatus.getKernelsHash());
    }

}
