/*
 * Builds the byte sequences sent to a card-reading PIN pad, each static method returning a new
 * MiuraCommand tagged with its command type. A command starts with four header bytes; the
 * file-access builders use the ISO 7816 forms SELECT (A4), READ BINARY (B0) and UPDATE BINARY
 * (D6). Many builders then add a length byte and an E0 template of tag-length-value items.
 * Amounts, dates and currency codes pass through Tlv.hexToBytes, and variable template lengths
 * pass through Tlv.lengthToBytes. Overloads without a Date stamp the current time and delegate,
 * and the contact and contactless transaction builders share one layout for amount, currency and
 * flags.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ICCTag;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Has no fields, so every builder is independent: calls can come in any order, and each returns a
 * fresh command that the caller owns.
 */
class MiuraPinPadDriver {
    static MiuraCommand getGratuityCommand(int exponent, String currencyNumericCode,
                                                  boolean isBacklightKeysEnabled, boolean isBacklightScreenEnabled) {
        // The fourth header byte packs the backlight flags as screen = 1 plus keys = 2, so both on
        // gives 3 and keys only gives 2. The fifth byte, 23, counts every byte after it: E0 and
        // its length 21, then three items of 10, 6 and 5 bytes that make up those 21.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetNumericData);

        //D2
        command.add(210);
        //04
        command.add(4);
        //00
        command.add(0);
        //backlight flags
        command.add((isBacklightScreenEnabled ? 1 : 0) + (isBacklightKeysEnabled ? 2 : 0));
        //17
        command.add(23);

        //E0
        command.add(224);
        //15
        command.add(21);

        //DF A2
        command.add(223);
        // This is the three-byte tag DF A2 06 with length 06, followed by six data bytes 00 43 00
        // 00 00 00, so the item totals 10 bytes.
        command.add(162);
        //06
        command.add(6);
        //06
        command.add(6);
        //00 43
        command.add(0);
        command.add(67);
        //00 00 00 00
        command.add(0);
        command.add(0);
        command.add(0);
        command.add(0);

        //DF A2
        command.add(223);
        // Tag DF A2 07 with length 02 carries 06 and then the exponent. The cast keeps only the
        // low eight bits, so an exponent of 2 is sent as 02.
        command.add(162);
        //07
        command.add(7);
        //02
        command.add(2);
        //06
        command.add(6);
        //xx
        command.add((byte)exponent);

        //5F 2A
        command.add(95);
        command.add(42);
        //02
        command.add(2);
        // Prefixing a zero turns a three-digit numeric code into four hex digits, e.g. 826 becomes
        // 0826, which fills the two bytes declared just above. The fixed lengths 21 and 23 assume
        // exactly three digits.
        String currencyString = "0" + currencyNumericCode;

        command.add(Tlv.hexToBytes(currencyString));

        return command;
    }

