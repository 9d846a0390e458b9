/*
 * Looks up where a flag bit lives for a given key and tests whether that bit is set in a hex
 * string value.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class TerminalCapabilitiesUtils {
    /**
     * Each entry is {byte, bit}, both counted from 1; several keys share the same position.
     */
    private static Map<String, int[]> cdcvmLocations = new HashMap<String, int[]>() {{
        put("TerminalInterchangeProfile", new int[]{1, 5});
        put("df811b", new int[]{1, 6});
        put("OnDeviceCvmSupported", new int[]{1, 6});
        put("9f66", new int[]{3, 7});
        put("VisaTransactionQualifiers", new int[]{3, 7});
        put("TerminalTransactionQualifiers", new int[]{3, 7});
        put("9f6e", new int[]{2, 8});
        put("Miura.AmexTransactionCapabilities", new int[]{2, 8});
    }};

    public static Map<String, int[]> getCdcvmLocations() {
        return cdcvmLocations;
    }

    /**
     * For example "9f66" gives {3, 7}: the third byte is masked with 1 << 6 = 0x40. Null, empty or
     * invalid hex gives false.
     */
    public static boolean isBitEnabled(String value, int byteLocation, int bitLocation) {
        if (value != null) {
            try {
                byte[] bytes = HexUtils.hexToBytes(value);
                if (bytes.length > 0) {
                    byte byteToCheck = bytes[byteLocation - 1];
                    // Bit 1 is the least significant bit; bit 8 gives mask 0x80.
                    int bitToCheck = 0 | 1 << (bitLocation-1);
                    return (byteToCheck & bitToCheck) > 0;
                }
            } catch (IllegalArgumentException e) {
                Timber.i("Invalid Hex Value - %s", value);
                return false;
            }
        }
        return false;
    }
}
