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
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {
    /**
     * Supplies connection type, PIN pad name, timeouts, API key and registration state; it is
     * saved right after every change made here so later runs see it.
     */
    private ChipDnaMobileProperties properties;
    private Context appContext;
    private BluetoothManager bluetoothManager;
    /**
     * Created lazily on the non-USB path only when null, reused otherwise; closed on failure paths
     * and nulled after a tap-to-mobile failure.
     */
    private PinPad pinpad;
    /**
     * Disposed and set to null when connecting tap-to-mobile throws, so a later run starts without
     * the old instance.
     */
    private TapToMobile tapToMobile;
    /**
     * FIFO queue: entries are taken from index 0, always while holding listenerCallbackMonitor.
     */
    private volatile List<ListenerCallback> listenerCallbacks;
    /**
     * Guards listenerCallbacks and is the object the consumer waits on; producers must notify it
     * for a waiting consumer to wake.
     */
    private final Object listenerCallbackMonitor;
    /**
     * Volatile so the consumer loop sees a stop request; clearing it ends the loop once the
     * consumer wakes or finishes its current callback.
     */
    private volatile boolean callbackThreadNeeded;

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
                                    pinpad = PinPad.getNewPinPad(properties, appContext, null);
                                }
                                notifyConfigurationUpdateListeners("CONNECTING");
                                if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(properties.getPinPadConnectionType())) {
                                    // BLE connections also take the Bluetooth manager and scan
                                    // time; other types use only the connect timeout.
                                    pinpad.connectBle(bluetoothManager, bleScanTime, properties.getConnectToPinPadTimeout());
                                } else {
                                    pinpad.connect(properties.getConnectToPinPadTimeout());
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
                        Parameters pinPadResponse = pinpad.configure(properties, tmsUpdateOccurred, applyFirmware);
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
