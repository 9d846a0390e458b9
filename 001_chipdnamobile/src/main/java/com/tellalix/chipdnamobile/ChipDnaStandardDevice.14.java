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
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.os.Build;
import com.tellalix.PointOfInteraction;
import java.util.HashSet;

import timber.log.Timber;

// Provides access to a base device.
class ChipDnaStandardDevice implements IChipDnaMobile {

    // Variables.
    private Context appContext = null;
    /**
     * Holds the configuration this class reads and writes: POI information, tap-to-mobile support
     * and flags, and registration type. Changes are persisted through save() or
     * saveInternalProperties().
     */
    private ChipDnaMobileProperties properties = null;

    /**
     * Null means no pin pad is in use. It is closed and set to null when switching to
     * tap-to-mobile only, and also when tap-to-mobile configuration fails.
     */
    private PinPad pinpad = null;
    /**
     * Created on first use in connectToTapToMobile. It is disposed and reset to null when
     * configuration fails, so the next connect builds a new one.
     */
    private TapToMobile tapToMobile = null;

    // All our listeners.
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    /**
     * Each kind of listener has its own set. Because they are HashSets, adding the same listener
     * twice still gives only one registration and one callback per event, and the call order among
     * listeners is not defined. A single null may also be stored, which is why every notify loop
     * skips null entries.
     */
    private HashSet<ITransactionUpdateListener> transactionUpdateListeners = new HashSet<>();
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<IVerifyIdListener> verifyIdListeners = new HashSet<>();
    private HashSet<ICardDetailsListener> cardDetailsListeners = new HashSet<>();
    private HashSet<ITmsUpdateListener> tmsUpdateListeners = new HashSet<>();
    private HashSet<IProcessReceiptFinishedListener> processReceiptListeners = new HashSet<>();
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    private HashSet<IFirmwareUpdateListener> firmwareUpdateListeners = new HashSet<>();
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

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
}
