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
package com.tellalix.chipdnamobile;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Holds per-instance configuration and components, while the file logger and log uploader are
 * static and shared by every instance.
 */
class ChipDnaStandardDevice implements IChipDnaMobile {
    // configuration
    private ChipDnaMobileProperties properties;
    private Context appContext;

    // internal
    private TmsManager tmsManager;
    /**
     * Both must be assigned before a status update runs, because updateLogCaptureDates calls them
     * without a null check.
     */
    static TimberFileLogger fileLogger = null;
    static LogFileUploader logFileUploader = null;

    // special case
    private volatile boolean tmsUpdateRequiredAfterRegister;

    // ChipDNA Mobile Components
    private PinPad pinpad;
    private TapToMobile tapToMobile;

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
                                        Parameters pinPadConfigureResult = pinpad.configure(properties, true, applyFirmwareUpdateFinal);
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

}
