/*
 * Stand-in for a Bluepad50 PIN pad reached over classic Bluetooth
 * (PIN_PAD_CONNECTION_TYPE=BLUETOOTH_CONNECTION_TYPE), for tests. It plays the paired device's end
 * of the RFCOMM socket: under Robolectric give it the other ends of the shadow socket the SDK
 * connects (ShadowBluetoothSocket: getOutputStreamSink, what the SDK writes, and
 * getInputStreamFeeder, what the SDK reads). It reads the frames the SDK writes (01 00 00 00,
 * big-endian length, command CLA INS P1 P2 Lc-hi Lc-lo [data], CRC-16 with polynomial 1021 from 0
 * over all before it) and answers each once in the same framing (CLA INS, status 90 00, TLV data)
 * with values computed from the command and its own state:
 *   D1 01 information: E1 {C1 firmware version, C8 model (its name), C9 serial number, D2 00 (no
 *   contactless)};
 *   D0 D0 start EMV transaction: the card in its slot asks to go online: E2 {9F02 amount, 9A date,
 *   9C type, 5F2A currency and 9F1A country of the command, 4F application A0000000031010, 5A PAN,
 *   57 track 2, 5F24 expiry (end of the year three years on), 9F36 counter, 9F26 cryptogram over
 *   them, 9F27 80 (ARQC)};
 *   D0 D1 continue EMV transaction: approves (9F27 40, TC) when the host's response code 8A is "00"
 *   (30 30), else declines (9F27 00, AAC), with that 8A, the counter and a new cryptogram;
 *   other commands (clock, display text, abort, ...): 90 00 without data.
 */
