/*
 * Carries bytes to and from a USB payment device over bulk endpoints. The constructor either
 * connects at once or first asks the user for USB permission through a one-shot broadcast
 * receiver. connectToUsbDevice then claims interfaces and picks endpoints on a background thread,
 * starts a thread running read, and reports the outcome through listener.connected. read passes
 * each completed transfer to the reader until isOpen is cleared, while write sends data in 64-byte
 * bulk transfers. close tears everything down, and disconnect reaches it when a transfer fails.
 */
package com.tellalix.chipdnamobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import timber.log.Timber;

class UsbPortComms extends PortComms {
    private static final int MAX_USB_PACKET_SIZE = 64;
    private static final String ACTION_USB_PERMISSION = "com.tellalix.cem.USB_PERMISSION";
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    protected UsbRequest mUsbRequest;
    /**
     * Volatile because the read thread polls it while close may clear it from another thread.
     */
    private volatile boolean isOpen;
    private UsbDevice _device;
    private Context _context;

    UsbPortComms(UsbDevice device, final Context context, PortCommsListener listener) throws PaymentDeviceException {
        super(listener);

        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        this._context = context;

        if (usbManager == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        if (usbManager.hasPermission(device)) {
            connectToUsbDevice(device);
        } else {
            // Handles a single permission reply. A refusal, or a grant with no device, is reported
            // as connected(false), and the receiver always unregisters itself afterwards.
            BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (ACTION_USB_PERMISSION.equals(action)) {
                        synchronized (this) {
                            UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (device != null) {
                                    connectToUsbDevice(device);
                                } else if (UsbPortComms.this.listener != null) {
                                    UsbPortComms.this.listener.connected(false);
                                }
                            } else if (UsbPortComms.this.listener != null) {
                                UsbPortComms.this.listener.connected(false);
                            }

                            _context.unregisterReceiver(this);
                        }
                    }
                }
            };

