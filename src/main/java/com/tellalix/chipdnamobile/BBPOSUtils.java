/*
 * Helpers for talking to a card reader and preparing its configuration. They frame and check byte
 * packets (a big-endian length header, CRC-8 checksums and a status byte), turn command IDs into
 * names for logs, unpack magnetic-stripe card data and service codes, and shape terminal
 * configuration (CA public keys, application tags, Mastercard and Maestro global values) before it
 * is loaded. Every method is static and no state is shared, and bytes are passed as
 * ArrayList<Integer> with one element per byte. The packet helpers nest: getCommandFromPacket
 * strips the outer frame, getMessageFromCommand strips the inner header, and isPacketCorrupt
 * checks the checksum of both layers plus the status byte.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSCardData;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSCommandType;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSConfigAppTag;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSTag;
import com.tellalix.chipdnamobile.Config.InterfaceType;
import com.tellalix.chipdnamobile.Tlv.TlvDataObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

import static com.tellalix.chipdnamobile.BBPOSConsts.validMastercardMaestroGlobalConfigTag;

class BBPOSUtils {

    /**
     * Decides whether a receive buffer holds a whole packet. The length comes from bytes 2 and 3
     * as a big-endian value, and the full packet is length + 5 bytes. For example, bytes 2 and 3
     * of 0x00 and 0x0A give length 10, so the packet is complete once 15 bytes have arrived.
     * Trailing bytes past that point may be trimmed, so the caller's list can be changed.
     */
    static boolean checkReadMessageComplete(ArrayList<Integer> data) {
        int size = data.size();

        // Fewer than five bytes cannot yet hold bytes 2 and 3, which carry the length.
        if (size < 5) {
            return false;
        }

        int m1 = data.get(2);
        int m2 = data.get(3);
        int length = (m1 << 8) + m2;

        // A bare five-byte packet with zero length and a nonzero second byte counts as complete.
        // This is the same shape that getResponseForMultiPacketMessage builds.
        if (size == 5 && data.get(1) != 0x00 && length == 0) {
            return true;
        }

        if (size < 10) {
            return false;
        }

        // These lead bytes end the check early, with no length test: 0x66 must come with exactly
        // 10 bytes, and 0xff is accepted at any size of 10 or more.
        if ((data.get(0) == 0x66 && size == 10) || (data.get(0) == 0xff)) {
            return true;
        }

        // When byte 4 is 0x50, only the fixed totals 38, 40 or 41 count as complete, whatever the
        // length header says.
        if (data.get(4) == (char) 0x50) {
            return size == 40 || size == 41 || size == 38;
        }

        if (size < length + 5) {
            return false;
        }

        // Extra bytes after the declared end: if the first of them is 0x40, only the tail is cut
        // off and the packet is kept. Otherwise every byte in the list is dropped.
        if (size > length + 5) {
            boolean isSafeToClearBytes = data.get(length + 5) == 0x40;
            if (isSafeToClearBytes) {
                data.subList(length + 5, size).clear();
            }
            else {
                data.subList(0, data.size()).clear();
            }
        }

        return true;
    }

    /**
     * Drops the four header bytes and the final packet checksum. A 15-byte packet yields indices 4
     * to 13, which are 10 bytes that end with the command's own checksum.
     */
    static ArrayList<Integer> getCommandFromPacket(ArrayList<Integer> packet) {
        return new ArrayList<>(packet.subList(4, packet.size() - 1));
    }

    /**
     * Skips the first six bytes of a command, leaving its message body, and keeps the command's
     * trailing byte.
     */
    static ArrayList<Integer> getMessageFromCommand(ArrayList<Integer> command) {
        return new ArrayList<>(command.subList(6, command.size()));
    }

    /**
     * Index 6 of the packet is byte 2 of the command, because the command starts at packet index
     * 4.
     */
    static Byte getCommandStatus(ArrayList<Integer> packet) {
        return packet.get(6).byteValue();
    }

    // CRC-8 with polynomial 0x07, processed MSB first
    static int getCRC8FromBytes(byte[] bytes) {

        // The register is never masked inside the loop. Bits above bit 7 pile up, but only bit 7
        // is tested and left shifts never carry high bits down, so masking once at the end gives
        // the same result. Trace for the single byte 0x01: seven zero bits leave crc at 0, and the
        // last bit is 1 while c7 is 0, so crc becomes 0x07.
        byte current;
        boolean curBit;
        boolean c7;
        int crc = 0x00;
        int polynomial = 0x07;

        for (byte aByte : bytes) {
            current = aByte;
            for (int j = 0; j < 8; j++) {

                // Sign extension of a negative byte does not matter, because shifts of 7 down to 0
                // followed by "& 1" only ever read bits 0 to 7.
                curBit = (((current >> (7 - j)) & 1) == 1);
                c7 = (((crc >> 7) & 1) == 1);
                crc <<= 1;

                if (c7 ^ curBit) {
                    crc ^= polynomial;
                }
            }
        }

        crc &= 0xff;

        return crc;
    }

    /**
     * Treats the last element as a CRC-8 over all the elements before it. For example, [0x01,
     * 0x07] passes because the CRC of 0x01 is 0x07. Each element is narrowed with byteValue before
     * hashing, but the stored checksum is compared as the raw int.
     */
    static boolean isChecksumCorrect(ArrayList<Integer> message) {
        try {
            byte[] bytes = new byte[message.size()];
            for (int i = 0; i < message.size(); i++) {
                bytes[i] = message.get(i).byteValue();
            }

            // An empty list makes this get(-1), and the resulting exception is rethrown as a
            // RuntimeException.
            int checksum = message.get(bytes.length - 1);

            byte[] subDataWithRange = Arrays.copyOfRange(bytes, 0, bytes.length - 1);
            int checksumShouldBe = getCRC8FromBytes(subDataWithRange);

            return checksumShouldBe == checksum;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The top two bits of the status carry battery warnings, which are logged only and never
     * decide the result. The low nibble is the outcome: 0 succeeds, and 0x0B (busy) is logged and
     * still treated as success. Nibbles 0x0A and 0x0C to 0x0F log a reason and fail, while 1 to 9
     * fail without a log. For example, 0x40 logs a low battery and returns true.
     */
    private static boolean isCommandStatusSuccess(Byte status) {
        // Byte is unboxed and sign-extended before the mask, so a status such as 0x80 still gives
        // 0x80 here.
        if ((status & 0xC0) == 0x80) {
            Timber.i("Device Battery Critically Low");
        }
        else if ((status & 0xC0) == 0x40) {
            Timber.i("Device Battery Low");
        }

        if ((status & 0xF) == 0x00) {
            return true;
        }
        else if ((status & 0xF) == 0x0F) {
            Timber.w("Command Status Error: CRC Error");
        }
        else if ((status & 0xF) == 0x0E) {
            Timber.w("Command Status Error: Timeout");
        }
        else if ((status & 0xF) == 0x0D) {
            Timber.w("Command Status Error: Command Not Supported");
        }
        else if ((status & 0xF) == 0x0C) {
            Timber.w("Command Status Error: Data Value Not Supported");
        }
        else if ((status & 0xF) == 0x0B) {
            Timber.w("Command Status Error: Device Busy");
            return true;
        }
        else if ((status & 0xF) == 0x0A) {
            Timber.w("Command Status Error: Invalid Session");
        }
        return false;
    }

    /**
     * Returns true on the first failing check, in this order: the outer packet CRC, the inner
     * command CRC, then the status byte. Only the first failure is logged.
     */
    static boolean isPacketCorrupt(ArrayList<Integer> packet) {
        if (!isChecksumCorrect(packet)) {
            Timber.i("Packet Checksum is Incorrect");
            return true;
        }

        if (!isChecksumCorrect(getCommandFromPacket(packet))) {
            Timber.i("Command Checksum is Incorrect");
            return true;
        }

        if (!isCommandStatusSuccess(getCommandStatus(packet))) {
            Timber.i("Status byte is not Successful");
            return true;
        }

        return false;
    }

    /**
     * Builds a bitmap string by appending one stored bitmap per uppercase letter A to Z of the
     * code. Any other character, including lowercase letters and digits, is skipped without
     * notice, so an empty or unmatched code gives an empty string.
     */
    static String getCurrencySymbol(String currencyCode) {
        StringBuilder bitmap = new StringBuilder();

        for (char c : currencyCode.toCharArray()) {

            switch (c) {
                case 'A': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.A.getValue());
                    break;
                }
                case 'B': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.B.getValue());
                    break;
                }
                case 'C': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.C.getValue());
                    break;
                }
                case 'D': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.D.getValue());
                    break;
                }
                case 'E': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.E.getValue());
                    break;
                }
                case 'F': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.F.getValue());
                    break;
                }
                case 'G': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.G.getValue());
                    break;
                }
                case 'H': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.H.getValue());
                    break;
                }
                case 'I': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.I.getValue());
                    break;
                }
                case 'J': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.J.getValue());
                    break;
                }
                case 'K': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.K.getValue());
                    break;
                }
                case 'L': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.L.getValue());
                    break;
                }
                case 'M': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.M.getValue());
                    break;
                }
                case 'N': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.N.getValue());
                    break;
                }
                case 'O': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.O.getValue());
                    break;
                }
                case 'P': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.P.getValue());
                    break;
                }
                case 'Q': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.Q.getValue());
                    break;
                }
                case 'R': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.R.getValue());
                    break;
                }
                case 'S': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.S.getValue());
                    break;
                }
                case 'T': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.T.getValue());
                    break;
                }
                case 'U': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.U.getValue());
                    break;
                }
                case 'V': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.V.getValue());
                    break;
                }
                case 'W': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.W.getValue());
                    break;
                }
                case 'X': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.X.getValue());
                    break;
                }
                case 'Y': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.Y.getValue());
                    break;
                }
                case 'Z': {
                    bitmap.append(BBPOSConsts.CurrencyBitmaps.Z.getValue());
                    break;
                }
                default:
                    break;
            }
        }

        return String.valueOf(bitmap);
    }

    /**
     * Builds a five-byte reply: the first two bytes of the received packet, a zero length in two
     * bytes, then the CRC-8 of those four bytes. checkReadMessageComplete accepts this shape as a
     * complete packet when the second byte is nonzero.
     */
    static ArrayList<Integer> getResponseForMultiPacketMessage(ArrayList<Integer> packet) {
        ArrayList<Integer> response = new ArrayList<>();
        response.add(packet.get(0));
        response.add(packet.get(1));
        response.add(0);
        response.add(0);

        byte[] bytes = new byte[response.size()];
        for (int i = 0; i < response.size(); i++) {
            bytes[i] = response.get(i).byteValue();
        }

        int checksum = getCRC8FromBytes(bytes);

        response.add(checksum);

        return response;
    }

    /**
     * Unpacks the value of the first TLV tagged "df41". Byte 5 of that value is a bitmap, read
     * most significant bit first, that says which fields are present. Fields are read in bit order
     * from position 7, and each one advances the read position by its size. Returns null if any
     * field runs past the end of the data.
     */
    @SuppressWarnings("all")
    static Hashtable<BBPOSCardData, ArrayList<Integer>> processMSRCardData(ArrayList<TlvDataObject> tagList) {
        Hashtable<BBPOSCardData, ArrayList<Integer>> cardDataDict = new Hashtable<>();
        int currentPosition;
        int numberOfBytes = 0;

        ArrayList<Integer> cardData = new ArrayList<>();
        for (TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df41")) {
                cardData = tag.getValue();
                break;
            }
        }

        // Byte 6 is never read, so the first field starts at byte 7.
        currentPosition = 7;

        // This sits outside the try, so if no "df41" tag exists, or its value has fewer than six
        // bytes, an exception is thrown rather than null being returned.
        ArrayList<Integer> mapping = new ArrayList<>(cardData.subList(5, 6));
        // Gives an 8-character bit string. For example, 0xC0 becomes "11000000", which selects
        // EncryptionMethod (bytes 7 and 8) and MaskedPAN (bytes 9 to 14).
        String mappingBinaryByte = String.format("%8s", Integer.toBinaryString(mapping.get(0) & 0xFF)).replace(' ', '0');

        int padding = 0;

        try {
            for (int i = 0; i < mappingBinaryByte.length(); i++) {
                BBPOSCardData dictionaryKey = null;
                padding = 0;

                if (mappingBinaryByte.charAt(i) == '1') {
                    switch (i) {
                        case 0:
                            dictionaryKey = BBPOSCardData.EncryptionMethod;
                            numberOfBytes = 2;
                            break;
                        case 1:
                            dictionaryKey = BBPOSCardData.MaskedPAN;
                            numberOfBytes = 6;
                            break;
                        case 2:
                            dictionaryKey = BBPOSCardData.ExpiryDate;
                            numberOfBytes = 2;
                            break;
                        case 3:
                            dictionaryKey = BBPOSCardData.CardholderName;
                            numberOfBytes = 26;
                            break;
                        case 4:
                            dictionaryKey = BBPOSCardData.ServiceCode;
                            numberOfBytes = 2;
                            break;
                        case 5:
                            dictionaryKey = BBPOSCardData.KSN;
                            // The byte at the current position holds twice the KSN byte count and
                            // is consumed. For example, 0x14 (20) means a 10-byte KSN in the bytes
                            // that follow.
                            numberOfBytes = cardData.get(currentPosition) / 2;
                            currentPosition++;
                            break;
                        case 6:
                            dictionaryKey = BBPOSCardData.Track1;
                            // Each track skips one byte before its fixed-size block of 80 or 40
                            // bytes.
                            currentPosition++;
                            numberOfBytes = 80;
                            padding = 0;
                            break;
                        case 7:
                            dictionaryKey = BBPOSCardData.Track2;
                            currentPosition++;
                            numberOfBytes = 40;
                            padding = 0;
                            break;
                    }

                    if (dictionaryKey != null) {
                        ArrayList<Integer> value = new ArrayList<>(cardData.subList(currentPosition, currentPosition + numberOfBytes));
                        // padding is 0 on every path, so nothing is appended here and the read
                        // position does not move beyond numberOfBytes.
                        value.addAll(new ArrayList(Collections.nCopies(padding, 0)));
                        cardDataDict.put(dictionaryKey, value);

                        currentPosition += numberOfBytes;
                        currentPosition += padding;
                    }
                }
            }
            return cardDataDict;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Upper-cases the text, then keeps only the characters between the first 'B' and the first
     * 'F', turning every 'D' into '='. For example, "b4761d2512f" becomes "4761=2512". Null,
     * empty, or text lacking either letter is returned unchanged. The first 'F' must come after
     * the first 'B', or substring throws.
     */
    static String fixClearTextTrack2(String clearTextTrack2) {
        if (clearTextTrack2 == null || clearTextTrack2.isEmpty()) {
            return clearTextTrack2;
        }

        String upperCase = clearTextTrack2.toUpperCase(Locale.US);
        int startIndex = upperCase.indexOf("B");
        int endIndex = upperCase.indexOf("F");

        if (startIndex == -1 || endIndex == -1) {
            return clearTextTrack2;
        }

        upperCase = upperCase.substring(startIndex + 1, endIndex);
        if (upperCase.contains("D")) {
            upperCase = upperCase.replace('D', '=');
        }

        return upperCase;
    }

    /**
     * Converts the bytes to hex and drops the first two characters. It then inserts a '*' at each
     * index from beginningIndex up to the starting length, so the stars are added rather than
     * replacing digits. For example, "476173" with beginningIndex 4 becomes "4761**73", and the
     * output grows by length minus beginningIndex characters.
     */
    static String createMaskedPan(ArrayList<Integer> pan, int beginningIndex) {
        StringBuilder maskedPan = new StringBuilder(Tlv.bytesToHex(pan, pan.size()));
        maskedPan.delete(0, 2);
        int length = maskedPan.length();

        for (int i = beginningIndex; i < length; i++) {
            maskedPan.insert(i, '*');
        }

        return maskedPan.toString();
    }

    /**
     * Turns each CA public key into a tag-to-value table and keeps it only if some application
     * identifier contains the key's RID, ignoring case. The break stops a key from being added
     * twice when several applications match. Keys that match no application are dropped.
     */
    static ArrayList<Hashtable<String, String>> processKeysForLoad(ArrayList<CAPublicKey> capKeys, ArrayList<TerminalConfigurationApplication> applications) {

        ArrayList<Hashtable<String, String>> capKeysWeWant = new ArrayList<>();

        for (CAPublicKey capKey : capKeys) {
            Hashtable<String, String> capKeyDic = new Hashtable<>();
            capKeyDic.put(BBPOSConsts.BBPOSTag.RID.getValue(), capKey.getRid());
            capKeyDic.put(BBPOSConsts.BBPOSTag.CAPKeyIndex.getValue(), capKey.getIndex());
            capKeyDic.put(BBPOSConsts.BBPOSTag.CAPKeyModulus.getValue(), capKey.getModulus());
            capKeyDic.put(BBPOSConsts.BBPOSTag.CAPKeyExponent.getValue(), capKey.getExponent());
            capKeyDic.put(BBPOSConsts.BBPOSTag.CAPKeySize.getValue(), getCapKeyModulusSize(capKey.getModulus()));
            capKeyDic.put(BBPOSConsts.BBPOSTag.CAPKeyChecksum.getValue(), capKey.getChecksum());

            for (TerminalConfigurationApplication app : applications) {
                if (app.getIdentifier().toLowerCase().contains(capKey.getRid().toLowerCase())) {
                    capKeysWeWant.add(capKeyDic);
                    break;
                }
            }
        }

        return capKeysWeWant;
    }

    /**
     * Each hex character is 4 bits, so the bit size is written as four lowercase hex digits. For
     * example, 256 hex characters give 1024 bits, which is "0400".
     */
    static String getCapKeyModulusSize(String modulus) {
        int size = modulus.length() * 4;
        return String.format("%04x", size);
    }

    /**
     * Copies every attribute at the parser's current position into a map keyed by attribute name.
     */
    static HashMap<String, String> getAttributes(XmlPullParser pullParser) {
        HashMap<String, String> attributes = new HashMap<>();

        for (int i = 0; i < pullParser.getAttributeCount(); i++) {
            String key = pullParser.getAttributeName(i);
            String value = pullParser.getAttributeValue(i);
            attributes.put(key, value);
        }
        return attributes;
    }

    /**
     * Maps a command type to a fixed name for logging. Types not listed here, including every type
     * that getCommandNameFromID handles, give "CommandUnknown".
     */
    static String getCommandNameFromType(BBPOSCommandType commandType) {
        switch (commandType) {
            case CommandInitSession:
                return "InitSession";
            case CommandInitBluetooth:
                return "InitBluetooth";
            case CommandRequestEMVReportList:
                return "GetEMVReportList";
            case CommandRequestSetEMVSetting:
                return "SetEMVSetting";
            case CommandRequestSetCAPK:
                return "SetCAPKey";
            case CommandRequestDeviceInfo:
                return "RequestDeviceInfo";
            case CommandStartEMV:
                return "RequestStartEMV";
            case CommandSetAmount:
                return "SetAmount";
            case CommandReturnFinalConfirmResult:
                return "ReturningFinalConfirmResult";
            case CommandCancelProcess:
                return "CancelProcess";
            case CommandRequestEnableAmountEntryMode:
                return "RequestEnableAmountEntryOnDevice";
            case CommandRequestEnableMSRPinEntryMode:
                return "RequestEnableMSRPinEntry";
            case CommandRequestEnableAccountSelectMode:
                return "EnableAccountSelectMode";
            case CommandDisplayPromptOnDevice:
                return "DisplayPromptOnDevice";
            case CommandRequestCAPKList:
                return "RequestCAPKList";
            case CommandRequestPrintReceipt:
                return "RequestPrintReceipt";
            case CommandReturnReceiptContent:
                return "ReturnReceiptContent";
            case ResponseDisplayClear:
                return "ResponseRequestDisplayClear";
            case ResponseDisplayMessage:
                return "ResponseRequestDisplayMessage";
            case ResponseCheckCardResult:
                return "ReturningCheckCardResult";
            case ResponseRequestCard:
                return "ResponseRequestCard";
            case ResponseRequestDateTime:
                return "ResponseRequestDateTime";
            case ResponseRequestAmount:
                return "ResponseRequestAmount";
            case ResponseTransactionResult:
                return "ReturningTransactionResult";
            case ResponseReturnAmountConfirm:
                return "ReturningAmountConfirm";
            case ResponseDeviceReturnAmount:
                return "ReturningAmount";
            case ResponseRequestFinalConfirm:
                return "ResponseRequestFinalConfirm";
            case ResponseRequestPin:
                return "ResponseRequestPin";
            case ResponseReturnMSRPin:
                return "ReturningMSRPin";
            case ResponseRequestDataToServer:
                return "ResponseRequestDataToServer";
            case ResponseReturnAccountSelectResult:
                return "ResponseReturnAcountSelectResult";
            case ResponseReturnDisplayPromptResult:
                return "ResponseReturnDisplayPromptResult";
            default:
                return "CommandUnknown";
        }
    }

    /**
     * Joins the elements as two-digit hex and parses the result as one number, which is then
     * compared with each known command value. For example, [0x80, 0x01] gives "8001", which is
     * 32769. An empty list, or more than eight bytes, makes parseLong throw. The int cast keeps
     * only the low four bytes of a longer ID. No match returns "UnknownID".
     */
    static String getCommandNameFromID(ArrayList<Integer> messageData) {
        int commandID = 0;
        StringBuffer iDHexString = new StringBuffer();
        for (Integer i : messageData) {
            iDHexString.append(String.format("%02x", i));
        }
        commandID = (int) Long.parseLong(iDHexString.toString(), 16);
        if (commandID == BBPOSCommandType.ResponseRequestDeviceInfo.getValue()) {
            return "ReturningDeviceInfo";
        }
        else if (commandID == BBPOSCommandType.ResponseInitSessionCommand.getValue()) {
            return "ResponseInitSession";
        }
        else if (commandID == BBPOSCommandType.ResponseInitBluetoothCommand.getValue()) {
            return "ResponseInitBluetooth";
        }
        else if (commandID == BBPOSCommandType.ResponseRequestEnableCheckCardMode.getValue()) {
            return "ResponseRequestEnableCheckCardMode";
        }
        else if (commandID == BBPOSCommandType.ResponseRequestStartEMV.getValue()) {
            return "ResponseRequestStartEMV";
        }
        else if (commandID == BBPOSCommandType.ResponseSetAmount.getValue()) {
            return "ResponseSetAmount";
        }
        else if (commandID == BBPOSCommandType.ResponseReturnFinalConfirmResult.getValue()) {
            return "ResponseReturnFinalConfirmResult";
        }
        else if (commandID == BBPOSCommandType.ResponseCancelProcess.getValue()) {
            return "ResponseCancelProcess";
        }
        else if (commandID == BBPOSCommandType.ResponseRequestEnableMSRPin.getValue()) {
            return "ResponseRequestEnableMSRPin";
        }
        else if (commandID == BBPOSCommandType.ResponseReturnOnlineProcessResult.getValue()) {
            return "ResponseReturnOnlineProcessResult";
        }
        else if (commandID == BBPOSCommandType.ResponseEnableAccountSelectMode.getValue()) {
            return "ResponseEnableAccountSelectMode";
        }
        else if (commandID == BBPOSCommandType.ResponseDisplayPromptOnDevice.getValue()) {
            return "ResponseDisplayPromptOnDevice";
        }
        else if (commandID == BBPOSCommandType.ResponseEnableAmountEntryMode.getValue()) {
            return "ResponseEnableAmountEntryMode";
        }
        else if (commandID == BBPOSCommandType.ResponseRequestPrintReceipt.getValue()) {
            return "ResponseRequestPrintReceipt";
        }
        else if (commandID == BBPOSCommandType.ResponseReturnReceiptContent.getValue()) {
            return "ResponseReturnReceiptContent";
        }
        else if (commandID == BBPOSCommandType.CommandRequestDisplayClear.getValue()) {
            return "RequestDisplayClear";
        }
        else if (commandID == BBPOSCommandType.CommandRequestDisplayMessage.getValue()) {
            return "RequestDisplayMessage";
        }
        else if (commandID == BBPOSCommandType.CommandReturnCheckCardResult.getValue()) {
            return "ReturnCheckCardResult";
        }
        else if (commandID == BBPOSCommandType.CommandRequestCard.getValue()) {
            return "RequestCard";
        }
        else if (commandID == BBPOSCommandType.CommandRequestDateTime.getValue()) {
            return "RequestDateTime";
        }
        else if (commandID == BBPOSCommandType.CommandRequestAmount.getValue()) {
            return "RequestAmount";
        }
        else if (commandID == BBPOSCommandType.CommandTransactionResult.getValue()) {
            return "TransactionResult";
        }
        else if (commandID == BBPOSCommandType.CommandReturnAmountConfirm.getValue()) {
            return "ReturnAmountConfirm";
        }
        else if (commandID == BBPOSCommandType.CommandReturnAmount.getValue()) {
            return "ReturnAmount";
        }
        else if (commandID == BBPOSCommandType.CommandRequestFinalConfirm.getValue()) {
            return "RequestFinalConfirm";
        }
        else if (commandID == BBPOSCommandType.CommandRequestPin.getValue()) {
            return "RequestPin";
        }
        else if (commandID == BBPOSCommandType.CommandReturnMSRPin.getValue()) {
            return "ReturnMSRPin";
        }
        else if (commandID == BBPOSCommandType.CommandRequestDataToServer.getValue()) {
            return "RequestDataToServer";
        }
        else if (commandID == BBPOSCommandType.CommandReturnSetEMVSetting.getValue()) {
            return "ReturnSetEMVSetting";
        }
        else if (commandID == BBPOSCommandType.CommandReturnEMVReportList.getValue()) {
            return "ReturnEMVReportList";
        }
        else if (commandID == BBPOSCommandType.CommandReturnCAPKey.getValue()) {
            return "ReturnSetCAPKey";
        }
        else if (commandID == BBPOSCommandType.CommandReturnOTACommand.getValue()) {
            return "ReturnOTDCommand";
        }
        else if (commandID == BBPOSCommandType.CommandReturnAccountSelectResult.getValue()) {
            return "ReturningAccountSelectResult";
        }
        else if (commandID == BBPOSCommandType.CommandReturnDisplayPromptResult.getValue()) {
            return "ReturningDisplayPromptResult";
        }
        else if (commandID == BBPOSCommandType.CommandReturnCAPKListResponse.getValue()) {
            return "ReturnCAPKListResponse";
        }
        else if (commandID == BBPOSCommandType.CommandReturnEMVSettingResponse.getValue()) {
            return "ReturnEMVSettingResponse";
        }
        else if (commandID == BBPOSCommandType.CommandRequestReceiptContent.getValue()) {
            return "RequestReceiptContent";
        }
        else if (commandID == BBPOSCommandType.CommandReceiptPrintResult.getValue()) {
            return "ReceiptPrintResult";
        }
        else if (commandID == BBPOSCommandType.CommandEndPrintResult.getValue()) {
            return "EndPrintResult";
        }
        else {
            return "UnknownID";
        }
    }

    /**
     * Formats the date in the default time zone as year, month, day, hour, minute and second. Each
     * two-digit part is then re-encoded as two hex digits, so a minute of 45 becomes "2d" and a
     * month of 9 becomes "09". The result is always 12 characters.
     */
    static String dateToHex(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yy:MM:dd:HH:mm:ss");
        String[] dateParts = dateFormat.format(date).split(":");
        StringBuilder hexDate = new StringBuilder();

        for (String dp : dateParts) {
            int dpByte = Integer.valueOf(dp);
            hexDate.append(String.format("%1$2s", Integer.toHexString(dpByte)).replace(' ', '0'));
        }

        return hexDate.toString();
    }

    /**
     * Builds one combined value per global tag. The first two characters come from the identifier
     * filed under mastercard and the last two from the one filed under maestro, and "00" is used
     * where one is absent. For example, "01" and "02" give "0102", and only a mastercard "01"
     * gives "0100". Only applications that carry ContactlessActionCodeDefault take part, and a
     * later matching application overwrites an earlier one's tags.
     */
    static Hashtable<String, String> getMastercardGlobalTagsPerAid(ArrayList<TerminalConfigurationApplication> applications) {
        Hashtable<String, String> settingsToUpdate = new Hashtable<>();
        HashMap<String, String> mastercard = new HashMap<>();
        HashMap<String, String> maestro = new HashMap<>();

        for (TerminalConfigurationApplication app : applications) {
            if (app.getIdentifier().equalsIgnoreCase("A0000000041010") && app.getTags().containsKey(BBPOSConfigAppTag.ContactlessActionCodeDefault.getValue())) {
                mastercard.putAll(app.getTags());
            }
            else if (app.getIdentifier().equalsIgnoreCase("A0000000043060") && app.getTags().containsKey(BBPOSConfigAppTag.ContactlessActionCodeDefault.getValue())) {
                maestro.putAll(app.getTags());
            }
        }

        for (String tag : validMastercardMaestroGlobalConfigTag) {
            String value = "0000";

            if (mastercard.containsKey(tag)) {
                // This assumes two-character values. A longer value makes the result longer, and
                // the maestro step still replaces only its last two characters.
                value = mastercard.get(tag) + value.substring(2, value.length());
            }

            if (maestro.containsKey(tag)) {
                value = value.substring(0, value.length() - 2) + maestro.get(tag);
            }

            settingsToUpdate.put(tag, value);
        }

        return settingsToUpdate;
    }

    /**
     * Null, empty, all 'F' (either case) or all '9' counts as blank. For example, "FFFF" and "999"
     * are blank, but "0099" is not.
     */
    static boolean isTagValueBlank(String valueString) {
        return (valueString == null || valueString.isEmpty() || valueString.matches("[Ff]+") || valueString.matches("[9]+"));
    }

    /**
     * An empty list is blank. Otherwise the bytes are turned into hex and tested by the string
     * rule.
     */
    static boolean isTagValueBlank(ArrayList<Integer> valueIntegers) {
        if (valueIntegers.isEmpty()) {
            return true;
        }

        String valueAsString = Tlv.bytesToHex(valueIntegers, valueIntegers.size());
        return isTagValueBlank(valueAsString);
    }

    /**
     * Splits on the "[EOL]" marker or on newlines and centres each line in a 16-character cell,
     * joining the cells with no separator. For "HELLO", (16 - 5) / 2 + 5 = 10 gives five spaces in
     * front, then padding to 16 adds six behind. An empty line becomes 16 spaces. A line longer
     * than 16 characters is kept whole and is not cut. split drops trailing empty lines.
     */
    static String replaceLineBreakWithSpaces(String text) {
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\\[EOL]|\\r?\\n");
        for (String line : lines) {
            int prefixAmount = (16 - line.length()) / 2 + line.length();
            String firstRegexLine = String.format("%1$" + prefixAmount + "s", line);
            sb.append(String.format("%1$-16s", firstRegexLine));
        }
        return sb.toString();
    }

    /**
     * Returns the total packet size that the header declares, using the same formula as
     * checkReadMessageComplete, or -1 when the header is not yet complete.
     */
    static int getMessageLength(ArrayList<Integer> data) {
        int size = data.size();

        if (size < 5) {
            return -1;
        }

        int m1 = data.get(2);
        int m2 = data.get(3);
        int length = (m1 << 8) + m2;

        return length + 5;
    }

    @SuppressWarnings("UseBulkOperation")
    static boolean isConfigValid(TerminalConfiguration bbposConfig) {
        if (bbposConfig == null) {
            return false;
        }

        Hashtable<String, String> defaults = bbposConfig.defaultTerminalSettings;

        if (!defaults.containsKey(BBPOSTag.TerminalCapabilities.getValue().toLowerCase(Locale.US))) {
            return false;
        }

        if (!defaults.containsKey(BBPOSConfigAppTag.TerminalFloorLimit.getValue().toLowerCase(Locale.US))) {
            return false;
        }

        for (Config configType : bbposConfig.configurations) {
            for (TerminalConfigurationApplication app : configType.getApplications()) {
                HashMap<String, String> tags = app.getTags();

                if (configType.getInterfaceType() == InterfaceType.ContactEMV) {
                    if (!tags.containsKey(BBPOSConfigAppTag.TACDefault.getValue())) {
                        return false;
                    }

                    if (!tags.containsKey(BBPOSConfigAppTag.TACDenial.getValue())) {
                        return false;
                    }

                    if (!tags.containsKey(BBPOSConfigAppTag.TACOnline.getValue())) {
                        return false;
                    }
                }

                else if (configType.getInterfaceType() == InterfaceType.ContactlessEMV) {

                    boolean isContactlessApp = app.getIdentifier().toUpperCase().contains(CardSchemeID.MasterCard.getRid()) || app.getIdentifier().toUpperCase().contains(CardSchemeID.Maestro.getRid()) || app.getIdentifier().toUpperCase().contains(CardSchemeID.Amex.getRid());
                    if (isContactlessApp) {
                        if (!tags.containsKey(BBPOSConfigAppTag.ContactlessActionCodeDefault.getValue())) {
                            return false;
                        }

                        if (!tags.containsKey(BBPOSConfigAppTag.ContactlessActionCodeDenial.getValue())) {
                            return false;
                        }

                        if (!tags.containsKey(BBPOSConfigAppTag.ContactlessActionCodeOnline.getValue())) {
                            return false;
                        }
                    }

                    if (!tags.containsKey(BBPOSConfigAppTag.ContactlessFloorLimit.getValue())) {
                        return false;
                    }

                    if (!tags.containsKey(BBPOSConfigAppTag.ContactlessTXNLimit.getValue())) {
                        return false;
                    }

                    if (!tags.containsKey(BBPOSConfigAppTag.ContactlessCVMRequiredLimit.getValue())) {
                        return false;
                    }
                }

                // Terminal capabilities may appear only in the defaults. The key is checked here
                // in its stored case, while the defaults check above lowercases it.
                if (tags.containsKey(BBPOSTag.TerminalCapabilities.getValue())) {
                    return false;
                }

                for (String tag : tags.keySet()) {
                    String value = tags.get(tag);
                    // A null tag value would throw here instead of failing the check.
                    if (value.length() % 2 != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Keeps each application whose identifier maps to a card scheme found in the merchant card
     * account for the current currency. Identifiers that map to no scheme are dropped. An
     * application is appended once for every matching scheme, so it appears more than once if
     * several schemes match.
     */
    static ArrayList<TerminalConfigurationApplication> getSupportedApplications(ArrayList<TerminalConfigurationApplication> tmsApplications, ChipDnaMobileProperties properties) {
        ArrayList<MerchantCardScheme> merchantCardSchemes = properties.getMerchantAccounts().findMerchantAccountByPaymentMethod(PaymentMethod.Card, properties.getCurrency()).merchantCardSchemes;
        ArrayList<TerminalConfigurationApplication> supportedApplications = new ArrayList<>();

        for (TerminalConfigurationApplication application : tmsApplications) {
            for (MerchantCardScheme merchantCardScheme : merchantCardSchemes) {
                CardSchemeID cardSchemeID = CardSchemeID.cardSchemeIdForAid(application.getIdentifier().toUpperCase());
                if (cardSchemeID != null) {
                    boolean isSupported = cardSchemeID.isEqualToCardScheme(merchantCardScheme.getCardSchemeId());
                    if (isSupported) {
                        supportedApplications.add(application);
                    }
                }
            }
        }

        return supportedApplications;
    }

    /**
     * Folds entries that share an identifier (ignoring case) into one. The first later entry with
     * that identifier is removed from the input list, and if it is not equal its tags are first
     * added to the earlier entry. Only one later match is folded in per entry, so three entries
     * with one identifier leave two. Both the input list and the kept application objects are
     * changed.
     */
    static ArrayList<TerminalConfigurationApplication> mergeContactAndContactlessApplications(ArrayList<TerminalConfigurationApplication> mixedApplications) {
        ArrayList<TerminalConfigurationApplication> applications = new ArrayList<>();
        for (int i = 0; i < mixedApplications.size(); i++) {
            TerminalConfigurationApplication application1 = mixedApplications.get(i);
            for (int j = i + 1; j < mixedApplications.size(); j++) {
                TerminalConfigurationApplication application2 = mixedApplications.get(j);
                if (application1.getIdentifier().equalsIgnoreCase(application2.getIdentifier())) {
                    if (application1.equals(application2)) {
                        mixedApplications.remove(j);
                    }
                    else {
                        for (Map.Entry<String, String> appTag : application2.getTags().entrySet()) {
                            application1.addTag(appTag.getKey(), appTag.getValue());
                        }
                        mixedApplications.remove(j);
                    }
                    break;
                }
            }

            // Removes the Mastercard and Maestro global tags from those two identifiers, because
            // getMastercardGlobalTagsPerAid gathers the same tags into combined values. The
            // objects are changed in place, so that method must read the tags before this runs if
            // it is to find them.
            for (String tag : validMastercardMaestroGlobalConfigTag) {
                if (application1.getIdentifier().equalsIgnoreCase("A0000000041010") || application1.getIdentifier().equalsIgnoreCase("A0000000043060")) {
                    application1.getTags().remove(tag);
                }
            }

            applications.add(application1);
        }

        return applications;
    }

    /**
     * Fails if any "de" tag has a nonzero first value byte, and passes when no such tag exists. An
     * empty "de" value makes get(0) throw.
     */
    static boolean isCommandSuccessful(ArrayList<TlvDataObject> tagList) {
        for (TlvDataObject tag : tagList) {
            if (tag.getTag().equals("de")) {
                if (tag.getValue().get(0) != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Finds the command type whose value equals header + 0x8001 by scanning every type, so a
     * header of 0x1000 looks for 0x9001. Returns null when nothing matches.
     */
    static BBPOSCommandType getUnsolicitedResponseACK(int header) {
        for (BBPOSCommandType commandType : BBPOSCommandType.values()) {
            if (commandType.getValue() == (header + 0x8001)) {
                return commandType;
            }
        }
        return null;
    }

    /**
     * Prefers the service code from magnetic-stripe data and uses ICC tag 5F30 only when that
     * gives null. Both sources may be null.
     */
    static String getServiceCode(ArrayList<ICCTag> iccTagList, Hashtable<BBPOSCardData, ArrayList<Integer>> magStripeData) {
        String serviceCode = parseServiceCodeFromMagResponse(magStripeData);
        if (serviceCode == null) {
            serviceCode = getServiceCodeFromIccTags(iccTagList);
        }

        return serviceCode;
    }

    /**
     * The first two bytes become four hex digits, and the first three are kept. For example,
     * [0x20, 0x10] gives "2010", which becomes "201". Fewer than two bytes return null.
     */
    private static String parseServiceCodeFromMagResponse(Hashtable<BBPOSCardData, ArrayList<Integer>> magStripeData) {
        if (magStripeData != null && magStripeData.containsKey(BBPOSCardData.ServiceCode)) {
            ArrayList<Integer> serviceCodeData = magStripeData.get(BBPOSCardData.ServiceCode);
            if (serviceCodeData != null && serviceCodeData.size() > 1) {
                StringBuffer hexString = new StringBuffer();
                hexString.append(String.format("%02x%02x", serviceCodeData.get(0), serviceCodeData.get(1)));
                return hexString.toString().substring(0, 3);
            }
        }

        return null;
    }

    /**
     * The ID must match "0x5f30" ignoring case. If several tags match, the last one wins, and a
     * null or empty list gives null.
     */
    private static String getServiceCodeFromIccTags(ArrayList<ICCTag> iccTagList) {
        String serviceCode = null;

        if (iccTagList != null && !iccTagList.isEmpty()) {
            for (ICCTag iccTag : iccTagList) {
                if (iccTag.getID().equalsIgnoreCase("0x5f30")) {
                    serviceCode = iccTag.getValue();
                }
            }
        }

        return serviceCode;
    }

    /**
     * The last tag whose ID matches "0xc4" wins, and null is returned when none matches. Unlike
     * the service-code lookup, the list itself must not be null.
     */
    static String getMaskedPanFromIccTags(ArrayList<ICCTag> iccTags) {
        String maskedPan = null;

        for (ICCTag iccTag : iccTags) {
            if (iccTag.getID().equalsIgnoreCase("0xc4")) {
                maskedPan = iccTag.getValue();
            }
        }

        return maskedPan;
    }

    /**
     * Joins tag names, not values, leaving out AppIndex. The order follows HashMap iteration,
     * which no one controls here.
     */
    static String getApplicationTagsAsString(HashMap<String, String> tags) {
        StringBuilder tagsString = new StringBuilder();

        for (String tag : tags.keySet()) {
            if (!tag.equalsIgnoreCase(BBPOSTag.AppIndex.getValue())) {
                tagsString.append(tag);
            }
        }

        return tagsString.toString();
    }

    @SuppressWarnings("UseBulkOperation")
    static void validateFeks(HashMap<String, String> feks) throws ConfigurationException {
        if (feks == null) {
            throw new ConfigurationException(ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
        }

        if (feks.size() != 4) {
            throw new ConfigurationException(ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
        }

        if (feks.get("SessionKeyEncrypted01") == null || feks.get("SessionKey01") == null) {
            throw new ConfigurationException(ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
        }

        if (feks.get("SessionKeyEncrypted02") == null || feks.get("SessionKey02") == null) {
            throw new ConfigurationException(ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
        }

        Set<String> keys = feks.keySet();
        for (String key : keys) {
            String value = feks.get(key);
            if (value.length() < 48 || !Tlv.validateHexString(value)) {
                throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateSessionKeyInvalid);
            }
        }
    }

    /**
     * The two command id bytes of a reader packet, which follow its four header bytes (the
     * status byte at index 6 comes after them).
     */
    static ArrayList<Integer> getCommandType(ArrayList<Integer> packet) {
        return new ArrayList<>(packet.subList(4, 6));
    }

    /**
     * True when a check card result reports a card inserted, swiped or tapped (tag df50).
     */
    static boolean hasCardData(ArrayList<TlvDataObject> tagList) {
        Object status = BBPOSResponses.processCheckCardResult(tagList).get(BBPOSCardData.CardStatus.getValue());
        return status == BBPOSConsts.BBPOSCardStatus.INSERTED_CARD
                || status == BBPOSConsts.BBPOSCardStatus.SWIPED_CARD
                || status == BBPOSConsts.BBPOSCardStatus.TAPPED_CARD;
    }

    /**
     * True for the blank AID that requestAIDRemoval writes into a slot: such a slot holds no
     * application of its own and may be given to a new one.
     */
    static boolean isSharedApplication(String aid) {
        return aid != null && aid.matches("(?i)f{16}");
    }

    /**
     * Reads the TLV objects of a hex string.
     */
    static ArrayList<TlvDataObject> toTlvEntries(String hex) {
        byte[] data = Tlv.hexToBytes(hex);
        return Tlv.extractTlvDataObjectsWithByteArray(data, 0, data.length);
    }
}
