/*
 * Turns a reader's parsed TLV responses into values that the rest of the SDK can use: strings,
 * enums, dictionaries and application lists. Every method takes tag objects that Tlv has already
 * split out of one response and scans them in order. A method matches only the tags it knows and
 * ignores the rest. Some tags carry nested TLV, which is parsed again through
 * Tlv.extractTlvDataObjects or Tlv.extractTagValues. The methods share no state, so they can be
 * called in any order. Code values are read from the first element of a tag's value, so any tag a
 * method switches on must carry at least one element.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import timber.log.Timber;

class BBPOSResponses {
    /**
     * Builds a map of device information keyed by raw tag name. Only the listed tags are decoded
     * with Tlv.dataToASCII. Every other tag is still stored, as Tlv.bytesToHex output, so unknown
     * tags are never dropped. If a tag appears twice, the later value overwrites the earlier one
     * in the Hashtable.
     */
    static Hashtable<String, String> processGetInformationResponse(ArrayList<Tlv.TlvDataObject> tagList) {

        Hashtable<String, String>  deviceInfo = new Hashtable<>();

        for (Tlv.TlvDataObject tag : tagList) {
            switch (tag.getTag()) {
                case "d7":
                    deviceInfo.put("d7", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "df12":
                    deviceInfo.put("df12", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "d5":
                    deviceInfo.put("d5", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "d6":
                    deviceInfo.put("d6", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "df5e":
                    deviceInfo.put("df5e", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "df5d":
                    deviceInfo.put("df5d", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "df8239":
                    deviceInfo.put("df8239", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "df8237":
                    deviceInfo.put("df8237", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "df826e":
                    deviceInfo.put("df826e", Tlv.dataToASCII(tag.getValue()));
                    break;
                case "d3":
                    deviceInfo.put("d3", Tlv.dataToASCII(tag.getValue()));
                    break;
                default:
                    // The length passed is the full value size, so the whole value is converted,
                    // not a prefix.
                    deviceInfo.put(tag.getTag(), Tlv.bytesToHex(tag.getValue(), tag.getValue().size()));
                    break;
            }
        }

        return deviceInfo;
    }

    /**
     * Returns a map that can hold two keys: "Reserved", from tag df8221, and the CardStatus key,
     * from tag df50. If neither tag is present, the map is empty rather than null.
     */
    static Hashtable<String, Object> processCheckCardResult(ArrayList<Tlv.TlvDataObject> tagList) {

        Hashtable<String, Object> checkCardResults = new Hashtable<>();

        for (Tlv.TlvDataObject tag : tagList) {

            if (tag.getTag().equals("df8221")) {
                // Reserved
                checkCardResults.put("Reserved", String.valueOf(tag.getValue().get(0)));

            } else if (tag.getTag().equals("df50")) {

                BBPOSConsts.BBPOSCardStatus status;
                // Elements are compared as int values, so the error codes sit at the top of the
                // 0–255 range; for example 249 maps to KEY_ERROR. Any code not listed, such as 4
                // or 253, becomes UNKNOWN_ERROR, so a status is always stored once df50 is seen.
                switch (tag.getValue().get(0)) {
                    case 0:
                        status = BBPOSConsts.BBPOSCardStatus.NO_CARD;
                        break;
                    case 1:
                        status = BBPOSConsts.BBPOSCardStatus.INSERTED_CARD;
                        break;
                    case 2:
                        status = BBPOSConsts.BBPOSCardStatus.SWIPED_CARD;
                        break;
                    case 3:
                        status = BBPOSConsts.BBPOSCardStatus.TAPPED_CARD;
                        break;
                    case 249:
                        status = BBPOSConsts.BBPOSCardStatus.KEY_ERROR;
                        break;
                    case 250:
                        status = BBPOSConsts.BBPOSCardStatus.HOST_INPUT_DATA_INVALID;
                        break;
                    case 252:
                        status = BBPOSConsts.BBPOSCardStatus.MAGHEAD_ERROR;
                        break;
                    case 254:
                        status = BBPOSConsts.BBPOSCardStatus.BAD_SWIPE;
                        break;
                    case 255:
                        status = BBPOSConsts.BBPOSCardStatus.NOT_ICC_CARD_INSERTED;
                        break;
                    default:
                        status = BBPOSConsts.BBPOSCardStatus.UNKNOWN_ERROR;
                        break;
                }

                checkCardResults.put(BBPOSConsts.BBPOSCardData.CardStatus.getValue(), status);
                Timber.i("Card status %s", status.getValue());
            }
        }

        return checkCardResults;
    }

    /**
     * Describes which entry methods are enabled, from the first element of tag df0e. The cases
     * read as a bitmap: 1 is magstripe, 2 is insert and 4 is contactless, and combined bits give
     * the combined labels. For example, 1 + 4 = 5 gives "Contactless + Magstripe".
     */
    static String processRequestCard(ArrayList<Tlv.TlvDataObject> tagList) {

        String cardMode = "Unknown";

        for (Tlv.TlvDataObject tag : tagList) {

            if (tag.getTag().equals("df0e")) {

                int bitmap = tag.getValue().get(0);

                switch (bitmap)
                {
                    case 1:
                        cardMode = "Magstripe";
                        break;

                    case 2:
                        cardMode = "Insert";
                        break;

                    case 3:
                        cardMode = "Magstripe + Insert";
                        break;

                    case 4:
                        cardMode = "Contactless";
                        break;

                    case 5:
                        cardMode = "Contactless + Magstripe";
                        break;

                    case 6:
                        cardMode = "Contactless + Insert";
                        break;

                    case 7:
                        cardMode = "Contactless + Insert + Magstripe";
                        break;

                    // Covers 0 and anything above 7, since only the three lowest bits have labels.
                    default:
                        cardMode = "Unknown";
                        break;
                }

                // Only the first df0e tag counts; later ones are never read.
                return "Card Mode: " + cardMode;
            }
        }

        // Reached when no df0e tag is present, giving "Card Mode: Unknown".
        return "Card Mode: " + cardMode;
    }

    /**
     * Returns the prompt outcome from the first tag that maps to a known code, or null when none
     * does. An unlisted code does not end the scan, so later tags can still supply the result.
     */
    static BBPOSConsts.BBPOSPromptStatus processDisplayPromptResult(ArrayList<Tlv.TlvDataObject> tagList) {

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df8524")) {

                // Codes under df8524: 1 means Cancel and 2 means Timeout.
                switch (tag.getValue().get(0)) {
                    case 0:
                        return BBPOSConsts.BBPOSPromptStatus.Confirmed;
                    case 1:
                        return BBPOSConsts.BBPOSPromptStatus.Cancel;
                    case 2:
                        return BBPOSConsts.BBPOSPromptStatus.Timeout;
                    case 255:
                        return BBPOSConsts.BBPOSPromptStatus.InvalidInput;
                }

            } else if (tag.getTag().equals("df860e")) {

                // df860e uses a different order: 1 is Timeout and 2 is Cancel. Swapping these
                // tables would reverse cancel and timeout reports.
                switch (tag.getValue().get(0)) {
                    case 0:
                        return BBPOSConsts.BBPOSPromptStatus.Confirmed;
                    case 1:
                        return BBPOSConsts.BBPOSPromptStatus.Timeout;
                    case 2:
                        return BBPOSConsts.BBPOSPromptStatus.Cancel;
                    case 3:
                        return BBPOSConsts.BBPOSPromptStatus.InvalidInput;
                }
            }
        }

        return null;
    }

    /**
     * Collects the amount, gratuity, currency, exponent, transaction type and amount status as
     * integers. Each value is the digit text from Tlv.bytesToHex, parsed as a decimal number, so
     * bytes 00 00 00 00 12 34 give "000000001234" and then 1234. Integer.valueOf throws
     * NumberFormatException if the text holds a hex letter, and parsing stops there. A repeated
     * tag overwrites the earlier entry.
     */
    static Hashtable<String, Integer> processReturnAmount(ArrayList<Tlv.TlvDataObject> tagList) {

        Hashtable<String, Integer> transactionDetails = new Hashtable<>();

        for (Tlv.TlvDataObject tag : tagList) {

            if (tag.getTag().equals("9f02")) {
                String amountBytes = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                transactionDetails.put(BBPOSConsts.BBPOSDictKey.Amount.getValue(), Integer.valueOf(amountBytes));

            } else if (tag.getTag().equals("9f03")) {
                String gratuityBytes = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                transactionDetails.put(BBPOSConsts.BBPOSDictKey.Gratuity.getValue(), Integer.valueOf(gratuityBytes));

            } else if (tag.getTag().equals("5f2a")) {
                String currencyCode = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                transactionDetails.put(BBPOSConsts.BBPOSDictKey.CurrencyCode.getValue(), Integer.valueOf(currencyCode));

            } else if (tag.getTag().equals("5f36")) {
                String currencyExponent = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                transactionDetails.put(BBPOSConsts.BBPOSDictKey.CurrencyExponent.getValue(), Integer.valueOf(currencyExponent));

            } else if (tag.getTag().equals("9c")) {
                String transtype = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                transactionDetails.put(BBPOSConsts.BBPOSDictKey.TransactionType.getValue(), Integer.valueOf(transtype));

            } else if (tag.getTag().equals("df53")) {
                String amountStatus = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                transactionDetails.put(BBPOSConsts.BBPOSDictKey.AmountStatus.getValue(), Integer.valueOf(amountStatus));
            }
        }

        return transactionDetails;
    }

    /**
     * Returns the first element of the first df860c tag. The return is 0 when the tag is absent,
     * so callers cannot tell a missing tag from a device value of 0.
     */
    static int processAccountSelectResult(ArrayList<Tlv.TlvDataObject> tagList) {

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df860c")) {
                return tag.getValue().get(0);
            }
        }

        return 0;
    }

    /**
     * Gathers the PIN-related tags ce, df05, df5c and ca as raw element lists, with no conversion.
     * The lists are stored directly under their BBPOSDictKey names. Absent tags simply leave their
     * keys missing.
     */
    static Hashtable<String, ArrayList<Integer>> processDeviceReturnMSRPin(ArrayList<Tlv.TlvDataObject> tagList) {

        Hashtable<String, ArrayList<Integer>> pinInfo = new Hashtable<>();

        for (Tlv.TlvDataObject tag : tagList) {

            if (tag.getTag().equals("ce")) {
                pinInfo.put(BBPOSConsts.BBPOSDictKey.PinBlock.getValue(), tag.getValue());

            } else if (tag.getTag().equals("df05")) {
                pinInfo.put(BBPOSConsts.BBPOSDictKey.PinKSN.getValue(), tag.getValue());

            } else if (tag.getTag().equals("df5c")) {
                pinInfo.put(BBPOSConsts.BBPOSDictKey.EncryptedKey.getValue(), tag.getValue());

            } else if (tag.getTag().equals("ca")) {
                pinInfo.put(BBPOSConsts.BBPOSDictKey.RandomNumber.getValue(), tag.getValue());
            }
        }

        return pinInfo;
    }

    /**
     * Maps the first df51 tag to a PIN entry status, and any unlisted code to UnknownError. Unlike
     * the prompt parser, the first df51 always decides the result. The return is null only when no
     * df51 tag exists.
     */
    static BBPOSConsts.BBPOSPinEntryStatus getPinEntryStatus(ArrayList<Tlv.TlvDataObject> tagList) {

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df51")) {

                switch (tag.getValue().get(0)) {

                    case 0:
                        return BBPOSConsts.BBPOSPinEntryStatus.Success;
                    case 1:
                        return BBPOSConsts.BBPOSPinEntryStatus.Cancel;
                    case 2:
                        return BBPOSConsts.BBPOSPinEntryStatus.Timeout;
                    case 3:
                        return BBPOSConsts.BBPOSPinEntryStatus.KeyError;
                    case 4:
                        return BBPOSConsts.BBPOSPinEntryStatus.ByPass;
                    case 5:
                        return BBPOSConsts.BBPOSPinEntryStatus.PinWrongLength;
                    case 6:
                        return BBPOSConsts.BBPOSPinEntryStatus.PinIncorrect;
                    case 7:
                        return BBPOSConsts.BBPOSPinEntryStatus.InvalidInput;
                    default:
                        return BBPOSConsts.BBPOSPinEntryStatus.UnknownError;

                }
            }
        }

        return null;
    }



    /**
     * Scans every tag without returning early, so when several df2a tags are present the last one
     * decides the result. The return is null when no df2a is found. Both 3 and 0x18 map to
     * Timeout, and unlisted codes such as 0x10 or 0x15 become Unknown.
     */
    static BBPOSConsts.BBPOSTransactionResult processTransactionResult(ArrayList<Tlv.TlvDataObject> tagList) {

        BBPOSConsts.BBPOSTransactionResult transResult = null;

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df2a")) {
                // The loop only runs when tagList has elements, so this check always passes here.
                if (!tagList.isEmpty()) {

                    switch (tag.getValue().get(0)) {
                        case 0:
                            transResult = BBPOSConsts.BBPOSTransactionResult.Approved;
                            break;

                        case 1:
                            transResult = BBPOSConsts.BBPOSTransactionResult.Terminated;
                            break;

                        case 2:
                            transResult = BBPOSConsts.BBPOSTransactionResult.Declined;
                            break;

                        case 3:
                            transResult = BBPOSConsts.BBPOSTransactionResult.Timeout;
                            break;

                        case 4:
                            transResult = BBPOSConsts.BBPOSTransactionResult.CAPKFail;
                            break;

                        case 5:
                            transResult = BBPOSConsts.BBPOSTransactionResult.ICCPowerupFail;
                            break;

                        case 6:
                            transResult = BBPOSConsts.BBPOSTransactionResult.ICCCardBlock;
                            break;

                        case 7:
                            transResult = BBPOSConsts.BBPOSTransactionResult.ICCCommFail;
                            break;

                        case 8:
                            transResult = BBPOSConsts.BBPOSTransactionResult.CardNotSupported;
                            break;

                        case 9:
                            transResult = BBPOSConsts.BBPOSTransactionResult.MissingMandatoryData;
                            break;

                        case 10:
                            transResult = BBPOSConsts.BBPOSTransactionResult.NoEmvApps;
                            break;

                        case 11:
                            transResult = BBPOSConsts.BBPOSTransactionResult.InvalidIccData;
                            break;

                        case 12:
                            transResult = BBPOSConsts.BBPOSTransactionResult.ConditionNotSatisfied;
                            break;

                        case 13:
                            transResult = BBPOSConsts.BBPOSTransactionResult.AppBlock;
                            break;

                        case 14:
                            transResult = BBPOSConsts.BBPOSTransactionResult.NotAccepted;
                            break;

                        case 15:
                            transResult = BBPOSConsts.BBPOSTransactionResult.MSRCardSwiped;
                            break;

                        case 0x14:
                            transResult = BBPOSConsts.BBPOSTransactionResult.IccUnexpectedRemove;
                            break;

                        case 0x17:
                            transResult = BBPOSConsts.BBPOSTransactionResult.ApplicationSelectionTerminated;
                            break;

                        case 0x18:
                            transResult = BBPOSConsts.BBPOSTransactionResult.Timeout;
                            break;

                        default:
                            transResult = BBPOSConsts.BBPOSTransactionResult.Unknown;
                            break;
                    }
                }
            }
        }

        return transResult;
    }

    /**
     * Packages the online, batch and reversal data (df3b, df3c and df3d) plus df8221 as raw
     * element lists, ready to send on. Here df8221 goes under TransactionEnd, while
     * processCheckCardResult stores the same tag under "Reserved".
     */
    static Hashtable<String, ArrayList<Integer>> processDataToServer(ArrayList<Tlv.TlvDataObject> tagList) {

        Hashtable<String, ArrayList<Integer>> emvDataDict = new Hashtable<>();

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df3b")) {
                emvDataDict.put(BBPOSConsts.BBPOSDictKey.OnlineData.getValue(), tag.getValue());

            } else if (tag.getTag().equals("df3c")) {
                emvDataDict.put(BBPOSConsts.BBPOSDictKey.BatchData.getValue(), tag.getValue());

            } else if (tag.getTag().equals("df3d")) {
                emvDataDict.put(BBPOSConsts.BBPOSDictKey.ReversalData.getValue(), tag.getValue());

            } else if (tag.getTag().equals("df8221")) {
                emvDataDict.put(BBPOSConsts.BBPOSDictKey.TransactionEnd.getValue(), tag.getValue());
            }
        }

        return emvDataDict;
    }

    /**
     * Translates the df0d message code into a constant name. Because the loop keeps running, the
     * last df0d with a listed code wins. An unlisted code, such as 0x1c to 0x1e or anything above
     * 0x34, keeps the previous value. The result is null when no listed code is seen. Cases 40 and
     * 50 are written in decimal and equal 0x28 and 0x32, so the table stays in sequence.
     */
    static String processDisplayMessage(ArrayList<Tlv.TlvDataObject> tagList) {
        String displayMessage = null;

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df0d")) {

                switch (tag.getValue().get(0)) {
                    case 1:
                        displayMessage = "AMOUNT";
                        break;

                    case 2:
                        displayMessage = "AMOUNT_OK";
                        break;

                    case 3:
                        displayMessage = "APPROVED";
                        break;

                    case 4:
                        displayMessage = "CALL_YOUR_BANK";
                        break;

                    case 5:
                        displayMessage = "CANCEL_OR_ENTER";
                        break;

                    case 6:
                        displayMessage = "CARD_ERROR";
                        break;

                    case 7:
                        displayMessage = "DECLINED";
                        break;

                    case 8:
                        displayMessage = "ENTER_AMOUNT";
                        break;

                    case 9:
                        displayMessage = "ENTER_PIN";
                        break;

                    case 10:
                        displayMessage = "INCORRECT_PIN";
                        break;

                    case 11:
                        displayMessage = "INSERT_CARD";
                        break;

                    case 12:
                        displayMessage = "NOT_ACCEPTED";
                        break;

                    case 13:
                        displayMessage = "PIN_OK";
                        break;

                    case 14:
                        displayMessage = "PLEASE_WAIT";
                        break;

                    case 15:
                        displayMessage = "PROCESSING_ERROR";
                        break;

                    case 0x10:
                        displayMessage = "REMOVE_CARD";
                        break;

                    case 0x11:
                        displayMessage = "USE_CHIP_READER";
                        break;

                    case 0x12:
                        displayMessage = "USE_MAG_STRIPE";
                        break;

                    case 0x13:
                        displayMessage = "TRY_AGAIN";
                        break;

                    case 0x14:
                        displayMessage = "REFER_TO_DEVICE";
                        break;

                    case 0x15:
                        displayMessage = "TRANS_ERROR";
                        break;

                    case 0x16:
                        displayMessage = "TRY_ANOTHER_INTERFACE";
                        break;

                    case 0x17:
                        displayMessage = "ONLINE_REQUIRED";
                        break;

                    case 0x18:
                        displayMessage = "PROCESSING";
                        break;

                    case 0x19:
                        displayMessage = "WELCOME";
                        break;

                    case 0x1a:
                        displayMessage = "COLLISION_DETECTION";
                        break;

                    case 0x1b:
                        displayMessage = "CAPK_LOADING_FAILED";
                        break;

                    case 0x1f:
                        displayMessage = "LAST_PIN_TRY";
                        break;

                    case 0x20:
                        displayMessage = "PRESENT_CARD";
                        break;

                    case 0x21:
                        displayMessage = "SELECT_ACCOUNT";
                        break;

                    case 0x22:
                        displayMessage = "APPROVED_AND_SIGN";
                        break;

                    case 0x23:
                        displayMessage = "PRESENT_CARD_AGAIN";
                        break;

                    case 0x24:
                        displayMessage = "CARD_READ_OK";
                        break;

                    case 0x25:
                        displayMessage = "AUTHORISING";
                        break;

                    case 0x26:
                        displayMessage = "INSERT_SWIPE_TRY_CARD";
                        break;

                    case 0x27:
                        displayMessage = "INSERT_SWIPE_CARD";
                        break;

                    case 40:
                        displayMessage = "PRESENT_ONE_CARD_ONLY";
                        break;

                    case 0x29:
                        displayMessage = "NO_OF_PIN_DIGITS";
                        break;

                    case 0x2a:
                        displayMessage = "CLEAR_DISPLAY";
                        break;

                    case 0x2b:
                        displayMessage = "TIMEOUT";
                        break;

                    case 0x2c:
                        displayMessage = "APPLICATION_EXPIRED";
                        break;

                    case 0x2d:
                        displayMessage = "FINAL_CONFIRM";
                        break;

                    case 0x2e:
                        displayMessage = "SHOW_THANK_YOU";
                        break;

                    case 0x2f:
                        displayMessage = "PLZ_REMOVE_CARD";
                        break;

                    case 0x30:
                        displayMessage = "PIN_TRY_LIMIT_EXCEEDED";
                        break;

                    case 0x31:
                        displayMessage = "NOT_ICC_CARD";
                        break;

                    case 50:
                        displayMessage = "CARD_INSERTED";
                        break;

                    case 0x33:
                        displayMessage = "CARD_REMOVED";
                        break;

                    case 0x34:
                        displayMessage = "NO_APP";
                        break;
                }
            }
        }

        Timber.i(displayMessage);

        return displayMessage;
    }

    /**
     * Splits a concatenation of CAPK templates into one hex-string map per template. Each template
     * has a four-element header, and the element at index 3 is the body length. The body starts at
     * index 4 and is parsed as TLV. For example, [a, b, c, 5, v1..v5, ...] takes v1..v5 and
     * carries on from index 9. The length is a single element, so a body is at most 255 elements
     * long.
     */
    static ArrayList<Hashtable<String, String>> processCAPKList(ArrayList<Integer> message) {
        ArrayList<Hashtable<String, String>> capKeyList = new ArrayList<>();

        // Stops when two or fewer elements remain, treating that as trailing data. Also stops
        // after 25 keys, even if more data follows.
        while (message.size() > 2 && capKeyList.size() < 25) {

            int capkTemplateLength = message.get(3);
            ArrayList<Integer> capkTemplateValue = new ArrayList<>(message.subList(4, capkTemplateLength + 4));

            ArrayList<Tlv.TlvDataObject> tagList = Tlv.extractTlvDataObjects(capkTemplateValue, 0, capkTemplateValue.size());

            Hashtable<String, String> capKeyDic = new Hashtable<>();

            for (Tlv.TlvDataObject tag : tagList) {

                String dataAsString = Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                capKeyDic.put(tag.getTag(), dataAsString);
            }
            capKeyList.add(capKeyDic);

            // Drops the consumed header and body and copies the remainder, so the next pass again
            // finds its length at index 3.
            message = new ArrayList<>(message.subList(capkTemplateLength + 4, message.size()));
        }

        return capKeyList;
    }

    /**
     * Flattens the nested tags inside every e1 container into one map of tag name to hex text. If
     * two e1 containers carry the same inner tag, the later value replaces the earlier one.
     */
    static HashMap<String, String> processRequestEMVSetting(ArrayList<Tlv.TlvDataObject> tagList) {
        HashMap<String, String> settingsDict = new HashMap<>();

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("e1")) {
                HashMap<String, ArrayList<Integer>> tempDict = new HashMap<>(Tlv.extractTagValues(tag.getValue(), 0, tag.getValue().size()));

                Set<String> keys = tempDict.keySet();
                for (String tagInDict : keys) {
                    String dataAsString = Tlv.bytesToHex(tempDict.get(tagInDict), tempDict.get(tagInDict).size());
                    settingsDict.put(tagInDict, dataAsString);
                }
            }
        }

        return settingsDict;
    }

    /**
     * Only logs where PIN entry happens, according to the first element of df8205. A value of 1
     * means the PIN pad. Any other value, including 0, is logged as app entry. Nothing is
     * returned.
     */
    static void processDeviceRequestPin(ArrayList<Tlv.TlvDataObject> tagList) {
        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("df8205")) {
                int bitmap = tag.getValue().get(0);
                if (bitmap == 1) {
                    Timber.i("Pin Entry on PIN pad");
                } else {
                    Timber.i("Pin Entry on App");
                }
            }
        }
    }

    /**
     * Builds a map from application index (df24) to a TerminalConfigurationApplication made from
     * that entry's AID (9f06). Each tag other than de is treated as a nested report and parsed
     * again. aid and applicationIndex are reset for each outer tag, so values never leak from one
     * report into the next.
     */
    static HashMap<String, TerminalConfigurationApplication> processEMVReportListResult(ArrayList<Tlv.TlvDataObject> tagList) {
        HashMap<String, TerminalConfigurationApplication> aidDict = new HashMap<>();

        for (Tlv.TlvDataObject tag : tagList) {

            String aid = null;
            String applicationIndex = null;

            if (tag.getTag().equals("de")) {
                continue;
            }
            ArrayList<Tlv.TlvDataObject> reportTagList = Tlv.extractTlvDataObjects(tag.getValue(), 0, tag.getValue().size());

            for (Tlv.TlvDataObject reportTag : reportTagList) {
                if (reportTag.getTag().equals("df24")) {

                    applicationIndex = Tlv.bytesToHex(reportTag.getValue(), reportTag.getValue().size());

                } else if (reportTag.getTag().equals("9f06")) {

                    aid = Tlv.bytesToHex(reportTag.getValue(), reportTag.getValue().size());
                }
            }

            // Entries without a usable AID are skipped. If df24 is missing, the entry goes under a
            // null key, which HashMap accepts, and a later such entry replaces it.
            if (!BBPOSUtils.isTagValueBlank(aid)) {
                aidDict.put(applicationIndex, new TerminalConfigurationApplication(aid, ""));
            }
        }

        return aidDict;
    }

    /**
     * Reads the application configuration from each ff8240 container. When several are present,
     * the last one replaces the earlier result. A blank AID returns null at once, which discards
     * any application already built from an earlier container.
     */
    static TerminalConfigurationApplication processEMVReportResult(ArrayList<Tlv.TlvDataObject> tagList) {
        TerminalConfigurationApplication application = null;

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equals("ff8240")) {

                Hashtable<String, ArrayList<Integer>> appDict = Tlv.extractTagValues(tag.getValue(), 0, tag.getValue().size());
                // The AID is looked up first, because the application object cannot be created
                // until the AID has been checked.
                String aid = Tlv.bytesToHex(appDict.get(BBPOSConsts.BBPOSConfigAppTag.AID.getValue()), appDict.get(BBPOSConsts.BBPOSConfigAppTag.AID.getValue()).size());

                if (BBPOSUtils.isTagValueBlank(aid)) {
                    return null;
                }

                application = new TerminalConfigurationApplication(aid, "name");

                Set<String> aids = appDict.keySet();
                for (String tagInDict : aids) {
                    String dataAsString = Tlv.bytesToHex(appDict.get(tagInDict), appDict.get(tagInDict).size());

                    // TAC tags are always kept; otherwise only non-blank floor limit and version number
                    if (tagInDict.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TACOnline.getValue()) || tagInDict.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TACDefault.getValue()) || tagInDict.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TACDenial.getValue())) {

                        application.addTag(tagInDict, dataAsString);
                    } else {
                        if (!BBPOSUtils.isTagValueBlank(dataAsString) && (tagInDict.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TerminalFloorLimit.getValue()) || tagInDict.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.ApplicationVersionNumber.getValue()))) {

                            application.addTag(tagInDict, dataAsString);
                        }
                    }
                }
            }
        }

        return application;
    }

    /**
     * Merges the nested tags of every df46 container into one map of tag name to raw element list,
     * with no conversion. If an inner tag repeats, the later value wins.
     */
    static Hashtable<String, ArrayList<Integer>> processReturnEMVCardData(ArrayList<Tlv.TlvDataObject> tagList)
    {
        Hashtable<String, ArrayList<Integer>> cardData = new Hashtable<>();

        for (Tlv.TlvDataObject tag : tagList)
        {
            if (tag.getTag().equals("df46"))
            {
                ArrayList<Tlv.TlvDataObject> cardDetailsArray = Tlv.extractTlvDataObjects(tag.getValue(), 0, tag.getValue().size());

                for (Tlv.TlvDataObject detailsTag : cardDetailsArray)
                {
                    cardData.put(detailsTag.getTag(), detailsTag.getValue());
                }
            }
        }

        return cardData;
    }

    /**
     * Splits each df27 value into fixed 18-element records, and each record is decoded with
     * Tlv.dataToASCII as an application name. The value length must be a multiple of 18, or
     * subList throws once fewer than 18 elements remain. For example, 36 elements give two
     * applications with priority 0 and 1.
     */
    static ArrayList<Application> processApplicationSelectionList(ArrayList<Tlv.TlvDataObject> tagList) {
        ArrayList<Application> applicationList = new ArrayList<>();

        for (Tlv.TlvDataObject tag : tagList) {
            if (tag.getTag().equalsIgnoreCase("df27")) {

                ArrayList<Integer> applications = tag.getValue();

                // The priority counter is reset for each df27 tag, so several df27 tags each start
                // again at 0.
                int priorityIndex = 0;

                while (!applications.isEmpty()) {
                    ArrayList<Integer> application = new ArrayList<>(applications.subList(0, 18));
                    String applicationName = Tlv.dataToASCII(application);

                    applicationList.add(new Application(applicationName, priorityIndex));

                    // Copies the rest of the list so that the next pass starts at index 0 of the
                    // unread records.
                    applications = new ArrayList<>(applications.subList(18, applications.size()));
                    priorityIndex += 1;
                }
            }
        }

        return applicationList;
    }
}
