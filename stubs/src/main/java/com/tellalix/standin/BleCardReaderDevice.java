/*
 * Stand-in for a BBPOS card reader reached over Bluetooth LE (PIN_PAD_CONNECTION_TYPE=
 * BLUETOOTH_LE_CONNECTION_TYPE, BLUETOOTH_DEVICE_ID its address), for tests. It plays the reader's
 * end of the GATT link the SDK opens (BluetoothLePortComms): under Robolectric, when the SDK
 * connects (ShadowBluetoothDevice.setGattConnectionInterceptor), give the shadow gatt the reader's
 * service (service(): ffa0 with the write characteristic ffa2 and ffa1, which notifies, with its
 * 2902 descriptor; allow notifications on notifier()) and the callback attach(gatt, sdkCallback)
 * returns. That callback hands every event on to the SDK's callback, reads what the SDK writes
 * and notifies the answers on ffa1; the reader accepts the connection (gatt.connect) a moment
 * after the SDK asked.
 * It speaks the SDK's frames (BBPOSCommand, TransportBBPOS): 00 type, big-endian length, command
 * (id, status, two-byte length, TLV data, CRC-8), CRC-8 over all before it (polynomial 07 from
 * 0); a command split into packets (type 00 n i) is gathered, each packet acknowledged
 * (00 n i 00 00 CRC). The two start-up sequences (55 ... and AA ..., 10 bytes unframed) are
 * answered by 66 and the next eight bytes of the sequence, then their CRC-8. Every command with an
 * even id is answered once with id - 7FFF, DE 00 first (success), then data computed from the
 * command and the reader's state; odd ids are the host's acknowledgements and get no answer:
 *   8106 device info: the tags listed in DF0A that it has (D3 serial, D7 firmware, DF5E
 *   configuration version, DF826E model, DF8237 battery, DA charging, D8 identity, DF05 DF06 DF07
 *   key serial numbers);
 *   8286 set EMV settings: keeps the E1 entries, as an application in the slot of its DF837C
 *   index (an AID of F's frees the slot) or else as global settings; 8288 application list (E2
 *   {DF24 slot, 9F06 AID} each); 8284 EMV settings: E1 with the DF0A tags asked for, of the
 *   application of DF837C or of the global settings; 8282 set CA key and 8280 CA key list (E3 with
 *   a 4-byte-headed entry {DF824A, DF824B, 9F22, DF824F} per key from the DF824A location asked);
 *   810E start EMV: asks for a card (0140 {DF0E card mode}); the card a test inserts (insertCard)
 *   then shows "processing" (0144 {DF0D 18}). The card holds two applications of its PAN's scheme
 *   (Visa: A0000000031010 VISA CREDIT, A0000000032010 VISA ELECTRON; Mastercard: A0000000041010
 *   MASTERCARD, A0000000043060 MAESTRO; else A0000000043060 alone); of those the reader has set
 *   up, none ends the transaction with DF2A 0A (no application), one goes on at once, several
 *   are listed (0162 {DF27 each label padded with spaces to 18 bytes}) and 8114 {DF24 index}
 *   picks one. The reader then shows "please wait" (0144 {DF0D 0E}) and asks to go online (015C
 *   {DF3B data}: amount, other amount, currency, type, date and terminal capabilities of the
 *   command, country, the application's AID, masked PAN (C4), expiry, CVM results from the
 *   capabilities, counter, unpredictable number and a cryptogram over them, 9F27 80);
 *   8112 online result: approves (9F27 40, transaction result 0226 {DF2A 00}) when the response
 *   code 8A in DF3B is "00" (30 30), else declines (9F27 00, DF2A 02), sending the batch data
 *   (015C {DF3C data} with that 8A) first; the card is then taken out;
 *   8102 check card: 0148 {DF50 01} while a card is in outside a transaction; 810C cancel ends a
 *   transaction.
 */
