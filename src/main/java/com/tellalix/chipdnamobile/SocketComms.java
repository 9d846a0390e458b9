/*
 * Connects an open socket to the PortComms reader and writer through three threads. A writer
 * thread sends queued arrays to the output stream. A reader thread reads chunks of up to 4096
 * bytes into a second queue, and a transfer thread passes each chunk to getReader(). start() needs
 * a subclass to assign socket first: it starts the writer, then blocks until the reader thread
 * signals through readerSetupMonitor, then reports the result to the listener. close() wakes that
 * wait, shuts the socket and puts empty arrays on both queues so threads blocked in take() can
 * finish. Stream failures go through disconnected().
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

abstract class SocketComms extends PortComms {

    /**
     * Filled by write() from any caller thread and drained in order by the writer thread; the
     * empty array that close() adds unblocks its take().
     */
    private volatile LinkedBlockingQueue<byte[]> writerDataQueue = new LinkedBlockingQueue<>();
    private static final byte[] WRITER_STOP_MARKER = new byte[0];
    /**
     * Holds trimmed copies of each read chunk, so the socket read loop hands data off without
     * calling getReader() itself.
     */
    private volatile LinkedBlockingQueue<byte[]> readerDataQueue = new LinkedBlockingQueue<>();
    private Thread readDataTransferThread;
    private Thread socketReaderThread;
    private Thread socketWriterThread;
    private final Object readerSetupMonitor = new Object();
    /**
     * Guarded by readerSetupMonitor; the reader thread sets it true on its first loop pass and
     * setupReader waits for that.
     */
    private volatile boolean isReaderSetup = false;
    protected Socket socket;
    /**
     * Set by close() and cleared only by start(); isConnected() returns false while it is set,
     * which ends both stream loops.
     */
    private volatile boolean socketClosing;

    SocketComms(PortCommsListener listener) {
        super(listener);
    }

    /**
     * Writer and reader threads are both running before listener.connected is called, so the
     * listener can write as soon as it is told.
     */
    protected void start() throws IOException {
        socketClosing = false;

        setupWriter();

        setupReader();
        // This is false only when the setup wait ended early because close() set socketClosing.
        if (isReaderSetup) {
            listener.connected(isConnected());
        } else {
            listener.connected(false);
        }
    }

    private void setupReader() throws IOException {
        // A new queue drops chunks left over from an earlier session, while the earlier threads
        // keep their own queue and its stop marker.
        readerDataQueue = new LinkedBlockingQueue<>();
        isReaderSetup = false;
        readDataTransferThread = new Thread(new ReadDataTransferThread());
        socketReaderThread = new Thread(new SocketReaderThread(socket.getInputStream()));
        readDataTransferThread.start();
        socketReaderThread.start();
        synchronized (readerSetupMonitor) {
            // The loop repeats after spurious wakeups and ends when the reader thread sets the
            // flag or when close() has run.
            while(!isReaderSetup) {
                try {
                    readerSetupMonitor.wait();
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }

                // close() notifies this monitor, so this break lets start() return instead of
                // waiting forever.
                if(socketClosing) break;
            }
        }
    }

    private void setupWriter() throws IOException {
        writerDataQueue = new LinkedBlockingQueue<>();
        socketWriterThread = new Thread(new SocketWriterThread(socket.getOutputStream()));
        socketWriterThread.start();
    }

    @Override
    void close() {
        // Set first so isConnected() turns false and disconnected(), triggered by the stream
        // errors that follow, does not close again or notify the listener.
        socketClosing = true;
        // stop socket reader wait
        synchronized (readerSetupMonitor) { readerSetupMonitor.notifyAll(); }
        try {
            if (socket != null) {
                // Shutting input makes a blocked read in the reader thread return or throw, which
                // ends its loop.
                if (!socket.isInputShutdown()) socket.shutdownInput();
                if (!socket.isOutputShutdown()) socket.shutdownOutput();
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (readDataTransferThread != null) {
            readerDataQueue.clear();
            // The empty array is the stop marker the transfer thread checks for.
            readerDataQueue.add(new byte[0]);
        }

        if (writerDataQueue != null) {
            writerDataQueue.clear();
            // Wakes the writer blocked in take(); on this marker, or because socketClosing is
            // already true, it breaks instead of writing.
            writerDataQueue.add(WRITER_STOP_MARKER);
        }
        // Placed after the try block, so it runs even when shutting the socket throws.
        getReader().stopWait();
    }

    @Override
    ArrayList<Integer> waitForBytes() throws PortCommsIOException {
        // Bytes reach this reader only through the transfer thread's setBytesAvailable calls.
        return getReader().waitForBytes();
    }

    @Override
    boolean isConnected() {
        return (!socketClosing) && (socket != null && socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown());
    }

    private void disconnected() {

        java.lang.Thread.dumpStack();
        // This once-only guard works because close() sets socketClosing. A second failing thread
        // (reader after writer, say) skips both the close and the listener call.
        if(!socketClosing) {
            this.close();

            if (listener != null) {
                listener.disconnected();
            }
        }
    }

    @Override
    void write(byte[] data) throws PortCommsIOException {
        try {
            // Returns once the array is queued on the unbounded queue; a later send failure is
            // reported through disconnected(), not thrown here.
            writerDataQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new PortCommsIOException();
        }
    }
    @Override
    void write(byte[] data, int offset, int count) throws PortCommsIOException {
        // Copies the slice into an exactly sized array: offset 2 and count 3 of a 10-byte buffer
        // give a 3-byte array, so the caller may reuse its buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(count);
        byteBuffer.put(data, offset, count);
        write(byteBuffer.array());
    }

    private class SocketWriterThread implements Runnable {
        private final OutputStream outStream;
        private final LinkedBlockingQueue<byte[]> dataQueue = writerDataQueue;
        SocketWriterThread(OutputStream outStream) {
            this.outStream = outStream;
        }
        @Override
        public void run() {
            try {

                Thread.currentThread().setName("SocketComms - Writer");
                while (isConnected()) {

                    try {
                        byte [] dataToWrite = dataQueue.take();
                        // A true flag or close()'s marker here means the taken array is not data.
                        if (!socketClosing && dataToWrite != WRITER_STOP_MARKER) {
                            outStream.write(dataToWrite);
                            outStream.flush();
                        } else {
                            break;
                        }

                    } catch (IOException e) {
                        // disconnected() sets socketClosing through close(), so the loop condition
                        // fails on the next check.
                        disconnected();
                        e.printStackTrace();
                    } catch (InterruptedException iex) {
                        disconnected();
                        iex.printStackTrace();
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // Report all unhandled exceptions here
                Timber.wtf(e);
                // Rethrown after logging so the thread still ends with the exception.
                throw e;
            }

        }
    }

    private class SocketReaderThread implements Runnable {
        private final LinkedBlockingQueue<byte[]> dataQueue = readerDataQueue;
        private final InputStream inStream;
        private static final int BUFFER_SIZE = 4096;
        SocketReaderThread(InputStream inStream) {
            this.inStream = inStream;
        }
        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Thread.currentThread().setName("SocketComms - Reader");

                while (isConnected()) {

                    try {
                        // Only the first pass sets the flag and wakes start(); the flag stays true
                        // afterwards, so later passes skip the notify.
                        synchronized (readerSetupMonitor) {
                            if(!isReaderSetup) {
                                isReaderSetup = true;
                                readerSetupMonitor.notifyAll();
                            }
                        }
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // Blocks until data arrives and returns up to 4096 bytes, or -1 when the
                        // peer has closed its side.
                        int bytes = inStream.read(buffer);
                        if (bytes == -1) {
                            disconnected();
                        } else {
                            // A new buffer on each pass plus copyOf trimmed to the count means a
                            // read of 100 bytes queues a 100-byte array that nothing overwrites.
                            dataQueue.put(Arrays.copyOf(buffer, bytes));
                        }

                    } catch (IOException e) {
                        disconnected();
                        e.printStackTrace();
                    } catch (InterruptedException iex) {
                        disconnected();
                        iex.printStackTrace();
                    }
                }
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // Report all unhandled exceptions here
                Timber.wtf(e);
                throw e;
            }


        }
    }

    private class ReadDataTransferThread implements Runnable {
        private final LinkedBlockingQueue<byte[]> dataQueue = readerDataQueue;
        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Thread.currentThread().setName("SocketComms - [ReadDataTransferThread]");
                byte[] dataToSend;
                // Exits only on the empty stop array; an interrupt is logged and the loop keeps
                // taking.
                while (true) {
                    try {
                        dataToSend = dataQueue.take();
                        // an empty buffer is the stop signal queued by close()
                        if (dataToSend.length == 0) break;
                        getReader().setBytesAvailable(dataToSend, dataToSend.length);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Report all unhandled exceptions here
                Timber.wtf(e);
                throw e;
            }
        }
    }
}
