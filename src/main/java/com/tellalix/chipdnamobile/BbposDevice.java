/*
 * Drives a BBPOS pin pad through repeated connect attempts and through remote firmware or
 * configuration updates. connect calls connectOnce up to three times and sets canRetry so that
 * shouldRetryConnect, the base class hook, only allows retries inside that loop. updateFirmware
 * sets firmwareUpdating and drops the normal connection through onDisconnected. It then rescans
 * and reconnects with the vendor BBDeviceController and hands each file to a
 * BBDeviceOTAController. Two latches tie these blocking steps to callbacks in
 * DeviceControllerListener. OtaControllerListener passes update outcomes to handleOtaResult, which
 * either marks the pin pad as rebooting or reports a failure and releases the vendor controller.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.annotation.Nullable;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.bbdevice.ota.BBDeviceControllerNotSetException;
import com.bbpos.bbdevice.ota.BBDeviceControllerNotSupportOTAException;
import com.bbpos.bbdevice.ota.BBDeviceNotConnectedException;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice.ota.NoInternetConnectionException;
import com.bbpos.bbdevice.ota.OTAServerURLNotSetException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * BBPOS pin pad device with connect retries and remote firmware and configuration updates.
 */

class BbposDevice extends BaseChipDnaDevice {
    /**
     * Receives vendor controller callbacks during an update. updateFirmware creates a new one on
     * each call and disconnectSdk sets it to null.
     */
    DeviceControllerListener controllerListener;
    /**
     * Obtained again for each firmware file in updateFirmware. Its results come back through
     * otaListener.
     */
    BBDeviceOTAController otaController;
    BbposDevice.OtaControllerListener otaListener;
    /**
     * Vendor controller used only on the update path. disconnectSdk releases it and sets it to
     * null, so the scan callback and handleOtaResult need it to still be set when they run.
     */
    BBDeviceController deviceController;
    /**
     * While true, onDisconnected closes the connection and counts down disconnectLatch instead of
     * running the base disconnect handling. updateFirmware sets it at the start and
     * handleOtaResult clears it after any result.
     */
    boolean firmwareUpdating;
    /**
     * The device taken from the scan results and passed to connectBT.
     */
    BluetoothDevice selectedDevice;
    /**
     * Used by switchToSdk when scanTimeoutSeconds is zero.
     */
    private static final int DEFAULT_SCAN_TIMEOUT_SECONDS = 10;

    /**
     * onDisconnected counts this down in update mode, and switchToSdk waits up to 10 seconds for
     * it. updateFirmware replaces it on every call.
     */
    private CountDownLatch disconnectLatch;
    /**
     * onBTConnected counts this down, and switchToSdk waits for it for the scan timeout plus 5
     * seconds.
     */
    private CountDownLatch connectLatch;

    /** Maximum number of attempts to connect. */
    private static final int MAX_CONNECT_ATTEMPTS = 3;
    /** Delay in milliseconds between connection attempts when CHB30 pairing is in progress. */
    private static final int RETRY_DELAY_MS = 1000;
    /** Whether to retry the current connect attempt on failure. */
    private volatile boolean canRetry;

    BbposDevice(String pinPadType, String bluetoothDeviceId, Context context) throws PaymentDeviceException {
        super(pinPadType, bluetoothDeviceId, context);
    }

