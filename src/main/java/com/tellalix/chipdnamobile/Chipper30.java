/*
 * Runs a remote firmware or configuration update on a Chipper device through the BBPOS SDK.
 * processSoftwareUpdate closes the Chipper transport, reconnects to the same device over Bluetooth
 * with BBDeviceController, and starts one OTA request per file through BBDeviceOTAController. Two
 * CountDownLatch fields join the asynchronous SDK callbacks to the blocking steps in switchToSdk:
 * the disconnect latch is released by disconnected(), and the connection latch by onBTConnected.
 * The updatingFirmware flag is shared by all paths and decides whether a disconnect is part of the
 * switch or a normal disconnection. OTA results come back through BBDeviceOTAListener to
 * OTAReturnUpdateResult, which reports the outcome and clears the flag.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;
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
 * Chipper device that performs software and configuration updates by switching from the Chipper transport
 * to the BBPOS device SDK and running a remote OTA update.
 */
class Chipper30 extends Chipper {

    /**
     * Used when bleScanTimeout is 0. The same value is passed to startBTScan and, plus 5, to the
     * connection await in seconds.
     */
    private static final int DEFAULT_SCAN_TIME_MILLISECONDS = 10;
    /**
     * A new instance is created for every file in processSoftwareUpdate; it is bound to
     * bbDeviceController and otaListener.
     */
    BBDeviceOTAController otaController;
    /**
     * Released only by onBTConnected. switchToSdk blocks on it after starting the scan, and it is
     * recreated at the start of each update.
     */
    private CountDownLatch connectionSemaphore;
    /**
     * Released by disconnected() while updatingFirmware is true. switchToSdk blocks on it before
     * scanning.
     */
    private CountDownLatch disconnectSemaphore;
    /**
     * While true, disconnected() closes the transport and releases disconnectSemaphore instead of
     * running the base disconnection. OTAReturnUpdateResult clears it after any result.
     */
    boolean updatingFirmware;
    /**
     * Set from the first scan result and then passed to connectBT.
     */
    BluetoothDevice deviceToUpdate;
    /**
     * Receives every BBDeviceController callback. disconnectBBSDK sets it to null.
     */
    BBDeviceListener bbDeviceListener;
    /**
     * Obtained in processSoftwareUpdate. disconnectBBSDK releases it and sets it to null, so later
     * calls there skip it.
     */
    BBDeviceController bbDeviceController;
    /**
     * Replaced for every file, together with otaController.
     */
    BBDeviceOTAListener otaListener;

    /**
     * Only delegates to Chipper; any PaymentDeviceException from that constructor passes to the
     * caller.
     */
    Chipper30(String pinpadName, String bluetoothDeviceId, Context context) throws PaymentDeviceException {
        super(pinpadName, bluetoothDeviceId, context);
    }

