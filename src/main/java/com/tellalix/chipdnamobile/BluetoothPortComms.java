/*
 * Opens an RFCOMM link to a paired Bluetooth device, chosen by address or by name, then feeds
 * incoming bytes one at a time into the shared reader and writes outgoing data in flushed chunks.
 * The constructor checks the adapter, finds the bonded device and starts a ConnectThread. That
 * thread retries the socket connect with growing pauses and falls back once to a socket built by
 * reflection. On success it creates a ConnectedThread, which runs its own read loop. Both threads
 * share socketClosed and connectedThread, and isConnected needs both to be in the right state.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

class BluetoothPortComms extends PortComms
{
    /**
     * Number of socket.connect tries per socket; no pause follows the last failure, so the pauses
     * are 500, 1000, 1500 and 2000 ms.
     */
    private static int CONNECTION_ATTEMPTS = 5;
    /**
     * Base pause in milliseconds, multiplied by the number of failed attempts so far.
     */
    private static int CONNECTION_ATTEMPT_WAIT_TIME = 500;

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Set true by either cancel method; it ends the read loop and makes isConnected false. It is
     * volatile because the connect thread, the read thread and callers all read or write it.
     */
    private volatile boolean socketClosed;
    /**
     * Stays null until the connect thread has the socket's streams, and stays null if getting them
     * fails.
     */
    private volatile ConnectedThread connectedThread;

    /**
     * Never reset, so the reflective fallback socket is tried at most once per instance.
     */
    private boolean backUpConnect = false;

    /**
     * Kept so close can cancel the connecting socket; tests can supply their own through
     * createConnectThread.
     */
    @VisibleForTesting
    ConnectThread connectThread;

    class ConnectThread implements Runnable
    {
        private BluetoothDevice device;
        private BluetoothSocket socket;

        /**
         * The socket is built on the caller's thread, so a failure to create it throws from here;
         * only the connect attempts run on the new thread, and their outcome reaches the caller
         * through the listener.
         */
        ConnectThread(BluetoothDevice device) throws PaymentDeviceException
        {
            this.device = device;
            buildBluetoothConnection();
            new Thread(this).start();
        }

        /**
         * If creating the standard service-record socket throws, the fallback socket is built
         * instead; if the fallback was already used, creation fails with ConnectionFailed.
         */
        private void buildBluetoothConnection() throws PaymentDeviceException
        {
            try
            {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException exception) {
                if(backUpConnect)
                {
                    throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
                } else {
                    buildBackupBluetoothConnection();
                }
            }
        }

        private void buildBackupBluetoothConnection() throws PaymentDeviceException
        {
            try {
                // Set before the reflection, so a fallback that fails still counts as used.
                backUpConnect = true;
                // Looks up createInsecureRfcommSocket(int) by reflection and calls it with channel
                // 1. Any exception from the lookup, the call or the cast becomes ConnectionFailed.
                Method m = device.getClass().getMethod("createInsecureRfcommSocket", Integer.TYPE);
                socket = (BluetoothSocket) m.invoke(device, 1);
            } catch(Exception e) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }
        }

        private void runBackupBluetoothConnection() throws PaymentDeviceException
        {
                buildBackupBluetoothConnection();
                BluetoothPortComms.this.socketClosed = false;
                // Calling run() on a Thread object runs it on the current thread, so the whole
                // retry loop repeats on the connect thread, nested inside the outer run.
                new Thread(this).run();

        }

        public void run()
        {
            try
            {
                bluetoothAdapter.cancelDiscovery();

                boolean connected = false;
                int attemptedConnections = 0;
                while(!connected && attemptedConnections < CONNECTION_ATTEMPTS)
                {
                    try
                    {
                        socket.connect();
                        connected = true;
                    }
                    catch(IOException e)
                    {
                        attemptedConnections++;
                        if(attemptedConnections < CONNECTION_ATTEMPTS)
                        {
                            try
                            {
                                // With two failures so far the pause is 500 * 2 = 1000 ms; an
                                // interrupted sleep just moves on to the next attempt.
                                int delay = (CONNECTION_ATTEMPT_WAIT_TIME * attemptedConnections);
                                Timber.i("Bluetooth socket connection failed. Waiting " + delay + "ms before re-attempting connection.");
                                Thread.sleep(delay);
                            }
                            catch (InterruptedException ignored)
                            {
                            }
                        }
                    }
                }
                // When all tries fail, the socket is closed and socketClosed is set. If the
                // fallback is still unused, the nested run with the fallback does the notifying,
                // and this call returns silently. If building the fallback fails, the listener
                // gets connected(false). If the fallback was already in use, execution falls
                // through and the final notification reports false, because socketClosed is
                // already true.
                if (!connected)
                {
                    this.cancel();
                    if(!backUpConnect)
                    {
                        try
                        {
                            runBackupBluetoothConnection();
                            return;
                        }
                        catch (PaymentDeviceException e)
                        {
                            if(listener != null)
                            {
                                listener.connected(isConnected());
                            }
                            return;
                        }
                    }
                }
                else
                {
                    // attemptedConnections counts only failures, so adding one gives the attempt
                    // that succeeded.
                    Timber.i("Bluetooth socket connected on attempt " + (attemptedConnections + 1));
                }
                try
                {
                    // If getting the socket's streams throws, the socket is closed and
                    // connectedThread stays null, so the notification below reports false.
                    connectedThread = new ConnectedThread(socket);
                }
                catch(IOException ignored)
                {
                    this.cancel();
                }

                if(listener != null)
                {
                    listener.connected(isConnected());
                }
            }
            catch (Exception e)
            {
                // Only unchecked exceptions reach here, because the checked ones are caught
                // inside; they are logged and then rethrown.
                Timber.wtf(e);
                throw e;
            }
        }

        /**
         * Also sets the outer socketClosed, so closing the connecting socket marks the whole link
         * as closed.
         */
        private void cancel()
        {
            BluetoothPortComms.this.socketClosed = true;
            try
            {
                socket.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Owns the connected socket and its streams. The constructor starts the read loop at once, and
     * the write methods are called from other threads through the outer class.
     */
    private class ConnectedThread implements Runnable
    {
        private final BluetoothSocket  socket;
        private final InputStream    inStream;
        private final OutputStream   outStream;
        private static final int SEND_BUFFER_SIZE = 32 * 1024;

        ConnectedThread(BluetoothSocket socket) throws IOException
        {
            this.socket = socket;
            this.inStream = this.socket.getInputStream();
            this.outStream = this.socket.getOutputStream();
            new Thread(this).start();
        }

        @Override
        public void run()
        {
            try
            {
                // Keep listening to the InputStream while connected
                while (!socketClosed)
                {
                    try
                    {
                        // Blocks until one byte arrives and hands each byte to the reader on its
                        // own; -1 means the remote end closed the stream.
                        int byteRead = this.inStream.read();
                        if(byteRead == -1)
                        {
                            disconnected();
                        }
                        else
                        {
                            getReader().setByteAvailable(byteRead);
                        }
                    }
                    catch (IOException e)
                    {
                        Timber.w(e, "Socket closed");
                        // This also happens when cancel closes the socket during a blocked read;
                        // disconnected then does nothing, because socketClosed is already true.
                        disconnected();
                    }
                }
            }
            catch (Exception e)
            {
                Timber.wtf(e);
                throw e;
            }
        }

        private void disconnected()
        {
            // The guard makes listener.disconnected fire at most once, and never after a
            // deliberate close. Cancelling first sets socketClosed, which also ends the read loop.
            if (!socketClosed)
            {
                this.cancel();
                getReader().stopWait();
                if (listener != null)
                {
                    listener.disconnected();
                }
            }
        }

        void write(byte[] buffer) throws BluetoothIOException
        {
            write(buffer, 0, buffer.length);
        }

        void write(int value) throws BluetoothIOException
        {
            try
            {
                outStream.write(value);
                outStream.flush();
            }
            catch (IOException e)
            {
                throw new BluetoothIOException();
            }
        }

        void write(byte[] buffer, int length) throws BluetoothIOException
        {
            write(buffer, 0, length);
        }

        /**
         * Sends the data in chunks of at most 32768 bytes, flushing after each one. For example, a
         * length of 70000 goes out as 32768, 32768 and 4464 bytes. An IOException becomes
         * BluetoothIOException, and any chunks already sent stay sent.
         */
        void write(byte[] buffer, int offset, int length) throws BluetoothIOException
        {
            try
            {
                for (int i = 0; i < length; i+=SEND_BUFFER_SIZE)
                {
                    int size = SEND_BUFFER_SIZE;
                    if(i+size > length)
                    {
                        size = length - i;
                    }
                    outStream.write(buffer, offset + i, size);
                    outStream.flush();
                }
            }
            catch (IOException e)
            {
                throw new BluetoothIOException();
            }
        }

        void cancel()
        {
            BluetoothPortComms.this.socketClosed = true;
            try
            {
                socket.close();
            }
            catch (IOException ignored) { }
        }
    }

    BluetoothPortComms(String bluetoothDeviceName, PortCommsListener listener) throws PaymentDeviceException
    {
        this(bluetoothDeviceName, null, listener);
    }

    BluetoothPortComms(String bluetoothDeviceName, String deviceAddress, PortCommsListener listener) throws PaymentDeviceException
    {
        super(listener);
        try
        {
            // Waits one second before touching the adapter; an interrupt cuts the wait short and
            // is ignored.
            Thread.sleep(1000);
        }
        catch (InterruptedException ignored)
        {
        }

        // A null default adapter means the device has no Bluetooth, which gives
        // BluetoothNotSupported; a disabled adapter gives BluetoothNotEnabled.
        this.bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter != null)
        {
            if (this.bluetoothAdapter.isEnabled())
            {
                Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
                createConnection(pairedDevices, bluetoothDeviceName, deviceAddress);
            } else
            {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
            }
        } else
        {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
        }
    }

    protected void createConnection(Set<BluetoothDevice> pairedDevices, String bluetoothDeviceName) throws PaymentDeviceException
    {
        createConnection(pairedDevices, bluetoothDeviceName, null);
    }

    /**
     * A non-empty address takes priority over the name for matching. Devices with a null name are
     * skipped even when matching by address. Only the first match gets a ConnectThread. An empty
     * set, or no match, throws DeviceNotPaired.
     */
    protected void createConnection(Set<BluetoothDevice> pairedDevices, String bluetoothDeviceName, String deviceAddress) throws PaymentDeviceException
    {
        boolean pairedDevice = false;
        // If there are paired devices
        if (!pairedDevices.isEmpty()) {
            // Loop through paired devices
            for (BluetoothDevice bondedDevice : pairedDevices) {
                if(bondedDevice != null && bondedDevice.getName() != null)
                {
                    // Match by address when one is given, otherwise by name
                    boolean isDeviceToConnect = false;
                    if (deviceAddress != null && !deviceAddress.isEmpty())
                    {
                        isDeviceToConnect = bondedDevice.getAddress().equals(deviceAddress);
                    }
                    else
                    {
                        isDeviceToConnect = bondedDevice.getName().equals(bluetoothDeviceName);
                    }

                    if (isDeviceToConnect)
                    {
                        pairedDevice = true;
                        connectThread = createConnectThread(bondedDevice);
                        break;
                    }
                } else{
                    Timber.w("Bluetooth device or device name is null");
                }
            }
        }

        if (!pairedDevice) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DeviceNotPaired);
        }
    }



    /**
     * Overridable factory, so a subclass or test can control how the connect thread is created.
     */
    protected ConnectThread createConnectThread(BluetoothDevice bondedDevice) throws PaymentDeviceException
    {
        return new ConnectThread(bondedDevice);
    }

    @Override
    boolean isConnected()
    {
        // True only after the connected thread exists and while neither cancel method has run.
        return (!socketClosed && connectedThread != null);
    }

    @Override
    ArrayList<Integer> waitForBytes() throws PortCommsIOException
    {
        return getReader().waitForBytes();
    }

    @Override
    void write(byte[] buffer) throws BluetoothIOException
    {
        // Writes fail with BluetoothIOException instead of being queued while the link is down.
        if(isConnected())
        {
            connectedThread.write(buffer);
        }
        else
        {
            throw new BluetoothIOException();
        }
    }

    @Override
    void write(byte[] buffer, int offset, int length) throws BluetoothIOException
    {
        if(isConnected())
        {
            connectedThread.write(buffer, offset, length);
        }
        else
        {
            throw new BluetoothIOException();
        }
    }

    @Override
    void close()
    {
        // The connecting socket is closed first, then the connected one, then the reader is told
        // to stop waiting. Because socketClosed is set first, the read loop ends without calling
        // listener.disconnected.
        connectThread.cancel();
        if(connectedThread != null)
        {
            connectedThread.cancel();
        }
        getReader().stopWait();
    }
}
