/*
 * The public entry point of the SDK. An app unlocks it with the static initialize (PASSWORD,
 * CHANGE_PASSWORD or DESTROY), then calls the operations on getInstance() and hears results through
 * the listeners it adds. Every call is handed to ChipDnaStandardDevice, the implementation behind
 * it; this class holds no state, so it keeps working after a dispose and a new initialize. PIN pads
 * and Tap to Mobile hand their listener events in through notifyListener.
 */
package com.tellalix.chipdnamobile;

import android.app.Activity;
import android.content.Context;

/**
 * Every public member either forwards a static call to ChipDnaStandardDevice or forwards an
 * instance call through device(), passing the caller's arguments unchanged and returning the reply
 * as it comes back.
 */
public final class ChipDnaMobile {

    /**
     * Built once when the class loads, so getInstance hands out this one object on every
     * successful call and callers may keep the reference between calls.
     */
    private static final ChipDnaMobile FACADE = new ChipDnaMobile();

    /**
     * Private, so FACADE is the only instance outside this class.
     */
    private ChipDnaMobile() {
    }

    /**
     * The one place that picks the implementation; it throws ChipDnaMobileInitialisationException
     * when the SDK is not initialised.
     */
    private static IChipDnaMobile device() {
        // Resolved on every call and never stored in a field, so each operation reaches whatever
        // implementation is current at that moment, and a kept facade stops working as soon as the
        // SDK is no longer initialised.
        return ChipDnaStandardDevice.getInstance();
    }

    /**
     * Static and not routed through device(), so it can run before any instance exists; the unlock
     * mode and its outcome live in the Parameters passed in and returned.
     */
    public static Parameters initialize(Context applicationContext, Parameters parameters) {
        return ChipDnaStandardDevice.initialize(applicationContext, parameters);
    }

    /**
     * Also bypasses device(), so this method adds no initialisation check of its own; whether
     * disposing an uninitialised SDK fails is up to ChipDnaStandardDevice.
     */
    public static Parameters dispose(Parameters parameters) {
        return ChipDnaStandardDevice.dispose(parameters);
    }

    /**
     * Lets a caller test the state without catching the exception that getInstance and the
     * instance methods raise when the SDK is not initialised.
     */
    public static boolean isInitialized() {
        return ChipDnaStandardDevice.isInitialized();
    }

    /**
     * Throws ChipDnaMobileInitialisationException when the SDK is not initialised.
     */
    public static ChipDnaMobile getInstance() {
        // The returned object is discarded; the call is made only for its exception, so an
        // uninitialised SDK fails here instead of at the first operation.
        ChipDnaStandardDevice.getInstance();
        // Reached only when the check above did not throw.
        return FACADE;
    }

    /**
     * These three name and version lookups are static forwards like initialize; they take no
     * Parameters and need no instance.
     */
    public static String getSoftwareName() {
        return ChipDnaStandardDevice.getSoftwareName();
    }

    public static String getSoftwareVersion() {
        return ChipDnaStandardDevice.getSoftwareVersion();
    }

    public static String getSoftwareVersionName() {
        return ChipDnaStandardDevice.getSoftwareVersionName();
    }

    /**
     * Queues a listener event for the callback thread; used by the PIN pads and Tap to Mobile.
     */
    void notifyListener(ListenerCallback callback) {
        // Package-private, so apps cannot inject events; the callback is handed to the
        // implementation rather than run here, and like every instance method it throws if the SDK
        // has been disposed.
        device().addCallback(callback);
    }

    /**
     * From here on, each operation passes requestParams unchanged to device() and returns its
     * Parameters reply as is, so null input and error reporting are whatever the implementation
     * does with them.
     */
    public Parameters setProperties(Parameters requestParams) {
        return device().setProperties(requestParams);
    }

    /**
     * The matching result is delivered to IAvailablePinPadsListener registrations added below as
     * well as through the returned Parameters, depending on the implementation.
     */
    public Parameters getAvailablePinPads(Parameters requestParams) {
        return device().getAvailablePinPads(requestParams);
    }

