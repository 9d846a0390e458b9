/*
 * Finds a Bluetooth LE payment device by its advertised name, connects to it over GATT and moves
 * bytes to and from it. The constructor starts a filtered scan with a timeout. The first match
 * stops the scan and opens a GATT connection. Each callback then starts the next step: MTU
 * request, service discovery, characteristic lookup, then enabling notifications through a
 * descriptor write. isConnected only turns true once that descriptor write reports notifications
 * enabled, and the listener is told the state after each outcome. Incoming notifications feed the
 * shared reader, and a one-permit semaphore allows only one outstanding characteristic write at a
 * time.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class BluetoothLePortComms extends AbstractPortComms {
    private final static UUID serviceUuid = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private final static UUID readCharacteristicUuid = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    private final static UUID writeCharacteristicUuid = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested as soon as the link comes up; the value the device agrees to is not stored.
     */
    private static final int mtuSize = 517;
    /**
     * Milliseconds, used when the caller passes a scan timeout of 0.
     */
    private static final int defaultScanTimeout = 5000;

    private final BluetoothLeScanner scanner;
    private final Context context;
    private final BluetoothManager bluetoothManager;
    private BluetoothGatt bleGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Acquired in sendBytes and released by onCharacteristicWrite, by a write the stack refuses,
     * or by disconnect2.
     */
    private final Semaphore writeSemaphore = new Semaphore(1);
    /**
     * Set only from onDescriptorWrite, and required by isConnected, so a GATT link alone does not
     * count as connected.
     */
    private boolean notificationsEnabled;
    private boolean scanning;
    /**
     * Only ever incremented, so the retry limit covers the whole life of this object, not each
     * connection.
     */
    private int connectionAttempts = 0;

    BluetoothLePortComms(Context context, String deviceName, int scanTimeout, BluetoothManager bluetoothManager,
                         PortCommsListener listener) throws PaymentDeviceException {
        super(listener);
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();

        // Both checks throw before any scan is started, so no callbacks run for a rejected
        // adapter.
        if (bluetoothAdapter == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
        } else if (!bluetoothAdapter.isEnabled()) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
        } else {
            this.scanner = bluetoothAdapter.getBluetoothLeScanner();
            // For example, a scanTimeout of 0 scans for 5000 ms, and 8000 scans for 8000 ms.
            startScanWithTimeout(deviceName, scanTimeout != 0 ? scanTimeout : defaultScanTimeout);
        }

    }

    protected BluetoothGatt getBleGatt() {
        return bleGatt;
    }

    protected BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    protected BluetoothGattCharacteristic getReadCharacteristic() {
        return readCharacteristic;
    }

    private void startScanWithTimeout(String deviceName, int timeout) {
        // A one-shot scheduler: shutdown right after scheduling still lets the delayed task run
        // under the executor's default policy, and then frees the thread.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(() -> {
            // onScanResult clears scanning when a device is found, so this only fires when nothing
            // matched in time; it then reports the state, which is false while bleGatt is null.
            if (scanning) {
                this.scanner.stopScan(this.scanCallback);
                if (getBleGatt() == null) {
                    listener.onConnectionChanged(isConnected());
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
        scheduler.shutdown();

        startFilteredScan(deviceName);
    }

    private void startFilteredScan(String deviceName) {
        // Only advertisements whose device name equals deviceName reach the callback; low-latency
        // mode trades battery for faster discovery.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setDeviceName(deviceName).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // Guards against starting a second scan with the same callback while one is running.
        if (!this.scanning) {
            this.scanning = true;
            this.scanner.startScan(filters, settings, this.scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Only the first result is used; results already queued after stopScan find scanning
            // false and are dropped.
            if (scanning) {
                scanner.stopScan(scanCallback);
                scanning = false;
            } else {
                return;
            }

            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE, not
            // classic Bluetooth.
            result.getDevice().connectGatt(context, false, bluetoothGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        }
    };

    public final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    bleGatt = gatt;
                    // Service discovery is not started here but in onMtuChanged, so the larger MTU
                    // is settled before any data flows.
                    gatt.requestMtu(mtuSize);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Tries to clear the notification setting on the way down;
                    // disableNotifications gives up quietly if it can't.
                    if (notificationsEnabled) {
                        disableNotifications();
                    }
                    handleDisconnect();
                }
            } else if (status == 133 && connectionAttempts < 3) {
                // Retry a connection that failed with status 133, up to three times
                Timber.i("Connection failed on attempt %d, retrying", connectionAttempts + 1);
                connectionAttempts++;
                // The failed handle is closed before a fresh connectGatt so no stale client stays
                // registered; the new attempt reports back to this same callback.
                gatt.close();
                gatt.getDevice().connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                // handleDisconnect closes bleGatt itself, so this avoids closing the same handle
                // twice.
                if (gatt != bleGatt) {
                    gatt.close();
                }
                handleDisconnect();
            }
        }

        // Closes and clears the stored handle, so isConnected returns false when the listener is
        // told.
        private void handleDisconnect() {
            if (bleGatt != null) {
                bleGatt.close();
            }

            bleGatt = null;
            listener.onConnectionChanged(isConnected());
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else {
                Timber.i("MTU change failed");
                // No service discovery follows, so setup stops here and the listener gets the
                // current state.
                listener.onConnectionChanged(isConnected());
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Order matters: enableNotifications reads readCharacteristic, which
                    // setBBPOSCharacteristics must fill first.
                    setBBPOSCharacteristics();
                    enableNotifications();
                } catch (PaymentDeviceException e) {
                    listener.onConnectionChanged(isConnected());
                }
            } else {
                Timber.i("Service discovery failed");
                listener.onConnectionChanged(isConnected());
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only writes to the read characteristic's descriptor change the flag. The
                // listener is called after every descriptor write, whatever its status, so a
                // successful enable is the point where a connection is first reported as up.
                if (descriptor.getCharacteristic().equals(getReadCharacteristic())) {
                    if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                        notificationsEnabled = true;
                    } else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                        notificationsEnabled = false;
                    }
                }
            }

            listener.onConnectionChanged(isConnected());
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] receivedBytes = characteristic.getValue();
            // Appends each notification to the shared reader, which readResponse later drains.
            getReader().addBytes(receivedBytes, receivedBytes.length);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Released whatever the status, so a failed write still unblocks the next sendBytes.
            writeSemaphore.release();
        }

        // Turns notifications on locally, then writes the enable value to the client config
        // descriptor; onDescriptorWrite completes the step. Any missing piece throws
        // ConnectionFailed so onServicesDiscovered reports the failure.
        private void enableNotifications() throws PaymentDeviceException {
            if (getBleGatt() == null || getReadCharacteristic() == null) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }

            if (!getBleGatt().setCharacteristicNotification(getReadCharacteristic(), true)) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }

            BluetoothGattDescriptor clientConfigDescriptor = getReadCharacteristic().getDescriptor(clientConfigUuid);
            if (clientConfigDescriptor != null) {
                clientConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                getBleGatt().writeDescriptor(clientConfigDescriptor);
            } else {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }
        }

        // Same steps as enableNotifications with the disable value, but returns quietly on any
        // missing piece because it runs during disconnect.
        private void disableNotifications() {
            if (getBleGatt() == null || getReadCharacteristic() == null) {
                return;
            }

            if (!getBleGatt().setCharacteristicNotification(getReadCharacteristic(), false)) {
                return;
            }

            BluetoothGattDescriptor clientConfigDescriptor = getReadCharacteristic().getDescriptor(clientConfigUuid);
            if (clientConfigDescriptor != null) {
                clientConfigDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                getBleGatt().writeDescriptor(clientConfigDescriptor);
            }
        }

    };

    /**
     * Throws ConnectionFailed if the handle, the service or either characteristic is missing. The
     * default write type asks for a response, so onCharacteristicWrite is called and frees the
     * write permit.
     */
    protected void setBBPOSCharacteristics() throws PaymentDeviceException {
        if (getBleGatt() == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        BluetoothGattService dataService = getBleGatt().getService(serviceUuid);
        if (dataService != null) {
            this.writeCharacteristic = dataService.getCharacteristic(writeCharacteristicUuid);
            this.readCharacteristic = dataService.getCharacteristic(readCharacteristicUuid);
        } else {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        if (getWriteCharacteristic() == null || getReadCharacteristic() == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        getWriteCharacteristic().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Blocks the caller until the previous write has completed. A false return from
     * writeCharacteristic means no callback will come, so the permit is given back here instead.
     */
    private void sendBytes(byte[] bytesToSend) throws BluetoothLeIOException {
        if (isConnected()) {
            try {
                writeSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new BluetoothLeIOException();
            }
            getWriteCharacteristic().setValue(bytesToSend);
            if (!getBleGatt().writeCharacteristic(getWriteCharacteristic())) {
                writeSemaphore.release();
            }
        } else {
            throw new BluetoothLeIOException();
        }
    }

    @Override
    boolean isConnected() {
        if (getBleGatt() == null) {
            return false;
        }

        BluetoothDevice bluetoothDevice = getBleGatt().getDevice();
        // Both conditions are needed: the manager must list the device as GATT-connected, and
        // notifications must be enabled.
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(bluetoothDevice)
                && notificationsEnabled;
    }

    @Override
    ArrayList<Integer> readResponse() throws PortCommsIOException {
        return getReader().readBytes();
    }

    @Override
    void write(byte[] bytesToSend) throws BluetoothLeIOException {
        sendBytes(bytesToSend);
    }

    @Override
    void write(byte[] bytesToSend, int offset, int length) throws PortCommsIOException {
        // Copies the slice before sending; for example offset 2, length 3 on a 10-byte array sends
        // elements 2, 3 and 4.
        byte[] toSend = new byte[length];
        System.arraycopy(bytesToSend, offset, toSend, 0, length);
        sendBytes(toSend);
    }

    @Override
    void disconnect2() {
        if (getBleGatt() != null) {
            getBleGatt().disconnect();
        }
        closeReader();
        // Lets a thread blocked in sendBytes continue once the link is going down.
        writeSemaphore.release();
    }
}