    /**
     * Both latches are created anew and updatingFirmware is set before switchToSdk runs. This
     * matters because switchToSdk calls disconnected(), which needs the flag set to take the
     * update branch and release the fresh disconnect latch. A missing TMS configuration ends the
     * update with FirmwareFileDataMissing before any SDK work starts.
     */
    @Override
    protected void processSoftwareUpdate(ArrayList<String> softwareFilesToProcess, boolean isConfig) {
        Timber.i("Starting BBPOS Software Update");
        Timber.i("Firmware files to update\n%s", softwareFilesToProcess.toString());
        disconnectSemaphore = new CountDownLatch(1);
        connectionSemaphore = new CountDownLatch(1);
        updatingFirmware = true;

        //Credentials come from the BBPOS TMS configuration
        BBPOSTmsConfiguration bbposTmsConfiguration = properties.getBbposTmsConfiguration();
        if(bbposTmsConfiguration == null) {
            updatingFirmware = false;
            updateFailed(ConfigurationErrorCode.FirmwareFileDataMissing);
            return;
        }

        //Start the bbdevice SDK
        bbDeviceListener = new BBDeviceListener();
        // The listener given here receives the scan, connect, disconnect and error callbacks that
        // switchToSdk and the failure paths depend on.
        bbDeviceController = BBDeviceController.getInstance(context, bbDeviceListener);

        //Disconnect from Chipper transport and connect using BBSDK
        if(switchToSdk()) {
            // These run only after both latches have opened, so the device is connected through
            // the SDK before any OTA request.
            pinpadListenerUpdatingFirmware(isConfig);
            setState(BBPOS.State.Firmware);

            // The loop does not wait for a result callback between files. Each start call returns,
            // and its outcome arrives later through OTAReturnUpdateResult.
            for(String fileId : softwareFilesToProcess) {

                //For each file, get the data and start the remote update
                Timber.i("Updating firmware file [identifier=%s]", fileId);
                // The file content is read from the Software category with no extra argument and
                // is then turned into text for the request.
                byte[] fileData = properties.getFileData(fileId, ChipDnaMobileProperties.FileCategory.Software, null);

                try {
                    otaListener = new BBDeviceOTAListener();
                    // Each file gets a fresh OTA listener and controller, both wired to the single
                    // bbDeviceController connected by switchToSdk.
                    otaController = BBDeviceOTAController.getInstance(context, otaListener);
                    otaController.setBBDeviceController(bbDeviceController);
                    otaController.setOTAServerURL(bbposTmsConfiguration.getUrl());

                    //Set vendor and app credentials
                    Hashtable<String, Object> input = new Hashtable<>();
                    input.put("vendorID", bbposTmsConfiguration.getCredentials().getVendorId());
                    input.put("vendorSecret", bbposTmsConfiguration.getCredentials().getVendorSecret());
                    input.put("appID", bbposTmsConfiguration.getCredentials().getAppID());
                    input.put("appSecret", bbposTmsConfiguration.getCredentials().getAppSecret());

                    // The stored bytes are decoded as UTF-8 and sent as a string under the encHex
                    // key, next to the credential entries.
                    input.put("encHex", new String(fileData, StandardCharsets.UTF_8));


                    // The choice here also picks the callback for the result:
                    // onReturnRemoteConfigUpdateResult or onReturnRemoteFirmwareUpdateResult. Each
                    // passes its own isFirmware flag to OTAReturnUpdateResult.
                    if (isConfig) {
                        otaController.startRemoteConfigUpdate(input);
                    } else {
                        otaController.startRemoteFirmwareUpdate(input);
                    }

                } catch (BBDeviceControllerNotSupportOTAException e) {
                    updateFailed(PaymentDeviceErrorCode.UnsupportedCommand);
                } catch (OTAServerURLNotSetException e) {
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                } catch (BBDeviceNotConnectedException e) {
                    updateFailed(ConfigurationErrorCode.ConnectionClosed);
                } catch (NoInternetConnectionException e) {
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                } catch (BBDeviceControllerNotSetException e) {
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                }
                if (bbDeviceController == null) {
                    updatingFirmware = false;
                    break;
                }
            }
        }
        else {
            // A failed switch not already reported is reported as a failed initialisation with
            // ConnectionFailed, and the SDK is released.
            Timber.w("FAILED SWITCH TO SDK");
            if (bbDeviceController != null) {
                pinpadListenerInitialisationCompleted(false, PaymentDeviceErrorCode.ConnectionFailed);
            }
            disconnectBBSDK();
            updatingFirmware = false;
        }
    }

