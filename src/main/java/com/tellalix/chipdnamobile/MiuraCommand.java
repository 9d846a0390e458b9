/*
 * One command for a Miura PIN pad: its type and the APDU bytes (CLA INS P1 P2 [Lc data]) added by
 * MiuraPinPadDriver. getBytes frames the APDU for the link as NAD 0x01, PCB, LEN, up to 254 APDU
 * bytes and an XOR check byte over all of them; a longer APDU goes out as a chain of frames, each
 * with PCB 0x01 but the last (0x00).
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

class MiuraCommand {

    enum MiuraCommandType {
        Abort, BatteryStatus, CardStatus, ClearStoredSecureData, ContinueTransaction, ContinueTransactionTRM,
        DisplayText, GetConfiguration, GetContactlessHashValues, GetDeviceInfo, GetEMVHashValues, GetMenuOption,
        GetNumericData, GetSecureData, GetStoredSecureData, GetSystemClock, KeyboardStatus, OnlinePin, P2PEImport,
        P2PEInitialise, P2PEStatus, ReadBinary, ResetDevice, SelectFile, SetContactlessLEDs, SetSystemClock,
        StartContactlessTransaction, StartTransaction, StreamBinary, UpdateBinary, UsbDisconnect
    }

    private static final int MAX_FRAME_DATA = 254;

    private final MiuraCommandType type;
    private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();

    MiuraCommand(MiuraCommandType type) {
        this.type = type;
    }

    MiuraCommandType getType() {
        return type;
    }

    /** Adds the low byte of value. */
    void add(int value) {
        apdu.write(value & 0xFF);
    }

    void add(byte value) {
        apdu.write(value);
    }

    void add(byte[] values) {
        apdu.write(values, 0, values.length);
    }

    /** Adds the ASCII bytes of a file name. */
    void add(String text) {
        add(text.getBytes(StandardCharsets.US_ASCII));
    }

    void add(ArrayList<Integer> values) {
        for (Integer value : values) {
            add(value.intValue());
        }
    }

    void addUTF8TextToDisplay(String text) {
        add(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The APDU as added. */
    byte[] getData() {
        return apdu.toByteArray();
    }

    /** The APDU framed for the link (see the top of this file). */
    byte[] getBytes() {
        byte[] data = getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int length = Math.min(MAX_FRAME_DATA, data.length - offset);
            int pcb = offset + length < data.length ? 0x01 : 0x00;
            int lrc = 0x01 ^ pcb ^ length;
            out.write(0x01);
            out.write(pcb);
            out.write(length);
            for (int i = offset; i < offset + length; i++) {
                out.write(data[i]);
                lrc ^= data[i] & 0xFF;
            }
            out.write(lrc);
            offset += length;
        } while (offset < data.length);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.name()).append(':');
        for (byte b : getData()) {
            sb.append(String.format(" %02X", b & 0xFF));
        }
        return sb.toString();
    }
}
