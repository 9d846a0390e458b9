/*
 * Builds the raw command frames sent to the Bluepad50 device, each as a Bluepad50Command tagged
 * with its command type. Every builder appends a class byte, an instruction byte and two parameter
 * bytes, then a two-byte length, then an optional data field that is usually wrapped in an E0
 * container of tag-length-value items. The contact and contactless start builders share one
 * data-field helper. The continue builder derives its data from the authorisation response. The
 * display, gratuity and language builders share one text encoder keyed by a code table number. No
 * state is kept between calls, and every method returns a fresh command.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ICCTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

class Bluepad50Commands {
    /**
     * The header is six bytes with both length bytes zero, so this command carries no data field.
     */
    static Bluepad50Operation.Bluepad50Command getGetInformationCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.GetInformation);
        command.add(0xd1); // Class
        command.add(01); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le
        return command;
    }

    /**
     * The return type is Bluepad50Operation, which compiles only because Bluepad50Command is a
     * subtype of it. The frame uses instruction 03 with no data, the same instruction the set
     * variant sends with a data field.
     */
    static Bluepad50Operation getGetDateAndTimeCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.GetDateAndTime);
        command.add(0xd1); // Class
        command.add(03); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le
        return command;
    }

    /**
     * The data field is 13 bytes (0x0d): E0 and its length take 2, and the E0 content is 11 bytes
     * (0x0b). That content is 9A 03 plus three date bytes (5), then 9F 21 03 plus three time bytes
     * (6).
     */
    static Bluepad50Operation.Bluepad50Command getSetDateAndTimeCommand(Date date)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.SetDateAndTime);
        command.add(0xd1); // Class
        command.add(03); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // LH
        command.add(0x0d); // LL

        command.add(0xe0); // Tag E0 (C)
        command.add(0x0b); // Length
        command.add(0x9a); // Date tag
        command.add(0x03); // Length

        // The 0x03 length relies on the six yyMMdd digits packing into three bytes. The formatter
        // uses the US locale and reads the date in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.US);
        String dateString = df.format(date);
        command.add(Tlv.hexToBytes(dateString));

        command.add(0x9f); // Time tag
        command.add(0x21); // Tag continued
        command.add(0x03); // Length

        // HHmmss gives 24-hour time, again six digits for the three bytes declared by the
        // preceding length.
        df = new SimpleDateFormat("HHmmss", Locale.US);
        String timeString = df.format(date);
        command.add(Tlv.hexToBytes(timeString));

        return command;
    }

    /**
     * The lengths grow with the encoded currency symbol of n bytes. Each of the five inner items
     * is 3 bytes except the symbol's, which is 2 + n, giving 14 + n for the E0 content. E0 and its
     * length byte add 2, giving 16 + n. For a one-byte symbol, LL is 17 and the E0 length is 15.
     * LH is always 0 and each length is one byte, so the symbol must stay short enough for these
     * to fit.
     */
    static Bluepad50Operation.Bluepad50Command getGratuityCommand(int exponent, String symbol)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.RetrieveNumber);
        command.add(0xd1); // Class
        command.add(06); // Instruction
        command.add(0); // P1
        command.add(0); // P2

        // Code table 0 selects ISO-8859-1, so characters outside Latin-1 will not encode as
        // themselves.
        byte[] symbolData = textToByteArray(symbol, 0);

        command.add(0); // LH
        command.add(16 + symbolData.length); // LL

        command.add(0xe0); // Tag E0 (C)
        command.add(14 + symbolData.length); // Length

        command.add(193); // Tag
        command.add(1); // Length
        command.add(193); // Operating mode

        command.add(194); // Tag
        command.add(1); // Length
        // Only the low eight bits of exponent survive the cast.
        command.add((byte) exponent); // Exponent (0x02 for 2 decimal places)

        command.add(195); // Tag
        command.add(symbolData.length); // Length
        command.add(symbolData); // Currency symbol

        command.add(196); // Tag
        command.add(1); // Length
        command.add(0x00); // 1st line

        command.add(197); // Tag
        command.add(1); // Length
        command.add(0x00); // 2nd line

        return command;
    }

    /**
     * Like the card status builder, this sets P1 to 1 and sends no data field.
     */
    static Bluepad50Operation.Bluepad50Command getKeyboardStatusCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.KeyboardStatus);
        command.add(0xd1); // Class
        command.add(05); // Instruction
        command.add(1); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le
        return command;
    }

    static Bluepad50Operation.Bluepad50Command getCardStatusCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.CardStatus);
        command.add(0xd1); // Class
        command.add(04); // Instruction
        command.add(1); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le
        return command;
    }

    /**
     * P1 carries the code table, P2 the number of non-empty lines, and LL the summed size of all
     * entries. Because LH is fixed at 0, the entries must total under 256 bytes. Example:
     * {"HELLO"} yields one entry of 10 values, giving P2 1 and LL 10.
     */
    static Bluepad50Operation.Bluepad50Command getDisplayTextCommand(String[] textToDisplay, String codeTable)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.DisplayText);
        command.add(0xd1); // Class
        command.add(02); // Instruction

        // codeTable must be a decimal number, since Integer.parseInt throws NumberFormatException
        // otherwise. The same number picks the character set in textToByteArray.
        int codeTableInt = Integer.parseInt(codeTable);
        command.add(codeTableInt); // Code table

        ArrayList<ArrayList<Integer>> displayTextEntries = createTextEntry(textToDisplay, codeTableInt);

        command.add(displayTextEntries.size()); // Number of entries

        command.add(0); // LH
        command.add(getTotalLength(displayTextEntries)); // LL

        // Entries are flattened in array order, so the data field is the entries back to back with
        // no separator.
        for(int i = 0; i < displayTextEntries.size(); i++) {
            ArrayList<Integer> displayTextEntry = displayTextEntries.get(i);
            for(int j = 0; j < displayTextEntry.size(); j++) {
                command.add(displayTextEntry.get(j));
            }
        }

        return command;
    }

    /**
     * The data field is E0 04 C1 02 followed by the code bytes. That totals six bytes only when
     * languageCode encodes to exactly two bytes in ISO-8859-1, because the fixed lengths do not
     * adapt to other sizes.
     */
    static Bluepad50Operation.Bluepad50Command getSetLanguageCommand(String languageCode)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.SetLanguage);
        command.add(0xd1); // Class
        command.add(07); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(6); // Le

        command.add(0xe0); // Tag E0 (C)
        command.add(4); // Length
        command.add(193); // Tag
        command.add(02); // Length
        command.add(textToByteArray(languageCode, 0)); //Language code, must be ASCII
        return command;
    }

    /**
     * Sends a one-byte data field holding the file ID, and the header's last byte is 1 to match.
     */
    static Bluepad50Operation.Bluepad50Command getStartFileLoad(byte fileID) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.StartFileLoad);
        command.add(0); // Class
        command.add(0xa4); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(1); // Le
        command.add(fileID); // File ID
        return command;
    }

    /**
     * Splits a 24-bit offset across the frame: bits 16-23 go in P1, bits 8-15 in P2, and the low
     * byte becomes the first data byte. That extra byte is why the length is data.length + 1.
     * Example: offset 0x012345 with 100 data bytes gives P1 0x01, P2 0x23, length 0x00 0x65, then
     * 0x45 and the 100 bytes. Offset bits above 23 are dropped, and data.length + 1 must fit in 16
     * bits.
     */
    static Bluepad50Operation.Bluepad50Command getWriteFileCommand(byte[] data, int offset) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.WriteFile);
        command.add(0); // Class
        command.add(0xd6); // Instruction


        // Masking before shifting keeps each value in 0-255 whatever the sign of offset.
        int b = ((offset & 0xff0000) >> 16);
        command.add(b);

        b = ((offset & 0xff00) >> 8);
        command.add(b);

        // The +1 counts the offset's low byte that is sent ahead of data.
        int lengthB1 = (((data.length+1) & 0xff00) >> 8);
        int lengthB2 = ((data.length+1) & 0xff);

        command.add(lengthB1);
        command.add(lengthB2);

        b = offset & 0xFF;
        command.add(b);

        command.add(data);

        return command;
    }

    /**
     * Uses class 0 like the other file-load builders, with no data field.
     */
    static Bluepad50Operation.Bluepad50Command getEndFileLoad() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.EndFileLoad);
        command.add(0); // Class
        command.add(0xd7); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le
        return command;
    }

    static Bluepad50Operation.Bluepad50Command getRestartDeviceCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.RestartDevice);
        command.add(0xd1); // Class
        command.add(00); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le
        return command;
    }

    /**
     * Sums entry sizes, where each entry is its encoded text plus five framing values. So
     * {"HELLO","HI"} totals 10 + 7 = 17.
     */
    private static int getTotalLength(ArrayList<ArrayList<Integer>> displayTextEntries) {
        int length = 0;
        for(int i = 0; i < displayTextEntries.size(); i++) {
            length += displayTextEntries.get(i).size();
        }
        return length;
    }

    /**
     * Builds one entry per non-empty string: a 0, the character count plus one, the encoded bytes,
     * a 0 terminator, 255, and the string's array index. Empty strings are skipped, but the index
     * still comes from the original position, so {"A", "", "B"} produces entries tagged 0 and 2. A
     * null element throws NullPointerException.
     */
    private static ArrayList<ArrayList<Integer>> createTextEntry(String[] textToDisplay, int codeTable) {
        ArrayList<ArrayList<Integer>> displayTextEntries = new ArrayList<>();
        for(int i = 0; i < textToDisplay.length; i++) {
            String text = textToDisplay[i];
            if (text.length() != 0) {
                ArrayList<Integer> displayTextEntry = new ArrayList<>();
                displayTextEntry.add(0);
                // The length counts characters plus the trailing 0. With single-byte ISO-8859
                // encodings each character gives one byte, so it matches the encoded text plus
                // terminator.
                displayTextEntry.add(text.length() + 1);

                byte[] textArray = textToByteArray(text, codeTable);

                for(int j = 0; j < textArray.length; j++) {
                    displayTextEntry.add((int)textArray[j]);
                }

                displayTextEntry.add(0);
                displayTextEntry.add(255);
                displayTextEntry.add(i);
                displayTextEntries.add(displayTextEntry);
            }
        }
        return displayTextEntries;
    }

    /**
     * Encodes text with the ISO-8859 part chosen by codeTable: 0-9 map to parts 1-10, and any
     * other value falls back to ISO-8859-1. Returns an empty array when text is empty or when
     * encoding throws.
     */
    private static byte[] textToByteArray(String text, int codeTable) {
        byte[] textArray = new byte[0];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(text.length());
        String charSetName = null;

        switch(codeTable) {
            case 0:
                charSetName = "ISO-8859-1";
                break;
            case 1:
                charSetName = "ISO-8859-2";
                break;
            case 2:
                charSetName = "ISO-8859-3";
                break;
            case 3:
                charSetName = "ISO-8859-4";
                break;
            case 4:
                charSetName = "ISO-8859-5";
                break;
            case 5:
                charSetName = "ISO-8859-6";
                break;
            case 6:
                charSetName = "ISO-8859-7";
                break;
            case 7:
                charSetName = "ISO-8859-8";
                break;
            case 8:
                charSetName = "ISO-8859-9";
                break;
            case 9:
                charSetName = "ISO-8859-10";
                break;
            default:
                charSetName = "ISO-8859-1";
                break;
        }

        try {
            OutputStreamWriter outputStreamWriter = null;
            // If the platform lacks the chosen part, a warning is logged and Latin-1 is used
            // instead, so the call still returns bytes.
            if (Charset.isSupported(charSetName)) {
                outputStreamWriter = new OutputStreamWriter(outputStream, charSetName);
            } else {
                Timber.w("Error: Unsupported Charset " + charSetName);
                outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.ISO_8859_1);
            }
            outputStreamWriter.write(text, 0, text.length());
            // Closing the writer flushes its buffered bytes into outputStream, so reading the
            // array before close could miss them.
            outputStreamWriter.close();
            textArray = outputStream.toByteArray();
        } catch (IllegalCharsetNameException | IOException e) {
            e.printStackTrace();
        }

        return textArray;
    }

    /**
     * Builds the contact EMV start frame around the shared data field. Lc low is the field size
     * plus 2 for the E0 tag and its length byte. With both options off the field is 33 bytes,
     * giving Lc 35; with both on it is 69, giving Lc 71. The field must stay under 254 bytes
     * because the high byte is fixed at 0.
     */
    static Bluepad50Operation getStartTransactionCommand(String amount, long gratuity, TransactionTypeEnum transactionType, String currencyCode, String countryCode, boolean noCvmEnabled, boolean cvmLimitZero)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.StartEMVTransaction);
        command.add(0xd0); // Class
        command.add(0xd0); // Instruction
        command.add(0); // P1
        command.add(0); // P2

        ArrayList<Integer> startTransactionDataField = createStartTransactionDataField(amount, gratuity, transactionType, currencyCode, countryCode, noCvmEnabled, cvmLimitZero);
        command.add(0); // Lc (High byte)
        command.add(startTransactionDataField.size() + 2); // Lc (Low byte)
        command.add(0xe0); // Tag
        command.add(startTransactionDataField.size()); // Length

        command.add(startTransactionDataField);
        return command;
    }

    /**
     * Builds the EMV data objects in a fixed order: amount (9F02), date (9A), time (9F21),
     * transaction type (9C), optional 9F33, currency (5F2A), country (9F1A), then the optional
     * zero-limit items. The base size is 9 + 5 + 6 + 3 + 5 + 5 = 33 bytes. noCvmEnabled adds 6
     * bytes and cvmLimitZero adds 30.
     */
    private static ArrayList<Integer> createStartTransactionDataField(String amount, long gratuity, TransactionTypeEnum transactionType, String currencyCode, String countryCode, boolean noCvmEnabled, boolean cvmLimitZero)
    {
        ArrayList<Integer> startTransactionDataField = new ArrayList<>();

        startTransactionDataField.add(0x9f); // Tag
        startTransactionDataField.add(0x02); // Tag continued
        // The amount is the total in minor units from TransactionUtils, zero-padded to 12 digits
        // to fill these six bytes, so a total of 1234 becomes 000000001234. A non-numeric total
        // makes Long.parseLong throw.
        startTransactionDataField.add(0x06); // Length   -- Note: 0x06 hex is equivalent to 6 bytes

        // total amount (including gratuity)
        byte[] amountValue = Tlv.hexToBytes(String.format(Locale.US, "%012d", Long.parseLong(TransactionUtils.getTotalAmountMinor(amount, gratuity))));
        // actual amount we want to write into the message
        for (byte amountByte : amountValue) {startTransactionDataField.add((int)amountByte);}

            // Date and time come from the current clock formatted in the US locale, so the six
            // digits of each are ASCII before packing into three bytes.
            startTransactionDataField.add(0x9a); // Tag
        startTransactionDataField.add(0x03); // Length

        // date
        byte[] dateValue = Tlv.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
        for (byte dateByte : dateValue) {startTransactionDataField.add((int)dateByte);}

            startTransactionDataField.add(0x9f); // Tag
        startTransactionDataField.add(0x21); // Tag continued
        startTransactionDataField.add(0x03); // Length

        // time
        byte[] timeValue = Tlv.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date()));
        for (byte timeByte : timeValue) {startTransactionDataField.add((int)timeByte);}

            // 9C has one value byte: 0x20 for REFUND and 0x00 for every other type.
            startTransactionDataField.add(0x9c); // Tag
        startTransactionDataField.add(0x01); // Length

        // normally we are using a value of 0 here for "Goods and services", but for refunds
        // we need to use a value of 0x20 for refund
        if (transactionType == TransactionTypeEnum.REFUND) {
            startTransactionDataField.add(0x20);
        } else {
            startTransactionDataField.add(0x00);
        }

        // The 0x03 length covers the three bytes that follow (E0, 08, C8), so this element ends
        // before the 5F2A tag; the block adds 6 bytes.
        if(noCvmEnabled) {
            startTransactionDataField.add(0x9f); // Tag
            startTransactionDataField.add(0x33); // Tag continued
            startTransactionDataField.add(0x03); // Length
            startTransactionDataField.add(0xe0); // Tag
            startTransactionDataField.add(0x08); // Length (inner)
            startTransactionDataField.add(0xc8); // No CVM Required
        }

        // Currency and country codes get a leading "0", so a three-digit code such as 978 becomes
        // 0978 and fills the two bytes declared. A code of any other length would not match the
        // declared length.
        startTransactionDataField.add(0x5f); // Tag
        startTransactionDataField.add(0x2a); // Tag continued
        startTransactionDataField.add(0x2); // Length

        // currency code
        byte[] currencyCodeValue = Tlv.hexToBytes("0" + currencyCode);
        for (byte currencyCodeByte : currencyCodeValue) {startTransactionDataField.add((int)currencyCodeByte);}

            startTransactionDataField.add(0x9f); // Tag
        startTransactionDataField.add(0x1a); // Tag continued
        startTransactionDataField.add(0x2); // Length

        // country code
        byte[] countryCodeValue = Tlv.hexToBytes("0" + countryCode);
        for (byte countryCodeByte : countryCodeValue) {startTransactionDataField.add((int)countryCodeByte);}

        // Adds three fixed elements: DFC30E with four zero bytes, DF8126 with six zero bytes, and
        // DFC31F with eight bytes starting 0x80. Together they add 30 bytes.
        if (cvmLimitZero)
        {
            startTransactionDataField.add(0xdf); //Tag
            startTransactionDataField.add(0xc3); //Tag continued
            startTransactionDataField.add(0x0e); //Tag continued
            startTransactionDataField.add(0x04); //Length

            //0x00000000
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);

            // Cvm Required Limit: this will set a 0 value
            startTransactionDataField.add(0xdf);
            startTransactionDataField.add(0x81);
            startTransactionDataField.add(0x26);
            startTransactionDataField.add(0x06);

            //0x000000000000
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);

            // Cvm Required Limit Receipt: this will set a 0 value
            startTransactionDataField.add(0xdf);
            startTransactionDataField.add(0xc3);
            startTransactionDataField.add(0x1f);
            startTransactionDataField.add(0x08);

            //0x8000000000000000
            startTransactionDataField.add(0x80);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
            startTransactionDataField.add(0x00);
        }

        return startTransactionDataField;
    }

    /**
     * Produces data only when the state is OnlineAuthorisationComplete, the online result is not
     * Empty, and the authorisation entity is neither Acquirer nor CardAcceptor. Every other case
     * returns an empty list, which the caller sends as no data field. authResponse must be
     * non-null in that state.
     */
    private static ArrayList<Integer> createContinueTransactionDataField(Bluepad50State state, AuthResponse authResponse)
    {
        ByteList tagData = null;

        switch(state)
        {
            case OnlineAuthorisationComplete:
                if (authResponse.getOnlineResultCode() != OnlineResult.Empty)
                {
                    AuthorisationEntity authorisationEntity = authResponse.getAuthorisationEntity();
                    if(authorisationEntity != AuthorisationEntity.Acquirer && authorisationEntity != AuthorisationEntity.CardAcceptor)
                    {
                        tagData = new ByteList();

                        List<ICCTag> authIccTags = authResponse.getIccTags();
                        // Parse tags
                        ICCTag authResponseCodeTag = null;
                        if (authIccTags != null && !authIccTags.isEmpty()) {
                            byte[] tagBytes = null;
                            // Tag 0x91 items are re-encoded as data objects in list order, and
                            // issuer script values are appended as raw bytes. The last 0x8A item
                            // seen is kept so it can be written after everything else.
                            for (ICCTag iccTag : authIccTags) {
                                if ("0x91".compareToIgnoreCase(iccTag.getID()) == 0) {
                                    tagBytes = Tlv.tagToDataObject(iccTag);
                                    tagData.add(tagBytes, 0, tagBytes.length);
                                } else if ("IssuerScriptData".compareToIgnoreCase(iccTag.getID()) == 0) {
                                    String value = iccTag.getValue();
                                    int zeroCount = 0;
                                    // Counts leading '0', 'F' and 'f' characters (0x30, 0x46,
                                    // 0x66) so they can be stripped; "00FF71AB" is sent as 71AB. A
                                    // value made only of those characters is left out entirely.
                                    for(int i = 0; i < value.length(); i++) {
                                        final char ch = value.charAt(i);
                                        if (ch != 0x30 && ch != 0x46 && ch != 0x66) {
                                            break;
                                        }
                                        zeroCount++;
                                    }
                                    // no point including empty tags
                                    if (zeroCount < value.length()) {
                                        final String tagValue = value.substring(zeroCount);
                                        tagBytes = Tlv.hexToBytes(tagValue);
                                        tagData.add(tagBytes, 0, tagBytes.length);
                                    }
                                } else if ("0x8a".compareToIgnoreCase(iccTag.getID()) == 0) {
                                    authResponseCodeTag = iccTag;
                                }
                            }
                        }

                        // With no 0x8A tag in the response, one is made from the result: Approved
                        // gives 3030, VoiceReferralRequired 3032, and any other result 3531.
                        if (authResponseCodeTag == null) {
                            String value;
                            if (authResponse.getOnlineResultCode() == OnlineResult.Approved) {
                                value = "3030"; // "00"
                            } else if (authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
                                value = "3032"; // "02"
                            } else {
                                value = "3531"; // "51"
                            }
                            authResponseCodeTag = new ICCTag("0x8a", value);
                        }
                        // The response code is always appended last, after all 0x91 and script
                        // data.
                        final byte[] tagBytes = Tlv.tagToDataObject(authResponseCodeTag);
                        tagData.add(tagBytes, 0, tagBytes.length);
                    }
                }
                break;
            default:
                break;
        }

        ArrayList<Integer> continueTransactionDataField = new ArrayList<>();

        // tagData is null outside the handled case and may be empty inside it; both yield an empty
        // list.
        if (tagData != null && tagData.size() > 0)
        {
            byte[] tagDataArray = tagData.toArray();

            for (byte tagDataByte : tagDataArray)
            {
                continueTransactionDataField.add((int)tagDataByte);
            }
        }

        return continueTransactionDataField;
    }

    /**
     * Wraps the continue data in an E0 container whose length is encoded by Tlv.lengthToBytes. Lc
     * is therefore 1 for the tag, plus the length bytes, plus the data. Example: 20 data bytes
     * with a one-byte length encoding give Lc 22, sent as 0x00 0x16. With no data, only a zero Lc
     * follows the header.
     */
    static Bluepad50Operation getContinueEMVTransactionCommand(Bluepad50State state, AuthResponse authResponse)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.ContinueEMVTransaction);
        command.add(0xd0); // Class
        command.add(0xd1); // Instruction
        command.add(0); // P1
        command.add(0); // P2

        ArrayList<Integer> continueTransactionDataField = createContinueTransactionDataField(state, authResponse);

        if (!continueTransactionDataField.isEmpty())
        {
            byte[] e0LengthBytes = Tlv.lengthToBytes(continueTransactionDataField.size());

            // Addition binds tighter than &, so the whole sum is masked before the shift.
            int lengthB1 = ((1 + e0LengthBytes.length + continueTransactionDataField.size() & 0xff00) >> 8);
            int lengthB2 = (1 + e0LengthBytes.length + continueTransactionDataField.size()) & 0xff;

            command.add(lengthB1); // Lc (High byte)
            command.add(lengthB2); // Lc (Low byte)

            command.add(0xe0); // Tag

            command.add(e0LengthBytes);
            for(int i = 0; i < continueTransactionDataField.size(); i++)
                command.add(continueTransactionDataField.get(i));
        }
        else
        {
            command.add(0); // Lc (High byte)
            command.add(0); // Lc (Low byte)
        }

        return command;
    }

    /**
     * Uses class 0xD2 with the empty six-byte header and no data field.
     */
    static Bluepad50Operation.Bluepad50Command getKeyStatusCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.KeyStatus);
        command.add(0xd2); // Class
        command.add(0xd0); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le

        return command;
    }

    /**
     * Same layout as the contact start frame, with instruction 0xD3 instead of 0xD0. It shares the
     * data-field helper, so both carry identical EMV data for the same inputs.
     */
    static Bluepad50Operation.Bluepad50Command getStartContactlessTransactionCommand(String amount, long gratuity, String currencyCode, String countryCode, TransactionTypeEnum type, boolean noCvmEnabled, boolean cvmLimitZero)
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.StartContactlessTransaction);
        command.add(0xd0); // Class
        command.add(0xd3); // Instruction
        command.add(0); // P1
        command.add(0); // P2

        ArrayList<Integer> dataField = createStartTransactionDataField(amount, gratuity, type, currencyCode, countryCode, noCvmEnabled, cvmLimitZero);
        command.add(0); // Lc (High byte)
        command.add(dataField.size() + 2); // Lc (Low byte)
        command.add(0xe0); // Tag
        command.add(dataField.size()); // Length

        command.add(dataField);
        return command;
    }

    /**
     * Uses the 0xD0 class of the transaction frames with instruction 0xDF and no data field.
     */
    static Bluepad50Operation.Bluepad50Command getAbortCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.Abort);
        command.add(0xd0); // Class
        command.add(0xdf); // Instruction
        command.add(0); // P1
        command.add(0); // P2
        command.add(0); // Lc
        command.add(0); // Le

        return command;
    }

    /**
     * The last two bytes are labelled LH and LL but are both zero, so no data follows the header.
     */
    static Bluepad50Operation.Bluepad50Command getOnlinePinCommand()
    {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.OnlinePin);
        command.add(0xd0); // Class
        command.add(0xd4); // Instruction
        command.add(0); // P1
        command.add(0); // P2 - Le
        command.add(0); // LH
        command.add(0); // LL
        return command;
    }
}
