/*
 * Runs a timed BLE scan with no filter and collects the devices whose advertised name DeviceNames
 * accepts as a pin pad, keyed by that name. performPinPadsScan holds scanLock for the whole scan,
 * and a scheduled task stops the scan and releases the lock after scanTime milliseconds.
 * getScannedLePinPads waits on that lock while a scan is running, so callers get the finished
 * result.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BluetoothLeChipperScanner {
    private final BluetoothLeScanner scanner;
    private final int scanTime;
    /**
     * Replaced by a new map at the start of each scan; null before the first scan.
     */
    private Map<String, BluetoothDevice> scannedDevices;
    private volatile boolean scanning;
    private final Semaphore scanLock = new Semaphore(1);

    BluetoothLeChipperScanner(BluetoothLeScanner scanner, int scanTime) {
        this.scanner = scanner;
        this.scanTime = scanTime;
    }

    public Map<String, BluetoothDevice> getScannedLePinPads() {
        if (scanning) {
            try {
                // Acquiring and at once releasing only waits for the scheduled task to end the
                // running scan.
                scanLock.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // When interrupted, returns the map as it stands, which may still be filling.
                return scannedDevices;
            }
            scanLock.release();
        }
        return scannedDevices;
    }

    public void performPinPadsScan() {
        // A call made while a scan is running is ignored.
        if (!this.scanning) {
            try {
                scanLock.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            scannedDevices = new HashMap<>();

            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            // Stops the scan, then clears the flag and frees the lock, which wakes any caller
            // waiting for results.
            scheduler.schedule(() -> {
                this.scanner.stopScan(this.scanCallback);
                scanning = false;
                scanLock.release();
            }, scanTime, TimeUnit.MILLISECONDS);
            scheduler.shutdown();

            // Set before startScan so a caller arriving now waits on the lock instead of reading a
            // partial map.
            scanning = true;
            this.scanner.startScan(this.scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String name = result.getDevice().getName();
            boolean isChipper = DeviceNames.isPinPadName(name);

            if (isChipper) {
                // Keyed by name, so two pin pads with the same name keep only the last one seen.
                scannedDevices.put(result.getDevice().getName(), result.getDevice());
            }
        }
    };
}
