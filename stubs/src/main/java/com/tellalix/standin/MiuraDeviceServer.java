/*
 * Stand-in for a Miura PIN pad reached over TCP/IP (PIN_PAD_CONNECTION_TYPE=TCPIP_CONNECTION_TYPE),
 * for tests and examples. A server on 127.0.0.1 (port 0 picks a free port) takes one connection at
 * a time and speaks the link frames the SDK writes and parses: NAD 0x01, PCB (0x00 last, 0x01 more
 * follow, +0x40 unsolicited), LEN 1..254, data, XOR check byte. After connect it announces itself
 * ready (E6 {C3 01}); it answers each command APDU (CLA INS P1 P2 [Lc data]) once, ending with
 * 90 00, with values computed from the command and its own state:
 *   D0 00 reset: serial (9F1E) and the MPI and OS versions; D0 02 device info (hardware, contactless);
 *   DE 01 / DE C2 kernel hashes (CRC32 of the serial); D0 62 battery; D0 10 system clock (set/get, kept
 *   as an offset from the host clock); EE E0 security status (keys present); D0 01 configuration: the
 *   revision ("# $Revision: X $") of every file written by 00 A4 select + 00 D6 update / 00 D7 stream
 *   (whose raw data follows the command unframed), 00 B0 reads it back;
 *   D2 01 display text: kept, see getDisplayedText;
 *   DE D1 / DE C1 start transaction: the card in the slot asks to go online (E4 with the amount,
 *   type and currency of the command when present, a cryptogram over them, masked PAN and track 2);
 *   DE D2 continue transaction: approves (E3) when the response code the SDK sends back ends in "00"
 *   (ASCII 30 30), else declines (E5, also without online data), both with the card's data and that
 *   response code (8A); with E0 00 / E0 {9F33} (terminal
 *   risk management) it asks to go online; D0 FF abort ends the transaction; other commands: 90 00.
 * Tests may send unsolicited messages (card inserted, key presses) with sendUnsolicited.
 */
