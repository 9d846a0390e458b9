/*
 * Runs a serial-style link over a PortComms with two background threads: a write thread that
 * drains a blocking queue of outgoing byte arrays to the port, and a read thread that collects
 * incoming bytes, cuts them into complete messages and routes each one. Subclasses supply the
 * framing through getCompleteMessage, classify messages through processMessage and receive
 * anything not awaited through processData. sendSynchronous queues a command and blocks on
 * synchronousLock until the read thread hands over a Response verdict, while sendAsynchronous only
 * queues. The port must be opened and both threads started before sending, and close wakes any
 * blocked sender before closing the port.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

abstract class Transport {

    private static final int MAX_PACKET_RETRIES = 3;

    /**
     * Shared by both threads; both loops run only while it reports connected, so a closed port
     * ends them.
     */
    private PortComms port;

    /**
     * Unbounded queue filled by senders and drained only by the write thread, so writes reach the
     * port in queue order.
     */
    private BlockingQueue<byte[]> commandQueue;
    /**
     * Set by sendSynchronous and cleared by the read thread under synchronousLock; volatile
     * because the read thread checks it outside the lock before deciding where a Response goes.
     */
    protected volatile boolean waitingForResponse;
    private final Object synchronousLock = new Object();

    /**
     * Replaced by the read thread with the awaited response; it stays empty when every attempt
     * times out, which the subclass's getMessageError turns into an error.
     */
    private ArrayList<Integer> lastSynchronousResponse;

    protected static final boolean LOG_COMMS = false;
    private Thread writeThread;
    private Thread readThread;

    Transport(PortComms portComms) {
        this.port = portComms;
        lastSynchronousResponse = new ArrayList<>();
        commandQueue = new LinkedBlockingQueue<>();
    }

    class ReadThread implements Runnable {

        @Override
        public void run() {
            try {
                Timber.i("Running Read Thread");

                // Bytes persist here across reads, so a message split over several reads is joined
                // before framing.
                ArrayList<Integer> readBuffer = new ArrayList<>();
                while (isConnected()) {
                    ArrayList<Integer> readData;
                    try {
                        // A port exception or an empty or null read is logged and skipped, and the
                        // loop keeps reading for as long as the port stays connected.
                        readData = port.waitForBytes();
                    } catch (PortCommsIOException e) {
                        Timber.w(e, "Port Exception");
                        continue;
                    }

                    if (readData == null) {
                        Timber.i("Read Failed");
                        continue;
                    } else if (readData.isEmpty()) {
                        Timber.i("Read Failed");
                        continue;
                    }
                    readBuffer.addAll(readData);

                    // Extract and process each complete message in the buffer
                    while (!readBuffer.isEmpty() && isConnected()) {
                        // Null or empty means no complete message yet (too few bytes, or the
                        // framing rejects them), so the inner loop stops and the outer loop waits
                        // for more bytes.
                        ArrayList<Integer> messageData = getCompleteMessage(readBuffer);
                        if (messageData == null || messageData.isEmpty()) break;

                        TransportVerdict verdict = processMessage(messageData);
                        // Drops exactly the consumed bytes; for example a 12-byte buffer holding a
                        // 5-byte message keeps its last 7 bytes for the next pass.
                        readBuffer = new ArrayList<>(readBuffer.subList(messageData.size(), readBuffer.size()));
                        if (verdict.getType() == TransportVerdict.Type.Discard) continue;

                        // Only a Response arriving while a synchronous call waits is handed over;
                        // everything else, including Responses nobody is waiting for, goes to
                        // processData.
                        if (waitingForResponse && verdict.getType() == TransportVerdict.Type.Response) {
                            synchronized (synchronousLock){
                                lastSynchronousResponse = verdict.getResponse();
                                waitingForResponse = false;
                                synchronousLock.notifyAll();
                            }
                        } else {
                            processData(verdict.getResponse());
                        }
                    }
                }

                Timber.i("Read Thread exiting.");
            } catch (Exception e) {
                Timber.wtf(e);
                throw e;
            }
        }
    }

    abstract ArrayList<Integer> getCompleteMessage(ArrayList<Integer> readBuffer);

    abstract TransportVerdict processMessage(ArrayList<Integer> messageData);

    abstract PaymentDeviceErrorCode getMessageError(ArrayList<Integer> responseMessage);

    abstract void processData(ArrayList<Integer> response);

    void startReadThread() {
        readThread = new Thread(new Transport.ReadThread());
        readThread.start();
    }

    void startWriteThread() {
        writeThread = new Thread(new Transport.SynchronousWriteThread());
        writeThread.start();
    }

    class SynchronousWriteThread implements Runnable {
        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Thread.currentThread().setName("Transport - [SynchronousWriteThread]");
                Timber.i("Running Write Thread");
                while (isConnected()) {
                    try {
                        // take blocks until a command is queued; the interrupt from close throws
                        // InterruptedException, which leaves the loop and ends the thread.
                        byte[] commandData = commandQueue.take();
                        port.write(commandData);
                    } catch (PortCommsIOException e) {
                        // A failed write is logged and that command is dropped; a synchronous
                        // sender resends it after its wait times out.
                        Timber.w(e);
                    }
                }

                Timber.i("Synchronous Write Thread exiting.");
            } catch (InterruptedException e) {
                Timber.w(e);
            } catch (Exception e) {
                Timber.wtf(e);
                throw e;
            }
            Timber.i("Exiting Transport Write");
        }
    }

    TransportResponse sendSynchronous(byte[] commandData, int timeOut) {
        PaymentDeviceErrorCode error = null;
        ArrayList<Integer> response = null;
        try {
            synchronized (synchronousLock) {
                // Clears the previous answer so a call whose attempts all time out returns an
                // empty response rather than stale data.
                lastSynchronousResponse.clear();
                response = lastSynchronousResponse;
                if (isConnected()) {
                    waitingForResponse = true;
                    int currentRetry = 0;
                    while (waitingForResponse
                            && currentRetry < MAX_PACKET_RETRIES && isConnected()) {
                        Timber.i("Host attempt %d: Sending Sync: %s", currentRetry,
                                LOG_COMMS ? returnMessageString(commandData) : "");
                        commandQueue.put(commandData);
                        // wait releases synchronousLock so the read thread can store the response
                        // and notify. Each attempt waits up to timeOut milliseconds, and a timeOut
                        // of 0 waits until notified. If waitingForResponse is still true
                        // afterwards, the same command is queued again, up to MAX_PACKET_RETRIES
                        // attempts in all.
                        synchronousLock.wait(timeOut);
                        currentRetry++;
                    }
                    waitingForResponse = false;
                }
                response = lastSynchronousResponse;
            }
        } catch (InterruptedException e) {
            Timber.w(e);
            waitingForResponse = false;
        }

        // A disconnect during the wait reports ConnectionFailed with no data, whatever was
        // received.
        if (isConnected()) {
            error = getMessageError(response);

            return new TransportResponse(response, error);
        } else {
            error = PaymentDeviceErrorCode.ConnectionFailed;
            return new TransportResponse(null, error);
        }
    }

    void sendAsynchronous(byte[] commandData) {
        Timber.i("Host: Sending Async: %s", LOG_COMMS ? returnMessageString(commandData) : "");
        try {
            commandQueue.put(commandData);
        } catch (InterruptedException e) {
            Timber.w(e);
        }
    }

    boolean isConnected() {
        return port != null && port.isConnected();
    }

    /**
     * Hex dumps for the logs, two lowercase digits per value; they are built only when LOG_COMMS
     * is set.
     */
    String returnMessageString(ArrayList<Integer> data) {

        StringBuilder sb = new StringBuilder();
        for (Integer b : data) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    String returnMessageString(byte[] data) {

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * The interrupt ends the blocked write thread, and notifyAll releases a sender stuck in
     * sendSynchronous so it finishes its current attempt.
     */
    void close() {
        Timber.i("close");
        if (writeThread != null) {
            writeThread.interrupt();
        }

        if (readThread != null) {
            readThread.interrupt();
        }

        synchronized (synchronousLock) {
            waitingForResponse = false;
            synchronousLock.notifyAll();
        }

        if (port != null) {
            port.close();
        }
    }

    void openPort() throws PaymentDeviceException {
        Timber.i("open port comms");

        port.open();
    }
}