    /**
     * Overrides {@link BaseChipDnaDevice#connectDevice} adding support of automatic retries when a CHB30 device is in pairing
     * state.
     */
    @Override
    protected void connectDevice(BluetoothManager bluetoothManager, int scanTimeout, int connectTimeout) throws PaymentDeviceException {
        // The finally block resets canRetry whether the loop returns, rethrows or is interrupted.
        try {
            for (int attempt = 1; attempt <= MAX_CONNECT_ATTEMPTS; attempt++) {
                // canRetry is true on attempts 1 and 2 and false on attempt 3, so
                // shouldRetryConnect answers false during the final attempt.
                canRetry = attempt < MAX_CONNECT_ATTEMPTS;
                try {
                    connectOnce(bluetoothManager, scanTimeout, connectTimeout);
                    return; // Connected.
                } catch (PaymentDeviceException e) {
                    // The failed attempt's connection is closed before the delay, so it is not
                    // left open when the next attempt starts or when the error is rethrown.
                    if (connection != null) {
                        connection.close();
                    }
                    // Example: a TimeOut on attempt 1 leads to a sleep and a second attempt. A
                    // TimeOut on attempt 3, or any non-retryable code on any attempt, is rethrown
                    // at once.
                    if (attempt == MAX_CONNECT_ATTEMPTS || !isConnectRetryable(e.errorCode)) {
                        throw e; // Retries exhausted or non-retryable error.
                    }
                    Timber.i("CHB30 connection attempt %d failed, pairing may not have completed - retrying", attempt);
                    try {
                        // Blocks the calling thread for RETRY_DELAY_MS. Three failed attempts
                        // therefore add about two seconds of waiting in total.
                        Thread.sleep(RETRY_DELAY_MS); // Wait for device to finish internal pairing.
                    } catch (InterruptedException ex) {
                        // Restoring the interrupt flag lets callers still see the interruption
                        // after the original connect error is thrown.
                        Thread.currentThread().interrupt();
                        throw e; // Interrupted during delay, rethrow original exception.
                    }
                }
            }
        } finally {
            canRetry = false; // No retries outside this loop.
        }
    }

    /** Single connect attempt without retries, used internally by the retry loop. */
    void connectOnce(BluetoothManager bluetoothManager, int scanTimeout, int connectTimeout) throws PaymentDeviceException {
        // Delegates straight to the base class connect, with none of the retry handling in
        // connect.
        super.connectDevice(bluetoothManager, scanTimeout, connectTimeout);
    }

    /**
     * Codes are compared by error string rather than by identity, so any code whose string matches
     * TimeOut or ConnectionFailed counts. A null code is never retryable.
     */
    private static boolean isConnectRetryable(PaymentDeviceErrorCode pdErrorCd) {
        return pdErrorCd != null
                && (PaymentDeviceErrorCode.TimeOut.getErrorString().equals(pdErrorCd.getErrorString())
                || PaymentDeviceErrorCode.ConnectionFailed.getErrorString().equals(pdErrorCd.getErrorString()));
    }

    /**
     * Only retry on the connect types of errors.
     * @param pdErrorCd error to evaluate
     * @return true if connect should be retried
     */
    @Override
    protected boolean shouldRetryConnect(PaymentDeviceErrorCode pdErrorCd) {
        // Outside connect, canRetry is false, so this returns false. Inside the loop it also needs
        // a retryable error code.
        return canRetry && isConnectRetryable(pdErrorCd);
    }