    public Parameters requestTmsUpdate(Parameters requestParams) {
        return device().requestTmsUpdate(requestParams);
    }

    public Parameters getTransactionInformation(Parameters requestParams) {
        return device().getTransactionInformation(requestParams);
    }

    public Parameters getStatus(Parameters requestParams) {
        return device().getStatus(requestParams);
    }

    public Parameters getMerchantData(Parameters requestParams) {
        return device().getMerchantData(requestParams);
    }

    public Parameters getAvailableCurrencies(Parameters requestParams) {
        return device().getAvailableCurrencies(requestParams);
    }

    /**
     * The facade adds no checks of its own here; any refusal, such as for a device without NFC,
     * comes back in the returned Parameters from the implementation.
     */
    public Parameters connectAndConfigure(Parameters requestParams) {
        return device().connectAndConfigure(requestParams);
    }

    public Parameters getCardDetails(Parameters requestParams) {
        return device().getCardDetails(requestParams);
    }

    /**
     * Like every operation, the call is synchronous to the facade: it returns as soon as the
     * implementation returns.
     */
    public Parameters startTransaction(Parameters requestParams) {
        return device().startTransaction(requestParams);
    }

    /**
     * The continue methods below forward the caller's answer exactly as the operations above do;
     * this class keeps no record of which step a transaction is waiting on.
     */
    public Parameters continueSignatureVerification(Parameters requestParams) {
        return device().continueSignatureVerification(requestParams);
    }

    public Parameters continueDeferredAuthorization(Parameters requestParams) {
        return device().continueDeferredAuthorization(requestParams);
    }

    public Parameters continueVoiceReferral(Parameters requestParams) {
        return device().continueVoiceReferral(requestParams);
    }

    public Parameters continuePartialApproval(Parameters requestParams) {
        return device().continuePartialApproval(requestParams);
    }

    public Parameters continueForceAcceptance(Parameters requestParams) {
        return device().continueForceAcceptance(requestParams);
    }

    public Parameters continueIdVerification(Parameters requestParams) {
        return device().continueIdVerification(requestParams);
    }

    public Parameters continueApplicationSelection(Parameters requestParams) {
        return device().continueApplicationSelection(requestParams);
    }

    public Parameters continueSignatureCapture(Parameters requestParams) {
        return device().continueSignatureCapture(requestParams);
    }

    /**
     * The one operation that takes an Activity instead of Parameters; the Activity reference is
     * passed through unchanged.
     */
    public Parameters continueRequestedActivity(Activity activity) {
        return device().continueRequestedActivity(activity);
    }

    public Parameters linkedRefundTransaction(Parameters requestParams) {
        return device().linkedRefundTransaction(requestParams);
    }

    public Parameters confirmTransaction(Parameters requestParams) {
        return device().confirmTransaction(requestParams);
    }

    public Parameters voidTransaction(Parameters requestParams) {
        return device().voidTransaction(requestParams);
    }

    public Parameters terminateTransaction(Parameters requestParams) {
        return device().terminateTransaction(requestParams);
    }

    /**
     * Still forwarded like the others; the annotation only makes the compiler warn code that calls
     * it.
     */
    @Deprecated
    public Parameters retryFailedOfflineRequest(Parameters requestParams) {
        return device().retryFailedOfflineRequest(requestParams);
    }

    /**
     * Forwarded without the facade taking any lock, so any exclusion between concurrent
     * offline-queue calls is left to the implementation.
     */
    public Parameters deleteFailedOfflineRequest(Parameters requestParams) {
        return device().deleteFailedOfflineRequest(requestParams);
    }

    public Parameters processOfflineRequest(Parameters requestParams) {
        return device().processOfflineRequest(requestParams);
    }

    public Parameters setIdleMessage(Parameters requestParams) {
        return device().setIdleMessage(requestParams);
    }