    static MiuraCommand getDynamicTippingMenuOptionsCommand(String[] dynamicTippingOptions, String customPromptText) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetMenuOption);

        String textFormat;
        // The null test on customPromptText decides three things: the size42 or size48 format
        // here, header byte 18 or 24 below, and whether the DF A5 01 prompt item is written at
        // all.
        if (customPromptText == null) {
            textFormat = "size48";
        }
        else {
            textFormat = "size42";
        }

        //add an extra entry after the tipping options
        String[] dynamicTippingOptionsShortText = new String[dynamicTippingOptions.length + 1];
        // Each option is formatted with its 1-based position and its text with every $ doubled.
        // The array has one slot more than the options, and that last slot takes the array length
        // as its number, so three options give entries 1 to 3 and a fourth entry numbered 4.
        // Locale.US keeps number formatting independent of the device locale.
        for (int i=0; i<dynamicTippingOptions.length; i++) {
            dynamicTippingOptionsShortText[i] = String.format(Locale.US, "", textFormat, i+1, dynamicTippingOptions[i].replace("$", "$$"));
        }
        dynamicTippingOptionsShortText[dynamicTippingOptionsShortText.length-1] = String.format(Locale.US, "", textFormat, dynamicTippingOptionsShortText.length);

        //D2
        command.add(210);
        //06
        command.add(6);
        //18 or 12
        command.add(customPromptText == null ? 24 : 18);
        //00
        command.add(0);

        // length is the content of the E0 template. Every item costs 4 bytes (a three-byte DF A5
        // tag plus one length byte) plus its text bytes, so a 5-byte prompt and four 6-byte
        // entries give 9 + 40 = 49. The byte before E0 then adds 1 for the E0 tag and the size of
        // the encoded length, e.g. 49 + 1 + 1 = 51 when Tlv.lengthToBytes(49) is one byte.
        int length = 0;
        if (customPromptText != null) {
            length += 4 + customPromptText.getBytes().length;
        }
        for (String str : dynamicTippingOptionsShortText) {
            length += 4 + str.getBytes().length;
        }

        //length
        command.add(1 + Tlv.lengthToBytes(length).length + length);
        //E0
        command.add(224);
        //length
        command.add(Tlv.lengthToBytes(length));

        // Items are written in the same order in which they were counted, prompt first, so the
        // totals written above match what follows.
        if (customPromptText != null) {
            //DF A5
            command.add(223);
            command.add(165);
            //01
            command.add(1);
            //length
            command.add(customPromptText.getBytes().length);
            // we are using UTF-8 rather than ASCII
            command.addUTF8TextToDisplay(customPromptText);
        }

        // Each entry, including the extra last one, becomes a DF A5 02 item whose length byte
        // comes right before its text.
        for (String str : dynamicTippingOptionsShortText) {
            //DF A5
            command.add(223);
            command.add(165);
            //02
            command.add(2);
            //length
            command.add(str.getBytes().length);
            // we are using UTF-8 rather than ASCII
            command.addUTF8TextToDisplay(str);
        }

        return command;
    }

    /**
     * Get credit/debit selection from cardholder (Used for common debit)
     */
    static MiuraCommand getCreditDebitSelectionCommand(boolean isBacklightKeysEnabled, boolean isBacklightScreenEnabled) {
        // Uses the same GetNumericData layout as the gratuity request, but the third header byte
        // is 01 instead of 00. The fifth byte, 18, covers E0, its length 16, a 10-byte DF A2 06
        // item and a 6-byte DF A2 07 item.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetNumericData);

        //D2
        command.add(210);
        //04
        command.add(4);
        //01
        command.add(1);
        //backlight flags
        command.add((isBacklightScreenEnabled ? 1 : 0) + (isBacklightKeysEnabled ? 2 : 0));
        //12
        command.add(18);

        //E0 10
        command.add(224);
        command.add(16);

        //DF A2
        command.add(223);
        // DF A2 06 with length 06 carries three two-byte values: 00 39, 00 3A and 00 3B.
        command.add(162);
        //06
        command.add(6);
        //06
        command.add(6);
        //00 39
        command.add(0);
        command.add(57);
        //00 3A
        command.add(0);
        command.add(58);
        //00 3B
        command.add(0);
        command.add(59);

        //DF A2
        command.add(223);
        // Here DF A2 07 with length 02 carries 01 00, where the gratuity request sends 06 and the
        // currency exponent.
        command.add(162);
        //07
        command.add(7);
        //02
        command.add(2);
        //01
        command.add(1);
        //00
        command.add(0);

        return command;
    }

    /**
     * This is a header-only command, D0 01 00 00: no length byte and no data follow, like the
     * other four-byte builders in this class.
     */
    static MiuraCommand getGetConfigurationCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetConfiguration);
        command.add(0xD0);
        command.add(0x01);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    /**
     * A soft reset sends 00 as the third byte and a hard reset sends 01. softReset is a boxed
     * Boolean, so passing null throws NullPointerException when it is unboxed.
     */
    static MiuraCommand getResetDeviceCommand(Boolean softReset) {
        MiuraCommand command =  new MiuraCommand(MiuraCommand.MiuraCommandType.ResetDevice);
        command.add(0xD0);
        command.add(0x00);
        command.add(softReset ? 0 : 1);
        command.add(0x00);
        return command;
    }

    //D0 61 01 xx where xx=01 turns keypad backlight on and 00 turns it off
    static MiuraCommand setKeyboardBacklightCommand(boolean enabled) {
        // Shares the KeyboardStatus type with getKeyboardStatusCommand, and only the last byte
        // differs between the two.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.KeyboardStatus);
        command.add(0xD0);
        command.add(0x61);
        command.add(1);
        command.add(enabled ? 1 : 0);
        return command;
    }

    static MiuraCommand getKeyboardStatusCommand() {
        // Sends 0xFF in place of the 01 or 00 on/off value that setKeyboardBacklightCommand
        // writes.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.KeyboardStatus);
        command.add(0xD0);
        command.add(0x61);
        command.add(1);
        command.add(0xFF);
        return command;
    }

    /**
     * Get the card status (D0600F01)
     */
    static MiuraCommand getCardStatusCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.CardStatus);
        command.add(0xD0);
        command.add(0x60);
        command.add(15);//0F
        command.add(1);
        return command;
    }

    /**
     * Get the battery status (D0620000)
     */
    static MiuraCommand getBatteryStatusCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.BatteryStatus);
        command.add(0xD0);
        command.add(0x62);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    /**
     * Display Text
     */
    static MiuraCommand getDisplayTextCommand(String text, boolean isBacklightScreenEnabled, boolean showIcons) {
        // No E0 template is used here: the third byte chooses icons (1) or text only (0), and the
        // length byte is followed directly by the text.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.DisplayText);
        command.add(0xD2);
        command.add(0x01);
        //1 = show icons, 0 = text only
        command.add(showIcons ? 1 : 0);
        //81 for backlight on, 80 for off
        command.add(isBacklightScreenEnabled ? 0x81 : 0x80);
        //text
        command.add(text.getBytes().length);
        // we are using UTF-8 rather than ASCII
        command.addUTF8TextToDisplay(text);
        return command;
    }

    static MiuraCommand getDisplayContactlessPromptDisplayTextCommand(String[] text, boolean isBacklightScreenEnabled) {
        // Reads text[0] to text[2], so an array shorter than three elements throws
        // ArrayIndexOutOfBoundsException. The length byte adds 3 for the tick's UTF-8 bytes and 4
        // for the two two-byte icon characters, so texts of 5, 6 and 7 bytes give 25.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.DisplayText);
        command.add(0xD2);
        command.add(0x01);
        command.add(0);
        //81 for backlight on, 80 for off
        command.add(isBacklightScreenEnabled ? 0x81 : 0x80);
        //text
        command.add(text[0].getBytes(StandardCharsets.UTF_8).length + 3 + text[1].getBytes(StandardCharsets.UTF_8).length
                + 4 + text[2].getBytes(StandardCharsets.UTF_8).length);
        // we are using UTF-8 rather than ASCII
        command.addUTF8TextToDisplay(text[0]);
        //tick icon (U+2713)
        command.add(0xE2);
        command.add(0x9C);
        command.add(0x93);
        command.addUTF8TextToDisplay(text[1]);
        //device specific icon characters
        command.add(0xC2);
        // Each C2 8x pair is a two-byte UTF-8 sequence, and the two pairs are the 4 counted in the
        // length above.
        command.add(0x81);
        command.add(0xC2);
        command.add(0x82);
        command.addUTF8TextToDisplay(text[2]);
        return command;
    }

    /**
     * Creates one Date, so the date and time tags in the built command come from the same instant.
     */
    static MiuraCommand getStartTransactionCommand(String amount, long gratuity, TransactionTypeEnum transactionType, String currencyNumericCode,
                                                             int currencyExponent, int commonDebitOption, boolean PINbypassSelectionEnabled) {
        return getStartTransactionCommand(amount, gratuity, transactionType, currencyNumericCode, currencyExponent, commonDebitOption, new Date(),  PINbypassSelectionEnabled);
    }

    /**
     * The length bytes 54 and 52 are fixed. The ten items total 52: 9 amount, 5 date, 6 time, 3
     * type, 5 for DF A2 03, 5 currency code, 4 exponent, and 5 each for DF A2 04, 0D and 0B. The
     * value 54 adds E0 and its length. These totals hold only while each converted value yields
     * exactly its declared byte count.
     */
    static MiuraCommand getStartTransactionCommand(String amount, long gratuity, TransactionTypeEnum transactionType, String currencyNumericCode,
                                                             int currencyExponent, int commonDebitOption, Date transactionDate, boolean PINbypassSelectionEnabled) {

        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.StartTransaction);

        //DE
        command.add(222);
        //D1
        command.add(209);
        //00
        command.add(0);
        //00
        command.add(0);
        //length
        command.add(54);
        //E0
        command.add(224);
        //length
        command.add(52);

        //9F 02 = amount
        command.add(159);
        command.add(2);
        command.add(6);
        // Amount and gratuity are combined in minor units by TransactionUtils, parsed as a long
        // and converted into the six bytes declared by 06. A non-numeric total makes
        // Long.parseLong throw NumberFormatException.
        command.add(Tlv.hexToBytes(String.format("", Long.parseLong(TransactionUtils.getTotalAmountMinor(amount, gratuity)))));

        //9A = transaction date
        command.add(154);
        command.add(3);
        // A new SimpleDateFormat is created on each call, so no formatter instance is shared
        // between calls or threads.
        command.add(Tlv.hexToBytes(new SimpleDateFormat("", Locale.US).format(transactionDate)));

        //9F 21 = transaction time
        command.add(159);
        command.add(33);
        command.add(3);
        command.add(Tlv.hexToBytes(new SimpleDateFormat("", Locale.US).format(transactionDate)));

        //9C = transaction type
        command.add(156);
        command.add(1);
        // Only REFUND maps to 0x20; every other transaction type is sent as 0x00.
        if (transactionType == TransactionTypeEnum.REFUND) {
            command.add(32);
        } else {
            command.add(0);
        }

        //DF A2 03
        command.add(223);
        // DF A2 03 with length 01 and value 01 is constant, and the contactless builder leaves it
        // out.
        command.add(162);
        command.add(3);
        command.add(1);
        command.add(1);

        //5F 2A = currency code
        command.add(95);
        command.add(42);
        command.add(2); //currency code is 2 bytes

        // Uses the same zero prefix as the gratuity request, filling the two bytes declared above.
        String currencyString = "0" + currencyNumericCode;
        command.add(Tlv.hexToBytes(currencyString));

        //5F 36 = currency exponent
        command.add(95);
        command.add(54);
        command.add(1);
        // The cast keeps only the low eight bits of the exponent.
        command.add((byte) currencyExponent);

        //DF A2 04
        command.add(223);
        // DF A2 04 with value 01 is also constant and is likewise absent from the contactless
        // command.
        command.add(162);
        command.add(4);
        command.add(1);
        command.add(1);

        //DF A2 0D = common debit option
        command.add(223);
        command.add(162);
        command.add(13);
        command.add(1);
        // commonDebitOption is passed through unchanged as the single value byte.
        command.add(commonDebitOption);

        //DF A2 0B = 00 when PIN bypass is enabled, 01 otherwise
        command.add(223);
        command.add(162);
        command.add(11);
        command.add(1);
        // The flag is inverted on the wire: enabled sends 00 and disabled sends 01.
        if (PINbypassSelectionEnabled) {
            command.add(0);
        } else {
            command.add(1);
        }
        return command;
    }

    static MiuraCommand getStartContactlessTransactionCommand(String amount, long gratuity, TransactionTypeEnum transactionType,
                                                              String currencyNumericCode, int currencyExponent, int commonDebitOption,
                                                              boolean PINbypassSelectionEnabled) {
        // Creates one Date for the current time and passes it last, which matches this overload's
        // parameter order rather than the contact overload's.
        return getStartContactlessTransactionCommand(amount, gratuity, transactionType, currencyNumericCode,
                currencyExponent, commonDebitOption, PINbypassSelectionEnabled, new Date());
    }

    static MiuraCommand getStartContactlessTransactionCommand(String amount, long gratuity, TransactionTypeEnum transactionType,
                                                              String currencyNumericCode, int currencyExponent, int commonDebitOption, boolean PINbypassSelectionEnabled,
                                                              Date transactionDate) {
        // Differs from the contact builder in its header DE C1 07 00 and in leaving out DF A2 03
        // and DF A2 04. Those ten bytes are why the lengths are 44 and 42 instead of 54 and 52.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.StartContactlessTransaction);

        //DE
        command.add(222);
        //C1
        command.add(193);
        //07,00
        command.add(7);
        command.add(0);
        //length
        command.add(44);
        //E0
        command.add(224);
        //length
        command.add(42);

        //9F 02 = amount
        command.add(159);
        command.add(2);
        command.add(6);
        // Uses the same total-amount encoding as the contact command, so the same six-byte
        // precondition applies.
        command.add(Tlv.hexToBytes(String.format("", Long.parseLong(TransactionUtils.getTotalAmountMinor(amount, gratuity)))));

        //9A = transaction date
        command.add(154);
        command.add(3);
        command.add(Tlv.hexToBytes(new SimpleDateFormat("", Locale.US).format(transactionDate)));

        //9F 21 = transaction time
        command.add(159);
        command.add(33);
        command.add(3);
        command.add(Tlv.hexToBytes(new SimpleDateFormat("", Locale.US).format(transactionDate)));

        //9C = transaction type
        command.add(156);
        command.add(1);
        if (transactionType == TransactionTypeEnum.REFUND) {
            command.add(32);
        } else {
            command.add(0);
        }

        //5F 2A = currency code
        command.add(95);
        command.add(42);
        command.add(2);
        String currencyString = "0" + currencyNumericCode;
        command.add(Tlv.hexToBytes(currencyString));

        //5F 36 = currency exponent
        command.add(95);
        command.add(54);
        command.add(1);
        command.add((byte) currencyExponent);

        //DF A2 0D = common debit option
        command.add(223);
        command.add(162);
        command.add(13);
        command.add(1);
        command.add(commonDebitOption);

        //DF A2 0B = 00 when PIN bypass is enabled, 01 otherwise
        command.add(223);
        command.add(162);
        command.add(11);
        command.add(1);
        if (PINbypassSelectionEnabled) {
            command.add(0);
        } else {
            command.add(1);
        }
        return command;
    }

    /**
     * Given the current state, build the appropriate continue transaction command for the Miura device
     */
    static MiuraCommand getContinueTransactionCommand(MiuraPinPad.State miuraState, AuthResponse authResponse, String arcOverride) {
        // lData stays null unless an online response supplies data. In that case the command is
        // just the four header bytes, with no length or template.
        ByteList lData = null;

        // Only StateOnlineAuthComplete can add data; every other state falls to default.
        switch (miuraState) {
            case StateOnlineAuthComplete:
                //add the online authorisation response data
                if (authResponse.getOnlineResultCode() != OnlineResult.Empty) {
                    AuthorisationEntity authorisationEntity = authResponse.getAuthorisationEntity();
                    // Responses whose entity is Acquirer or CardAcceptor add nothing and leave
                    // lData null, as does an Empty result code.
                    if (authorisationEntity != AuthorisationEntity.Acquirer && authorisationEntity != AuthorisationEntity.CardAcceptor) {
                        lData = new ByteList();
                        List<ICCTag> lTags = authResponse.getIccTags();

                        ICCTag arcTag = null;
                        // A null or empty tag list skips the loop, and the ARC then comes from the
                        // result code below.
                        if (lTags != null && !lTags.isEmpty()) {
                            byte[] tags = null;
                            //add the list of tags to our byte list
                            for (ICCTag tag : lTags) {
                                // Each branch ends in continue or falls through to the next check.
                                // A tag matching none of the checks is dropped, and an ARC match
                                // is held back in arcTag rather than added here.
                                String sTagID = tag.getID();

                                if ("".compareToIgnoreCase(sTagID) == 0) {
                                    //convert the tag to the data object format and add it to the list
                                    tags = Tlv.tagToDataObject(tag);
                                    lData.add(tags, 0, tags.length);
                                    continue;
                                }

                                // Leading '0', 'F' and 'f' characters are stripped before hex
                                // conversion, e.g. "0F7104AB" stops at '7' with index 2 and
                                // becomes "7104AB".
                                if ("IssuerScriptData".compareToIgnoreCase(sTagID) == 0) {
                                    // strip any 0's and f's from the front of the data
                                    int index = 0;
                                    String sTagValue = tag.getValue();
                                    for (int i = 0; i < sTagValue.length(); i++) {
                                        char c = sTagValue.charAt(i);
                                        if (c == '0' || c == 'F' || c == 'f') {
                                            index++;
                                        } else {
                                            break;
                                        }
                                    }

                                    // When every character is stripped, or the value is empty,
                                    // nothing is added for this tag.
                                    if (index < sTagValue.length()) {
                                        sTagValue = sTagValue.substring(index);
                                        tags = Tlv.hexToBytes(sTagValue);

                                        lData.add(tags, 0, tags.length);
                                    }
                                    continue;
                                }

                                //the ARC tag will be added at the end of this tag list
                                if ("".compareToIgnoreCase(sTagID) == 0) {
                                    //override the ARC if requested
                                    if (arcOverride != null && arcOverride.length() > 0) {
                                        // A non-empty arcOverride replaces the card's ARC value,
                                        // and continue skips the assignment below so the override
                                        // wins. If several tags match, the last one decides
                                        // arcTag.
                                        arcTag = new ICCTag("", arcOverride);
                                        continue;
                                    }
                                    arcTag = tag;
                                }
                            }
                        }

                        // The fallback ARC values are used only when the tag list supplied no ARC
                        // tag.
                        String arcTagValue = "";
                        //ARC
                        if (arcTag == null) {
                            if (authResponse.getOnlineResultCode() == OnlineResult.Approved) {
                                arcTagValue = "3030";//00 online approval
                            } else if (authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
                                arcTagValue = "3032";//02 refer to card issuer
                            } else {
                                arcTagValue = "3531";//51 online decline
                            }
                            arcTag = new ICCTag("", arcTagValue);
                        }

                        // convert the tag to the data object format
                        byte[] d = Tlv.tagToDataObject(arcTag);
                        // add the tag to the list
                        lData.add(d, 0, d.length);
                    }
                }
                break;
            default:
                break;
        }

        //DE D2 00 00
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ContinueTransaction);
        // When data exists, the byte after DE D2 00 00 is 1 + encoded-length size + data size; 10
        // data bytes with a one-byte encoded length give 12. E0, the encoded length and the data
        // follow.
        command.add(222);
        command.add(210);
        command.add(0);
        command.add(0);

        // if we have data in our byte list to send
        if (lData != null && lData.size() > 0) {
            //get the length of the data
            byte[] lenData = Tlv.lengthToBytes(lData.size());

            //add the length to the command
            command.add(1 + lenData.length + lData.size());
            //E0
            command.add(224);

            // add this tag list
            command.add(lenData);
            // The ARC item sits at the end of this data, after every tag added in the loop.
            command.add(lData.toArray());
        }

        return command;
    }

    /**
     * Builds DE D2 00 00 followed by either a 9F 33 template or an empty E0 00. The template is
     * sent only when noCvmEnabled is set or terminalCapabilites is supplied.
     */
    static MiuraCommand getContinueTransactionCommandForTrm(boolean noCvmEnabled, byte[] terminalCapabilites) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ContinueTransactionTRM);

        //the terminal capabilities tag 9F33 is sent only when needed
        boolean sendDataObject = noCvmEnabled || terminalCapabilites != null;

        //DE D2 00 00
        command.add(0xDE);
        command.add(0xD2);
        command.add(0);
        command.add(0);
        // 8 covers E0, 06, the tag 9F 33, its length 03 and three value bytes; 2 covers E0 and an
        // empty length 00.
        command.add(sendDataObject ? 8 : 2);
        //E0
        command.add(0xE0);

        if (sendDataObject) {
            command.add(6);
            //9F 33 03
            command.add(0x9F);
            command.add(0x33);
            command.add(3);

            // noCvmEnabled takes precedence, so its fixed E0 08 C8 is sent even when
            // terminalCapabilites is also supplied.
            if (noCvmEnabled) {
                command.add(0xE0);
                command.add(0x08);
                command.add(0xC8);
            }
            else {
                // terminalCapabilites must hold exactly three bytes to match the declared length
                // 03 and the totals 8 and 6.
                command.add(terminalCapabilites);
            }
        } else {
            command.add(0);
        }

        return command;
    }

    static MiuraCommand getSelectFileCommand(String fileName, MiuraPinPad.State miuraState, boolean pciP2peEnabled) {
        // The header 00 A4 is the ISO 7816 SELECT instruction, and the third byte depends on the
        // state.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.SelectFile);
        //clear the first byte
        command.add(0);
        //SELECT command
        command.add(164);

        // Checks run in order: config update or P2PE import gives 01 first. 80 is sent only when
        // P2PE is enabled and the state is the validation file step; everything else gives 00.
        if (miuraState == MiuraPinPad.State.StateConfigUpdateRequired || miuraState == MiuraPinPad.State.StateP2PEImport) {
            //select the file to update
            command.add(1);
        } else if (pciP2peEnabled && miuraState == MiuraPinPad.State.StateConfigValidationValidationGetFile) {
            //P2PE configuration validation
            command.add(128);
        } else {
            //select the file for downloading
            command.add(0);
        }

        // The fourth header byte is always 00. The name length that follows counts String
        // characters, not encoded bytes.
        command.add(0);

        // send the length of file name
        command.add(fileName.length());
        //add the name of file
        command.add(fileName);

        return command;
    }

    static MiuraCommand getSetSystemClockCommand() {
        // Creates one Date, so the date and time items come from the same instant.
        return getSetSystemClockCommand(new Date());
    }

    static MiuraCommand getSetSystemClockCommand(Date dateTime) {
        // 0x0D = 13 counts E0, its length 0x0B and 11 bytes of items: 9A 03 with three date bytes
        // (5) and 9F 21 03 with three time bytes (6).
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.SetSystemClock);
        command.add(0xD0);
        command.add(0x10);
        command.add(0x00);
        command.add(0x00);
        command.add(0x0D);
        command.add(0xE0);
        command.add(0x0B);
        command.add(0x9A);
        command.add(0x03);

        // Date and time both come from dateTime, and each is converted to the three bytes declared
        // before it.
        command.add(Tlv.hexToBytes(new SimpleDateFormat("", Locale.US).format(dateTime)));
        command.add(0x9F);
        command.add(0x21);
        command.add(0x03);

        command.add(Tlv.hexToBytes(new SimpleDateFormat("", Locale.US).format(dateTime)));
        return command;
    }

    static MiuraCommand getGetSystemClockCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetSystemClock);
        command.add(0xD0);
        command.add(0x10);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getP2PEStatusCommand() {
        // The three P2PE builders share the first byte EE and differ only in the second: E0 for
        // status, E1 for initialise, E2 for import.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.P2PEStatus);
        command.add(0xEE);
        command.add(0xE0);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getP2PEInitialiseCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.P2PEInitialise);
        command.add(0xEE);
        command.add(0xE1);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getP2PEImportCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.P2PEImport);
        command.add(0xEE);
        command.add(0xE2);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    /**
     * The offset goes in bytes 1, 2 and 4, and the data length goes in byte 3. The top offset byte
     * keeps seven bits and gets 128 added, which sets its high bit, so offset 0x012345 sends 81
     * 23, then byteCount + 1, then 45. The +1 counts the low offset byte that follows the length.
     * Offsets above 0x7FFFFF lose their top bit.
     */
    static MiuraCommand getUpdateBinaryCommand(byte[] params, int currentOffset, int byteCount) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.UpdateBinary);
        //00
        command.add(0);
        //D6
        command.add(214);
        //send the offset in the file
        int z = (currentOffset & 0x7F0000) >> 16;
        z += 128;
        //byte1
        command.add(z);
        //byte2
        z = (currentOffset & 0x00FF00) >> 8;
        command.add(z);
        //byte3
        command.add(byteCount + 1);
        //byte4
        z = currentOffset & 0x0000FF;
        command.add(z);
        //send the data
        for (int i = currentOffset; i < (currentOffset + byteCount); i++) {
            // currentOffset indexes params as well as the file, so params holds the whole file. It
            // must have at least currentOffset + byteCount bytes, or an
            // ArrayIndexOutOfBoundsException is thrown.
            command.add(params[i]);
        }
        return command;
    }

    /**
     * Uses the same offset split as getUpdateBinaryCommand, under header 00 B0. The length byte is
     * 1 because only the low offset byte follows it, and byteCount comes last as the number of
     * bytes to read. Offset 0x000200 with 64 bytes sends 00 B0 80 02 01 00 40.
     */
    static MiuraCommand getReadBinaryCommand(int initialOffset, int byteCount) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ReadBinary);
        //00
        command.add(0);
        //B0
        command.add(176);
        //send the offset in the file
        int z = (initialOffset & 0x7F0000) >> 16;
        z += 128;
        //byte1
        command.add(z);
        //byte2
        z = (initialOffset & 0x00FF00) >> 8;
        command.add(z);
        //byte3
        command.add(1);
        //byte4
        z = initialOffset & 0x0000FF;
        command.add(z);
        //send the number of bytes to retrieve
        command.add(byteCount);
        return command;
    }

    static MiuraCommand getStreamBinaryCommand(int currentOffset, int byteCount) {
        // Unlike update and read, the offset here is a full 24-bit big-endian value in DF A3 01,
        // with no flag bit. 21 counts E0 and its length 19, and 19 covers DF A3 01 (7 bytes), DF
        // A3 02 (7) and DF A3 03 (5).
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.StreamBinary);
        // 00 D7 00 00 15
        //00
        command.add(0);
        //D7
        command.add(215);
        //00
        command.add(0);
        //00
        command.add(0);
        //length
        command.add(21);
        //E0
        command.add(224);
        //length
        command.add(19);
        //DF A3
        command.add(223);
        command.add(163);
        //01
        command.add(1);
        //03
        command.add(3);
        //DATA = data offset
        int z = (currentOffset & 0xFF0000) >> 16;
        command.add(z);
        z = (currentOffset & 0x00FF00) >> 8;
        command.add(z);
        z = currentOffset & 0x0000FF;
        command.add(z);
        //DF A3
        command.add(223);
        command.add(163);
        //TAG = 02
        command.add(2);
        //LENGTH = 03
        command.add(3);
        //DATA = byte count
        z = (byteCount & 0xFF0000) >> 16;
        // byteCount is split the same way, so values above 0xFFFFFF lose their upper bits; 4096 is
        // sent as 00 10 00.
        command.add(z);
        z = (byteCount & 0x00FF00) >> 8;
        command.add(z);
        z = byteCount & 0x0000FF;
        command.add(z);

        //DF A3
        command.add(223);
        command.add(163);
        //TAG = 03
        command.add(3);
        //LENGTH = 01
        command.add(1);
        //DATA
        command.add(100);
        return command;
    }

    static MiuraCommand getGetDeviceInfoCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetDeviceInfo);
        command.add(0xD0);
        command.add(0x02);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getGetEvmHashValuesCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetEMVHashValues);
        command.add(0xDE);
        command.add(0x01);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getGetContactlessHashValuesCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetContactlessHashValues);
        command.add(0xDE);
        command.add(0xC2);
        command.add(0x01);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getAbortCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.Abort);
        command.add(0xD0);
        command.add(0xFF);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getUsbDisconnectCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.UsbDisconnect);
        command.add(0xD0);
        command.add(0xC0);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    /**
     * Both lengths grow with the masked track 2 size n. The template holds 9 (amount) + 3 (tag 50)
     * + 4 + n (DF AE item) + 5 (currency) + 4 (exponent) = 25 + n bytes, and the outer byte adds
     * E0 and its length, so n = 19 gives 46 and 44.
     */
    static MiuraCommand getOnlinePinCommand(PinPad.InterfaceType interfaceType, ArrayList<Integer> maskedTrack2Data, String amount, long gratuity, String currencyNumericCode, int exponent) {
        //DE D6 01 00 online PIN entry
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.OnlinePin);
        //de
        command.add(222);
        //d6
        command.add(214);
        //01
        command.add(1);
        //00
        command.add(0);

        //xx = message length
        command.add(27 + maskedTrack2Data.size());

        //e0
        command.add(224);

        //xx = data length
        command.add(25 + maskedTrack2Data.size());

        //9f 02 = transaction amount
        command.add(159);
        command.add(2);

        //amount length
        command.add(6);

        //the minor part of the amount only does not include decimal point
        String strAmount = String.format("", Long.parseLong(TransactionUtils.getTotalAmountMinor(amount, gratuity)));
        // Uses the same total-amount encoding as the transaction commands, filling the six bytes
        // declared above.
        command.add(Tlv.hexToBytes(strAmount));

        //50
        command.add(80);

        //length
        command.add(1);

        //data
        command.add(32);

        //DF AE 22 for contact/mag, DF AE 57 otherwise
        command.add(223);
        command.add(174);
        // ContactMag selects DF AE 22, and every other interface type selects DF AE 57.
        if(interfaceType == PinPad.InterfaceType.ContactMag) command.add(34);
        else command.add(87);
        // The item's length byte is the list size n used in the totals above.
        command.add(maskedTrack2Data.size());

        //add the masked track 2 data
        command.add(maskedTrack2Data);

        //5f
        command.add(95);
        //2a
        command.add(42);
        //data length
        command.add(2);

        String str = "0" + currencyNumericCode;
        command.add(Tlv.hexToBytes(str));

        //5f 36 = currency exponent
        command.add(95);
        command.add(54);
        command.add(1);
        command.add((byte)exponent);

        return command;
    }

    static MiuraCommand getDisableContactlessLedsCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.SetContactlessLEDs);
        command.add(0xD2);
        command.add(0xC2);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    /**
     * methodsAllowed picks a pair of values: 0 gives 0B and 05, 1 gives 04 and 01, 2 gives 09 and
     * 03, and 4 gives 0C and 06. 17 counts E0 and its length 15, which covers a 10-byte DF A2 06
     * item ending in the first value and a 5-byte DF A2 10 item holding the second.
     */
    static MiuraCommand getSecureData(int methodsAllowed, boolean isBacklightKeysEnabled, boolean isBacklightScreenEnabled) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetSecureData);
        //D2
        command.add(0xD2);
        //E0
        command.add(0xE0);
        //01
        command.add(1);
        //display options
        command.add((isBacklightScreenEnabled?1:0) + (isBacklightKeysEnabled?2:0));
        //length
        command.add(17);

        //E0
        command.add(224);
        //length
        command.add(15);
        //DF A2
        command.add(223);
        command.add(162);
        //06 length
        command.add(6);
        //06
        command.add(6);
        //00 00 00 00 00
        command.add(0);
        command.add(0);
        command.add(0);
        command.add(0);
        command.add(0);

        switch (methodsAllowed) {
            case 0:
                // 0B
                command.add(11);
                break;
            case 1:
                // 04
                command.add(4);
                break;
            case 2:
                // 09
                command.add(9);
                break;
            case 4:
                // 0C
                command.add(12);
                break;
            default:
                // do nothing
                break;
        }

        //DF A2
        command.add(223);
        command.add(162);
        //10
        command.add(16);
        //01 length
        command.add(1);
        // This switch must stay in step with the one above, since each case writes the second
        // value of the same pair.
        switch (methodsAllowed) {
            case 0:
                command.add(5);
                break;
            case 1:
                command.add(1);
                break;
            case 2:
                command.add(3);
                break;
            case 4:
                command.add(6);
                break;
            default:
                // do nothing
                break;
        }

        return command;
    }

    static MiuraCommand getStoredSecureData() {
        // Uses the D2 E0 header shared with getSecureData (third byte 01) and
        // clearStoredSecureData (third byte 00); here the third byte is 02.
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetStoredSecureData);
        command.add(0xD2);
        command.add(0xE0);
        command.add(2);
        command.add(0);
        return command;
    }

    static MiuraCommand clearStoredSecureData() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ClearStoredSecureData);
        command.add(0xD2);
        command.add(0xE0);
        command.add(0x00);
        command.add(0x00);
        return command;
    }

    static MiuraCommand getAdditionalVerificationNumericDataCommand(boolean isAvsStreet, boolean isBacklightKeysEnabled, boolean isBacklightScreenEnabled) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetNumericData);
        command.add(0xD2);
        command.add(4);
        command.add(0);
        // Adds 4 to the backlight flags, so both lights on gives 7 and neither gives 4.
        command.add((isBacklightScreenEnabled?1:0) + (isBacklightKeysEnabled?2:0) + 4);
        // 18 counts E0, its length 16, a 10-byte DF A2 06 item ending in the data item type 51 or
        // 52, and a 6-byte DF A2 07 item carrying 0C 00.
        command.add(18);

        // Presentation parameter - syntax tag (E0)
        command.add(224);
        // length 16 bytes
        command.add(16);

        //DF A2
        command.add(223);
        command.add(162);
        //06 length
        command.add(6);
        //06 data buffer number
        command.add(6);
        //00 00 00 00 00
        command.add(0);
        command.add(0);
        command.add(0);
        command.add(0);
        command.add(0);
        //data item type
        command.add(isAvsStreet ? 0x51 : 0x52);

        //DF A2
        command.add(223);
        command.add(162);
        //07
        command.add(7);
        //02
        command.add(2);
        //0C
        command.add(12);
        //00
        command.add(0);
        return command;
    }
}
