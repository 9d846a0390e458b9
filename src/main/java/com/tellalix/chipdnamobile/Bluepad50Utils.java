/*
 * Helpers for talking to a Bluepad 50 pinpad. The helpers frame and check the binary messages
 * exchanged with the device, lay out text for its display and choose the prompt to show at the
 * start and end of a transaction. They also turn device status and error bytes into the library's
 * update and error enums, and turn the device's get-information tag tables into readable text and
 * into lists of files whose versions differ from those in the properties. Messages are held either
 * as byte arrays or as lists of Integer values, one per byte, so most helpers cast each element
 * down to its low 8 bits. All members are stateless statics.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import timber.log.Timber;

/**
 * Utility methods for the Bluepad 50 payment device class
 */
class Bluepad50Utils {
    private static final boolean LOG_PINPAD_MESSAGE = false;

    /**
     * Calculates the CRC for a message.
     *
     * @param message the message bytes
     * @return the 16 bit CRC of the message
     */
    static int getMessageCrc(byte[] message) {
        // The CRC is computed one bit at a time, most significant bit first, starting from zero
        // with no final XOR. Each input bit is XORed with bit 15 of the running value to decide
        // whether the polynomial is applied after the shift. Example: for the single byte 0x01 the
        // first seven bits are 0 and leave crc at 0; the last bit is 1, so crc becomes 0x1021,
        // which is returned.
        int crc = 0x0000;          // initial value
        int polynomial = 0x1021;   // poly value
        for (byte b : message) {
            for (int i = 0; i < 8; i++) {
                // The shift sign-extends negative bytes, but masking with 1 keeps only the wanted
                // bit, so bytes 0x80 to 0xFF are read correctly.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // The value is not masked after each shift. Bits above 15 never feed back, because
                // only bit 15 is ever tested. Masking once at the end therefore gives the same
                // result, and any int overflow after long inputs is harmless.
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }
        // This mask drops the high bits that the unmasked shifts above have piled up, leaving the
        // 16-bit CRC.
        crc &= 0xffff;
        return crc;
    }

    /**
     * This does the same CRC as the byte-array overload, over only the first length elements of a
     * list of byte values. checkMessageAndGetLength uses it to cover a frame's header and payload.
     * Its result must stay identical to the other overload, or frames built with one and checked
     * with the other will be rejected.
     */
    static int getMessageCRC(ArrayList<Integer> data, int length) {
        int crc = 0x0000;          // initial value
        int polynomial = 0x1021;   // poly value

        for (int j = 0; j < length; j++) {
            // The double cast unboxes the Integer and keeps only its low 8 bits. A stored value
            // such as 0x1AB is treated as 0xAB.
            byte b = (byte) (int) data.get(j);
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }
        crc &= 0xffff;
        return crc;
    }

    /**
     * Converts an array to a string
     *
     * @param data the data to convert
     * @return String of data
     */
    static String convertToString(ArrayList<Integer> data) {
        // Each element is narrowed to its low 8 bits, and the bytes are decoded with the platform
        // default charset, so the text depends on the runtime encoding.
        byte[] bytes = new byte[data.size()];
        int index = 0;
        for (Integer i : data) {
            bytes[index++] = i.byteValue();
        }
        return new String(bytes);
    }

    /**
     * This builds a debug dump such as "[c1: 010203]" per key, with no separator between entries.
     * The order follows the Hashtable's key-set iteration, which is not sorted.
     */
    static String convertToString(Hashtable<String, ArrayList<Integer>> hashtable) {
        StringBuffer hexString = new StringBuffer();
        Set<String> keys = hashtable.keySet();
        for (String key : keys) {
            hexString.append("[");
            hexString.append(key + ": ");
            for (Integer i : hashtable.get(key)) {
                // %02x pads to at least two lowercase hex digits. Values above 0xFF or below zero
                // print with more digits, so each element is not always exactly two characters.
                hexString.append(String.format("%02x", i));
            }
            hexString.append("]");
        }
        return hexString.toString();
    }

    /**
     * Organises the display strings to make the message centre aligned
     * on the pinpad display.
     *
     * @param text the text to display
     * @return the centre aligned text to display
     */
    static String[] centreAlignDisplayText(String text) {
        // This wraps text into at most 4 lines of at most 21 characters. Words are kept whole
        // where they fit, and words longer than 21 characters are cut into 21-character pieces.
        // Text beyond the fourth line is dropped. No spaces are added for horizontal placement;
        // the only layout step is the optional blank first line at the end.
        ArrayList<String> displayStrings = new ArrayList<>();
        StringBuilder lineText = new StringBuilder();
        int numberLines = 0;
        // Runs of spaces produce empty strings from split. These have length 0, so the while loop
        // skips them and no extra spaces appear. An empty input therefore yields no text lines.
        String subStrings[] = text.split(" ");
        for (String subString : subStrings) {
            StringBuilder word = new StringBuilder(subString);
            while (word.length() > 0 && numberLines < 4) {
                // The check counts the joining space, so a word fits only if line + 1 + word is at
                // most 21. When it does not fit, the current line is flushed and the word is
                // retried on a fresh line in the same loop pass.
                if (lineText.length() > 0) {
                    if ((1 + word.length() + lineText.length()) <= 21) {
                        lineText.append(" ");
                        lineText.append(word);
                        break;
                    } else {
                        // Flushing can bring numberLines to 4 here. The code below still appends
                        // to the new line, but that partial line is later discarded because the
                        // final add requires fewer than 4 lines.
                        displayStrings.add(lineText.toString());
                        numberLines++;
                        lineText = new StringBuilder();
                    }
                }
                // Only an over-long word reaches this with a non-empty remainder. The first 21
                // characters fill a line on their own, and the next loop pass flushes that line
                // before placing the rest.
                if (word.length() > 21) {
                    String startWord = word.substring(0, 21);
                    lineText.append(startWord);
                    word.delete(0, 21);
                } else {
                    lineText.append(word);
                    break;
                }
            }
            // Once four lines are full, the remaining words are ignored.
            if (numberLines == 4) {
                break;
            }
        }

        // The line still being built is kept only if there is room for it. This also skips an
        // empty buffer, so blank input adds nothing here.
        if (numberLines < 4 && lineText.length() > 0) {
            displayStrings.add(lineText.toString());
        }

        // With two or fewer text lines, one empty line is inserted at the top, shifting the text
        // down. Example: "Please insert card" (18 chars) gives one line, and the result is ["",
        // "Please insert card"]. Empty input gives [""], and three or four lines are returned
        // unchanged.
        if ((4 - displayStrings.size()) >= 2) {
            displayStrings.add(0, "");
        }

        return displayStrings.toArray(new String[displayStrings.size()]);
    }

    /**
     * Checks that a message is correctly formatted and uncorrupted.
     * Also returns the length of the next message in the data.
     *
     * @param data Data received from pinpad
     * @return Length of message, -1 on failure.
     */
    static int checkMessageAndGetLength(ArrayList<Integer> data) {
        // The expected frame is: byte 0 = 0x01, byte 1 = 0x00 or 0x80, bytes 2 and 3 are not
        // checked, bytes 4 and 5 are a big-endian payload length, then the payload, then a 2-byte
        // big-endian CRC. The list may hold more than one frame, and only the first is checked.
        int size = data.size();

        // Eight bytes is the size of an empty-payload frame: six header bytes plus two CRC bytes.
        // Anything shorter cannot be complete.
        if (size < 8) {
            return -1;
        }

        if (data.get(0) != 0x01) {
            return -1;
        }

        if ((data.get(1) != 0x00) && (data.get(1) != 0x80)) {
            return -1;
        }

        // The length is read big-endian. Example: bytes 0x00 and 0x03 give a 3-byte payload at
        // indices 6 to 8, with the CRC at 9 and 10.
        int length1 = data.get(4);
        int length2 = data.get(5);
        int length = (length1 << 8) + length2;
        // -1 here means the frame is not yet fully received (or is malformed). Extra trailing data
        // beyond length + 8 is allowed, so several frames can be split off one at a time.
        if (size < length + 8) {
            return -1;
        }

        int messageCRC1 = data.get(6 + length);
        int messageCRC2 = data.get(7 + length);

        // The CRC covers the whole header and payload, from index 0 up to length + 5, and excludes
        // the CRC bytes themselves.
        int calculatedCRC = getMessageCRC(data, (length + 6));
        byte calculatedCRC1 = (byte) ((calculatedCRC >> 8) & 0xff);
        byte calculatedCRC2 = (byte) (calculatedCRC & 0xff);

        // Both sides are cast to byte so a stored value such as 0xAB (171) compares equal to the
        // CRC's signed byte form (-85).
        if (((byte) messageCRC1 != calculatedCRC1) || ((byte) messageCRC2 != calculatedCRC2)) {
            return -1;
        }

        // The result is the total frame size, header and CRC included (11 in the 3-byte example).
        // A caller can remove that many elements to reach the next frame.
        return (length + 8);
    }

    /**
     * Calculates the card scheme string for an approval.
     *
     * @param authResponse authresponse to check for card scheme
     * @param maskedPan    masked pan that can be reused to check card scheme
     * @return the card scheme string in human readable form
     */
    static String getCardSchemeString(AuthResponse authResponse, String maskedPan) {
        // The scheme from the auth response wins. The masked PAN is consulted only when there is
        // no response or the response carries no scheme.
        String cardScheme = null;
        if (authResponse != null) {
            cardScheme = authResponse.getCardScheme();
        }

        if (cardScheme == null) {
            cardScheme = TransactionUtils.getCardSchemeFromMaskedPAN(maskedPan);
        }

        return cardScheme;
    }

    /**
     * Gets the card scheme code for an approval.
     *
     * @param authResponse authresponse as gathered by the auth response
     * @return the card scheme code if it exists
     */
    static String getCardSchemeCode(AuthResponse authResponse) {
        String cardScheme = null;
        if (authResponse != null) {
            cardScheme = authResponse.getCardScheme();
        }
        return cardScheme;
    }

    /**
     * Gets the auth code for an approval.
     *
     * @param authResponse authresponse as gathered by the auth response
     * @return the auth code if it exists
     */
    static String getAuthCode(AuthResponse authResponse) {
        String authCode = null;
        if (authResponse != null) {
            authCode = authResponse.getAuthCode();
        }
        return authCode;
    }

    /**
     * Gets the approval amount for an approval.
     *
     * @param authResponse authresponse as gathered by the auth response
     * @return the approval amount if it exists
     */
    static String getApprovalAmount(AuthResponse authResponse) {
        String amountApproved = null;
        if (authResponse != null) {
            amountApproved = authResponse.getAmountApproved();
        }
        return amountApproved;
    }

    /**
     * Converts the response for a get information command into a String.
     *
     * @param pinPadInformation the information gathered by the pin pad
     * @return the info in readable format
     */
    static String convertGetInformationToString(Hashtable<String, ArrayList<Integer>> pinPadInformation) {
        // Each entry becomes "\n    [label: value]". Entries follow the Hashtable's enumeration
        // order, which is not sorted.
        StringBuffer informationString = new StringBuffer();
        Enumeration<String> keys = pinPadInformation.keys();
        while (keys.hasMoreElements()) {
            String tag = keys.nextElement();
            ArrayList<Integer> value = pinPadInformation.get(tag);

            String readableTag = tag;
            // This fallback is used for any tag not matched below and for cb. It prints the list's
            // own form, such as "[1, 2, 3]".
            String readableValue = value.toString();
            if (tag.equalsIgnoreCase("c1")) {
                readableTag = "Firmware Version";
                // Version tags print their bytes as dotted decimals; for example, [1, 4, 0] gives
                // "1.4.0". An empty value throws, as noted in getFileVersion.
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c2")) {
                readableTag = "Payment Application Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c3")) {
                readableTag = "Terminal Configuration Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c4")) {
                readableTag = "Application Configuration Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c5")) {
                readableTag = "CAPK Configuration Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c6")) {
                readableTag = "Tag Lists Configuration Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c7")) {
                readableTag = "Prompts Configuration Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("cf")) {
                readableTag = "Logo Version";
                readableValue = getFileVersion(value);
            } else if (tag.equalsIgnoreCase("c8")) {
                readableTag = "Terminal/Application Name";
                // Each byte is taken as one character code, so [0x41, 0x42] prints "AB".
                readableValue = getReadableValueForChar(value);
            } else if (tag.equalsIgnoreCase("c9")) {
                readableTag = "Terminal Serial Number";
                // The bytes are read as one big-endian number and printed in decimal; for example,
                // a battery value [0x55] prints "85".
                readableValue = getReadableValueForString(value);
            } else if (tag.equalsIgnoreCase("ca")) {
                readableTag = "Battery Capacity (in %)";
                readableValue = getReadableValueForString(value);
            } else if (tag.equalsIgnoreCase("cb")) {
                readableTag = "KEK KCV";
                //TODO: How to get this as int/hex/string?
            } else if (tag.equalsIgnoreCase("cc")) {
                readableTag = "LanguageCode";
                readableValue = getReadableValueForChar(value);
            } else if (tag.equalsIgnoreCase("cd")) {
                readableTag = "CPU Serial Number";
                // The CPU serial number is rendered in hex by TransactionUtils rather than as a
                // number or text.
                readableValue = TransactionUtils.convertDecimalArrayListToHex(value);
                //TODO: How to get this as anything other than hex?
            } else if (tag.equalsIgnoreCase("ce")) {
                readableTag = "Environment";
                // Only the first byte is checked: 0x01 means Live and anything else means Test. An
                // empty value for ce throws IndexOutOfBoundsException.
                if (value.get(0) == 0x01)
                    readableValue = "Live";
                else
                    readableValue = "Test";
            }
            informationString.append("\n    [" + readableTag + ": " + readableValue + "]");
        }
        return informationString.toString();
    }

    /**
     * Extracts the CPU serial number.
     *
     * @param pinPadInformation the information to convert
     * @return the cpu serial number string
     */
    static String getCpuSerialNumber(Hashtable<String, ArrayList<Integer>> pinPadInformation) {
        // There is no check that cd is present. A missing tag passes null to
        // convertDecimalArrayListToHex.
        ArrayList<Integer> value = pinPadInformation.get("cd");
        String readableValue = TransactionUtils.convertDecimalArrayListToHex(value);
        return (readableValue);
    }

    /**
     * Gets the terminal serial number.
     *
     * @param pinPadInformation information to parse
     * @return terminal serial number as a string
     */
    static String getTerminalSerialNumber(Hashtable<String, ArrayList<Integer>> pinPadInformation) {
        // If c9 is missing, value is null, and the for-each in getReadableValueForString throws
        // NullPointerException.
        ArrayList<Integer> value = pinPadInformation.get("c9");
        String readableValue = getReadableValueForString(value);
        return (readableValue);
    }

    /**
     * Converts an arraylist of info to a readable string of integers.
     *
     * @param value the data to convert
     * @return the data as named in a human readable form
     */
    static String getReadableValueForString(ArrayList<Integer> value) {
        // Example: [0x01, 0x02] becomes "0102" and then the decimal text "258".
        StringBuilder hexValue = new StringBuilder();
        for (Integer intValue : value) {
            hexValue.append(String.format("%02x", intValue));
        }
        StringBuilder readableValue = new StringBuilder();
        // Integer.parseInt accepts at most the value of Integer.MAX_VALUE. More than four bytes,
        // or four bytes starting at 0x80 or above, throw NumberFormatException. An empty list
        // gives "" and also throws.
        readableValue.append(Integer.parseInt(hexValue.toString(), 16));
        return readableValue.toString();
    }

    /**
     * Converts an arraylist of data to a readable string of characters.
     *
     * @param value the integeres to convert to character
     * @return the integers as a string
     */
    static String getReadableValueForChar(ArrayList<Integer> value) {
        StringBuilder readableValue = new StringBuilder();
        for (Integer character : value) {
            // Each value is used directly as a UTF-16 code unit. There is no charset decoding, so
            // 0 to 255 map to the matching Latin-1 characters.
            readableValue.append((char) character.intValue());
        }
        return readableValue.toString();
    }

    /**
     * Gets the file version from a set of integers.
     *
     * @param data the arraylist of integers.
     * @return the file version in string format.
     */
    static String getFileVersion(ArrayList<Integer> data) {
        // Each value is written in decimal followed by a dot, and the last dot is then cut off.
        // Example: [2, 10, 5] gives "2.10.5".
        StringBuilder version = new StringBuilder();
        for (Integer i : data) {
            version.append(i);
            version.append(".");
        }
        // For an empty list the length is 0, so substring(0, -1) throws
        // StringIndexOutOfBoundsException. A null list throws NullPointerException in the loop
        // above.
        return version.substring(0, version.length() - 1);
    }

    /**
     * Converts integer values to strings.
     *
     * @param tlvData the tlv data to convert.
     * @return the values of the tlvs as a hashmap of strings.
     */
    static HashMap<String, String> convertValuesToStrings(ArrayList<Tlv.TlvDataObject> tlvData) {
        // Value bytes are truncated to 8 bits and decoded with the default charset. If two objects
        // share a tag, the later one in the list replaces the earlier.
        HashMap<String, String> hashMap = new HashMap<>();
        for (Tlv.TlvDataObject item : tlvData) {
            byte[] bytes = new byte[item.getValue().size()];
            for (int i = 0; i < item.getValue().size(); i++) {
                bytes[i] = item.getValue().get(i).byteValue();
            }
            String value = new String(bytes);
            hashMap.put(item.getTag(), value);
        }
        return hashMap;
    }

    /**
     * Gets the correct display text for a completed transaction.
     *
     * @param transactionApproved whether or not the transaction was approved
     * @param cardInserted        whether or not a card was inserted
     * @param prompts             the prompt text file
     * @param authResponse        the auth response
     * @param offlineSpendingAmount     the offline spending amount
     * @param currency            the currency to display
     *
     * @return the correct command to display a tx update.
     */
    static Bluepad50Operation getDisplayTextCommandForCompleteTransaction(boolean transactionApproved, boolean cardInserted, PinPadPrompts prompts, AuthResponse authResponse, String offlineSpendingAmount, Currency currency) {
        // The extensions map is passed to the prompt lookup with the key. It carries
        // "offlineamount" whenever an offline spending amount was given, and "amount" on a partial
        // approval.
        String key = null;
        HashMap<String, String> extensions = new HashMap<>();
        if (offlineSpendingAmount != null) {
            extensions.put("offlineamount", offlineSpendingAmount);
        }
        // Partial approval is checked first and only on approved transactions. Within each branch
        // the four keys come from the two flags, card inserted and offline amount present. A
        // declined transaction ignores cardInserted.
        if (transactionApproved) {
            // Check the online result
            if (authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
                // The approved amount is prefixed with the currency's character code and converted
                // to major units using the currency exponent. currency is dereferenced only on
                // this path, so it may be null for other outcomes.
                String amountApproved = currency.getCharCode() + TransactionUtils.getTotalAmountMajor(authResponse.getAmountApproved(), currency.getExponent(), 0L);
                extensions.put("amount", amountApproved);
                if (cardInserted && offlineSpendingAmount != null) {
                    key = "PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT";
                } else if (cardInserted) {
                    key = "PARTIAL_APPROVAL_AMOUNT_CARD";
                } else if (offlineSpendingAmount != null) {
                    key = "PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT";
                } else {
                    key = "PARTIAL_APPROVAL_AMOUNT";
                }
            } else if (cardInserted && offlineSpendingAmount != null) {
                key = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT";
            } else if (cardInserted) {
                key = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD";
            } else if (offlineSpendingAmount != null) {
                key = "TRANSACTION_APPROVED_SPENDING_AMOUNT";
            } else {
                key = "TRANSACTION_APPROVED";
            }
        } else if (offlineSpendingAmount != null) {
            key = "TRANSACTION_DECLINED_SPENDING_AMOUNT";
        } else {
            key = "TRANSACTION_DECLINED";
        }
        // prompts must be non-null. Every branch above sets key, so a lookup is always made.
        return Bluepad50Commands.getDisplayTextCommand(prompts.get(key, extensions), prompts.getCodeTable(key));
    }

    /**
     * Gets the process update object for an update with a particularly mapped terminal status.
     *
     * @param terminalStatusEntry the int array with the status to process
     *
     * @return the process update that corresponds to the terminal status
     */
    static TransactionUpdate getProcessUpdate(ArrayList<Integer> terminalStatusEntry) {
        // Only the first element is read, and an empty list throws IndexOutOfBoundsException.
        // Statuses 0 to 4 map to transaction updates, while 5, 6, 7 and unknown values are only
        // logged and give null, so callers must handle a null update.
        Integer terminalStatus = terminalStatusEntry.get(0);
        switch (terminalStatus) {
            case 0: {
                Timber.i("Application Selection Started");
                return TransactionUpdate.ApplicationSelectionStarted;
            }
            case 1: {
                Timber.i("PIN Entry Started");
                return TransactionUpdate.PinEntryStarted;
            }
            case 2: {
                Timber.i("PIN Entry Incorrect");
                return TransactionUpdate.PinEntryIncorrect;
            }
            case 3: {
                Timber.i("Last PIN Try");
                return TransactionUpdate.LastPinEntry;
            }
            case 4: {
                Timber.i("PIN Entry Completed");
                return TransactionUpdate.PinEntryCompleted;
            }
            case 5: {
                Timber.i("Terminal Turning Off");
                break;
            }
            case 6: {
                Timber.i("Terminal Restarting");
                break;
            }
            case 7: {
                Timber.i("Online PIN Entered");
                break;
            }
            default: {
                Timber.i("Default: unmapped terminal status");
            }
        }
        return null;
    }

    /**
     * Extracts the template value from a file identifier.
     *
     * @param identifier the file identifier to process
     *
     * @return the template string which must be a single byte
     */
    static byte templateForFileIdentifier(String identifier) {
        // The identifier is expected in the form "identifier,template". With no comma the template
        // defaults to 0x00.
        String[] versionData = identifier.split(",");
        if (versionData.length > 1) {
            // Only the first byte that Tlv.hexToBytes returns for the text after the first comma
            // is used. Anything after a second comma is ignored.
            return Tlv.hexToBytes(versionData[1])[0];
        } else {
            return 0x00;
        }
    }

    /**
     * Processes a get information update software response to work out what files to send to the pinpad.
     *
     * @param items      the items received from the pinpad
     * @param properties the properties to compare against
     *
     * @return the list of file paths to send
     */
    static ArrayList<String> processGetInformationUpdateSoftware(Hashtable<String, ArrayList<Integer>> items, ChipDnaMobileProperties properties) {
        // Property keys take the form "identifier,...". They are split to pair each identifier
        // with its expected version and with its full key. Each identifier's version reported by
        // the pinpad is then compared, and the full key of every mismatch is returned.
        ArrayList<String> filesToUpdate = new ArrayList<>();
        HashMap<String, String> softwareFileVersions = properties.getFileNameVersions(ChipDnaMobileProperties.FileCategory.Software);
        HashMap<String, String> identifierVersionMap = getIdentifierVersionMap(softwareFileVersions);
        HashMap<String, String> identifierFilenameMap = getIdentifierFilenameMap(softwareFileVersions.keySet());
        for (String identifier : identifierVersionMap.keySet()) {
            // Every identifier named in the properties must be present in items with a non-empty
            // value, or getFileVersion throws.
            String pinPadVersion = getFileVersion(items.get(identifier));
            // The comparison is on the dotted decimal text, ignoring case. Example: expected
            // "1.2.3" and pinpad bytes [1, 2, 4] differ, so that file is listed. Differently
            // padded forms such as "1.02.3" also count as different.
            if (!pinPadVersion.equalsIgnoreCase(identifierVersionMap.get(identifier))) {
                // The list holds the full property key, including the text after the comma, not
                // just the identifier.
                filesToUpdate.add(identifierFilenameMap.get(identifier));
            }
        }
        return filesToUpdate;
    }

    /**
     * Processes a get information update config response to work out what files to send to the pinpad.
     *
     * @param items      the items received from the pinpad
     * @param properties the properties to compare against
     *
     * @return the list of file paths to send organised into categories
     */
    static EnumMap<ChipDnaMobileProperties.FileCategory, ArrayList<String>> processGetInformationUpdateConfiguration(Hashtable<String, ArrayList<Integer>> items, ChipDnaMobileProperties properties) {
        // Categories with nothing to update are left out of the map, so an empty map means no
        // configuration files need sending.
        EnumMap<ChipDnaMobileProperties.FileCategory, ArrayList<String>> filesToUpdate = new EnumMap<>(ChipDnaMobileProperties.FileCategory.class);
        HashMap<String, String> softwareFileVersions = properties.getFileNameVersions(ChipDnaMobileProperties.FileCategory.Configuration);
        HashMap<String, String> identifierVersionMap = getIdentifierVersionMap(softwareFileVersions);
        HashMap<String, String> identifierFilenameMap = getIdentifierFilenameMap(softwareFileVersions.keySet());

        // The plain configuration files are always compared.
        ArrayList<String> files = getFilesToUpdate(items, identifierVersionMap, identifierFilenameMap);

        if (!files.isEmpty()) {
            filesToUpdate.put(ChipDnaMobileProperties.FileCategory.Configuration, files);
        }

        // Contactless configuration is compared only when the pinpad reports contactless as
        // enabled, so its files are never offered to a pinpad without it.
        if (contactlessEnabled(items)) {
            softwareFileVersions = properties.getFileNameVersions(ChipDnaMobileProperties.FileCategory.ConfigurationContactless);
            identifierFilenameMap = getIdentifierFilenameMap(softwareFileVersions.keySet());
            identifierVersionMap = getIdentifierVersionMap(softwareFileVersions);

            files = getFilesToUpdate(items, identifierVersionMap, identifierFilenameMap);

            if (!files.isEmpty()) {
                filesToUpdate.put(ChipDnaMobileProperties.FileCategory.ConfigurationContactless, files);
            }
        }

        return filesToUpdate;
    }

    /**
     * Gets the file paths whose version differs from the version on the pinpad.
     *
     * @param items                the items received from the pinpad
     * @param identifierVersionMap the expected versions from the properties
     * @param identifierFilenameMap the file names for each identifier
     *
     * @return the files to update
     */
    private static ArrayList<String> getFilesToUpdate(
            Hashtable<String, ArrayList<Integer>> items,
            HashMap<String, String> identifierVersionMap,
            HashMap<String, String> identifierFilenameMap
    ) {
        // This is the same comparison as processGetInformationUpdateSoftware, with the same
        // precondition that each identifier is present in items.
        ArrayList<String> filesToUpdate = new ArrayList<>();
        for (String identifier : identifierVersionMap.keySet()) {
            String pinPadVersion = getFileVersion(items.get(identifier));
            if (!pinPadVersion.equalsIgnoreCase(identifierVersionMap.get(identifier))) {
                filesToUpdate.add(identifierFilenameMap.get(identifier));
            }
        }
        return filesToUpdate;
    }

    /**
     * Checks whether information received from a pinpad indicates that contactless is enabled.
     *
     * @param items the items received from the pinpad
     * @return true if contactless is enabled
     */
    static boolean contactlessEnabled(Hashtable<String, ArrayList<Integer>> items) {
        // This is true only when tag d2 exists and its first byte is exactly 1. An empty d2 value
        // throws IndexOutOfBoundsException.
        if (items.containsKey("d2")) {
            return (items.get("d2").get(0) == 1);
        } else {
            return false;
        }
    }

    /**
     * Gets a map from the tlv identifier to the version for that identifier.
     *
     * @param fileVersions the file version in a file category
     *
     * @return map from file identifier to file version
     */
    private static HashMap<String, String> getIdentifierVersionMap(HashMap<String, String> fileVersions) {
        // The identifier is the text before the first comma. If two keys share an identifier, the
        // one seen later in the key-set iteration wins. getIdentifierFilenameMap iterates the same
        // unchanged key set, so both maps keep the same key for that identifier.
        HashMap<String, String> identifierVersionMap = new HashMap<>();
        for (String key : fileVersions.keySet()) {
            if (key == null) {
                continue;
            }
            // split drops trailing empty strings, so a key made only of commas gives an empty
            // array and maps under a null identifier.
            String[] versionData = key.split(",");
            String identifier = versionData.length > 0 ? versionData[0] : null;
            identifierVersionMap.put(identifier, fileVersions.get(key));
        }
        return identifierVersionMap;
    }

    /**
     * Gets a map from the tlv identifier to the filename containing that data.
     *
     * @param keySet the set of keys as filenames + metadata, split with comma
     *
     * @return map indicating the file with the appropriate version
     */
    private static HashMap<String, String> getIdentifierFilenameMap(Set<String> keySet) {
        HashMap<String, String> identifierFilenameMap = new HashMap<>();
        for (String key : keySet) {
            if (key == null) {
                continue;
            }
            String[] versionData = key.split(",");
            String identifier = versionData.length > 0 ? versionData[0] : null;
            // Unlike the version map, the value here is the whole key, so callers get back the
            // exact property key for the file.
            identifierFilenameMap.put(identifier, key);
        }
        return identifierFilenameMap;
    }

    /**
     * Gets the Bluepad 50 specific error code for a given error received from the pinpad.
     *
     * @param errorCode the error code received from the pinpad
     *
     * @return the ChipDnaMobileErrorCode that corresponds to the error received
     */
    static AbstractChipDnaMobileErrorCode getResponseError(Integer errorCode) {
        // This never returns null: unknown codes fall to the default branch. A null errorCode
        // throws NullPointerException when the switch unboxes it. Codes for cancel, timeout,
        // button press and card conditions log at info level, while the rest log as warnings.
        AbstractChipDnaMobileErrorCode bluepad50Error = null;
        switch (errorCode) {
            case 0x01: {
                bluepad50Error = PaymentDeviceErrorCode.General;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " General Error");
                break;
            }
            case 0x02: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidCommandOrMode;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Command or Mode");
                break;
            }
            case 0x03: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidParameter;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Parameter Error");
                break;
            }
            case 0x04: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidAddress;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Address Error");
                break;
            }
            case 0x05: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidValue;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Value Error");
                break;
            }
            case 0x06: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidLength;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Length Error");
                break;
            }
            case 0x07: {
                bluepad50Error = PaymentDeviceErrorCode.UnauthorisedCommandOrMode;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Unauthorised Command or Mode");
                break;
            }
            case 0x08: {
                bluepad50Error = PaymentDeviceErrorCode.DataMissing;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Data Missing Error");
                break;
            }
            case 0x09: {
                bluepad50Error = PaymentDeviceErrorCode.TimeOut;
                Timber.i("Error: " + bluepad50Error.getErrorString() + " Time Out Error");
                break;
            }
            case 0x0A: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidKeyID;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Key ID");
                break;
            }
            case 0x0B: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidKeyAttribute;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Key Attribute");
                break;
            }
            case 0x0C: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidDevice;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Device");
                break;
            }
            // Code 0x0D is not mapped, nor is 0x2A further down; both reach the default branch as
            // Unmapped.
            case 0x0E: {
                bluepad50Error = PaymentDeviceErrorCode.PinLimit;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Pin Limit");
                break;
            }
            case 0x0F: {
                bluepad50Error = PaymentDeviceErrorCode.FlashError;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Internal Flash Error");
                break;
            }
            case 0x10: {
                bluepad50Error = PaymentDeviceErrorCode.HardwareError;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Hardware Error");
                break;
            }
            case 0x11: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidChecksum;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid CRC");
                break;
            }
            case 0x12: {
                bluepad50Error = PaymentDeviceErrorCode.ActionCancelled;
                Timber.i("Error: " + bluepad50Error.getErrorString() + " Action Cancelled");
                break;
            }
            case 0x13: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidSignature;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Signature");
                break;
            }
            case 0x14: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidHeader;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Header Data");
                break;
            }
            case 0x15: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidPassword;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Password");
                break;
            }
            case 0x16: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidKeyFormat;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Key Format");
                break;
            }
            case 0x17: {
                bluepad50Error = PaymentDeviceErrorCode.SCRHardwareError;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " SCR Hardware Error");
                break;
            }
            case 0x18: {
                bluepad50Error = PaymentDeviceErrorCode.HALHardwareError;
                Timber.w("Error: " + bluepad50Error.getErrorString()  + " HAL Hardware Error");
                break;
            }
            case 0x19: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidKeyData;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Key Data");
                break;
            }
            case 0x1A: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidPinData;
                Timber.w("Error: "+ bluepad50Error.getErrorString() + " Invalid Pin data in the internal buffer (the length of the PIN data is not between 4 and 12 digits)");
                break;
            }
            case 0x1B: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidReminderData;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " The Reminder data are not provided during the process of import of the EMV ICC or ISSUER Keys");
                break;
            }
            case 0x1C: {
                bluepad50Error = PaymentDeviceErrorCode.InitError;
                Timber.w("Error: " + bluepad50Error.getErrorString()  + " No Init error 1c");
                break;
            }
            case 0x1D: {
                bluepad50Error = PaymentDeviceErrorCode.LimitError;
                Timber.w("Error: " + bluepad50Error.getErrorString()  + " Limit error 1d");
                break;
            }
            case 0x1E: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidCommandSequence;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Invalid Command Sequence");
                break;
            }
            case 0x1F: {
                bluepad50Error = PaymentDeviceErrorCode.ActionNotPermitted;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " The action is not permitted");
                break;
            }
            case 0x20: {
                bluepad50Error = PaymentDeviceErrorCode.TMKNotLoaded;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " TMK is no loaded. The action cannot be executed");
                break;
            }
            case 0x21: {
                bluepad50Error = PaymentDeviceErrorCode.InvalidKEK;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Wrong KEK format");
                break;
            }
            case 0x22: {
                bluepad50Error = PaymentDeviceErrorCode.DuplicatedKey;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Duplicated key");
                break;
            }
            case 0x23: {
                bluepad50Error = PaymentDeviceErrorCode.GeneralKeyboardError;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " General Keyboard Error");
                break;
            }
            case 0x24: {
                bluepad50Error = PaymentDeviceErrorCode.KeyboardNotCalibrated;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " The keyboard is not calibrated (for capacitive keyboard models only)");
                break;
            }
            case 0x25: {
                bluepad50Error = PaymentDeviceErrorCode.KeyboardBugDetected;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Keyboard bug detected");
                break;
            }
            case 0x26: {
                bluepad50Error = PaymentDeviceErrorCode.DeviceBusy;
                Timber.w("Error: " + bluepad50Error.getErrorString()  + " The device is busy, try again");
                break;
            }
            case 0x27: {
                bluepad50Error = PaymentDeviceErrorCode.TamperedModeActive;
                Timber.w("Error: " + bluepad50Error.getErrorString()  + " The device is in a security tampered mode");
                break;
            }
            case 0x28: {
                bluepad50Error = PaymentDeviceErrorCode.EncryptedHeaderError;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Error in encrypted head");
                break;
            }
            case 0x29: {
                bluepad50Error = PaymentDeviceErrorCode.AcceptedButtonPressed;
                Timber.i("Error: " + bluepad50Error.getErrorString() + " The button \"OK\" was pressed");
                break;
            }
            case 0x2B: {
                bluepad50Error = PaymentDeviceErrorCode.PINPadOutOfMemory;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " pinpad out of memeory");
                break;
            }
            // Codes from 0xc0 upward are EMV results. Most map to TransactionErrorCode, but 0xc3
            // and 0xcb to 0xcf map to PaymentDeviceErrorCode values.
            case 0xc0: {
                bluepad50Error = TransactionErrorCode.GeneralEMVError;
                Timber.w("EMV error: " + bluepad50Error.getErrorString() + " General EMV Error");
                break;
            }
            case 0xc1: {
                bluepad50Error = TransactionErrorCode.PinPadUserCancelled;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " Cancel button pressed");
                break;
            }
            case 0xc2: {
                bluepad50Error = TransactionErrorCode.CardBlockedError;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " Card Blocked");
                break;
            }
            case 0xc3: {
                bluepad50Error = PaymentDeviceErrorCode.EMVFallback;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " ICC error, MSR fallback");
                break;
            }
            case 0xc4: {
                bluepad50Error = TransactionErrorCode.NoSmartcardInSlotError;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " No card in slot");
                break;
            }
            case 0xc5: {
                bluepad50Error = TransactionErrorCode.TimeOutError;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " Action timed out");
                break;
            }
            case 0xc6: {
                bluepad50Error = TransactionErrorCode.TransactionAbortedError;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " Transaction Aborted");
                break;
            }
            case 0xc7: {
                bluepad50Error = TransactionErrorCode.ConfigurationError;
                Timber.w("EMV error: " + bluepad50Error.getErrorString() + " Configuration error");
                break;
            }
            case 0xc8: {
                bluepad50Error = TransactionErrorCode.InvalidApplicationError;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " Invalid Application Error");
                break;
            }
            case 0xc9: {
                bluepad50Error = TransactionErrorCode.PINError;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + " PIN error");
                break;
            }
            case 0xca: {
                bluepad50Error = TransactionErrorCode.InvalidDataInCommandError;
                Timber.w("EMV error: " + bluepad50Error.getErrorString() + " Invalid data in command");
                break;
            }
            case 0xcb: {
                bluepad50Error = PaymentDeviceErrorCode.ContactlessTryAnotherCard;
                Timber.i("Error: " + bluepad50Error.getErrorString() + " Contactless try another card");
                break;
            }
            case 0xcc: {
                bluepad50Error = PaymentDeviceErrorCode.ContactlessTryAgain;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + "Contactless try again");
                break;
            }
            case 0xcd: {
                bluepad50Error = PaymentDeviceErrorCode.ContactlessTryAnotherInterface;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + "Contactless try another interface");
                break;
            }
            case 0xce: {
                bluepad50Error = PaymentDeviceErrorCode.ContactlessCardSwipped;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + "Contactless interrupted by card swipped");
                break;
            }
            case 0xcf: {
                bluepad50Error = PaymentDeviceErrorCode.ContactlessCardInserted;
                Timber.i("EMV error: " + bluepad50Error.getErrorString() + "Contactless interrupted by card inserted");
                break;
            }
            default: {
                // The raw code is included in the log so unmapped values can still be identified.
                bluepad50Error = PaymentDeviceErrorCode.Unmapped;
                Timber.w("Error: " + bluepad50Error.getErrorString() + " Unmapped Error Occurred: " + errorCode);
                break;
            }
        }
        return bluepad50Error;
    }

    /**
     * Hook for logging a message from or to the pin pad; pinpad messages are not logged.
     * @param messageData the message data
     * @param fromPINpad  whether or not message is from the pinpad
     */
    static void logMessage(ArrayList<Integer> messageData, boolean fromPINpad) {
    }

    /**
     * This is the byte-array counterpart of the list overload. Its body is likewise empty, so
     * calls have no effect.
     */
    static void logMessage(byte[] messageData, boolean fromPINpad) {
    }

    /**
     * Returns the display text command shown at the start of a transaction.
     * @param pinPadPrompts the pin pad prompt text
     * @param properties the properties for the payment device
     * @param contactless whether or not contactless is enabled
     * @param tryagain whether or not contactless should indicate try again
     * @param contactlessSCAFallforward whether or not contactless is not supported for this card
     * @return the display text command, null if there is nothing to display
     */
    static Bluepad50Operation.Bluepad50Command getDisplayTextForStartTransaction(PinPadPrompts pinPadPrompts, ChipDnaMobileProperties properties, boolean contactless, boolean tryagain, boolean contactlessSCAFallforward) {
        // Precedence: fall-forward forces the insert-card prompt whatever else is set. Next comes
        // contactless with try-again, then contactless alone, then contact-only. tryagain has no
        // effect when contactless is false. Within each group the key depends on whether EMV and
        // magstripe are enabled.
        String key = null;
        if (contactlessSCAFallforward) {
            key = "PLEASE_INSERT_CARD";
        } else if (contactless && tryagain) {
            if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                key = "CNTL_TRY_AGAIN_EMVSWIPE";
            } else if (properties.isEmvEnabled()) {
                key = "CNTL_TRY_AGAIN_EMV";
            } else if (properties.isMagstripeEnabled()) {
                key = "CNTL_TRY_AGAIN_SWIPE";
            } else {
                key = "CTL_TRY_AGAIN";
            }
        } else if (contactless) {
            if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                key = "PLEASE_INSERT_OR_SWIPE_CARD_CNTL";
            } else if (properties.isEmvEnabled()) {
                key = "PLEASE_INSERT_CARD_CNTL";
            } else if (properties.isMagstripeEnabled()) {
                key = "PLEASE_SWIPE_CARD_CNTL";
            } else {
                key = "CONTACTLESS_START";
            }
        } else {
            // If neither EMV nor magstripe is enabled and contactless is off, no key is chosen,
            // and the method returns null without building a command.
            if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                key = "PLEASE_INSERT_OR_SWIPE_CARD";
            } else if (properties.isEmvEnabled()) {
                key = "PLEASE_INSERT_CARD";
            } else if (properties.isMagstripeEnabled()) {
                key = "PLEASE_SWIPE_CARD";
            }
        }
        // If we get a key, we can send the message to the pinpad to display it.
        if (key != null) {
            // The key selects both the prompt text and its code table, so both lookups must agree
            // on the same entry.
            return Bluepad50Commands.getDisplayTextCommand(pinPadPrompts.get(key), pinPadPrompts.getCodeTable(key));
        }
        return null;
    }

    /**
     * Checks the track2 data or the 5f30 tag to determine whether or not a card is an ATM/Cash card.
     *
     * @param iccTagList the list of tags received from the card during the transaction
     * @param track2data the track 2 data
     *
     * @return true if card is an atm/cash card
     */
    static boolean isAtmOrCashCard(ArrayList<ICCTag> iccTagList, String track2data) {
        // The service code from track 2 is preferred. The ICC tags are consulted only when
        // TransactionUtils finds no service code there, such as for a chip read without track 2.
        String serviceCode = TransactionUtils.getServiceCodeFromTrack2(track2data);
        if (serviceCode == null) {
            serviceCode = getServiceCodeFromIccTags(iccTagList);
        }
        return TransactionUtils.isAtmOrCashCard(serviceCode);
    }

    /**
     * Gets the service code from the ICCTag list read during the transaction.
     * @param iccTagList the service code as received from the card
     * @return the service code found, null if not found
     */
    static String getServiceCodeFromIccTags(ArrayList<ICCTag> iccTagList) {
        // The tag ID must match the text "0x5f30", ignoring case. The loop does not stop at the
        // first match, so the last matching tag's value is returned. A null or empty list yields
        // null.
        String serviceCode = null;
        if (iccTagList != null && !iccTagList.isEmpty())  {
            for (ICCTag iccTag : iccTagList) {
                if (iccTag.getID().equalsIgnoreCase("0x5f30")) {
                    serviceCode = iccTag.getValue();
                }
            }
        }
        return serviceCode;
    }
}