    public Parameters processReceipt(Parameters requestParams) {
        return device().processReceipt(requestParams);
    }

    /**
     * Disconnecting does not dispose the SDK; the facade stays usable afterwards as long as
     * device() still resolves.
     */
    public Parameters disconnect(Parameters requestParams) {
        return device().disconnect(requestParams);
    }

    /**
     * Each listener type below has an add, remove and clear-all trio, all routed through device(),
     * so registering or removing a listener also throws when the SDK is not initialised.
     */
    public void addAvailablePinPadsListener(IAvailablePinPadsListener listener) { device().addAvailablePinPadsListener(listener); }
    public void removeAvailablePinPadsListener(IAvailablePinPadsListener listener) { device().removeAvailablePinPadsListener(listener); }
    public void clearAllAvailablePinPadsListeners() { device().clearAllAvailablePinPadsListeners(); }

    /**
     * Registrations are held by the implementation, not here, so what happens to them across
     * dispose and a new initialize is decided there.
     */
    public void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) { device().addConnectAndConfigureFinishedListener(listener); }
    public void removeConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) { device().removeConnectAndConfigureFinishedListener(listener); }
    public void clearAllConnectAndConfigureFinishedListeners() { device().clearAllConnectAndConfigureFinishedListeners(); }

    public void addDeviceUpdateListener(IDeviceUpdateListener listener) { device().addDeviceUpdateListener(listener); }
    public void removeDeviceUpdateListener(IDeviceUpdateListener listener) { device().removeDeviceUpdateListener(listener); }
    public void clearAllDeviceUpdateListeners() { device().clearAllDeviceUpdateListeners(); }

    public void addConfigurationUpdateListener(IConfigurationUpdateListener listener) { device().addConfigurationUpdateListener(listener); }
    public void removeConfigurationUpdateListener(IConfigurationUpdateListener listener) { device().removeConfigurationUpdateListener(listener); }
    public void clearAllConfigurationUpdateListeners() { device().clearAllConfigurationUpdateListeners(); }

    /**
     * Some clear-all methods use a singular name, such as clearAllTransactionUpdateListener;
     * callers must use each name exactly as declared.
     */
    public void addTransactionUpdateListener(ITransactionUpdateListener listener) { device().addTransactionUpdateListener(listener); }
    public void removeTransactionUpdateListener(ITransactionUpdateListener listener) { device().removeTransactionUpdateListener(listener); }
    public void clearAllTransactionUpdateListener() { device().clearAllTransactionUpdateListener(); }

    /**
     * Duplicate and null listeners are handled however the implementation's collections handle
     * them; the facade passes the reference through unchecked.
     */
    public void addTransactionFinishedListener(ITransactionFinishedListener listener) { device().addTransactionFinishedListener(listener); }
    public void removeTransactionFinishedListener(ITransactionFinishedListener listener) { device().removeTransactionFinishedListener(listener); }
    public void clearAllTransactionFinishedListener() { device().clearAllTransactionFinishedListener(); }

    public void addDeferredAuthorizationListener(IDeferredAuthorizationListener listener) { device().addDeferredAuthorizationListener(listener); }
    public void removeDeferredAuthorizationListener(IDeferredAuthorizationListener listener) { device().removeDeferredAuthorizationListener(listener); }
    public void clearAllDeferredAuthorizationListener() { device().clearAllDeferredAuthorizationListener(); }

    public void addSignatureVerificationListener(ISignatureVerificationListener listener) { device().addSignatureVerificationListener(listener); }
    public void removeSignatureVerificationListener(ISignatureVerificationListener listener) { device().removeSignatureVerificationListener(listener); }
    public void clearAllSignatureVerificationListener() { device().clearAllSignatureVerificationListener(); }

    public void addSignatureCaptureListener(ISignatureCaptureListener listener) { device().addSignatureCaptureListener(listener); }
    public void removeSignatureCaptureListener(ISignatureCaptureListener listener) { device().removeSignatureCaptureListener(listener); }
    public void clearAllSignatureCaptureListeners() { device().clearAllSignatureCaptureListeners(); }

    public void addFirmwareUpdateListener(IFirmwareUpdateListener listener) { device().addFirmwareUpdateListener(listener); }
    public void removeFirmwareUpdateListener(IFirmwareUpdateListener listener) { device().removeFirmwareUpdateListener(listener); }
    public void clearAllFirmwareUpdateListeners() { device().clearAllFirmwareUpdateListeners(); }

    public void addVoiceReferralListener(IVoiceReferralListener listener) { device().addVoiceReferralListener(listener); }
    public void removeVoiceReferralListener(IVoiceReferralListener listener) { device().removeVoiceReferralListener(listener); }
    public void clearAllVoiceReferralListeners() { device().clearAllVoiceReferralListeners(); }

    public void addPartialApprovalListener(IPartialApprovalListener listener) { device().addPartialApprovalListener(listener); }
    public void removePartialApprovalListener(IPartialApprovalListener listener) { device().removePartialApprovalListener(listener); }
    public void clearAllPartialApprovalListener() { device().clearAllPartialApprovalListener(); }

    public void addForceAcceptanceListener(IForceAcceptanceListener listener) { device().addForceAcceptanceListener(listener); }
    public void removeForceAcceptanceListener(IForceAcceptanceListener listener) { device().removeForceAcceptanceListener(listener); }
    public void clearAllForceAcceptanceListener() { device().clearAllForceAcceptanceListener(); }

    public void addVerifyIdListener(IVerifyIdListener listener) { device().addVerifyIdListener(listener); }
    public void removeVerifyIdListener(IVerifyIdListener listener) { device().removeVerifyIdListener(listener); }
    public void clearAllVerifyIdListener() { device().clearAllVerifyIdListener(); }

    /**
     * Card details listeners pair with getCardDetails above in the same way as the other listener
     * trios pair with their operations.
     */
    public void addCardDetailsListener(ICardDetailsListener listener) { device().addCardDetailsListener(listener); }
    public void removeCardDetailsListener(ICardDetailsListener listener) { device().removeCardDetailsListener(listener); }
    public void clearAllCardDetailsListener() { device().clearAllCardDetailsListener(); }

    public void addTmsUpdateListener(ITmsUpdateListener listener) { device().addTmsUpdateListener(listener); }
    public void removeTmsUpdateListener(ITmsUpdateListener listener) { device().removeTmsUpdateListener(listener); }
    public void clearAllTmsUpdateListener() { device().clearAllTmsUpdateListener(); }

    public void addProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener) { device().addProcessReceiptFinishedListener(listener); }
    public void removeProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener) { device().removeProcessReceiptFinishedListener(listener); }
    public void clearAllProcessReceiptFinishedListener() { device().clearAllProcessReceiptFinishedListener(); }

    public void addApplicationSelectionListener(IApplicationSelectionListener listener) { device().addApplicationSelectionListener(listener); }
    public void removeApplicationSelectionListener(IApplicationSelectionListener listener) { device().removeApplicationSelectionListener(listener); }
    public void clearAllApplicationSelectionListener() { device().clearAllApplicationSelectionListener(); }

    public void addUserNotificationListener(IUserNotificationListener listener) { device().addUserNotificationListener(listener); }
    public void removeUserNotificationListener(IUserNotificationListener listener) { device().removeUserNotificationListener(listener); }
    public void clearAllUserNotificationListener() { device().clearAllUserNotificationListener(); }

    /**
     * The last trio; like the others it only forwards, so adding a new listener type means adding
     * the matching methods to IChipDnaMobile as well.
     */
    public void addRequestActivityListener(IRequestActivityListener listener) { device().addRequestActivityListener(listener); }
    public void removeRequestActivityListener(IRequestActivityListener listener) { device().removeRequestActivityListener(listener); }
    public void clearAllRequestActivityListener() { device().clearAllRequestActivityListener(); }
}
