/*
 * Frames the BBPOS packet protocol on top of Transport. Incoming bytes are cut by a 4-byte header
 * (byte 1 holds packet numbering, bytes 2 and 3 a big-endian payload length) plus a trailing CRC
 * byte, with separate rules for messages starting 0xFF or 0x66. Long commands are split into
 * numbered packets, each acknowledged by the device, and incoming multi-packet messages are
 * gathered and rebuilt into one message. Unsolicited messages are acknowledged and passed to the
 * listener on executor threads, so the read thread never blocks on them. multiPacketLock
 * coordinates a multi-packet send with those acknowledgements and with its final response.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import timber.log.Timber;

class TransportBBPOS extends Transport {

    private static final int MAX_PACKET_SIZE = 100;
    /**
     * Holds the packets received so far for the incoming multi-packet message; it is touched only
     * on the read thread, through processMessage.
     */
    private ArrayList<ArrayList<Integer>> multiPacketMessage;

    /**
     * Both guarded by multiPacketLock: the flag is set when a multi-packet send starts, and
     * processData fills the response once the final answer arrives.
     */
    private boolean waitingForMultiPacketResponse;
    private ArrayList<Integer> multiPacketResponse;
    /**
     * True while the packets of a multi-packet command are still going out; pending unsolicited
     * acknowledgements wait on multiPacketLock until it drops, so they do not interleave with
     * those packets.
     */
    private volatile boolean sendingMultiPacket = false;
    private final Object multiPacketLock = new Object();

    private final ThreadPoolExecutor unsolicitedResponseExecutor;
    private final ThreadPoolExecutor unsolicitedAckExecutor;
    private static final int HEADER_SIZE = 4;
    private static final int CRC_SIZE = 1;

    private final IUnsolicitedMessageListener unsolicitedMessageListener;

    TransportBBPOS(BluetoothLePortComms portComms, IUnsolicitedMessageListener unsolicitedMessageListener) {
        super(portComms);
        this.multiPacketMessage = new ArrayList<>();
        this.multiPacketResponse = new ArrayList<>();
        this.unsolicitedMessageListener = unsolicitedMessageListener;

        // Cached pools start a thread per concurrent task, so a slow listener or a waiting
        // acknowledgement never holds up the read thread.
        unsolicitedResponseExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        unsolicitedAckExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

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
                // The Vector is copied into a fresh list for the listener; any exception is logged
                // and rethrown on the executor thread.
                unsolicitedMessageListener.onUnsolicitedMessage(new TransportResponse(new ArrayList<>(rawData), error));
            } catch (Exception e) {
                Timber.wtf(e, "Unexpected exception thrown");
                throw e;
            }
        }
    }

    @Override
    ArrayList<Integer> getCompleteMessage(ArrayList<Integer> message) {
        if (message == null || message.isEmpty()) {
            return null;
        }

        int message_len = message.size();

        // terminating condition
        if (message_len < HEADER_SIZE) {
            return null;
        }

        // A message starting 0xFF is taken up to, but not including, the first 0x66; one starting
        // 0x66 is a fixed 10 bytes. Both cases need at least 10 bytes buffered.
        if (message.get(0) == 0xff && message.size() >= 10) {
            int packetEnd = message.indexOf(0x66);
            if (packetEnd == -1) return null;
            return new ArrayList<>(message.subList(0, packetEnd));
        } else if (message.get(0) == 0x66 && message.size() >= 10) {
            return new ArrayList<>(message.subList(0, 10));
        }

        // starting condition
        int packetSizeHigh = message.get(2).intValue();
        int packetSizeLow = message.get(3).intValue();
        // Example: bytes 2 and 3 of 0x01 and 0x2C give a payload length of 300, so the full packet
        // needs 305 bytes.
        int packetSize = (packetSizeHigh << 8) + packetSizeLow;

        // Check if this is a Multi Packet Acknowledgement
        if (message.get(1) != 0 && packetSize == 0 && isMultiPacketACK(message)) {
            return new ArrayList<>(message.subList(0, 5));
        }

        // terminating condition
        if (message.size() < packetSize + HEADER_SIZE + CRC_SIZE) {
            return null;
        }

        ArrayList<Integer> dataPacket = new ArrayList<>(message.subList(0, packetSize + HEADER_SIZE + CRC_SIZE));
        // Check CRC byte
        if (BBPOSUtils.isChecksumCorrect(dataPacket)) {
            return dataPacket;
        } else {
            return null;
        }
    }

    @Override
    TransportResponse sendSynchronous(byte data[], int timeOut) {
        // Split into packets, send all but the last synchronously,
        // then send the last one and wait for the response
        if (data.length > getMaxPacketSize()) {
            synchronized (multiPacketLock) {
                sendingMultiPacket = true;
                waitingForMultiPacketResponse = true;
                multiPacketResponse.clear();
            }
            ArrayList<byte[]> commands = getMultiPacketData(data);

            try {
                for (int i = 0; i < commands.size() - 1; i++) {
                    TransportResponse response = super.sendSynchronous(commands.get(i), timeOut);
                    if (response.getError() != null) {
                        waitingForMultiPacketResponse = false;
                        sendingMultiPacket = false;
                        return response;
                    }
                }

                synchronized (multiPacketLock) {
                    // The last packet is queued asynchronously because its answer is an ordinary
                    // message routed through processData, not through the base synchronous wait.
                    // Clearing sendingMultiPacket and notifying releases a waiting acknowledgement
                    // task, and wait then releases the lock so processData can store the response.
                    super.sendAsynchronous(commands.get(commands.size() - 1));
                    sendingMultiPacket = false;
                    multiPacketLock.notify();
                    multiPacketLock.wait(timeOut);
                }
            } catch (InterruptedException e) {
                Timber.w(e);
            }
            synchronized (multiPacketLock) {
                waitingForMultiPacketResponse = false;
            }

            // If nothing arrived within timeOut, multiPacketResponse is still empty and
            // getMessageError reports TimeOut.
            return new TransportResponse(multiPacketResponse, getMessageError(multiPacketResponse));
        } else {
            return super.sendSynchronous(data, timeOut);
        }
    }

    @Override
    TransportVerdict processMessage(ArrayList<Integer> message) {
        if (message.get(0) == 0xFF) {
            return new TransportVerdict(TransportVerdict.Type.Discard, message);
        }

        // Acknowledgements for non-final packets become Responses so they wake the base
        // sendSynchronous; the one for the final packet is discarded because the real answer
        // follows.
        if (isMultiPacketACK(message)) {
            int currentPacket = getCurrentPacketNumber(message);
            int expectedPackets = getAmountOfPackets(message);
            if (currentPacket == expectedPackets) {
                return new TransportVerdict(TransportVerdict.Type.Discard, message);
            } else {
                return new TransportVerdict(TransportVerdict.Type.Response, message);
            }
        } else if (isMultiPacketMessage(message)) {
            int currentPacket = getCurrentPacketNumber(message);
            // Packet 0 starts a new message and drops any partial packets left from before.
            if (currentPacket == 0) {
                Timber.i("Clearing multi packet message data");
                multiPacketMessage.clear();
            }
            int expectedPackets = getAmountOfPackets(message);
            multiPacketMessage.add(new ArrayList<>(message));
            // Each non-final incoming packet is acknowledged straight away and withheld from
            // routing; the final one triggers the rebuild.
            if (currentPacket != expectedPackets) {
                // Send multi packet response
                sendMultiPacketResponse();
                return new TransportVerdict(TransportVerdict.Type.Discard, message);
            } else {
                // We have all the message data, build message and respond
                ArrayList<Integer> builtMessage = buildCommandFromMultiPackets(multiPacketMessage);
                multiPacketMessage = new ArrayList<>();

                if (isUnsolicited(builtMessage)) {
                    sendUnsolicitedAck(builtMessage);
                    return new TransportVerdict(TransportVerdict.Type.Unsolicited, builtMessage);
                } else {
                    return new TransportVerdict(TransportVerdict.Type.Response, builtMessage);
                }
            }
        } else {
            if (isUnsolicited(message)) {
                sendUnsolicitedAck(message);
                return new TransportVerdict(TransportVerdict.Type.Unsolicited, message);
            } else {
                return new TransportVerdict(TransportVerdict.Type.Response, message);
            }
        }
    }

    @Override
    void processData(ArrayList<Integer> response) {
        synchronized (multiPacketLock) {
            // Reached from the read thread for messages that no base synchronous call consumed.
            // A message that is not unsolicited, arriving while a multi-packet send awaits its
            // answer, completes that send; everything else is reported to the listener with its
            // error.
            if (waitingForMultiPacketResponse && !isUnsolicited(response)) {
                multiPacketResponse = response;
                waitingForMultiPacketResponse = false;
                multiPacketLock.notify();
                return;
            }
        }

        Timber.i("Unsolicited Response: %s", LOG_COMMS ? returnMessageString(response) : "");
        PaymentDeviceErrorCode error = getMessageError(response);
        UnsolicitedTask unsolicitedTask = new UnsolicitedTask(new Vector<>(response), error);
        unsolicitedResponseExecutor.execute(unsolicitedTask);
    }

    private void sendMultiPacketResponse() {
        // The acknowledgement is built from the newest packet, the one processMessage just added.
        ArrayList<Integer> currentPacket = multiPacketMessage.get(multiPacketMessage.size() - 1);
        ArrayList<Integer> response = BBPOSUtils.getResponseForMultiPacketMessage(currentPacket);
        byte[] r = new byte[response.size()];
        for (int i = 0; i < response.size(); i++) {
            r[i] = response.get(i).byteValue();
        }
        this.sendAsynchronous(r);
    }

    private void sendUnsolicitedAck(ArrayList<Integer> message) {
        unsolicitedAckExecutor.execute(() -> {
            try {
                synchronized (multiPacketLock) {
                    int waits = 0;
                    // Waits up to three 3-second periods for a multi-packet send to finish; if it
                    // is still in progress, the acknowledgement is dropped.
                    while (sendingMultiPacket && waits < 3) try {
                        Timber.i("Wait for multipacket processing %d", waits);
                        multiPacketLock.wait(3000);
                        waits++;
                    } catch (InterruptedException ex) {
                        Timber.w(ex);
                    }

                    if (sendingMultiPacket) {
                        Timber.w("Unsolicited ACK timeout");

                        return;
                    }
                }

                // Bytes 4 and 5 are rendered by Tlv.bytesToHex and parsed as one hexadecimal
                // number, which selects the acknowledgement; a null lookup means none is needed.
                int unsolicitedResponseInt = Integer.decode(String.format("0x%s", Tlv.bytesToHex(new ArrayList<>(message.subList(4, 6)), 2)));
                BBPOSConsts.BBPOSCommandType acknowledgement = BBPOSUtils.getUnsolicitedResponseACK(unsolicitedResponseInt);
                if (acknowledgement != null) {
                    Timber.i("Unsolicited message acknowledged: %s", acknowledgement.name());
                    byte[] ackCommand = BBPOSDriver.getEmptyResponseCommand(acknowledgement).getPacketData();
                    sendAsynchronous(ackCommand);
                } else {
                    Timber.i("No acknowledgement required.");
                }
            } catch (Exception e) {
                Timber.wtf(e, "Unexpected exception thrown");
                throw e;
            }
        });
    }

    /**
     * Threshold above which sendSynchronous splits a command; the split itself uses chunks of
     * MAX_PACKET_SIZE.
     */
    int getMaxPacketSize() {
        return 120;
    }

    @Override
    PaymentDeviceErrorCode getMessageError(ArrayList<Integer> responseMessage) {
        PaymentDeviceErrorCode error = null;

        // Empty means no response was stored before the timeout; a multi-packet acknowledgement
        // carries no error.
        if (responseMessage.isEmpty()) {
            error = PaymentDeviceErrorCode.TimeOut;
        } else if (isMultiPacketACK(responseMessage)) {
            return error; // No error
        } else if (responseMessage.get(4) == 0x03 && responseMessage.get(5) == 0x01) {
            // Skip over header data
            responseMessage = new ArrayList<>(responseMessage.subList(5, responseMessage.size() - 1));
        }

        // These checks apply to the message after any header strip: 11 bytes means DataMissing,
        // and 0xDE at position 9 with 0x01 at position 11 means PinPadResponseInvalid; anything
        // else yields null.
        if (responseMessage.size() == 11) {
            error = PaymentDeviceErrorCode.DataMissing;
        } else if (responseMessage.size() > 11) {
            if (responseMessage.get(9) == 0xDE && responseMessage.get(11) == 0x01) {
                error = PaymentDeviceErrorCode.PinPadResponseInvalid;
            }
        }

        return error;
    }

    /**
     * Apart from the cancel case, a message counts as unsolicited when it is not 5 bytes long (the
     * acknowledgement size), byte 5 is even, and it does not start with 0x66 or 0xFF.
     */
    boolean isUnsolicited(ArrayList<Integer> message) {
        // The message is unsolicited if it is a Cancel Process response received while
        // no response is awaited, or a response that's for a command we didn't send
        if (message.size() > 5
                && (message.get(4) + message.get(5) == BBPOSConsts.BBPOSCommandType.ResponseCancelProcess.getValue())
                && !waitingForResponse) {
            return true;
        } else return message.size() != 5
                && message.get(5) % 2 == 0
                && message.get(0) != 0x66
                && message.get(0) != 0xFF;
    }

    /**
     * Returns the total byte count a packet needs: 10 for the short forms, -1 while fewer than 5
     * bytes are present, and otherwise the payload length plus the 4-byte header and CRC.
     */
    int getMessageLength(ArrayList<Integer> data) {
        int data_length = data.size();

        // Special case for Small responses
        if ((data.get(0) == 0x66 && data_length == 10)
                || (data.get(0) == 0xFF && data.get(data.size() - 1) == 0xbd)) {
            return 10;
        }

        // We need at least enough data to get the length.
        if (data_length < HEADER_SIZE + CRC_SIZE) {
            return -1;
        }

        int packetSizeHigh = data.get(2).intValue();
        int packetSizeLow = data.get(3).intValue();
        int packetSize = (packetSizeHigh << 8) + packetSizeLow;

        return packetSize + HEADER_SIZE + CRC_SIZE;
    }

    boolean isMultiPacketMessage(ArrayList<Integer> data) {
        return data.get(1) != 0 && data.get(0) != 0xFF && data.get(0) != 0x66;
    }

    /**
     * Byte 1 packs the numbering: the high nibble is the index of the final packet and the low
     * nibble the index of this one. So 0x21 is packet 1 of a message ending at packet 2, and
     * current equals amount only on the last packet.
     */
    int getAmountOfPackets(ArrayList<Integer> data) {
        return data.get(1) >> 4;
    }

    int getCurrentPacketNumber(ArrayList<Integer> data) {
        return data.get(1) & 0xF;
    }

    ArrayList<byte[]> getMultiPacketData(byte[] data) {
        // Example: 250 payload bytes give three packets whose type bytes are 0x00 0x20, 0x00 0x21
        // and 0x00 0x22, with the digits formatted into a hex string.
        byte[] messageData = Arrays.copyOfRange(data, HEADER_SIZE, data.length - 1); // Strip header and CRC byte

        ArrayList<byte[]> packets = new ArrayList<>();
        int messageLength = messageData.length;
        int packetAmount = (int) Math.ceil(messageLength / (double) MAX_PACKET_SIZE);
        int currentLength = 0;
        int bytesRemaining = messageLength;
        for (int i = 0; i < packetAmount; i++) {
            int packetSize = bytesRemaining > MAX_PACKET_SIZE ? MAX_PACKET_SIZE : bytesRemaining;
            bytesRemaining = bytesRemaining - packetSize;

            byte[] packetType = Tlv.hexToBytes(String.format("00%d%d", packetAmount - 1, i));
            // Each packet is the type bytes, a big-endian two-byte length taken from four hex
            // digits, the chunk, and then a CRC8 computed over all of those.
            byte[] packetSizeBytes = Tlv.hexToBytes(String.format("%04x", packetSize));
            byte[] packetData = Arrays.copyOfRange(messageData, currentLength, currentLength + packetSize);

            currentLength += packetSize;
            byte[] finalPacketData = new byte[0];
            finalPacketData = appendBytes(packetType, finalPacketData);
            finalPacketData = appendBytes(packetSizeBytes, finalPacketData);
            finalPacketData = appendBytes(packetData, finalPacketData);
            int checkSum = BBPOSUtils.getCRC8FromBytes(finalPacketData);
            finalPacketData = addByteToPacket((byte) checkSum, finalPacketData);
            packets.add(finalPacketData);
        }

        return packets;
    }

    /**
     * Returns prefill followed by obtainedBytes; a null prefill yields obtainedBytes alone.
     */
    private byte[] appendBytes(byte[] obtainedBytes, byte[] prefill) {
        if (prefill != null) {
            byte[] output = new byte[prefill.length + obtainedBytes.length];

            System.arraycopy(prefill, 0, output, 0, prefill.length);

            System.arraycopy(obtainedBytes, 0, output, prefill.length, obtainedBytes.length);

            return output;
        } else return obtainedBytes;
    }

    /**
     * Returns a copy of buffer with obtainedByte appended; a null buffer is returned as is.
     */
    private byte[] addByteToPacket(byte obtainedByte, byte[] buffer) {
        if (buffer != null) {
            byte[] output = new byte[buffer.length + 1];

            for (int i = 0; i < output.length; i++) {
                if (i < buffer.length) {
                    output[i] = buffer[i];
                } else {
                    output[i] = obtainedByte;
                }
            }
            return output;
        } else return buffer;
    }

    boolean isMultiPacketACK(ArrayList<Integer> message) {
        // Only the first five bytes are checksummed, so an acknowledgement is recognised even with
        // more data behind it in the list.
        if (message.get(1) != 0 && message.size() > HEADER_SIZE) {
            ArrayList<Integer> packet = new ArrayList<>(message.subList(0, 5));
            int packetSizeHigh = message.get(2);
            int packetSizeLow = message.get(3);
            int packetSize = (packetSizeHigh << 8) + packetSizeLow;
            return BBPOSUtils.isChecksumCorrect(packet) && packetSize == 0;
        }

        return false;
    }

    ArrayList<Integer> buildCommandFromMultiPackets(ArrayList<ArrayList<Integer>> packets) {
        ArrayList<Integer> commandData = new ArrayList<>();

        int i;
        for (i = 0; i < packets.size(); i++) {
            ArrayList<Integer> packetData = BBPOSUtils.getCommandFromPacket(packets.get(i));
            commandData.addAll(packetData);
        }
        // i is now the index of the last packet, so header byte (i << 4) + i marks the rebuilt
        // message as its own final packet; for example, 3 packets give 0x22.
        i--;
        ArrayList<Integer> headerData = new ArrayList<>();
        headerData.add(0);
        headerData.add((i << 4) + i);
        // The joined payload length is written as two big-endian bytes, and a CRC8 over header and
        // payload is appended, giving the same header, payload and CRC layout as a single packet.
        byte[] packetLength = Tlv.hexToBytes(String.format("%04x", commandData.size()));
        headerData.add(packetLength[0] & 0xFF);
        headerData.add(packetLength[1] & 0xFF);

        headerData.addAll(commandData);

        byte[] formattedBytes = new byte[headerData.size()];
        for (i = 0; i < headerData.size(); i++) {
            formattedBytes[i] = headerData.get(i).byteValue();
        }

        int checkSum = BBPOSUtils.getCRC8FromBytes(formattedBytes);
        headerData.add(checkSum);
        return headerData;
    }
}
