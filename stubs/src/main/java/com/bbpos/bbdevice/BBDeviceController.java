/*
 * Stand-in for the card reader vendor's device controller SDK (com.bbpos.bbdevice), with only the
 * members the project calls. It does not talk to a reader: startBTScan looks for the given names
 * among the Bluetooth adapter's bonded devices and reports them (or a scan timeout), connectBT
 * records the device and reports the connection, disconnectBT reports the disconnection. All
 * answers go to the listener given to getInstance, one at a time on the controller's own thread.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BBDeviceController {

    private static BBDeviceController instance;

    private final Context context;
    private BBDeviceControllerListener listener;
    private BluetoothDevice connectedDevice;
    private final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "bbdevice-controller");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> scanTimeout;

    private BBDeviceController(Context context, BBDeviceControllerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** One controller per process; a later call hands it the new listener. */
    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceController(context, listener);
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * Reports the bonded devices whose name is one of deviceNames through onBTReturnScanResults;
     * when none is found, onBTScanTimeout follows after timeoutSeconds.
     */
    public void startBTScan(String[] deviceNames, int timeoutSeconds) {
        stopScanTimeout();
        List<String> names = Arrays.asList(deviceNames);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        final List<BluetoothDevice> found = new ArrayList<>();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (names.contains(device.getName())) {
                    found.add(device);
                }
            }
        }
        final BBDeviceControllerListener target = listener;
        if (!found.isEmpty()) {
            callbacks.execute(() -> target.onBTReturnScanResults(found));
        } else {
            scanTimeout = callbacks.schedule(target::onBTScanTimeout, timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    public void stopBTScan() {
        stopScanTimeout();
        final BBDeviceControllerListener target = listener;
        callbacks.execute(target::onBTScanStopped);
    }

    public void connectBT(final BluetoothDevice device) {
        connectedDevice = device;
        final BBDeviceControllerListener target = listener;
        callbacks.execute(() -> target.onBTConnected(device));
    }

    public BluetoothDevice getConnectedBTDevice() {
        return connectedDevice;
    }

    public void disconnectBT() {
        if (connectedDevice == null) {
            return;
        }
        connectedDevice = null;
        final BBDeviceControllerListener target = listener;
        callbacks.execute(target::onBTDisconnected);
    }

    /** Ends the session: a later getInstance makes a new controller. */
    public void releaseBBDeviceController() {
        synchronized (BBDeviceController.class) {
            stopScanTimeout();
            callbacks.shutdown();
            connectedDevice = null;
            listener = null;
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void stopScanTimeout() {
        if (scanTimeout != null) {
            scanTimeout.cancel(false);
            scanTimeout = null;
        }
    }

    /** Callbacks of the controller; only those the project uses, each a no-op unless implemented. */
    public interface BBDeviceControllerListener {
        default void onBTReturnScanResults(List<BluetoothDevice> devices) { }
        default void onBTScanTimeout() { }
        default void onBTScanStopped() { }
        default void onBTConnected(BluetoothDevice device) { }
        default void onBTDisconnected() { }
        default void onError(Error error, String message) { }
        default void onReturnUpdateDisplaySettingsProgress(double percentage) { }
        default void onReturnUpdateDisplaySettingsResult(boolean success, String message) { }
        default void onRequestDisplayAsterisk(String text, int pinKey) { }
        default void onRequestProduceAudioTone(ContactlessStatusTone tone) { }
        default void onHardwareFunctionalTestResult(int index, int result, String details) { }
        default void onRequestAmountConfirm(Hashtable<String, String> data) { }
        default void onRequestDisplayLEDIndicator(ContactlessStatus status) { }
        default void onRequestClearDisplay() { }
        default void onRequestPrintData(int index, boolean isReprint) { }
        default void onBarcodeReaderConnected() { }
        default void onBarcodeReaderDisconnected() { }
        default void onReturnBarcode(String barcode) { }
    }

    public enum DeviceResetReason { UNKNOWN, APP_RESET_DEVICE, FIRMWARE_SELF_TEST, RECOVERY_ATTEMPT, WATCHDOG_TIMEOUT }

    // Types the listener methods of the project name; no constants are used.
    public enum Error { }
    public enum CheckCardMode { }
    public enum CheckCardResult { }
    public enum TransactionResult { }
    public enum PinEntryResult { }
    public enum PrintResult { }
    public enum AccountSelectionResult { }
    public enum AmountInputResult { }
    public enum TerminalSettingStatus { }
    public enum AmountInputType { }
    public enum PinEntrySource { }
    public enum ManualPanEntryType { }
    public enum PinPadTouchEvent { }
    public enum DisplayText { }
    public enum ContactlessStatus { }
    public enum ContactlessStatusTone { }
    public enum BatteryStatus { }
    public enum SessionError { }
    public enum PowerSource { }
    public enum NfcDetectCardResult { }
    public enum VASResult { }
    public enum DisplayPromptResult { }
    public enum FunctionKey { }
}