package com.tellalix.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class MiuraDeviceServer implements Closeable {

    private final ServerSocket server;
    private final String serial;
    private final String pan;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> displayed = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile OutputStream out;
    private String selectedFile;
    private long clockOffsetSeconds;
    private int transactionCounter;
    private boolean awaitingOnlineResult;
    private byte[] startCommand = new byte[0];

    /** A device with the given serial number whose card has the given PAN (digits). */
    public MiuraDeviceServer(String serial, String pan) throws IOException {
        this.serial = serial;
        this.pan = pan;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "miura-standin");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The device name the SDK derives from the serial: "Miura " + its last three characters. */
    public String getDeviceName() {
        return "Miura " + serial.substring(serial.length() - 3);
    }

    /** Texts shown by DisplayText commands, oldest first. */
    public List<String> getDisplayedText() {
        return displayed;
    }

    /** CLA INS P1 P2 of every command received, as hex ("D2010081"). */
    public List<String> getCommands() {
        return commands;
    }

    /** Sends an unsolicited message (a template such as E1 {48 03 00}, without framing). */
    public void sendUnsolicited(byte[] payload) throws IOException {
        send(payload, 0x40);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                out = socket.getOutputStream();
                synchronized (this) {
                    awaitingOnlineResult = false;
                }
                sendUnsolicited(new byte[]{(byte) 0xE6, 0x03, (byte) 0xC3, 0x01, 0x01});
                InputStream in = socket.getInputStream();
                byte[] apdu;
                while ((apdu = readMessage(in)) != null) {
                    byte[] answer = answer(apdu, in);
                    send(answer, 0x00);
                }
            } catch (IOException e) {
                // connection closed or server stopped
            }
        }
    }

    /** One message: the data of a chain of frames, or null at end of stream. */
    private static byte[] readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int nad = in.read();
            if (nad < 0) {
                return null;
            }
            int pcb = readByte(in);
            int len = readByte(in);
            byte[] data = readBytes(in, len);
            int lrc = readByte(in);
            int check = nad ^ pcb ^ len;
            for (byte b : data) {
                check ^= b & 0xFF;
            }
            if (nad != 0x01 || check != lrc) {
                throw new IOException("bad frame");
            }
            message.write(data, 0, data.length);
            if ((pcb & 0x01) == 0) {
                return message.toByteArray();
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return b;
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) readByte(in);
        }
        return data;
    }

    private synchronized void send(byte[] payload, int unsolicited) throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("not connected");
        }
        int offset = 0;
        do {
            int len = Math.min(254, payload.length - offset);
            int pcb = unsolicited | (offset + len < payload.length ? 0x01 : 0x00);
            int lrc = 0x01 ^ pcb ^ len;
            o.write(0x01);
            o.write(pcb);
            o.write(len);
            for (int i = offset; i < offset + len; i++) {
                o.write(payload[i]);
                lrc ^= payload[i] & 0xFF;
            }
            o.write(lrc);
            offset += len;
        } while (offset < payload.length);
        o.flush();
    }

    private synchronized byte[] answer(byte[] apdu, InputStream in) throws IOException {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? java.util.Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
        commands.add(String.format("%02X%02X%02X%02X", cla, ins, p1, p2));
        switch ((cla << 8) | ins) {
            case 0xD000: // reset device
                return ok(tlv(0xE1, tlv(0x9F1E, ascii(serial)),
                        tlv(0xEF, tlv(0xDF0D, ascii("M000-MPI")), tlv(0xDF7F, ascii("1-52"))),
                        tlv(0xEF, tlv(0xDF0D, ascii("M000-OS")), tlv(0xDF7F, ascii("9-5")))));
            case 0xD001: { // configuration: the revision of each file written
                List<byte[]> entries = new ArrayList<>();
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    entries.add(tlv(0xED, tlv(0xDF0D, ascii(f.getKey())), tlv(0xDF7F, ascii(revision(f.getValue())))));
                }
                return ok(tlv(0xE1, entries.toArray(new byte[0][])));
            }
            case 0xD002: // device info
                return ok(tlv(0xE1, tlv(0xED, tlv(0xDF0D, ascii("Hardware")), tlv(0xDF7F, ascii("M020-PRD-01"))),
                        tlv(0xED, tlv(0xDF0D, ascii("Contactless")), tlv(0xDF7F, ascii("1")))));
            case 0xDE01: { // EMV kernel hash: bytes 8..11 of the answer
                byte[] h = crc(serial + "EMV");
                return ok(tlv(0xE1, tlv(0xDF0D, new byte[0]), tlv(0xDF7F, h)));
            }
            case 0xDEC2: // contactless kernel hashes
                return ok(tlv(0xE1, tlv(0xEF, tlv(0xDF0D, ascii("EMVL2K2")), tlv(0xDF7F, ascii(hex(crc(serial + "K2")))))));
            case 0xD062: // battery: charging, percentage from the serial
                return ok(tlv(0xE1, tlv(0xDFA209, new byte[]{1}), tlv(0xDFA20A, new byte[]{(byte) (50 + Math.floorMod(serial.hashCode(), 50))})));
            case 0xD010: // system clock
                if (data.length >= 13) {
                    String date = hex(java.util.Arrays.copyOfRange(data, 4, 7));
                    String time = hex(java.util.Arrays.copyOfRange(data, 10, 13));
                    LocalDateTime set = LocalDateTime.parse(date + time, DateTimeFormatter.ofPattern("yyMMddHHmmss"));
                    clockOffsetSeconds = java.time.Duration.between(LocalDateTime.now(), set).getSeconds();
                    return ok();
                }
                LocalDateTime now = LocalDateTime.now().plusSeconds(clockOffsetSeconds);
                return ok(tlv(0xE1, tlv(0x9A, unhex(now.format(DateTimeFormatter.ofPattern("yyMMdd")))),
                        tlv(0x9F21, unhex(now.format(DateTimeFormatter.ofPattern("HHmmss"))))));
            case 0xEEE0: // security status: keys present
                return ok(tlv(0xE1, tlv(0xDFAE01, new byte[]{0x07})));
            case 0xD201: // display text
                if (apdu.length > 5) {
                    displayed.add(new String(apdu, 5, apdu.length - 5, StandardCharsets.UTF_8));
                }
                return ok();
            case 0x00A4: // select file
                selectedFile = new String(data, StandardCharsets.US_ASCII);
                if (p1 == 0x01) {
                    files.put(selectedFile, new byte[0]);
                }
                return files.containsKey(selectedFile) || p1 == 0x80 ? ok() : new byte[]{(byte) 0x9F, 0x2A};
            case 0x00D6: { // update binary: offset in P1 (low 7 bits), P2 and the first data byte
                int offset = ((p1 & 0x7F) << 16) | (p2 << 8) | (apdu[5] & 0xFF);
                write(offset, java.util.Arrays.copyOfRange(apdu, 6, apdu.length));
                return ok();
            }
            case 0x00D7: { // stream binary: DFA301 offset, DFA302 size, then the raw data
                int offset = number(data, 0xDFA301), size = number(data, 0xDFA302);
                write(offset, readBytes(in, size));
                return ok();
            }
            case 0x00B0: { // read binary
                int offset = ((p1 & 0x7F) << 16) | (p2 << 8) | (apdu[5] & 0xFF);
                byte[] file = files.getOrDefault(selectedFile, new byte[0]);
                int n = Math.max(0, Math.min(apdu[6] & 0xFF, file.length - offset));
                return ok(java.util.Arrays.copyOfRange(file, offset, offset + n));
            }
            case 0xDED1: // start transaction (contact)
            case 0xDEC1: // start contactless transaction
                awaitingOnlineResult = true;
                transactionCounter++;
                startCommand = data;
                return ok(goOnline(data));
            case 0xDED2: // continue transaction
                if (!awaitingOnlineResult) {
                    return new byte[]{(byte) 0x9F, 0x22};
                }
                if (data.length == 2 || (data.length > 2 && (data[2] & 0xFF) == 0x9F)) {
                    return ok(goOnline(startCommand));
                }
                awaitingOnlineResult = false;
                boolean approved = data.length >= 2 && data[data.length - 2] == 0x30 && data[data.length - 1] == 0x30;
                byte[] responseCode = java.util.Arrays.copyOfRange(data, Math.max(0, data.length - 2), data.length);
                return ok(tlv(approved ? 0xE3 : 0xE5, cardData(startCommand, approved ? 0x40 : 0x00),
                        responseCode.length == 0 ? new byte[0] : tlv(0x8A, responseCode)));
            case 0xDED6: // online PIN: a PIN block and its key serial number
                return ok(tlv(0xE1, tlv(0xDFAE04, crc(pan + "PIN")), tlv(0xDFAE05, unhex("FFFF9876543210E00001"))));
            case 0xD0FF: // abort
                awaitingOnlineResult = false;
                return ok();
            default:
                return ok();
        }
    }

    /** E4: the card asks to go online; values from the command's 9F02 / 9C / 5F2A when present. */
    private byte[] goOnline(byte[] command) {
        return tlv(0xE4, cardData(command, 0x80));
    }

    /** The card's data objects for a transaction started by this command, with this cryptogram information (9F27). */
    private byte[] cardData(byte[] command, int cid) {
        byte[] amount = value(command, 0x9F02, new byte[6]);
        byte[] type = value(command, 0x9C, new byte[1]);
        byte[] currency = value(command, 0x5F2A, new byte[]{0x08, 0x26});
        String masked = pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        ByteArrayOutputStream cryptogramInput = new ByteArrayOutputStream();
        cryptogramInput.writeBytes(amount);
        cryptogramInput.writeBytes(currency);
        cryptogramInput.writeBytes(ascii(pan + transactionCounter));
        byte[] ac = crc(hex(cryptogramInput.toByteArray()));
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        for (byte[] t : new byte[][]{tlv(0x9F02, amount), tlv(0x9C, type), tlv(0x5F2A, currency), tlv(0x9F1A, currency),
                tlv(0x9F26, new byte[]{ac[0], ac[1], ac[2], ac[3], ac[3], ac[2], ac[1], ac[0]}),
                tlv(0x9F27, new byte[]{(byte) cid}), tlv(0x9F36, new byte[]{0, (byte) transactionCounter}),
                tlv(0x9F37, crc(serial + transactionCounter)), tlv(0x95, new byte[5]), tlv(0x82, new byte[]{0x39, 0x00}),
                tlv(0x84, unhex("A0000000031010")), tlv(0x4F, unhex("A0000000031010")), tlv(0x50, ascii("VISA CREDIT")),
                tlv(0x5F24, unhex("301231")), tlv(0x5F34, new byte[]{1}), tlv(0x9F34, unhex("1E0300")),
                tlv(0xDFAE5A, ascii(masked)), tlv(0xDFAE57, ascii(";" + masked + "=3012?")),
                tlv(0xDFAE02, crc(pan)), tlv(0xDFAE03, unhex("FFFF9876543210E00002"))}) {
            tags.writeBytes(t);
        }
        return tags.toByteArray();
    }

    private void write(int offset, byte[] bytes) {
        byte[] file = files.getOrDefault(selectedFile, new byte[0]);
        if (file.length < offset + bytes.length) {
            file = java.util.Arrays.copyOf(file, offset + bytes.length);
        }
        System.arraycopy(bytes, 0, file, offset, bytes.length);
        files.put(selectedFile, file);
    }

    private static String revision(byte[] file) {
        Matcher m = Pattern.compile("\\$Revision: *(\\S+) *\\$").matcher(new String(file, StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : hex(crc(new String(file, StandardCharsets.ISO_8859_1)));
    }

    private static byte[] ok(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.writeBytes(p);
        }
        b.write(0x90);
        b.write(0x00);
        return b.toByteArray();
    }

    /** Tag (1-3 bytes as given), BER length, the values one after another. */
    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        for (byte[] p : values) {
            v.writeBytes(p);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (tag > 0xFFFF) {
            b.write(tag >> 16);
        }
        if (tag > 0xFF) {
            b.write(tag >> 8);
        }
        b.write(tag);
        int n = v.size();
        if (n > 0xFF) {
            b.write(0x82);
            b.write(n >> 8);
        } else if (n > 0x7F) {
            b.write(0x81);
        }
        b.write(n);
        b.writeBytes(v.toByteArray());
        return b.toByteArray();
    }

    /** The value of the first object with this tag among the TLV objects inside data (any depth). */
    private static byte[] value(byte[] data, int tag, byte[] absent) {
        int i = 0;
        while (i < data.length) {
            int start = i, t = data[i++] & 0xFF;
            if ((t & 0x1F) == 0x1F) {
                do {
                    t = (t << 8) | (data[i] & 0xFF);
                } while (i < data.length && (data[i++] & 0x80) != 0);
            }
            if (i >= data.length) {
                break;
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (len > data.length - i) {
                break;
            }
            if (t == tag) {
                return java.util.Arrays.copyOfRange(data, i, i + len);
            }
            if ((data[start] & 0x20) != 0) {
                byte[] inner = value(java.util.Arrays.copyOfRange(data, i, i + len), tag, null);
                if (inner != null) {
                    return inner;
                }
            }
            i += len;
        }
        return absent;
    }

    private static int number(byte[] data, int tag) {
        int n = 0;
        for (byte b : value(data, tag, new byte[0])) {
            n = (n << 8) | (b & 0xFF);
        }
        return n;
    }

    private static byte[] crc(String text) {
        CRC32 c = new CRC32();
        c.update(text.getBytes(StandardCharsets.ISO_8859_1));
        long v = c.getValue();
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