            // RECEIVER_NOT_EXPORTED only exists from API 33; it limits the receiver to broadcasts
            // from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                _context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                _context.registerReceiver(mUsbReceiver, filter);
            }

            int broadcastFlag = 0;

            // The system fills in the device and grant extras, so the PendingIntent must be
            // mutable. FLAG_MUTABLE only exists from API 31; below that no flags means mutable.
            if (Build.VERSION.SDK_INT >= 31) {
                broadcastFlag = PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), broadcastFlag);
            usbManager.requestPermission(device, pendingIntent);
        }
    }

    @Override
    synchronized boolean isConnected() {
        // True only when the connection and both bulk endpoints are set; close nulls all three.
        return (usbConnection != null && readEndpoint != null && writeEndpoint != null);
    }

    @Override
    ArrayList<Integer> waitForBytes() throws PortCommsIOException {
        return getReader().waitForBytes();
    }

    @Override
    void write(byte[] data) throws PortCommsIOException {
        if (isConnected()) {
            write(data, 0, data.length);
        }
    }

    @Override
    void write(byte[] data, int offset, int count) throws PortCommsIOException {
        // count works as an end position: the bytes from offset up to count are copied and sent.
        // send either sends all of them or throws, so the loop normally runs once.
        if (isConnected()) {
            while (offset < count) {
                byte[] sendData = new byte[count - offset];
                System.arraycopy(data, offset, sendData, 0, count - offset);
                int numWritten = send(sendData);
                offset += numWritten;
            }
        }
    }

    /**
     * Splits data into bulk transfers of at most 64 bytes, with a timeout of 0 (wait
     * indefinitely); 150 bytes go as 64, 64 and 22. A short transfer moves offset only by what was
     * written, so the next chunk starts there. A result of -1 throws PortCommsIOException.
     */
    int send(byte[] data) throws PortCommsIOException {
        int offset = 0;
        while (offset < data.length) {
            int size = UsbPortComms.MAX_USB_PACKET_SIZE;

            if (data.length - offset < UsbPortComms.MAX_USB_PACKET_SIZE) {
                size = data.length - offset;
            }

            byte[] sendable = new byte[size];
            System.arraycopy(data, offset, sendable, 0, size);
            int numWritten = usbConnection.bulkTransfer(writeEndpoint, sendable, size, 0);

            if (numWritten == -1) {
                throw new PortCommsIOException();
            } else {
                offset += numWritten;
            }
        }

        return offset;
    }

    @Override
    synchronized void close() {
        if (!isConnected()) {
            return;
        }

        // Cleared first, so the read loop stops at its next check instead of queueing another
        // request.
        isOpen = false;

        for (int i = 0; i < _device.getInterfaceCount(); i++) {
            usbConnection.releaseInterface(_device.getInterface(i));
        }

        usbConnection.close();
        _device = null;
        usbConnection = null;
        readEndpoint = null;
        writeEndpoint = null;
        getReader().stopWait();
    }

    /**
     * Notifies the listener only if the port was still connected when checked, so a call after
     * close does nothing.
     */
    private void disconnect() {
        if (isConnected()) {
            close();

            if (listener != null) {
                listener.disconnected();
            }
        }
    }

    private void connectToUsbDevice(UsbDevice device) {
        _device = device;

        // Opening and claiming run on a new thread, so the constructor and the permission receiver
        // return at once.
        new Thread(() -> {

            try {
                if (usbManager != null) {
                    usbConnection = usbManager.openDevice(_device);

                    if (usbConnection == null) {
                        if (listener != null) {
                            listener.connected(false);
                        }

                        return;
                    }

                    for (int i = 0; i < _device.getInterfaceCount(); i++) {
                        UsbInterface intf = _device.getInterface(i);

                        // Interfaces are claimed with force set, which detaches any kernel driver;
                        // a failed claim stops the scan.
                        if (!usbConnection.claimInterface(intf, true)) {
                            if (isConnected()) {
                                close();
                            } else {
                                usbConnection.close();
                                usbConnection = null;
                            }
                            break;
                        }

                        // Only interfaces with more than one endpoint are searched. The last bulk
                        // IN and bulk OUT endpoints found become the read and write endpoints.
                        if (intf.getEndpointCount() > 1) {
                            for (int j = 0; j < intf.getEndpointCount(); j++) {
                                UsbEndpoint endp = intf.getEndpoint(j);

                                if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (endp.getDirection() == UsbConstants.USB_DIR_IN) {
                                        readEndpoint = endp;
                                    } else if (endp.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        writeEndpoint = endp;
                                    }
                                }
                            }
                        }
                    }
                }

                // Without both endpoints no read thread starts, and the listener below receives
                // connected(false).
                if (isConnected()) {
                    isOpen = true;

                    // Start thread to read.
                    new Thread(() -> {
                        try {
                            mUsbRequest = new UsbRequest();
                            mUsbRequest.initialize(usbConnection, readEndpoint);
                            read();
                        } catch (Exception e) {
                            Timber.wtf(e);
                            throw e;
                        } finally {
                            mUsbRequest.close();
                        }
                    }).start();
                }

                if (listener != null) {
                    listener.connected(isConnected());
                }
            } catch (Exception e) {
                // Logged and then rethrown, which ends this thread; an exception raised before the
                // listener call leaves the listener unnotified.
                Timber.wtf(e);
                throw e;
            }
        }).start();
    }

    /**
     * Each pass queues one read of up to 512 bytes (8 x 64) on the read endpoint and blocks in
     * requestWait until it completes. The buffer's position then gives the byte count handed to
     * the reader. A failed queue, a null wait result or an empty transfer disconnects and ends the
     * thread.
     */
    private void read() {
        UsbDeviceConnection connection = usbConnection;

        while (isOpen && connection != null) {
            byte[] buffer = new byte[UsbPortComms.MAX_USB_PACKET_SIZE * 8];
            ByteBuffer buf = ByteBuffer.wrap(buffer);

            if (!mUsbRequest.queue(buf, buffer.length)) {
                Timber.w("Failed to queue USB request");
                disconnect();

                return;
            }

            UsbRequest response = connection.requestWait();

            if (response == null) {
                Timber.w("Failed to wait for USB request");
                disconnect();

                return;
            }

            int numRead = buf.position();

            if (numRead == 0) {
                Timber.w("USB comms buffer should not be empty once USB Request received");
                disconnect();

                return;
            }

            getReader().setBytesAvailable(buffer, numRead);
        }
    }
}