package com.tellalix.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class BleCardReaderDevice implements Closeable {

    private static final UUID SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long PAUSE_MS = 200; // between the reader's own messages, as a reader takes its time

    private final String model;
    private final String serial;
    private final String pan;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifier;
    /** One thread plays the reader: connects, reads, answers, in order. */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();
    private final Map<String, byte[]> globals = new LinkedHashMap<>();
    private final TreeMap<Integer, Map<String, byte[]>> applications = new TreeMap<>();
    private final TreeMap<Integer, Map<String, byte[]>> caKeys = new TreeMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private Map<String, byte[]> start; // the start EMV command of the transaction under way
    private String[][] offered; // the applications listed for the host to pick from
    private String aid; // the application the transaction runs on
    private boolean waitingForCard;
    private boolean cardIn;
    private int counter;

    /** A reader of this name and model (the name's remaining characters are its serial) with a card of this PAN. */
    public BleCardReaderDevice(String name, String model, String pan) {
        this.model = model;
        this.serial = name.startsWith(model) && name.length() > model.length() ? name.substring(model.length()) : name;
        this.pan = pan;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifier = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifier);
    }

    public BluetoothGattService service() {
        return service;
    }

    public BluetoothGattCharacteristic notifier() {
        return notifier;
    }

    /** The callback to put in the SDK's place on this gatt; the reader accepts the connection shortly. */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback sdkCallback) {
        this.gatt = gatt;
        this.sdk = sdkCallback;
        reader.execute(() -> {
            pause();
            gatt.connect();
        });
        return new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { sdk.onConnectionStateChange(g, status, state); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { sdk.onMtuChanged(g, mtu, status); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { sdk.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { sdk.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] bytes = c.getValue().clone();
                reader.execute(() -> receive(bytes));
                sdk.onCharacteristicWrite(g, c, status);
            }
        };
    }

    /** The customer inserts the card (it stays in until the transaction ends). */
    public void insertCard() {
        reader.execute(() -> {
            cardIn = true;
            if (waitingForCard) presentCard();
        });
    }

    @Override
    public void close() {
        reader.shutdownNow();
    }

    private void receive(byte[] bytes) {
        received.writeBytes(bytes);
        byte[] b = received.toByteArray();
        while (b.length > 0) {
            int used;
            if ((b[0] & 0xFF) == 0x55 || (b[0] & 0xFF) == 0xAA) { // start-up sequence, unframed
                if (b.length < 10) break;
                byte[] answer = Arrays.copyOf(b, 10);
                answer[0] = 0x66;
                answer[9] = (byte) crc8(answer, 9);
                send(answer);
                used = 10;
            } else {
                if (b.length < 4) break;
                int length = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                used = length + 5;
                if (b.length < used) break;
                if (crc8(b, used - 1) == (b[used - 1] & 0xFF)) {
                    packet(Arrays.copyOf(b, used), length);
                }
            }
            b = Arrays.copyOfRange(b, used, b.length);
        }
        received.reset();
        received.writeBytes(b);
    }

    /** A whole packet: one command, or a part of one (type 00 n i, n the last part). */
    private void packet(byte[] p, int length) {
        int type = p[1] & 0xFF;
        if (type < 0x10) {
            command(Arrays.copyOfRange(p, 4, 4 + length));
            return;
        }
        packets.writeBytes(Arrays.copyOfRange(p, 4, 4 + length));
        byte[] ack = {p[0], p[1], 0, 0, 0};
        ack[4] = (byte) crc8(ack, 4);
        send(ack);
        if ((type >> 4) == (type & 0x0F)) {
            byte[] whole = packets.toByteArray();
            packets.reset();
            command(whole);
        }
    }

    /** id (2), status, length (2), TLV data, CRC-8. */
    private void command(byte[] c) {
        if (c.length < 6 || crc8(c, c.length - 1) != (c[c.length - 1] & 0xFF)) return;
        int id = ((c[0] & 0xFF) << 8) | (c[1] & 0xFF);
        if (id % 2 == 1) return; // the host's acknowledgement of a message of the reader
        Map<String, byte[]> data = parse(Arrays.copyOfRange(c, 5, c.length - 1));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(tlv(0xDE, new byte[]{0}));
        Runnable then = null;
        switch (id) {
            case 0x8106: // device info
                for (String tag : tags(data.get("df0a"))) {
                    byte[] value = deviceInfo(tag);
                    if (value != null) answer.writeBytes(tlv(Integer.parseInt(tag, 16), value));
                }
                break;
            case 0x8286: // set EMV settings
                setSettings(parse(data.get("e1")));
                break;
            case 0x8288: // application list
                applications.forEach((slot, app) -> answer.writeBytes(tlv(0xE2, cat(tlv(0xDF24, new byte[]{slot.byteValue()}), tlv(0x9F06, app.get("9f06"))))));
                break;
            case 0x8284: { // EMV settings asked for
                Map<String, byte[]> from = data.containsKey("df837c") ? applications.get(number(data.get("df837c")) - 1) : globals;
                ByteArrayOutputStream values = new ByteArrayOutputStream();
                for (String tag : tags(data.get("df0a"))) {
                    if (from != null && from.containsKey(tag)) values.writeBytes(tlv(Integer.parseInt(tag, 16), from.get(tag)));
                }
                answer.writeBytes(tlv(0xE1, values.toByteArray()));
                break;
            }
            case 0x8282: // set CA key
                caKeys.put(number(data.get("df824a")), data);
                break;
            case 0x8280: { // CA key list, 25 locations from the one asked for
                int from = number(data.get("df824a"));
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                caKeys.subMap(from, from + 25).values().forEach(key -> {
                    byte[] body = cat(tlv(0xDF824A, key.get("df824a")), tlv(0xDF824B, key.get("df824b")), tlv(0x9F22, key.get("9f22")), tlv(0xDF824F, key.get("df824f")));
                    list.writeBytes(cat(new byte[]{(byte) 0xFF, (byte) 0x82, 0x41, (byte) body.length}, body));
                });
                if (list.size() > 0) answer.writeBytes(tlv(0xE3, list.toByteArray()));
                break;
            }
            case 0x810E: // start EMV
                start = data;
                then = () -> {
                    unsolicited(0x0140, tlv(0xDF0E, data.get("df0e")));
                    waitingForCard = true;
                    if (cardIn) presentCard();
                };
                break;
            case 0x8112: // online result
                if (start != null && !waitingForCard) {
                    byte[] responseCode = parse(data.get("df3b")).getOrDefault("8a", new byte[0]);
                    boolean approved = Arrays.equals(responseCode, new byte[]{0x30, 0x30});
                    then = () -> finish(approved, responseCode);
                }
                break;
            case 0x8114: { // application selected
                int index = number(data.get("df24"));
                if (start != null && offered != null && index < offered.length) then = () -> goOnline(offered[index][0]);
                break;
            }
            case 0x8102: // check card
                if (cardIn && start == null) then = () -> unsolicited(0x0148, tlv(0xDF50, new byte[]{1}));
                break;
            case 0x810C: // cancel
                start = null;
                waitingForCard = false;
                offered = null;
                break;
            default:
                break;
        }
        send(frame(id - 0x7FFF, answer.toByteArray()));
        if (then != null) then.run();
    }

    private byte[] deviceInfo(String tag) {
        switch (tag) {
            case "d3": return ascii(serial);
            case "d7": return ascii("1.00." + serial.length());
            case "df5e": return ascii("1.00");
            case "df826e": return ascii(model);
            case "df8237": return ascii("100");
            case "da": return new byte[]{1};
            case "d8": return crc(serial + "identity");
            case "df05": case "df06": case "df07": return cat(new byte[]{(byte) 0xFF, (byte) 0xFF}, crc(serial + tag));
            default: return null;
        }
    }

    private void setSettings(Map<String, byte[]> settings) {
        if (!settings.containsKey("df837c")) {
            globals.putAll(settings);
            return;
        }
        int slot = number(settings.get("df837c")) - 1;
        if (hex(settings.get("9f06")).matches("(?i)f+")) {
            applications.remove(slot);
        } else {
            applications.put(slot, settings);
        }
    }

    /** The card is in: the applications set up on the reader go on, are listed, or end the transaction when none is. */
    private void presentCard() {
        waitingForCard = false;
        unsolicited(0x0144, tlv(0xDF0D, new byte[]{0x18})); // processing
        offered = Arrays.stream(cardApplications())
                .filter(card -> applications.values().stream().anyMatch(app -> hex(app.get("9f06")).equalsIgnoreCase(card[0])))
                .toArray(String[][]::new);
        if (offered.length == 0) {
            unsolicited(0x0226, tlv(0xDF2A, new byte[]{0x0A})); // no application
            start = null;
        } else if (offered.length == 1) {
            goOnline(offered[0][0]);
        } else {
            ByteArrayOutputStream labels = new ByteArrayOutputStream();
            for (String[] app : offered) labels.writeBytes(ascii(String.format("%-18s", app[1])));
            unsolicited(0x0162, tlv(0xDF27, labels.toByteArray()));
        }
    }

    /** The transaction runs on this application: the reader asks to go online. */
    private void goOnline(String aid) {
        this.aid = aid;
        offered = null;
        unsolicited(0x0144, tlv(0xDF0D, new byte[]{0x0E})); // please wait
        counter++;
        unsolicited(0x015C, tlv(0xDF3B, cardData(0x80, null)));
    }

    private void finish(boolean approved, byte[] responseCode) {
        unsolicited(0x015C, tlv(0xDF3C, cardData(approved ? 0x40 : 0x00, responseCode)));
        unsolicited(0x0226, tlv(0xDF2A, new byte[]{(byte) (approved ? 0 : 2)}));
        start = null;
        cardIn = false; // the customer takes the card
    }

    /** The card's data objects for the transaction started, with this cryptogram information (9F27). */
    private byte[] cardData(int cid, byte[] responseCode) {
        byte[] amount = start.getOrDefault("9f02", new byte[6]);
        byte[] currency = start.getOrDefault("5f2a", new byte[2]);
        byte[] when = start.getOrDefault("df04", new byte[6]); // yy MM dd HH mm ss, each a binary byte
        byte[] date = new byte[3];
        for (int i = 0; i < 3 && i < when.length; i++) date[i] = (byte) Integer.parseInt(Integer.toString(when[i] & 0xFF), 16);
        byte[] capabilities = start.getOrDefault("9f33", new byte[3]);
        String cvm = capabilities.length > 1 && (capabilities[1] & 0x80) != 0 ? "010302" // plaintext PIN checked by the card
                : capabilities.length > 1 && (capabilities[1] & 0x20) != 0 ? "1E0300" : "1F0302"; // signature, else none
        String masked = pan.substring(0, 6) + "F".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        byte[] ac = crc(hex(amount) + hex(currency) + hex(date) + pan + counter + cid);
        return cat(tlv(0x9F02, amount), tlv(0x9F03, start.getOrDefault("9f03", new byte[6])), tlv(0x5F2A, currency),
                tlv(0x9F1A, globals.getOrDefault("9f1a", currency)), tlv(0x9C, start.getOrDefault("9c", new byte[1])),
                tlv(0x9A, date), tlv(0x9F33, capabilities), tlv(0x9F34, unhex(cvm)), tlv(0x9F35, new byte[]{0x22}),
                tlv(0x4F, unhex(aid)), tlv(0x84, unhex(aid)), tlv(0x82, new byte[]{0x39, 0x00}), tlv(0x95, new byte[5]),
                tlv(0xC4, unhex(masked)), tlv(0x5F24, unhex(String.format("%02d1231", (date[0] >> 4) * 10 + (date[0] & 0x0F) + 3))),
                tlv(0x5F34, new byte[]{1}), tlv(0x9F36, new byte[]{(byte) (counter >> 8), (byte) counter}),
                tlv(0x9F37, crc(serial + counter)), tlv(0x9F26, cat(ac, crc(hex(ac)))), tlv(0x9F27, new byte[]{(byte) cid}),
                responseCode == null ? new byte[0] : tlv(0x8A, responseCode));
    }

    /** The card's applications, AID and label. */
    private String[][] cardApplications() {
        return pan.startsWith("4") ? new String[][]{{"A0000000031010", "VISA CREDIT"}, {"A0000000032010", "VISA ELECTRON"}}
                : pan.startsWith("5") ? new String[][]{{"A0000000041010", "MASTERCARD"}, {"A0000000043060", "MAESTRO"}}
                : new String[][]{{"A0000000043060", "MAESTRO"}};
    }

    private void unsolicited(int id, byte[] data) {
        pause();
        send(frame(id, data));
    }

    private void send(byte[] bytes) {
        notifier.setValue(bytes);
        sdk.onCharacteristicChanged(gatt, notifier);
    }

    private static void pause() {
        try {
            Thread.sleep(PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 00 00 length, then id, status 00, length, data, CRC-8; then the CRC-8 of all that. */
    private static byte[] frame(int id, byte[] data) {
        byte[] command = cat(new byte[]{(byte) (id >> 8), (byte) id, 0, (byte) (data.length >> 8), (byte) data.length}, data, new byte[1]);
        command[command.length - 1] = (byte) crc8(command, command.length - 1);
        byte[] packet = cat(new byte[]{0, 0, (byte) (command.length >> 8), (byte) command.length}, command, new byte[1]);
        packet[packet.length - 1] = (byte) crc8(packet, packet.length - 1);
        return packet;
    }

    /** Tag (lower-case hex) to value of the BER-TLV objects; a repeated tag keeps the last. */
    private static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> objects = new LinkedHashMap<>();
        int i = 0;
        while (data != null && i < data.length) {
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) { }
            }
            int tagEnd = i;
            if (i >= data.length) break;
            int length = data[i++] & 0xFF;
            if ((length & 0x80) != 0) {
                int n = length & 0x7F;
                length = 0;
                for (int k = 0; k < n && i < data.length; k++) length = (length << 8) | (data[i++] & 0xFF);
            }
            if (i + length > data.length) break;
            objects.put(hex(Arrays.copyOfRange(data, tagStart, tagEnd)).toLowerCase(), Arrays.copyOfRange(data, i, i + length));
            i += length;
        }
        return objects;
    }

    /** The BER tags of a tag list (lower-case hex). */
    private static String[] tags(byte[] list) {
        StringBuilder tags = new StringBuilder();
        int i = 0;
        while (list != null && i < list.length) {
            int tagStart = i;
            if ((list[i++] & 0x1F) == 0x1F) {
                while (i < list.length && (list[i++] & 0x80) != 0) { }
            }
            tags.append(hex(Arrays.copyOfRange(list, tagStart, i)).toLowerCase()).append(' ');
        }
        return tags.toString().trim().isEmpty() ? new String[0] : tags.toString().trim().split(" ");
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((tag >>> shift) != 0 || shift == 0) out.write(tag >>> shift);
        }
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static int number(byte[] value) {
        int n = 0;
        for (byte b : value == null ? new byte[0] : value) n = (n << 8) | (b & 0xFF);
        return n;
    }

    private static int crc8(byte[] data, int count) {
        int crc = 0;
        for (int i = 0; i < count; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return crc;
    }

    private static byte[] crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.ISO_8859_1));
        long v = crc.getValue();
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