package com.tellalix.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bluepad50Device implements Closeable {

    private final String name;
    private final int serial;
    private final String pan;
    private final InputStream in;
    private final OutputStream out;
    private int transactionCounter;
    /** The tags of the transaction in progress (tag in hex to value), empty between transactions. */
    private final Map<String, byte[]> card = new LinkedHashMap<>();

    /**
     * A device called name (which it reports as its model), with the given serial number (decimal,
     * at most 9 digits) and a card of the given PAN (digits) in its slot, reading the SDK's frames
     * from fromSdk and writing its answers to toSdk.
     */
    public Bluepad50Device(String name, String serial, String pan, InputStream fromSdk, OutputStream toSdk) {
        this.name = name;
        this.serial = Integer.parseInt(serial);
        this.pan = pan;
        in = fromSdk;
        out = toSdk;
        Thread t = new Thread(this::readLoop, "bluepad50-standin");
        t.setDaemon(true);
        t.start();
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
    }

    private void readLoop() {
        try {
            while (true) {
                int start = in.read();
                if (start < 0) {
                    return;
                }
                if (start != 0x01) {
                    continue;
                }
                byte[] header = readBytes(5);
                int length = (header[3] & 0xFF) << 8 | header[4] & 0xFF;
                byte[] rest = readBytes(length + 2);
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(start);
                frame.write(header);
                frame.write(rest, 0, length);
                int crc = crc(frame.toByteArray());
                if (header[0] != 0x00 || length < 6 || (rest[length] & 0xFF) != crc >> 8 || (rest[length + 1] & 0xFF) != (crc & 0xFF)) {
                    continue; // not a command frame: no answer
                }
                answer(Arrays.copyOf(rest, length));
            }
        } catch (IOException e) {
            // the SDK closed the link or the test closed the device
        }
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("end of stream");
            }
            bytes[i] = (byte) b;
        }
        return bytes;
    }

    /** Answers one command: CLA INS P1 P2 Lc-hi Lc-lo [data]. */
    private void answer(byte[] command) throws IOException {
        int cla = command[0] & 0xFF;
        int ins = command[1] & 0xFF;
        Map<String, byte[]> data = tlv(Arrays.copyOfRange(command, 6, command.length));
        byte[] reply = new byte[0];
        if (cla == 0xD1 && ins == 0x01) {
            reply = template(0xE1, "C1", new byte[]{1, 0, 0}, "C8", name.getBytes(StandardCharsets.ISO_8859_1),
                    "C9", new byte[]{(byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial}, "D2", new byte[]{0});
        } else if (cla == 0xD0 && ins == 0xD0) {
            Map<String, byte[]> request = tlv(data.getOrDefault("E0", new byte[0]));
            LocalDate expiry = LocalDate.now().plusYears(3);
            String yymm = String.format("%02d12", expiry.getYear() % 100);
            String track2 = pan + "D" + yymm + "201";
            card.clear();
            for (String tag : new String[]{"9F02", "9A", "9C", "5F2A", "9F1A"}) {
                if (request.containsKey(tag)) {
                    card.put(tag, request.get(tag));
                }
            }
            card.put("4F", hex("A0000000031010")); // the card's one application
            card.put("5A", hex(pan.length() % 2 == 0 ? pan : pan + "F"));
            card.put("57", hex(track2.length() % 2 == 0 ? track2 : track2 + "F"));
            card.put("5F24", hex(yymm + "31"));
            reply = cryptogram(0x80);
        } else if (cla == 0xD0 && ins == 0xD1 && !card.isEmpty()) {
            byte[] responseCode = tlv(data.getOrDefault("E0", new byte[0])).getOrDefault("8A", new byte[0]);
            card.put("8A", responseCode);
            reply = cryptogram(Arrays.equals(responseCode, new byte[]{0x30, 0x30}) ? 0x40 : 0x00);
            card.clear();
        }
        byte[] payload = new byte[reply.length + 4];
        payload[0] = (byte) cla;
        payload[1] = (byte) ins;
        payload[2] = (byte) 0x90;
        System.arraycopy(reply, 0, payload, 4, reply.length);
        byte[] frame = new byte[payload.length + 8];
        frame[0] = 0x01;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int crc = crc(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** E2 with the card's tags, a new counter, a cryptogram over them all and its type (9F27). */
    private byte[] cryptogram(int type) {
        transactionCounter++;
        card.put("9F36", new byte[]{(byte) (transactionCounter >> 8), (byte) transactionCounter});
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        card.values().forEach(value -> signed.write(value, 0, value.length));
        try {
            card.put("9F26", Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(signed.toByteArray()), 8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        card.put("9F27", new byte[]{(byte) type});
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        card.forEach((tag, value) -> writeTlv(template, tag, value));
        return wrap(0xE2, template.toByteArray());
    }

    private static byte[] template(int tag, Object... tagsAndValues) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            writeTlv(content, (String) tagsAndValues[i], (byte[]) tagsAndValues[i + 1]);
        }
        return wrap(tag, content.toByteArray());
    }

    private static byte[] wrap(int tag, byte[] content) {
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        writeTlv(object, String.format("%02X", tag), content);
        return object.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream to, String tag, byte[] value) {
        to.write(hex(tag), 0, tag.length() / 2);
        if (value.length > 0x7F) {
            to.write(0x81);
        }
        to.write(value.length);
        to.write(value, 0, value.length);
    }

    /** The top-level BER-TLV objects of data: tag in upper-case hex to value. */
    private static Map<String, byte[]> tlv(byte[] data) {
        Map<String, byte[]> objects = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // more tag bytes follow
                }
            }
            if (i >= data.length) {
                break;
            }
            StringBuilder tag = new StringBuilder();
            for (int t = tagStart; t < i; t++) {
                tag.append(String.format("%02X", data[t] & 0xFF));
            }
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int bytes = length & 0x7F;
                length = 0;
                for (int b = 0; b < bytes && i < data.length; b++) {
                    length = length << 8 | data[i++] & 0xFF;
                }
            }
            objects.put(tag.toString(), Arrays.copyOfRange(data, i, Math.min(data.length, i + length)));
            i += length;
        }
        return objects;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** CRC-16, polynomial 1021, initial value 0, most significant bit first. */
    private static int crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