    /**
     * Returns as soon as every file has been handed to the OTA controller; the outcome arrives
     * later through handleOtaResult. firmwareFiles must not be null, because toString is called on
     * it at once.
     */
    @Override
    protected void updateFirmware(ArrayList<String> firmwareFiles, boolean configFlag) {
        Timber.i("Starting BBPOS Software Update");
        Timber.i("Firmware files to update\n%s", firmwareFiles.toString());

        // New latches on each call mean a count-down left over from an earlier update cannot
        // release this update's waits.
        disconnectLatch = new CountDownLatch(1);
        connectLatch = new CountDownLatch(1);

        // This must be set before switchToSdk runs, because the onDisconnected call inside it
        // takes the update branch only when this flag is true, and only that branch counts down
        // disconnectLatch.
        firmwareUpdating = true;

        // Without OTA server settings the update is reported as failed before the existing
        // connection is touched.
        BBPOSTmsConfiguration otaServerSettings = properties.getBbposTmsConfiguration();
        if (otaServerSettings == null) {
            reportErrorAndDisconnect(ConfigurationErrorCode.FirmwareFileDataMissing);
            firmwareUpdating = false;
            return;
        }

        // Disconnect standard pin pad SDK to switch to firmware update mode
        controllerListener = new DeviceControllerListener();
        // The listener is created first and passed to getInstance so that scan and connect
        // callbacks from this controller reach it.
        deviceController = BBDeviceController.getInstance(context, controllerListener);
        // switchToSdk blocks until the old connection is dropped and the vendor controller reports
        // a Bluetooth connect, or until either wait times out. On failure, ConnectionFailed is
        // reported.
        if (!switchToSdk()) {
            Timber.w("FAILED SWITCH TO SDK");
            // A scan timeout or controller error has already reported the failure and released
            // the controller.
            if (deviceController != null) {
                reportErrorAndDisconnect(PaymentDeviceErrorCode.ConnectionFailed);
            }
            firmwareUpdating = false;
            return;
        }

        // Records whether this is a configuration update and moves the state to Firmware before
        // any OTA request is started.
        notifyFirmwareUpdating(configFlag);
        setState(BaseChipDnaDevice.State.Firmware);

        // Each file gets a new listener and a new OTA controller instance. Requests are started
        // one after another with no wait between them, and results come back asynchronously
        // through OtaControllerListener.
        for (String firmwareFile : firmwareFiles) {
            Timber.i("Updating firmware file [identifier=%s]", firmwareFile);
            // The file's bytes are read from configuration storage in the Software category. They
            // are sent as text under the encHex key.
            byte[] firmware = properties.getFileData(firmwareFile, ChipDnaMobileProperties.FileCategory.Software, null);

            try {
                otaListener = new OtaControllerListener();
                otaController = BBDeviceOTAController.getInstance(context, otaListener);
                otaController.setBBDeviceController(deviceController);
                otaController.setOTAServerURL(otaServerSettings.getUrl());

                // The request table holds the four credential values from the OTA server settings
                // and the file content decoded as UTF-8.
                Hashtable<String, Object> dataTable = new Hashtable<>();
                dataTable.put("vendorID", otaServerSettings.getCredentials().getVendorId());
                dataTable.put("vendorSecret", otaServerSettings.getCredentials().getVendorSecret());
                dataTable.put("appID", otaServerSettings.getCredentials().getAppID());
                dataTable.put("appSecret", otaServerSettings.getCredentials().getAppSecret());
                dataTable.put("encHex", new String(firmware, StandardCharsets.UTF_8));

                // configFlag selects the remote configuration request or the remote firmware
                // request. The matching listener callback later calls handleOtaResult with
                // isFwUpdate false or true.
                if (configFlag) {
                    otaController.startRemoteConfigUpdate(dataTable);
                } else {
                    otaController.startRemoteFirmwareUpdate(dataTable);
                }
            } catch (BBDeviceControllerNotSupportOTAException e) {
                reportErrorAndDisconnect(PaymentDeviceErrorCode.UnsupportedCommand);
                firmwareUpdating = false;
                return;
            } catch (OTAServerURLNotSetException e) {
                reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                firmwareUpdating = false;
                return;
            } catch (BBDeviceNotConnectedException e) {
                reportErrorAndDisconnect(ConfigurationErrorCode.ConnectionClosed);
                firmwareUpdating = false;
                return;
            } catch (NoInternetConnectionException e) {
                reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                firmwareUpdating = false;
                return;
            } catch (BBDeviceControllerNotSetException e) {
                reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                firmwareUpdating = false;
                return;
            }
        }
    }

