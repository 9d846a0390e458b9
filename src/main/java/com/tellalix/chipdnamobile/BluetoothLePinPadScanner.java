/*
 * Runs time-boxed Bluetooth LE scans and collects pin pads whose names PinPadUtils recognises,
 * keyed by device name. performPinPadsScan takes the single semaphore permit, starts the scan, and
 * schedules a task that returns the permit and stops the scan after scanTime milliseconds.
 * getScannedLePinPads waits on that permit while a scan runs, so callers get the map only after
 * the scan has ended. The static isDevicePaired methods check bonded devices instead and need no
 * scan.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class BluetoothLePinPadScanner {

    /**
     * It has one permit, held from scan start until the scheduled stop, so the permit becoming
     * free marks the end of a scan.
     */
    private final Semaphore scanningSemaphore;
    private final BluetoothLeScanner bleScanner;
    private final int scanTime;
    /**
     * This is replaced by a fresh map at each scan start and is null before the first scan. A
     * later device with the same name replaces an earlier one.
     */
    private Map<String, BluetoothDevice> scannedLePinPads;
    private volatile boolean isScanning;
    {
        scanningSemaphore = new Semaphore(1);
    }

    BluetoothLePinPadScanner(BluetoothLeScanner scanner, int scanTime) {
        this.bleScanner = scanner;
        this.scanTime = scanTime;
    }

    public Map<String, BluetoothDevice> getScannedLePinPads() {
        // Acquiring and immediately releasing the permit only waits for the running scan to
        // finish. If the wait is interrupted, the interrupt flag is restored and the map is
        // returned as it stands.
        if (isScanning) {
            try {
                scanningSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return scannedLePinPads;
            }
            scanningSemaphore.release();

        }
        return scannedLePinPads;
    }


    public void performPinPadsScan() {
        // A call made while a scan runs is ignored and does not restart the scan.
        if (!isScanning) {

            try {
                scanningSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            scannedLePinPads = new HashMap<>();
            ScheduledExecutorService scanScheduler = Executors.newScheduledThreadPool(1);
            // The stop task stops the scan with the same callback object that started it, clears
            // isScanning, then releases the permit so that waiting readers resume.
            scanScheduler.schedule(() -> {
                bleScanner.stopScan(leScanCallback);
                isScanning = false;
                scanningSemaphore.release();
                scanScheduler.shutdown();
            }, scanTime, TimeUnit.MILLISECONDS);

            isScanning = true;
            bleScanner.startScan(leScanCallback);
        }
    }

    /**
     * The callback is kept in a field because startScan and stopScan must receive the same
     * instance. Each result is kept only if its name passes the Chipper or IdTech check.
     */
    private final ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (PinPadUtils.isChipperPinPad(result.getDevice().getName()) || PinPadUtils.isIdTechPinPad(result.getDevice().getName())) {
                        scannedLePinPads.put(result.getDevice().getName(), result.getDevice());
                    }
                }
            };

    public static boolean isDevicePaired(BluetoothManager btManager, String configuredPinPadName) {
        // Delegates with no address, so matching is by name only.
        return isDevicePaired(btManager, configuredPinPadName, null);
    }

    /**
     * A non-empty bluetoothDeviceId switches matching to the device address, compared
     * case-insensitively, and the name is then ignored. Otherwise the name must equal
     * configuredPinPadName exactly, devices without a name are skipped, and with no bonded devices
     * the result is false.
     */
    public static boolean isDevicePaired(BluetoothManager btManager, String configuredPinPadName, String bluetoothDeviceId) {
        Set<BluetoothDevice> pairedDevices = btManager.getAdapter().getBondedDevices();
        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                if (bluetoothDeviceId != null && !bluetoothDeviceId.isEmpty()) {
                    if (device.getAddress().equalsIgnoreCase(bluetoothDeviceId)) {
                        Timber.d("Found paired device by address %s", device.getAddress());
                        return true;
                    }
                } else {
                    if (device.getName() != null && device.getName().equals(configuredPinPadName)) {
                        Timber.d("Found paired device by name %s", device.getName());
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
