/*
 * Computes an ISO 9797-1 Algorithm 3 MAC and wraps raw DES and triple-DES encryption and
 * decryption with no padding. createIso9797Alg3Mac splits the key through Iso9797Keys. It then
 * runs DES-CBC over the whole input with key1, decrypts the final block with key2 and encrypts it
 * again with key3. Every cipher helper logs failures and returns null instead of throwing, so
 * callers must check each result for null before using it.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Provides access to convenience methods for encrypting data
 */
class EncryptionUtils {

    /**
     * A simple class to store the 3 components of the generated key
     * and to provide some basic key formatting checks
     */
    static class Iso9797Keys {
        /**
         * Each field holds one 8-byte DES key. All three stay null when the constructor gets a
         * length other than 8, 16 or 24.
         */
        byte[] key1;
        byte[] key2;
        byte[] key3;

        /**
         * Initialises the Iso9797Keys object and splits out key1, key2 and key3
         *
         * @param key The key to be used. If this is 8 bytes all three keys use it and
         *            if this is 16 bytes key3 will use key1.
         *            Keys of any other length leave all three keys unset.
         * @throws IllegalArgumentException if the key is null
         */
        Iso9797Keys(byte[] key) {
            if (key != null) {
                if (key.length == 8) {
                    // All three fields point to the same array, not copies. The decrypt and
                    // re-encrypt steps then cancel out, so the MAC equals a plain single-DES
                    // CBC-MAC.
                    key1 = key2 = key3 = key;
                } else if (key.length == 16) {
                    key1 = Arrays.copyOfRange(key, 0, 8);
                    key2 = Arrays.copyOfRange(key, 8, 16);
                    // A 16-byte key made of halves A and B gives key1=A, key2=B and key3=A, so the
                    // last stage reuses the first half.
                    key3 = Arrays.copyOfRange(key, 0, 8);
                } else if (key.length == 24) {
                    key1 = Arrays.copyOfRange(key, 0, 8);
                    key2 = Arrays.copyOfRange(key, 8, 16);
                    key3 = Arrays.copyOfRange(key, 16, 24);
                }
            } else {
                throw new IllegalArgumentException("Key is not properly formatted");
            }
        }
    }


    /**
     * The data length must be a multiple of 8 because the cipher uses NoPadding; any other length
     * makes desEncryptData fail and this returns null. On success it returns 8 bytes. A key of an
     * unsupported length leaves null keys, which fail inside encryptData and also give null.
     */
    static byte[] createIso9797Alg3Mac(byte[] data, byte[] key) {
        try {
            Iso9797Keys keys = new Iso9797Keys(key);
            byte[] output = desEncryptData(data, keys.key1);
            if (output == null) {
                Timber.w("Failed to generate MAC");
                return null;
            }
            // The last 8 bytes of CBC output depend on every input block. With 24 bytes of data
            // this takes output bytes 16 to 23.
            byte[] block = Arrays.copyOfRange(output, output.length - 8, output.length);
            // With a zero IV and a single block, CBC decryption under key2 acts as a plain block
            // decryption.
            output = desDecryptData(block, keys.key2);
            if (output == null) {
                Timber.w("Failed to generate MAC");
                return null;
            }
            output = desEncryptData(output, keys.key3);
            if (output == null) {
                Timber.w("Failed to generate MAC");
                return null;
            }
            return output;
        } catch (IllegalArgumentException ex) {
            Timber.w("Key has invalid format");
            return null;
        }
    }

    static byte[] desEncryptData(byte[] data, byte[] key) {
        return encryptData(data, key, "DES", "CBC", "NoPadding");
    }

    /**
     * blockCipher chooses the mode, and encryptData initialises the cipher only for CBC or ECB.
     */
    static byte[] des3EncryptData(byte[] data, byte[] key, String blockCipher) {
        return encryptData(data, key, "DESede", blockCipher, "NoPadding");
    }

    private static byte[] encryptData(byte[] data, byte[] key, String algorithm, String blockCipher, String padding) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, algorithm);

            Cipher cipher = Cipher.getInstance(
                    algorithm
                            + "/" + blockCipher
                            + "/" + padding);

            // CBC gets an all-zero 8-byte IV, so the same key and input always give the same
            // output, which the MAC chain relies on.
            if (blockCipher.equalsIgnoreCase("CBC")) {
                IvParameterSpec zeroIv = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, zeroIv);
            } else if (blockCipher.equalsIgnoreCase("ECB")) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }

            // Any failure here, such as a bad key length or unpadded input, is caught below,
            // logged, and returned as null.
            return cipher.doFinal(data);
        } catch (Exception ex) {
            Timber.w(ex, "Failed to encrypt data");
        }
        return null;
    }

    static byte[] desDecryptData(byte[] data, byte[] key) {
        return decryptData(data, key, "DES", "CBC", "NoPadding");
    }

    /**
     * Unlike des3EncryptData, this takes no mode argument and always uses CBC.
     */
    static byte[] des3DecryptData(byte[] data, byte[] key) {
        return decryptData(data, key, "DESede", "CBC", "NoPadding");
    }

    private static byte[] decryptData(byte[] data, byte[] key, String algorithm, String blockCipher, String padding) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, algorithm);

            Cipher cipher = Cipher.getInstance(
                    algorithm
                            + "/" + blockCipher
                            + "/" + padding);

            // Decryption always sets up a zero IV whatever blockCipher is, so it matches the CBC
            // case on the encrypt side.
            IvParameterSpec zeroIv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);

            return cipher.doFinal(data);
        } catch (Exception ex) {
            Timber.w(ex, "Failed to encrypt data");
        }
        return null;
    }
}