    /**
     * Returns true only when the old connection has been torn down and the vendor controller has
     * reported a Bluetooth connect within the time allowed. Interruption or either timeout gives
     * false.
     */
    private boolean switchToSdk() {
        setState(BaseChipDnaDevice.State.SwitchingSDK);
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        try {
            // With firmwareUpdating true, this closes the connection and counts down
            // disconnectLatch on this same thread, so the await that follows normally returns at
            // once.
            onDisconnected();
            // await returns false when 10 seconds pass without a count-down.
            if (!disconnectLatch.await(10, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Timber.w(e, "Disconnection Timeout Interrupted");
            return false;
        }

        // Example: a stored scan timeout of 0 becomes 10 seconds, and the connect wait below
        // becomes 15 seconds.
        scanTimeoutSeconds = (scanTimeoutSeconds != 0) ? scanTimeoutSeconds : DEFAULT_SCAN_TIMEOUT_SECONDS;

        // The scan is filtered to the name of the currently known Bluetooth device, so only that
        // name is looked for.
        String[] deviceNames = new String[] { getBluetoothDevice().getName() };

        try {

            // The scan result arrives in onBTReturnScanResults, which starts the connect.
            // onBTConnected then releases connectLatch.
            deviceController.startBTScan(deviceNames, scanTimeoutSeconds);

            // The extra 5 seconds beyond the scan timeout leave time for the connect that follows
            // the scan.
            if (connectLatch.await(scanTimeoutSeconds + 5, TimeUnit.SECONDS)) {
                return true;
            } else {
                return false;
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            Timber.w(e, "Connection Timeout Interrupted");
            return false;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * During an update the disconnect is a step in switching to the vendor controller, not a lost
     * device, so the base handling is skipped and only the connection is closed and the latch
     * released.
     */
    @Override
    protected void onDisconnected() {
        if (!firmwareUpdating) {
            super.onDisconnected();
        } else {
            connection.close();
            disconnectLatch.countDown();
        }

    }

    /**
     * Shared by every update error path: it reports a failed update with the given code, then ends
     * the vendor session.
     */
    private void reportErrorAndDisconnect(AbstractChipDnaMobileErrorCode fwUpdateErrorCode) {
        notifyConfigurationResult(false, fwUpdateErrorCode);
        disconnectSdk();
    }

    /**
     * Bluetooth is disconnected only when the controller reports a connected device. The
     * controller is then released and set to null, so a second call only clears the listener. The
     * disconnect report that disconnectBT queues calls this again on the controller's thread, which
     * waits here until the first call has released the controller.
     */
    private synchronized void disconnectSdk() {
        Timber.i("Disconnecting from BBPOS SDK");
        if (deviceController != null) {
            if (deviceController.getConnectedBTDevice() != null) {
                deviceController.disconnectBT();
            }
            deviceController.releaseBBDeviceController();
            deviceController = null;
        }
        controllerListener = null;
    }

    /**
     * Vendor controller callbacks used during an update. Only the scan, connect, disconnect, error
     * and reset callbacks act; the payment and display callbacks are left empty.
     */
    class DeviceControllerListener implements BBDeviceController.BBDeviceControllerListener {

        /**
         * The work runs on a new single-thread executor rather than on the callback's thread. It
         * takes the first device in the list, stops the scan and connects to it, and onBTConnected
         * follows when the connect succeeds.
         */
        public void onBTReturnScanResults(final List<BluetoothDevice> btDevices) {
            ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
            scanExecutor.execute(() -> {
                try {
                    Timber.d("scan results");
                    selectedDevice = btDevices.get(0);
                    deviceController.stopBTScan();
                    deviceController.connectBT(selectedDevice);
                    return;
                } catch (Exception e) {
                    Timber.e(e);
                    throw e;
                }
            });
            scanExecutor.shutdown();

        }

        public void onRequestSelectApplication(ArrayList<String> appList) {
        }

        public void onRequestSelectAccountType() {
        }

        public void onRequestSetAmount() {
        }

        public void onRequestPinEntry(BBDeviceController.PinEntrySource arg0) {
        }

        public void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType manualPanEntryType) {
        }

        public void onRequestFinalConfirm() {
        }

        public void onRequestOnlineProcess(String arg0) {
        }

        public void onReturnAmountConfirmResult(boolean arg0) {
        }

        /**
         * A scan that ends with no result fails the update with CommunicationsFailed and releases
         * the vendor controller.
         */
        public void onBTScanTimeout() {
            try {
                Timber.i("Scan Timeout");
                reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                return;
            } catch (Exception e) {
                Timber.e(e);
                throw e;
            }
        }

        public void onBTScanStopped() {
            Timber.i("Scan Stopped");

        }

        /**
         * Releases switchToSdk's wait on connectLatch.
         */
        public void onBTConnected(BluetoothDevice device) {
            try {
                Timber.i("Connected");
                connectLatch.countDown();
                return;
            } catch (Exception e) {
                Timber.e(e);
                throw e;
            }

        }

        /**
         * When getProcessState reports Rebooting after a successful update, the disconnect goes to
         * onRebootDisconnect. Otherwise it goes to onDisconnected, which in update mode closes the
         * connection and counts down disconnectLatch. The vendor controller is released in either
         * case.
         */
        public void onBTDisconnected() {
            try {
                Timber.i("onBTDisconnected");

                if (!getProcessState().equals(PinPad.ProcessState.Rebooting)) {
                    onDisconnected();
                } else {
                    onRebootDisconnect();
                }

                disconnectSdk();
                return;
            } catch (Exception e) {
                Timber.e(e);
                throw e;
            }
        }

        public void onRequestTerminalTime() {
        }

        public void onRequestDisplayText(BBDeviceController.DisplayText arg0, String arg1) {
        }

        public void onReturnUpdateAIDResult(Hashtable<String, Object> arg0) {
        }

        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus arg0) {
        }

        /**
         * Any vendor controller error during the update is reported as
         * IncompatibleDeviceConfiguration, and the vendor session ends.
         */
        public void onError(BBDeviceController.Error error, String errorMessage) {
            try {
                Timber.w("FW-UPDATE: Error attempting to connect to device");
                Timber.w("ErrorType: %s, Message: %s", error, errorMessage);

                reportErrorAndDisconnect(ConfigurationErrorCode.IncompatibleDeviceConfiguration);
                return;
            } catch (Exception e) {
                Timber.e(e);
                throw e;
            }
        }

        public void onSessionInitialized() {
        }

        public void onSessionError(BBDeviceController.SessionError arg0, String arg1) {
        }

        public void onBTRequestPairing() {
        }

        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult arg0, Hashtable<String, String> arg1) {
        }

        public void onReturnCancelCheckCardResult(boolean arg0) {
        }

        public void onReturnDeviceInfo(Hashtable<String, String> arg0) {
        }

        public void onWaitingForCard(BBDeviceController.CheckCardMode arg0) {
        }

        public void onDeviceHere(boolean arg0) {
        }

        public void onReturnTransactionResult(BBDeviceController.TransactionResult arg0) {
        }

        public void onPowerDown() {
        }

        public void onReturnBatchData(String arg0) {
        }

        public void onReturnReversalData(String arg0) {
        }

        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult arg0, Hashtable<String, String> arg1) {
        }

        public void onReturnPrintResult(BBDeviceController.PrintResult arg0) {
        }

        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult arg0, int selectedIndex) {
        }

        public void onReturnAmount(BBDeviceController.AmountInputResult amountInputResult, Hashtable<String, String> cardData) {
        }

        public void onReturnReadDisplayStringResult(boolean arg0, Hashtable<String, String> arg1) {
        }

        public void onReturnReadDisplaySettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
        }

