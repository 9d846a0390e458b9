/*
 * Tests whether the CDCVM flag bit is set in a hex-encoded capability value. cdcvmLocations gives,
 * for each tag key or named alias, the 1-based byte and bit positions that isBitEnabled takes.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

class TerminalCapabilitiesUtils {

    // tag -> {byte location, bit location} of the CDCVM flag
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

    public static boolean isBitEnabled(String hex, int byteLocation, int bitLocation) {
        if (hex != null ) {
            try {

                byte[] byteArray = Tlv.hexToBytes(hex);
                if (byteArray.length > 0) {
                    int comparison = 0b0;
                    // Subtraction binds tighter than shift, so bit 7 gives 1 << 6 = 0x40, tested
                    // against byteArray[2] for byte 3; bit 8 gives 0x80, and a negative byte such
                    // as 0x80 still yields a positive result because the mask keeps only that bit.
                    comparison |= (0b1 << bitLocation - 1);

                    return ((byteArray[byteLocation - 1] & comparison) > 0);
                }
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from hex parsing is logged, and the method falls
                // through to return false.
                Timber.i("Invalid Hex Value - %s", hex);
            }
        }
        // A null hex value or an empty decoded array also returns false.
        return false;
    }

}
