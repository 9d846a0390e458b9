/*
 * Connects to a card reader over Bluetooth Low Energy and exposes it as a byte stream to the
 * shared PortComms machinery. The constructor checks the adapter and starts a filtered,
 * low-latency scan with a timeout. The first scan result opens a GATT connection, and a chain of
 * GATT callbacks then requests a larger MTU, discovers services, picks the send and receive
 * characteristics and enables notifications on the receive one. Whichever step ends the chain
 * reports the outcome through listener.connected(isConnected()). Incoming notifications are pushed
 * into the reader, and outgoing writes are serialized by a one-permit semaphore that each write
 * callback releases.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class BluetoothLePortComms extends PortComms {

    private final Context context;
    private final BluetoothManager bluetoothManager;
    private final BluetoothLeScanner bleScanner;
    private BluetoothGatt bleGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Set only in onDescriptorWrite once the CCCD write succeeds, and required by isConnected, so
     * the link counts as usable only after notifications are on.
     */
    private boolean receivingNotifications;
    /**
     * Guards against starting the scan twice, and tells the timeout task whether a scan result
     * already arrived.
     */
    private boolean isScanning;
    /**
     * Static, so it is shared by every instance. It is true from the start of a connect until a
     * terminal callback. It decides whether closeConnection reports a failed connect or a dropped
     * link, and it keeps the state receiver quiet while connecting.
     */
    private static volatile boolean isConnecting;
    /**
     * One permit, so at most one characteristic write is outstanding. It is taken in
     * writeToChipper and given back in onCharacteristicWrite or close.
     */
    private final Semaphore writeSemaphore = new Semaphore(1);
    /**
     * Counts retries after status 133; with the limit of 3, at most three reconnects follow the
     * first attempt.
     */
    private int connectionAttempts = 0;

    private static final UUID BBPOS_SERVICE_UUID = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private static final UUID BBPOS_RECEIVE_CHARACTERISTIC_UUID = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    private static final UUID BBPOS_SEND_CHARACTERISTIC_UUID = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Requested right after connecting; service discovery waits for onMtuChanged, and the
     * negotiated value isn't stored here.
     */
    private static final int MAX_MTU = 517;

    /**
     * Used when the caller passes a scanTimeout of 0, so 0 becomes 5000 ms.
     */
    private static final int DEFAULT_SCAN_TIME_MILLISECONDS = 5000;

    /**
     * Passes a null address, so the scan filters by device name only.
     */
    BluetoothLePortComms(Context context, String deviceName, int scanTimeout, BluetoothManager btManager,
                         PortCommsListener listener) throws PaymentDeviceException {
        this(context, deviceName, null, scanTimeout, btManager, listener);
    }

    /**
     * Throws before any scanning if there is no adapter or it is disabled. The connection itself
     * is asynchronous: the constructor returns before the outcome is known, and the result arrives
     * later through the listener.
     */
    BluetoothLePortComms(Context context, String deviceName, String deviceAddress, int scanTimeout, BluetoothManager btManager,
                         PortCommsListener listener) throws PaymentDeviceException {
        super(listener);
        this.context = context;
        bluetoothManager = btManager;
        BluetoothAdapter bleAdapter = bluetoothManager.getAdapter();
        if (bleAdapter == null)
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
        if (!bleAdapter.isEnabled())
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
        bleScanner = bleAdapter.getBluetoothLeScanner();
        connectToTargetBlePinPad(deviceName, deviceAddress,
                scanTimeout != 0 ? scanTimeout : DEFAULT_SCAN_TIME_MILLISECONDS);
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

    /**
     * The timeout is scheduled before the scan starts. When it fires, it acts only if no scan
     * result has cleared isScanning. With no gatt stored, isConnected is false, so the listener
     * hears connected(false).
     */
    private void connectToTargetBlePinPad(String targetDeviceName, String targetDeviceAddress, int scanTimeTimeout) {
        ScheduledExecutorService scanScheduler = Executors.newScheduledThreadPool(1);
        scanScheduler.schedule(() -> {
            if (isScanning) {
                bleScanner.stopScan(targetDeviceScannedCallback);
                if (getBleGatt() == null) {
                    listener.connected(isConnected());
                    resetBluetoothStateReceiverProperties();
                }
            }
        }, scanTimeTimeout, TimeUnit.MILLISECONDS);
        scanScheduler.shutdown();
        // Set before the receiver is registered, so an adapter switch-off during the attempt isn't
        // reported as a disconnect.
        isConnecting = true;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStateReceiver, filter);
        Timber.i("BLE - register receiver");
        startScanForDevice(targetDeviceName, targetDeviceAddress);
    }

    /**
     * A non-empty address takes precedence over the name. If both are absent, the filter is empty
     * and matches any advertising device. For example, name "X" with address "" filters by name
     * "X".
     */
    private void startScanForDevice(String targetDeviceName, String targetDeviceAddress) {
        ScanFilter deviceFilter;
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        if (targetDeviceAddress == null || targetDeviceAddress.isEmpty()) {
            if (targetDeviceName != null) {
                filterBuilder.setDeviceName(targetDeviceName);
            }
        } else {
            filterBuilder.setDeviceAddress(targetDeviceAddress);
        }
        deviceFilter = filterBuilder.build();
        List<ScanFilter> deviceFilterList = Collections.singletonList(deviceFilter);
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        if (!isScanning) {
            // Set first: a result delivered during startScan must see the scan running.
            isScanning = true;
            bleScanner.startScan(deviceFilterList, scanSettings, targetDeviceScannedCallback);
        }
    }

    /**
     * The first matching result wins. It stops the scan, which makes the timeout task a no-op, and
     * connects directly (autoConnect false) over the LE transport.
     */
    private final ScanCallback targetDeviceScannedCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (isScanning) {
                bleScanner.stopScan(targetDeviceScannedCallback);
                isScanning = false;
                result.getDevice().connectGatt(context, false, bluetoothGattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            }
        }
    };

    public final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // On a successful connect the gatt is stored and the MTU step starts. A successful
        // disconnect tears down. Status 133 retries until connectionAttempts reaches 3, and any
        // other failure closes.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    bleGatt = gatt;
                    gatt.requestMtu(MAX_MTU);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Asks the peripheral to stop notifying before the gatt is closed; the
                    // descriptor write is only queued, not awaited.
                    if (receivingNotifications) {
                        disableReceiverCharacteristicNotifications();
                    }
                    closeConnection();
                }
            } else if (status == 133 && connectionAttempts < 3) {
                // Generic GATT error: retry the connection a limited number of times
                Timber.i("Connection failed on attempt %d, retrying", connectionAttempts + 1);
                connectionAttempts++;
                gatt.close();
                gatt.getDevice().connectGatt(context, false, bluetoothGattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                bleGatt = gatt;
                closeConnection();
            }
        }

        // Closing and nulling bleGatt makes isConnected false. isConnecting chooses the callback:
        // connected(false) for an attempt that never finished, disconnected() for a link that was
        // up. Both paths clear isConnecting and unregister the receiver.
        private void closeConnection() {
            if (bleGatt != null) {
                bleGatt.close();
            }
            bleGatt = null;
            if (isConnecting) {
                resetBluetoothStateReceiverProperties();
                listener.connected(isConnected());
            } else {
                resetBluetoothStateReceiverProperties();
                listener.disconnected();
            }
        }

        // Services are discovered only after the MTU exchange completes. If it fails, the attempt
        // ends with connected(false) because notifications were never enabled.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else {
                Timber.i("MTU change failed");
                gatt.close();
                bleGatt = null;
                resetBluetoothStateReceiverProperties();
                listener.connected(isConnected());
            }
        }

        // A missing service, characteristic or CCCD throws from the helpers and is reported as
        // connected(false); the notification flag is still false at that point.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    setBBPOSCharacteristics();
                    enableReceiverCharacteristicNotifications();
                } catch (PaymentDeviceException ex) {
                    gatt.close();
                    bleGatt = null;
                    listener.connected(isConnected());
                    resetBluetoothStateReceiverProperties();
                }
            } else {
                Timber.i("Service discovery failed");
                gatt.close();
                bleGatt = null;
                resetBluetoothStateReceiverProperties();
                listener.connected(isConnected());
            }
        }

        // Ends the connect chain whatever the status. The reported value is true only if the CCCD
        // write enabled notifications and the device is in the manager's connected GATT list.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().equals(getReadCharacteristic())) {
                    if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                        receivingNotifications = true;
                    } else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                        receivingNotifications = false;
                    }
                }
            }
            listener.connected(isConnected());
            isConnecting = false;
        }

        // Each notification's bytes go straight to the reader, where waitForBytes later picks them
        // up.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] readValue = characteristic.getValue();
            getReader().setBytesAvailable(readValue, readValue.length);
        }

        // Releases regardless of status, so a failed write still unblocks the next writer.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeSemaphore.release();
        }

        // Enabling takes two parts: a local setCharacteristicNotification, then a CCCD write to
        // the peripheral. That write completes asynchronously in onDescriptorWrite.
        private void enableReceiverCharacteristicNotifications() throws PaymentDeviceException {
            if (getBleGatt() == null || getReadCharacteristic() == null) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }
            boolean enableNotifications = getBleGatt().setCharacteristicNotification(getReadCharacteristic(), true);
            if (!enableNotifications) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }

            BluetoothGattDescriptor descriptor = getReadCharacteristic().getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                getBleGatt().writeDescriptor(descriptor);
            } else {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }
        }

        // Mirrors the enable path but returns silently on any missing piece, since it runs during
        // teardown.
        private void disableReceiverCharacteristicNotifications() {
            if (getBleGatt() == null || getReadCharacteristic() == null) {
                return;
            }
            boolean disableNotifications = getBleGatt().setCharacteristicNotification(getReadCharacteristic(), false);
            if (!disableNotifications) {
                return;
            }

            BluetoothGattDescriptor descriptor = getReadCharacteristic().getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                getBleGatt().writeDescriptor(descriptor);
            }
        }
    };

    /**
     * Resolves both characteristics from the one service, and any missing piece raises
     * ConnectionFailed. WRITE_TYPE_DEFAULT requests acknowledged writes, so each write produces
     * the onCharacteristicWrite callback that frees the semaphore.
     */
    protected void setBBPOSCharacteristics() throws PaymentDeviceException {
        if (getBleGatt() == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
        BluetoothGattService bbposService = getBleGatt().getService(BBPOS_SERVICE_UUID);
        if (bbposService != null) {
            writeCharacteristic = bbposService.getCharacteristic(BBPOS_SEND_CHARACTERISTIC_UUID);
            readCharacteristic = bbposService.getCharacteristic(BBPOS_RECEIVE_CHARACTERISTIC_UUID);
        } else {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
        if (getWriteCharacteristic() == null || getReadCharacteristic() == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
        getWriteCharacteristic().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Blocks until the previous write's callback has released the permit. If interrupted, the
     * thread's interrupt flag is restored and BluetoothLeIOException is thrown. A write the stack
     * refuses gives the permit back at once, since no callback follows. Throws when isConnected
     * is false, including while notifications are not yet enabled.
     */
    private void writeToChipper(byte[] payload) throws BluetoothLeIOException {
        if (isConnected()) {
            try {
                writeSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new BluetoothLeIOException();
            }

            getWriteCharacteristic().setValue(payload);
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
        BluetoothDevice currentDevice = getBleGatt().getDevice();
        // Both conditions must hold: the OS still lists the device as GATT-connected, and
        // notifications are enabled.
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(currentDevice) && receivingNotifications;
    }

    @Override
    ArrayList<Integer> waitForBytes() throws PortCommsIOException {
        return getReader().waitForBytes();
    }

    @Override
    void write(byte[] data) throws BluetoothLeIOException {
        writeToChipper(data);
    }

    /**
     * Copies the slice before writing; for example, offset 2 and count 3 send data[2], data[3] and
     * data[4].
     */
    @Override
    void write(byte[] data, int offset, int count) throws PortCommsIOException {
        byte[] newData = new byte[count];
        System.arraycopy(data, offset, newData, 0, count);
        writeToChipper(newData);
    }

    /**
     * disconnect is asynchronous, and the gatt is closed later in onConnectionStateChange.
     * Releasing the semaphore here wakes a writer blocked on a callback that may never come.
     */
    @Override
    void close() {
        Timber.i("BLE -close");
        if (getBleGatt() != null) {
            getBleGatt().disconnect();
        }
        stopRead();
        writeSemaphore.release();
        resetBluetoothStateReceiverProperties();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver isn't registered. That
     * exception is caught, so repeated calls from different teardown paths only log a warning.
     */
    void resetBluetoothStateReceiverProperties() {
        isConnecting = false;
        try {
            context.unregisterReceiver(bluetoothStateReceiver);
            Timber.i("unregistered bluetooth state receiver");
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Failed to unregister bluetooth state receiver");
        }
    }

    /**
     * Reports a disconnect only when the adapter turns off outside the connecting phase; a
     * switch-off mid-connect is left to the GATT callbacks or the scan timeout.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF && !isConnecting) {
                    Timber.i("connection cosed out of connecting state");
                    listener.disconnected();
                }
            }
        }
    };
}
