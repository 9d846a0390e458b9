/*
 * Stand-in for the Base64 helper library the SDK calls as Base64.Base64, with only the members it
 * calls, over java.util.Base64. It always writes standard Base64 on one line without compression,
 * and reads standard Base64 ignoring line breaks and spaces; the option values callers pass are
 * accepted and do not change this. Text that is not Base64 gives IOException.
 */
package Base64;

import java.io.IOException;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static String encodeBytes(byte[] source, int options) {
        return encodeBytes(source);
    }

    public static byte[] decode(String source) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(source.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64 text", e);
        }
    }

    public static byte[] decode(String source, int options) throws IOException {
        return decode(source);
    }
}