    /**
     * Works in two blocking phases, each guarded by a latch with a timeout: first the Chipper
     * transport is dropped, then the device is found and connected through the SDK. It returns
     * true only when both latches open in time. A timeout or an interrupt in either phase returns
     * false.
     */
    private boolean switchToSdk() {
        setState(BBPOS.State.SwitchingSDK);
        ScheduledExecutorService transportDisconnectionExecutor = Executors.newScheduledThreadPool((1));
        try {

            //Disconnect from the device
            disconnected();
            // disconnected() has just released this latch on the calling thread, because
            // updatingFirmware is already true. The 10-second wait therefore normally returns at
            // once.
            if (disconnectSemaphore.await(10, TimeUnit.SECONDS)) {
                //Successfully disconnected
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            Timber.w(e,"Disconnection Timeout Interrupted");
            return false;
        }

        try {
            // Example: with bleScanTimeout at 0, the scan is started with 10 and the connection
            // wait below lasts 10 + 5 = 15 seconds.
            if (bleScanTimeout == 0) {
                bleScanTimeout = DEFAULT_SCAN_TIME_MILLISECONDS;
            }

            // The scan is limited to one entry, the current device name, so onBTReturnScanResults
            // can take the first result.
            String[] addresses = new String[] { getStatus().getName() };

            //Scan and connect to device
            bbDeviceController.startBTScan(addresses, bleScanTimeout);
            // The extra 5 seconds leave time for the connect that follows the scan. Only
            // onBTConnected releases this latch.
            if (connectionSemaphore.await(bleScanTimeout + 5, TimeUnit.SECONDS)) {
                //Connection successful
            } else {
                return false;
            }

        } catch(InterruptedException e) {
            // Restores the interrupt status that await cleared, so code further up the stack can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            Timber.w(e, "Connection Timeout Interrupted");
            return false;
        } finally {
            transportDisconnectionExecutor.shutdown();
        }

        return true;
    }

    /**
     * During an update, a transport disconnect is part of the switch to the SDK. It closes the
     * transport and releases the latch switchToSdk waits on. Calling countDown again on a latch
     * that is already at zero has no effect, so repeated calls from onBTDisconnected do no harm
     * there.
     */
    @Override
    protected void disconnected() {
        if(!updatingFirmware) {
            //Not updating firmware, so handle as a normal disconnection
            super.disconnected();
        }
        else {
            //This occurs when the connection goes away from the inital connect/switch to sdk.
            transport.close();
            disconnectSemaphore.countDown();
        }
    }

    /**
     * Reports the failure as an unsuccessful initialisation first, then releases the SDK
     * connection.
     */
    private void updateFailed(AbstractChipDnaMobileErrorCode error) {
        pinpadListenerInitialisationCompleted(false, error);
        disconnectBBSDK();
    }

    /**
     * Can be called more than once: the null check and the reset to null make later calls do
     * nothing to the controller. Bluetooth is disconnected only while a device is connected, and
     * that happens before the controller is released.
     */
    private void disconnectBBSDK() {

        //Disconnect from BBSDK
        Timber.i("Disconnecting from BBPOS SDK");

        if(bbDeviceController != null) {
            if(bbDeviceController.getConnectedBTDevice() != null) {
                bbDeviceController.disconnectBT();
            }
            bbDeviceController.releaseBBDeviceController();
            bbDeviceController = null;
        }

        bbDeviceListener = null;
    }

    /**
     * Only the scan, connect, disconnect, error and reset callbacks do any work. All the others
     * are empty, to satisfy the SDK listener interface.
     */
    class BBDeviceListener implements BBDeviceController.BBDeviceControllerListener {

        /**
         * The stop and connect calls run on a new single-thread executor rather than on the thread
         * that delivered the results. An empty list makes get(0) throw. That exception is logged
         * and rethrown inside the executor task, not to the caller of this callback.
         */
        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> devices) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                try {
                    Timber.d("scan results");

                    //Only one device was listed as a target for scanning so select first and only device available
                    deviceToUpdate = devices.get(0);
                    bbDeviceController.stopBTScan();
                    bbDeviceController.connectBT(deviceToUpdate);
                }
                catch (Exception e) {
                    Timber.e(e);
                    throw(e);
                }
            });
            executorService.shutdown();
        }

        /**
         * Reports CommunicationsFailed and tears down the SDK. The connection latch is not
         * released here, so switchToSdk waits until its own timeout.
         */
        @Override
        public void onBTScanTimeout() {
            try {
                Timber.i("Scan Timeout");
                updateFailed(ConfigurationErrorCode.CommunicationsFailed);
            }
            catch (Exception e) {
                Timber.e(e);
                throw(e);
            }
        }

        /**
         * Releasing this latch is what lets switchToSdk return true.
         */
        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            try {
                Timber.i("Connected");
                connectionSemaphore.countDown();
            }
            catch (Exception e) {
                Timber.e(e);
                throw(e);
            }
        }
        @Override
        public void onBTScanStopped() {
            Timber.i("Scan Stopped");
        }

        /**
         * Every SDK error, whatever its type, is reported as IncompatibleDeviceConfiguration and
         * ends the SDK session.
         */
        @Override
        public void onError(BBDeviceController.Error error, String s) {
            try {
                Timber.w("FW-UPDATE: Error attempting to connect to device");
                Timber.w("ErrorType: %s, Message: %s", error, s);
                updateFailed(ConfigurationErrorCode.IncompatibleDeviceConfiguration);
            }
            catch (Exception e) {
                Timber.e(e);
                throw(e);
            }
        }

        /**
         * When the process state is not Rebooting, the disconnect goes through disconnected().
         * That method follows the update branch or the normal base path, depending on
         * updatingFirmware. During a reboot, only the pinpad listener is told. In both cases the
         * SDK controller is then released.
         */
        @Override
        public void onBTDisconnected() {
            try {
                Timber.i("onBTDisconnected");

                if (!getProcessState().equals(PinPad.ProcessState.Rebooting)) {
                    disconnected();
                }
                else {
                    pinpadListenerDisconnected();
                }

                disconnectBBSDK();
            }
            catch (Exception e) {
                Timber.e(e);
                throw(e);
            }
        }

        /**
         * Only logs the reset reason. Values the switch does not list reach the default branch.
         */
        @Override
        public void onDeviceReset(boolean b, BBDeviceController.DeviceResetReason deviceResetReason) {
            try {
                Timber.i("Resetting the device...");
                switch (deviceResetReason){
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
            }
            catch (Exception e) {
                Timber.e(e);
                throw(e);
            }
        }

        /**
         * Only logs the countdown value given by the SDK.
         */
        public void onDeviceResetAlert(int countdown) {
            Timber.d("Reset Device in: %d",countdown);
        }

        /**
         * The callbacks from here to the end of the listener are empty and do nothing.
         */
        @Override
        public void onDeviceDisplayingPrompt()
        {
        }

        @Override
        public void onSerialDisconnected() {
        }

        @Override
        public void onRequestVirtuCryptPEDKResponse(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onRequestVirtuCryptPEDIResponse(boolean b, Hashtable<String, String> hashtable) {

        }

        public void onBTRequestPairing() {}
        public void onUsbConnected() {}
        public void onUsbDisconnected() {}
        public void onSerialConnected() {}
        public void onWaitingForCard(BBDeviceController.CheckCardMode arg0) {}
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult arg0, Hashtable<String, String> arg1) {}
        public void onReturnCancelCheckCardResult(boolean arg0) {}
        public void onReturnDeviceInfo(Hashtable<String, String> arg0) {}
        public void onReturnTransactionResult(BBDeviceController.TransactionResult arg0) {}
        public void onReturnBatchData(String arg0) {}
        public void onReturnReversalData(String arg0) {}
        public void onReturnAmountConfirmResult(boolean arg0) {}
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult arg0, Hashtable<String, String> arg1) {}
        public void onReturnPrintResult(BBDeviceController.PrintResult arg0) {}
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult arg0, int arg1) {}
        public void onReturnAmount(BBDeviceController.AmountInputResult arg0, Hashtable<String, String> arg1) {}
        public void onReturnUpdateAIDResult(Hashtable<String, Object> arg0) {}
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus arg0) {}
        public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {}
        public void onReturnUpdateDisplayStringResult(boolean arg0, String arg1) {}
        public void onReturnReadDisplayStringResult(boolean arg0, Hashtable<String, String> arg1) {}
        public void onReturnReadDisplaySettingsResult(boolean arg0, Hashtable<String, Object> arg1) {}
        public void onReturnReadAIDResult(Hashtable<String, Object> arg0) {}
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> arg0) {}
        public void onReturnEnableAccountSelectionResult(boolean arg0) {}
        public void onReturnEnableInputAmountResult(boolean arg0) {}
        public void onReturnEnableBluetoothResult(boolean arg0) {}
        public void onReturnCAPKList(List<CAPK> arg0) {}
        public void onReturnCAPKDetail(CAPK arg0) {}
        public void onReturnCAPKLocation(String arg0) {}
        public void onReturnUpdateCAPKResult(boolean arg0) {}
        public void onReturnRemoveCAPKResult(boolean arg0) {}
        public void onReturnEmvReportList(@Nullable Hashtable<String, String> list) {};
        public void onReturnEmvReport(String arg0) {}
        public void onReturnDisableAccountSelectionResult(boolean arg0) {}
        public void onReturnDisableInputAmountResult(boolean arg0) {}
        public void onReturnDisableBluetoothResult(boolean arg0) {}
        public void onReturnEmvCardDataResult(boolean arg0, @Nullable String arg1) {}
        public void onReturnEmvCardNumber(boolean arg0, String arg1) {}
        public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {}
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {}
        public void onReturnPowerOffIccResult(boolean arg0) {}
        public void onReturnApduResult(boolean arg0, Hashtable<String, Object> arg1) {}
        public void onRequestSelectApplication(ArrayList<String> arg0) {}
        public void onRequestSelectAccountType() {}
        public void onRequestSetAmount() {}
        public void onRequestOtherAmount(BBDeviceController.AmountInputType arg0) {}
        public void onRequestPinEntry(BBDeviceController.PinEntrySource arg0) {}
        public void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType arg0) {}
        public void onReturnSetPinPadButtonsResult(boolean arg0) {}
        public void onReturnSetPinPadOrientationResult(boolean arg0) {}
        public void onReturnAccessiblePINPadTouchEvent(BBDeviceController.PinPadTouchEvent arg0) {}
        public void onReturnUpdateDisplaySettingsProgress(double arg0) {}
        public void onReturnUpdateDisplaySettingsResult(boolean arg0, String arg1) {}
        public void onRequestOnlineProcess(String arg0) {}
        public void onRequestTerminalTime() {}
        public void onRequestDisplayText(BBDeviceController.DisplayText arg0, String arg1) {}
        public void onRequestDisplayAsterisk(String arg0, int arg1) {}
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus arg0) {}
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone arg0) {}
        public void onRequestClearDisplay() {}
        public void onRequestFinalConfirm() {}
        public void onRequestAmountConfirm(Hashtable<String, String> arg0) {}
        public void onRequestPrintData(int arg0, boolean arg1) {}
        public void onBatteryLow(BBDeviceController.BatteryStatus arg0) {}
        public void onWaitingReprintOrPrintNext() {}
        public void onPrintDataCancelled() {}
        public void onPrintDataEnd() {}
        public void onSessionInitialized() {}
        public void onSessionError(BBDeviceController.SessionError arg0, String arg1) {}
        public void onReturnDebugLog(Hashtable<String, Object> arg0) {}
        public void onDeviceHere(boolean arg0) {}
        public void onPowerDown() {}
        public void onPowerButtonPressed() {}
        public void onPowerConnected(BBDeviceController.PowerSource arg0, BBDeviceController.BatteryStatus arg1) {}
        public void onPowerDisconnected(BBDeviceController.PowerSource arg0) {}
        public void onEnterStandbyMode() {}
        public void onReturnWatchdogTimerReset() {}
        public void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String>arg1) {}
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult arg0, Hashtable<String, Object> arg1) {}
        public void onReturnControlLEDResult(boolean arg0, String arg1) {}
        public void onReturnVasResult(BBDeviceController.VASResult arg0, Hashtable<String, Object> arg1) {}
        public void onRequestStartEmv() {}
        public void onRequestKeypadResponse() {}
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {}
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {}
        public void onHardwareFunctionalTestResult(int testId, int resultCode, String result) {}
        public void onBarcodeReaderConnected() {}
        public void onBarcodeReaderDisconnected() {}
        public void onReturnBarcode(String arg0) {}
        public void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable) {}
    }

    /**
     * Only the two remote update results and the progress callback do any work. Both remote result
     * callbacks go to OTAReturnUpdateResult, which tells them apart by the isFirmware flag.
     */
    class BBDeviceOTAListener implements BBDeviceOTAController.BBDeviceOTAControllerListener{
        @Override
        public void onReturnRemoteKeyInjectionResult(BBDeviceOTAController.OTAResult otaResult, String s) {

        }

        @Override
        public void onReturnRemoteFirmwareUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {
            // true marks a firmware result, which leaves the Bluetooth link to the device.
            OTAReturnUpdateResult(otaResult, s, true);
        }

        @Override
        public void onReturnRemoteConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {
            // false marks a configuration result, which makes OTAReturnUpdateResult disconnect
            // Bluetooth itself after success.
            OTAReturnUpdateResult(otaResult, s, false);
        }

        @Override
        public void onReturnLocalFirmwareUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {

        }

        @Override
        public void onReturnLocalConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {

        }

        @Override
        public void onReturnOTAProgress(double progress) {
            // Progress is logged with two decimals, for example 0.4567 appears as 0.46.
            Timber.i("OTA Process: %.2f", progress);
        }

        @Override
        public void onReturnTargetVersionResult(BBDeviceOTAController.OTAResult otaResult, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnTargetVersionListResult(BBDeviceOTAController.OTAResult otaResult, List<Hashtable<String, String>> list, String s) {

        }

        @Override
        public void onReturnSetTargetVersionResult(BBDeviceOTAController.OTAResult otaResult, String s) {

        }

        @Override
        public void onReturnOTADebugLog(Hashtable<String, Object> hashtable) {

        }
    }

    /**
     * Turns one OTA result into listener calls and error codes. Every listed failure goes through
     * updateFailed, which also ends the SDK session. After any result, updatingFirmware is
     * cleared, so later disconnects take the normal base path.
     */
    void OTAReturnUpdateResult(BBDeviceOTAController.OTAResult otaResult, String responseMessage, boolean isFirmware) {
        try {
            Timber.i("OTA Update Result Message: %s", responseMessage);

            switch (otaResult) {
                case SUCCESS:
                    Timber.i("OTA Update Success");
                    // After a configuration update succeeds, disconnectBT leads to
                    // onBTDisconnected. That callback then chooses its path by the process state.
                    if (!isFirmware) {
                        Timber.i("Rebooting");
                        pinpadListenerRebootingDevice(true);
                        Timber.i("Disconnecting BT");
                        bbDeviceController.disconnectBT();
                    }
                    else {
                        Timber.i("Rebooting");
                        pinpadListenerRebootingDevice(true);
                    }
                    break;
                case SETUP_ERROR:
                    Timber.w("OTA Setup Error");
                    // Setup, battery, device and server errors are all reported the same way, as
                    // CommunicationsFailed.
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case BATTERY_LOW_ERROR:
                    Timber.w("Battery Low Error");
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case DEVICE_COMM_ERROR:
                    Timber.w("Device Communication Error");
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case SERVER_COMM_ERROR:
                    Timber.w("ServerCommunicationError");
                    updateFailed(ConfigurationErrorCode.CommunicationsFailed);
                    break;
                case FAILED:
                    Timber.w("OTA Update Failed");
                    // Both FAILED and STOPPED are reported as PinPadNotConfigured.
                    updateFailed(ConfigurationErrorCode.PinPadNotConfigured);
                    break;
                case STOPPED:
                    Timber.w("OTA Update Stopped");
                    updateFailed(ConfigurationErrorCode.PinPadNotConfigured);
                    break;
                // Nothing is reported as failed here. The pinpad info is refreshed and a
                // configuration check is queued. If setPinPadInfo throws, the error code it
                // carries is reported and the SDK is released.
                case NO_UPDATE_REQUIRED:
                    try {
                        setPinPadInfo();
                        queue.add(new BBPOS.Action(BBPOS.ActionType.PinPadCheckConfiguration));
                    }
                    catch (PaymentDeviceException pe) {
                        Timber.w("Unable to set pinpad info");
                        updateFailed(pe.getPaymentDeviceErrorCode());
                    }
                    break;
                case INCOMPATIBLE_CONFIG_HEX:
                    Timber.w("Incompatible Configuration Hex File");
                    updateFailed(ConfigurationErrorCode.IncompatibleDeviceConfiguration);
                    break;
                case INCOMPATIBLE_FIRMWARE_HEX:
                    Timber.w("Incompatible Firmware Hex File");
                    updateFailed(ConfigurationErrorCode.FirmwareFileParsingFailed);
                    break;
                // Any result not listed above is reported as a General error.
                default:
                    Timber.w("Unknown OTA Result");
                    updateFailed(PaymentDeviceErrorCode.General);
            }
            // This runs after every switch branch, failures included, but not if a branch throws.
            updatingFirmware = false;
        }
        catch (Exception e) {
            Timber.e(e);
            throw(e);
        }
    }
}
