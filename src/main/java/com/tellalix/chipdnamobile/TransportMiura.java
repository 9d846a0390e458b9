/*
 * Checks, unwraps and routes framed messages from a payment device link. Each frame is STX 0x01, a
 * packet control byte, a length byte, the body and an XOR check byte. getCompleteMessage validates
 * a frame through getMessageLength and getMessageLrc. processMessage strips the framing and joins
 * chained packets. processData either hands a response to a thread waiting on multiPacketLock or
 * sends the packet to the listener on a pooled thread. multiPacketResponse is shared state: it
 * holds buffered chain bodies and also carries the handed-over response.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import timber.log.Timber;

class TransportMiura extends Transport {
    private IUnsolicitedMessageListener unsolicitedMessageListener;
    private ThreadPoolExecutor unsolicitedResponseExecutor;
    /**
     * True while a caller waits for a response; processData clears it and notifies multiPacketLock
     * when a Response arrives.
     */
    private boolean waitingForMultiPacketResponse;
    private Object multiPacketLock = new Object();
    /**
     * Body bytes of chained packets gathered so far. It is empty between sequences, which is how
     * processMessage tells a lone packet from the last packet of a chain.
     */
    private ArrayList<Integer> multiPacketResponse;

    TransportMiura(PortComms portComms, IUnsolicitedMessageListener unsolicitedMessageListener) {
        super(portComms);
        multiPacketResponse = new ArrayList<Integer>();
        this.unsolicitedMessageListener = unsolicitedMessageListener;
        // A cached pool lets each listener callback run on its own thread, so a slow listener does
        // not hold up the caller of processData.
        unsolicitedResponseExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
    }

    @Override
    ArrayList<Integer> getCompleteMessage(ArrayList<Integer> message) {
        // Null when any check in getMessageLength fails; otherwise only the first frame, so a read
        // holding two frames is taken one frame at a time.
        int length = getMessageLength(message);

        if (length == -1)
            return null;

        return new ArrayList<Integer>(message.subList(0, length + 4));
    }

    @Override
    TransportVerdict processMessage(ArrayList<Integer> message) {

        // Bit 0x01 of the control byte marks a chained packet and bit 0x40 an unsolicited one;
        // getMessageLength only accepts 0x00, 0x01, 0x40 and 0x41.
        int pcb = message.get(1);

        // If we received a 1 packet response (start of text (0x01) | packet control byte (0x00 / 0x40) | length | body | LRC)
        if ((pcb & 0x01) == 0x00 && multiPacketResponse.isEmpty()) {
            TransportVerdict.Type verdict;

            if ((pcb & 0x40) == 0x40) {
                verdict = TransportVerdict.Type.Unsolicited;
            } else {
                verdict = TransportVerdict.Type.Response;
            }

            // Discard the start of text, packet control byte, length, and LRC
            message = new ArrayList<Integer>(message.subList(3, message.size() - 1));
            return new TransportVerdict(verdict, message);
        }

        // The message is a multi-packet response, so buffer it until we received all parts
        // (start of text (0x01) | packet control byte (0x01 / 0x41) | length | body | LRC)
        multiPacketResponse.addAll(new ArrayList<Integer>(message.subList(3, message.size() - 1)));

        // There are still more packets to come
        if ((pcb & 0x01) == 0x01) {
            // A control byte with bit 0x01 set (0x01 or 0x41) keeps the chain open. A 0x00/0x40
            // packet arriving while parts are buffered ends the chain below.
            return new TransportVerdict(TransportVerdict.Type.Discard, message);
        }

        TransportVerdict.Type verdict;

        // We have received all packets
        if ((pcb & 0x40) == 0x40) {
            verdict = TransportVerdict.Type.Unsolicited;
        } else {
            verdict = TransportVerdict.Type.Response;
        }

        // Example: a 0x01 packet with body AA BB gives Discard, then a 0x00 packet with body CC
        // gives Response with AA BB CC. The buffer gets a new list, so the returned list is not
        // changed by later packets.
        message = new ArrayList<Integer>(multiPacketResponse);
        multiPacketResponse = new ArrayList<Integer>();
        return new TransportVerdict(verdict, message);
    }

    @Override
    PaymentDeviceErrorCode getMessageError(ArrayList<Integer> message) {
        // Do we have an extended error response?
        if (message.size() > 2 && (message.get(1) & 0x80) == 0x80) {
            // Bit 0x80 of the second byte flags an extended error, and its low seven bits give how
            // many bytes must follow from index 2. The loop only checks that those positions
            // exist: 0x82 needs at least 4 elements, so a 3-element message returns
            // PinPadResponseInvalid. Every other case returns null.
            int multiByteLen = message.get(1) & 0x7F;
            int byteIndex = 2;

            while (multiByteLen-- > 0) {
                if (byteIndex >= message.size()) {
                    return PaymentDeviceErrorCode.PinPadResponseInvalid;
                }

                byteIndex += 1;
            }
        }

        return null;
    }

    @Override
    void processData(ArrayList<Integer> packet) {
        // If a response is awaited, hand the packet over and wake the waiting thread
        synchronized (multiPacketLock) {
            // Because of the short-circuit, processMessage runs only while a caller waits, and it
            // also updates multiPacketResponse. On a Response, that field is replaced with the raw
            // packet for the waiter, and the flag is cleared under the same lock.
            if (waitingForMultiPacketResponse && processMessage(packet).getType() == TransportVerdict.Type.Response) {
                multiPacketResponse = packet;
                waitingForMultiPacketResponse = false;
                multiPacketLock.notify();
                return;
            }
        }

        Timber.i("Unsolicited Response: %s", "");

        // Any packet not taken by a waiter is treated as unsolicited, and its error check runs
        // here on the caller's thread.
        PaymentDeviceErrorCode error = getMessageError(packet);
        // The Vector is a copy, so later changes to the caller's list do not reach the task.
        UnsolicitedTask unsolicitedTask = new UnsolicitedTask(new Vector<Integer>(packet), error);
        unsolicitedResponseExecutor.execute(unsolicitedTask);
    }

    /**
     * Returns the body length of a valid frame, or -1. Example: 01 00 02 AA BB X needs at least
     * 2+4=6 elements, and X must equal the XOR of the first five; the result is 2. Elements after
     * index len+3 are not checked.
     */
    int getMessageLength(ArrayList<Integer> data)
    {
        int size = data.size();
        // Smallest possible message: STX, PCB, LEN, LRC
        if (size < 4)
            return -1;

        // Expect an STX.
        if (data.get(0) != 0x01)
            return -1;

        // Expect a known packet control byte.
        if (data.get(1) != 0x00 && data.get(1) != 0x40 && data.get(1) != 0x01 && data.get(1) != 0x41)
            return -1;

        // Message LEN field
        int len = data.get(2);

        // Zero length is insufficient for a full message.
        if (len < 1 || len >= 255)
            return -1;

        // if the length doesn't match the length of what we have received
        if (size < len + 4) {
            return -1;
        }

        // The check byte follows the body at index len+3 and covers STX, control byte, length and
        // body.
        int lrc = getMessageLrc(data, len + 3);
        if (lrc != (data.get(len + 3))) {
            return -1;
        }

        return len;
    }

    /**
     * XOR of the first length elements; a length of 0 gives 0.
     */
    int getMessageLrc(ArrayList<Integer> data, int length) {
        int lrc = 0x00;

        for (int i = 0; i < length; ++i)
            lrc ^= data.get(i);

        return lrc;
    }

    /**
     * Runs one listener callback on the pool, rebuilding an ArrayList from the Vector copy and
     * pairing it with the error found in processData.
     */
    private class UnsolicitedTask implements Runnable {
        private Vector<Integer> rawData;
        private PaymentDeviceErrorCode error;

        UnsolicitedTask(Vector<Integer> rawData, PaymentDeviceErrorCode error) {
            this.rawData = rawData;
            this.error = error;
        }

        @Override
        public void run() {
            try {
                unsolicitedMessageListener.onUnsolicitedMessage(new TransportResponse(new ArrayList<Integer>(rawData), this.error));
            } catch (Exception e) {
                // Logged and then rethrown, so the exception ends the pool task instead of being
                // dropped.
                Timber.wtf(e, "Unexpected exception thrown");
                throw e;
            }
        }
    }
}