        public void onReturnReadAIDResult(Hashtable<String, Object> arg0) {
        }

        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> arg0) {
        }

        public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {
        }

        public void onReturnUpdateDisplayStringResult(boolean arg0, String arg1) {
        }

        public void onReturnEnableAccountSelectionResult(boolean arg0) {
        }

        public void onReturnEnableInputAmountResult(boolean arg0) {
        }

        public void onReturnEnableBluetoothResult(boolean arg0) {
        }

        public void onReturnCAPKList(List<CAPK> arg0) {
        }

        public void onReturnCAPKDetail(CAPK arg0) {
        }

        public void onReturnCAPKLocation(String arg0) {
        }

        public void onReturnUpdateCAPKResult(boolean arg0) {
        }

        public void onReturnRemoveCAPKResult(boolean arg0) {
        }

        public void onReturnEmvReportList(@Nullable Hashtable<String, String> reports) {}

        public void onReturnEmvReport(String arg0) {
        }

        public void onReturnDisableAccountSelectionResult(boolean arg0) {
        }

        public void onReturnDisableInputAmountResult(boolean arg0) {
        }

        public void onReturnDisableBluetoothResult(boolean arg0) {
        }

        public void onReturnEmvCardDataResult(boolean arg0, @Nullable String arg1) {
        }

        public void onReturnEmvCardNumber(boolean arg0, String arg1) {
        }

        public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {
        }

        /**
         * The delay value is only logged; nothing else reacts to it.
         */
        public void onDeviceResetAlert(int delay) {
            Timber.d("Reset Device in: %d", delay);
        }

        public void onUsbConnected() {
        }

        public void onUsbDisconnected() {
        }

        public void onSerialConnected() {
        }

        public void onSerialDisconnected() {
        }

        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        }

        public void onReturnPowerOffIccResult(boolean arg0) {
        }

        public void onReturnApduResult(boolean arg0, Hashtable<String, Object> arg1) {
        }

        public void onReturnAccessiblePINPadTouchEvent(BBDeviceController.PinPadTouchEvent touchEvent){}

        public void onReturnSetPinPadOrientationResult(boolean success){}

        public void onReturnSetPinPadButtonsResult(boolean success){}

        public void onRequestVirtuCryptPEDIResponse(boolean success, Hashtable<String, String> ht) {
        }

        public void onReturnVirtuCryptPEDICommandResult(boolean success, Hashtable<String, String> ht){
        }

        public void onRequestVirtuCryptPEDKResponse(boolean success, Hashtable<String, String> ht){
        }

        public void onReturnVirtuCryptPEDKCommandResult(boolean success, Hashtable<String, String> ht){
        }

        public void onPrintDataCancelled(){
        }

        public void onPrintDataEnd(){
        }

        public void onWaitingReprintOrPrintNext() {
        }

        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus){

        }

        public void onEnterStandbyMode() {}

        public void onReturnWatchdogTimerReset() {}

        public void onReturnDebugLog(Hashtable<String, Object> logData) {}

        /**
         * Only logs a message chosen by the reason. It changes no state.
         */
        public void onDeviceReset(boolean clearIpAndSsid, BBDeviceController.DeviceResetReason reason) {
            try {
                Timber.i("Resetting the device...");
                switch (reason) {
                    case UNKNOWN:
                        Timber.d("Reset Reason: Unknown");
                        break;
                    case APP_RESET_DEVICE:
                        Timber.d("Reset initiated by application");
                        break;
                    case FIRMWARE_SELF_TEST:
                        Timber.d("Reset due to firmware self-test");
                        break;
                    case RECOVERY_ATTEMPT:
                        Timber.d("Reset in attempt to recover from error");
                        break;
                    case WATCHDOG_TIMEOUT:
                        Timber.d("Reset due to watchdog timeout");
                        break;
                    default:
                        Timber.d("Unexpected reset reason");
                        break;
                }
            } catch (Exception e) {
                Timber.e(e);
                throw e;
            }
        }

        public void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1) {
        }

        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult arg0, Hashtable<String, Object> arg1) {
        }

        public void onReturnControlLEDResult(boolean arg0, String arg1) {
        }

        public void onReturnVasResult(BBDeviceController.VASResult arg0, Hashtable<String, Object> arg1) {
        }

        public void onPowerButtonPressed() {
        }

        public void onPowerConnected(BBDeviceController.PowerSource powerSource, BBDeviceController.BatteryStatus batteryStatus) {
        }

        public void onPowerDisconnected(BBDeviceController.PowerSource powerSource) {
        }

        public void onRequestStartEmv() {
        }


        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
        }

        public void onDeviceDisplayingPrompt() {
        }

        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult result) {
        }

        public void onRequestKeypadResponse() {
        }

        public void onRequestOtherAmount(BBDeviceController.AmountInputType inputType) {

        }

        @Override
        public void onReturnUpdateDisplaySettingsProgress(double percentage) {

        }

        @Override
        public void onReturnUpdateDisplaySettingsResult(boolean success, String errorMessage) {

        }

        @Override
        public void onRequestDisplayAsterisk(String sumAmount, int pinKey) {

        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

        }

        @Override
        public void onHardwareFunctionalTestResult(int i, int testResult, String testDetails) {

        }

        @Override
        public void onRequestAmountConfirm(Hashtable<String, String> tlvDataList) {

        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {

        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onRequestPrintData(int index, boolean isReprint) {

        }

        @Override
        public void onBarcodeReaderConnected() {

        }

        @Override
        public void onBarcodeReaderDisconnected() {

        }

        @Override
        public void onReturnBarcode(String barcodeData) {

        }
    }

    /**
     * Only the remote configuration and remote firmware results are acted on. Progress is logged
     * with two decimal places, and the other callbacks are left empty.
     */
    class OtaControllerListener implements BBDeviceOTAController.BBDeviceOTAControllerListener {

        public void onReturnLocalConfigUpdateResult(BBDeviceOTAController.OTAResult arg0, String arg1) {
        }

        public void onReturnLocalFirmwareUpdateResult(BBDeviceOTAController.OTAResult arg0, String arg1) {
        }

        public void onReturnOTAProgress(double progress) {
            Timber.i("OTA Process: %.2f", progress);
        }

        /**
         * isFwUpdate is false here, so a successful configuration update also disconnects
         * Bluetooth in handleOtaResult.
         */
        public void onReturnRemoteConfigUpdateResult(BBDeviceOTAController.OTAResult result, String message) {
            handleOtaResult(result, message, false);
        }

        /**
         * isFwUpdate is true here, so a successful firmware update only sets the rebooting flag.
         */
        public void onReturnRemoteFirmwareUpdateResult(BBDeviceOTAController.OTAResult result, String message) {
            handleOtaResult(result, message, true);
        }

        public void onReturnOTADebugLog(Hashtable<String, Object> arg0) {
        }

        public void onReturnRemoteKeyInjectionResult(BBDeviceOTAController.OTAResult result, String message) {
        }

        @Override
        public void onReturnSetTargetVersionResult(BBDeviceOTAController.OTAResult result, String errorMessage) {

        }

        @Override
        public void onReturnTargetVersionListResult(BBDeviceOTAController.OTAResult result, List<Hashtable<String, String>> versionInfoList, String errorMessage) {

        }

        @Override
        public void onReturnTargetVersionResult(BBDeviceOTAController.OTAResult result, Hashtable<String, String> versionInfo) {

        }

    }


    /**
     * Maps one OTA result to its next step. Success marks the pin pad as rebooting;
     * NO_UPDATE_REQUIRED reloads pin pad info and queues a configuration check; every other result
     * reports a failure code and ends the vendor session. firmwareUpdating is cleared afterwards
     * in all cases.
     */
    void handleOtaResult(BBDeviceOTAController.OTAResult result, String errorMessage, boolean isFwUpdate) {
        try {
            Timber.i("OTA Update Result Message: %s", errorMessage);

            switch (result) {
                case SUCCESS:
                    Timber.i("OTA Update Success");
                    // After a configuration update, Bluetooth is dropped here, and
                    // onBTDisconnected then picks onRebootDisconnect when getProcessState reports
                    // Rebooting. After a firmware update, only the rebooting flag is set.
                    if (!isFwUpdate) {
                        Timber.i("Rebooting");
                        notifyRebooting(true);
                        Timber.i("Disconnecting BT");
                        deviceController.disconnectBT();
                    } else {
                        Timber.i("Rebooting");
                        notifyRebooting(true);
                    }
                    break;
                case FAILED:
                    Timber.w("OTA Update Failed");
                    reportErrorAndDisconnect(ConfigurationErrorCode.PinPadNotConfigured);
                    break;
                case DEVICE_COMM_ERROR:
                    Timber.w("Device Communication Error");
                    reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case SERVER_COMM_ERROR:
                    Timber.w("ServerCommunicationError");
                    reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case SETUP_ERROR:
                    Timber.w("OTA Setup Error");
                    reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case STOPPED:
                    Timber.w("OTA Update Stopped");
                    reportErrorAndDisconnect(ConfigurationErrorCode.PinPadNotConfigured);
                    break;
                // Nothing needed changing on the device. Pin pad info is read again and a
                // configuration check action is queued, and this path does not release the vendor
                // controller.
                case NO_UPDATE_REQUIRED:
                    try {
                        retrieveDeviceInfo();
                        actionQueue.add(new BaseChipDnaDevice.PinPadAction(BaseChipDnaDevice.ActionType.PinPadCheckConfiguration));
                    } catch (PaymentDeviceException e) {
                        Timber.w("Unable to set pinpad info");
                        // A failure to read pin pad info is reported with that exception's own
                        // error code.
                        reportErrorAndDisconnect(e.getErrorCode());
                    }
                    break;
                case INCOMPATIBLE_CONFIG_HEX:
                    Timber.w("Incompatible Firmware Hex File");
                    reportErrorAndDisconnect(ConfigurationErrorCode.IncompatibleDeviceConfiguration);
                    break;
                case INCOMPATIBLE_FIRMWARE_HEX:
                    Timber.w("Incompatible Configuration Hex File");
                    reportErrorAndDisconnect(ConfigurationErrorCode.FirmwareFileParsingFailed);
                    break;
                case BATTERY_LOW_ERROR:
                    Timber.w("Battery Low Error");
                    reportErrorAndDisconnect(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                // Any result not listed above is reported as a general payment device error.
                default:
                    Timber.w("Unknown OTA Result");
                    reportErrorAndDisconnect(PaymentDeviceErrorCode.General);
                    break;
            }

            // Cleared after every result, so later disconnects go through the base onDisconnected
            // again.
            firmwareUpdating = false;

        } catch (Exception e) {
            Timber.e(e);
            throw e;
        }
    }
}
