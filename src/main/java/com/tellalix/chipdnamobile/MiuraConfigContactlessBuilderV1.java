/*
 * Turns the contactless EMV applications of a Config into text for a Miura reader: one COMB= block
 * and one APP= block for each sale application and each transaction type in its
 * Miura.SupportedContactlessTransactionTypes value, each block built from tags written through
 * addTag. buildCombinations and buildApplications walk the same applications and types in the same
 * order, appending to the builder sb with a newLine after every block. readCombination and
 * readApplication each fill one block from terminalConfiguration lookups keyed by AID. Any bad
 * transaction type or unparseable floor limit makes the build return false at once, leaving
 * whatever was already appended in sb. Refund blocks (type 20) get special values, some only when
 * noCvmRefunds is set.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;

import timber.log.Timber;

class MiuraConfigContactlessBuilderV1 extends MiuraConfigContactlessBuilder implements IMiuraConfigContactlessBuilder {

    /**
     * Load the combinations section for a List of contactless emv applications
     */
    @Override
    public boolean buildCombinations(Config contactlessConfig) {
        // Applications are walked in the order getApplications returns them, and the APP= section
        // built later follows the same order.
        for (TerminalConfigurationApplication application : contactlessConfig.getApplications()) {

            // Only SALE applications are read, since the real transaction types come from each
            // application's configured list, so one application can yield several blocks.
            if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.SALE) {
                continue;
            }

            // The value is a comma-separated list of two-digit codes; for example "00,20" gives a
            // sale block and then a refund block for this AID.
            String transactionTypesTagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.SupportedContactlessTransactionTypes", Config.InterfaceType.ContactlessEMV);

            if (transactionTypesTagValue == null || transactionTypesTagValue.isEmpty()) {
                Timber.i("Transaction type tag not found, defaulting to sale only");

                // Without a list, a single block with transaction type 00 is written for the
                // application.
                if (!readCombination(application, "00", sb)) {
                    Timber.w("Failed to build combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), "00");
                    return false;
                }

                sb.append(newLine);
                continue;
            }

            String[] transactionTypes = transactionTypesTagValue.split(",");

            // split never returns null, but a value made only of commas, such as ",", yields an
            // empty array and fails here.
            if (transactionTypes == null || transactionTypes.length == 0) {
                Timber.w("Invalid transaction type tag");
                return false;
            }

            for (String transactionType : transactionTypes) {

                // Each code must be exactly two numeric characters, and spaces are not trimmed, so
                // "00, 20" fails on " 20", which has length 3.
                if (transactionType == null || transactionType.length() != 2 || !ChipDnaMobileUtils.isNumeric(transactionType)) {
                    Timber.w("Invalid transaction type value");
                    return false;
                }

                // readCombination appends to sb directly, so on failure the partial block stays in
                // sb and the whole build stops.
                if (!readCombination(application, transactionType, sb)) {
                    Timber.w("Failed to build combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);
                    return false;
                }

                sb.append(newLine);
            }

        }

        // Reached only after every sale application and every listed type has produced a block.
        return true;
    }

    /**
     * Add a combination section to the Stringbuilder
     */
    private boolean readCombination(TerminalConfigurationApplication application, String transactionType, StringBuilder sb) {
        // Each value is looked up by name or by tag for this AID in the contactless EMV config,
        // while the transaction type code itself goes into 9C.
        Timber.i("Building contactless emv reader combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);

        // The header carries the full upper-cased AID, unlike APP= headers, which keep only the
        // first ten characters.
        sb.append(String.format("COMB=%s%s", application.getIdentifier().toUpperCase(Locale.US), newLine));

        String tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV);
        addTag("9F2A", tagValue, sb);
        addTag("9C", transactionType, sb);
        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "StatusCheck", Config.InterfaceType.ContactlessEMV);
        addTag("DF01", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "ZeroCheck", Config.InterfaceType.ContactlessEMV);
        addTag("DF02", tagValue, sb);

        // Only transmitted when a value is available
        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "OverallContactlessTransactionLimit", Config.InterfaceType.ContactlessEMV);
        // For example, a limit of "3000" is written as DF03 "000000003000".
        if (tagValue != null) {
            addTag("DF03", ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
        }

        // Amex refunds have their own floor limit
        if (transactionType.equals("20") && application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025")) {
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "AmexContactlessRefundFloorLimit", Config.InterfaceType.ContactlessEMV);
        }

        // If the value is an Amex refund floor limit, use that instead
        if (!transactionType.equals("20") || !application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025") || tagValue == null) {
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV);
        }

        if (tagValue != null) {
            // Terminal floor limit is sent in both decimal and hex representations

            try {
                // For example, a limit of 5000 gives DF04 "000000005000" and 9F1B "00001388", the
                // hex form padded to eight characters.
                long longTagValue = Long.parseLong(tagValue);

                tagValue = Long.toHexString(longTagValue);

                addTag("DF04", ChipDnaMobileUtils.padLeft(Long.toString(longTagValue), '0', 12), sb);
                addTag("9F1B", ChipDnaMobileUtils.padLeft(tagValue, '0', 8), sb);
            } catch (NumberFormatException e) {
                // tagValue still holds the unparsed text here, because the hex conversion runs
                // only after a successful parse; a bad limit ends the block with DF01 to DF03
                // already appended.
                Timber.w(e, "Failed to parse floor limit value: %s", tagValue);
                return false;
            }
        }

        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV);
        if (tagValue != null) {
            addTag("DF05", ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
        }

        // 9F66 is left out for AIDs starting A000000004. Other AIDs get the configured value,
        // except refunds on AIDs starting A000000003 when noCvmRefunds is set, which get a fixed
        // value instead.
        if (!application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000004")) { // Not Mastercard
            tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F66", Config.InterfaceType.ContactlessEMV);
            if (application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000003") && noCvmRefunds && transactionType.equals("20")) { // Visa refund without CVM
                addTag("9F66", "20004000", sb);
            } else {
                addTag("9F66", tagValue, sb);
            }
        }

        // These Miura values are passed on without a null check, so how a missing value is handled
        // is left to addTag.
        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.PreProcessingSupport", Config.InterfaceType.ContactlessEMV);
        addTag("DF06", tagValue, sb);

        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.AmexProcessingLimitSupport", Config.InterfaceType.ContactlessEMV);
        addTag("DF08", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.ExtendedSelectionSupport", Config.InterfaceType.ContactlessEMV);
        addTag("9F29", tagValue, sb);

        // Returns true whenever the floor limit parsed or was absent.
        return true;
    }

    /**
     * Build the applications section for a List of contactless emv applications
     */
    @Override
    public boolean buildApplications(Config contactlessConfig) {
        for (TerminalConfigurationApplication application : contactlessConfig.getApplications()) {

            if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.SALE) {
                continue;
            }

            // Uses the same list parsing and validation as buildCombinations, so both sections
            // hold matching blocks in the same order.
            String transactionTypesTagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.SupportedContactlessTransactionTypes", Config.InterfaceType.ContactlessEMV);

            if (transactionTypesTagValue == null || transactionTypesTagValue.isEmpty()) {
                // No log is written here on failure, and readApplication logs only its own
                // floor-limit failure.
                if (!readApplication(application, "00", sb)) {
                    return false;
                }

                // newLine ends each APP= block, as it does each COMB= block.
                sb.append(newLine);
                continue;
            }

            String[] transactionTypes = transactionTypesTagValue.split(",");

            if (transactionTypes == null || transactionTypes.length == 0) {
                return false;
            }

            for (String transactionType : transactionTypes) {

                if (transactionType == null || transactionType.length() != 2 || !ChipDnaMobileUtils.isNumeric(transactionType)) {
                    Timber.w("%s is not a valid transaction type", transactionType);
                    return false;
                }
                if (!readApplication(application, transactionType, sb)) {
                    return false;
                }

                sb.append(newLine);
            }

        }

        return true;
    }

    /**
     * Writes one APP= block for one AID and transaction type. Common tags come first, then either
     * per-AID tags for AIDs starting A000000004 or terminal-wide action codes for all others, and
     * finally tags 70 and 9F6D.
     */
    private boolean readApplication(TerminalConfigurationApplication application, String transactionType, StringBuilder sb) {
        Timber.i("Building application config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);

        // The header uses the first ten characters of the AID, so the identifier must be at least
        // ten characters long or substring throws StringIndexOutOfBoundsException.
        sb.append(String.format("APP=%s%s", application.getIdentifier().substring(0, 10).toUpperCase(Locale.US), newLine));
        addTag("9C", transactionType, sb);

        String tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F01", Config.InterfaceType.ContactlessEMV);
        addTag("9F01", tagValue, sb);
        // 9F06 carries the full upper-cased AID, while the header carries only its prefix.
        addTag("9F06", application.getIdentifier().toUpperCase(Locale.US), sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F09", Config.InterfaceType.ContactlessEMV);
        addTag("9F09", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F6D", Config.InterfaceType.ContactlessEMV);
        addTag("9F6D", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F15", Config.InterfaceType.ContactlessEMV);
        addTag("9F15", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F35", Config.InterfaceType.ContactlessEMV);
        addTag("9F35", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F40", Config.InterfaceType.ContactlessEMV);
        addTag("9F40", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F6E", Config.InterfaceType.ContactlessEMV);
        addTag("9F6E", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F7E", Config.InterfaceType.ContactlessEMV);
        addTag("9F7E", tagValue, sb);

        // This branch reads its tags per AID. For refunds with noCvmRefunds set, the capability
        // tags DF8118, DF8119, DF811B, DF811E and DF812C are replaced by fixed values instead of
        // the configured ones.
        if (application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000004")) { // Check Application Identifier = Mastercard
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV);
            addTag("DF810C", tagValue, sb);
            tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF8117", Config.InterfaceType.ContactlessEMV);
            addTag("DF8117", tagValue, sb);
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MChipCvmCapability", Config.InterfaceType.ContactlessEMV);
            if (noCvmRefunds && transactionType.equals("20")) {
                addTag("DF8118", "08", sb); // no CVM refunds
            } else {
                addTag("DF8118", tagValue, sb);
            }
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MChipNoCvmCapability", Config.InterfaceType.ContactlessEMV);
            if (noCvmRefunds && transactionType.equals("20")) {
                addTag("DF8119", "08", sb); // no CVM refunds
            } else {
                addTag("DF8119", tagValue, sb);
            }
            tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF811A", Config.InterfaceType.ContactlessEMV);
            addTag("DF811A", tagValue, sb);
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "OnDeviceCvmSupported", Config.InterfaceType.ContactlessEMV);
            if (noCvmRefunds && transactionType.equals("20")) {
                addTag("DF811B", "00", sb);
            } else {
                addTag("DF811B", tagValue, sb);
            }
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MStripeCvmCapability", Config.InterfaceType.ContactlessEMV);
            if (noCvmRefunds && transactionType.equals("20")) {
                addTag("DF811E", "00", sb); // no CVM refunds
            } else {
                addTag("DF811E", tagValue, sb);
            }
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MStripeNoCvmCapability", Config.InterfaceType.ContactlessEMV);
            tagValue = application.getTagValueForName("MStripeNoCvmCapability");
            if (noCvmRefunds && transactionType.equals("20")) {
                addTag("DF812C", "00", sb); // no CVM refunds
            } else {
                addTag("DF812C", tagValue, sb);
            }
            tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF811F", Config.InterfaceType.ContactlessEMV);
            addTag("DF811F", tagValue, sb);
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV);
            addTag("DF8120", tagValue, sb);
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV);
            // Every refund block gets all bits set in DF8121, whether or not noCvmRefunds is set,
            // while other types send the configured denial code.
            if (transactionType.equals("20")) {
                addTag("DF8121", "FFFFFFFFFF", sb); // all bits set
            } else {
                addTag("DF8121", tagValue, sb);
            }
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV);
            addTag("DF8122", tagValue, sb);

            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV);
            // The floor limit is parsed only to check that it is numeric. A refund always gets a
            // zero limit, so "5000" with type 20 still writes twelve zeros, while other types get
            // the decimal value padded to 12 digits.
            if (tagValue != null) {
                try {
                    long longTagValue = Long.parseLong(tagValue);
                    if (transactionType.equals("20")) {
                        addTag("DF8123", "000000000000", sb); // zero
                    } else {
                        addTag("DF8123", ChipDnaMobileUtils.padLeft(Long.toString(longTagValue), '0', 12), sb);
                    }
                } catch (NumberFormatException e) {
                    // A bad floor limit stops the whole build here, with part of the APP= block
                    // already in sb.
                    Timber.w(e, "Failed to parse floor limit: %s", tagValue);
                    return false;
                }
            }
            // TxnLimit, OnDeviceCvmLimit and CvmLimit are each written only when present,
            // left-padded to 12 digits.
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TxnLimit", Config.InterfaceType.ContactlessEMV);
            if (tagValue != null) {
                addTag("DF8124", ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
            }
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "OnDeviceCvmLimit", Config.InterfaceType.ContactlessEMV);
            if (tagValue != null) {
                addTag("DF8125", ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
            }
            tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV);
            if (tagValue != null) {
                addTag("DF8126", ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
            }
            tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF812D", Config.InterfaceType.ContactlessEMV);
            addTag("DF812D", tagValue, sb);
            tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF8130", Config.InterfaceType.ContactlessEMV);
            addTag("DF8130", tagValue, sb);
        } else {
            // All other AIDs take their action codes from the terminal-level config, the same for
            // every application, under tags FF0D to FF0F.
            tagValue = terminalConfiguration.getTerminalTagValueByNameForIdentifier("TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV);
            addTag("FF0D", tagValue, sb);
            tagValue = terminalConfiguration.getTerminalTagValueByNameForIdentifier("TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV);
            addTag("FF0E", tagValue, sb);
            tagValue = terminalConfiguration.getTerminalTagValueByNameForIdentifier("TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV);
            addTag("FF0F", tagValue, sb);
        }

        // Tag 70 is appended to every block, whatever the AID.
        tagValue = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "70", Config.InterfaceType.ContactlessEMV);
        addTag("70", tagValue, sb);
        tagValue = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.MastercardMagAppVersionOrAmexReaderCapabilities", Config.InterfaceType.ContactlessEMV);
        tagValue = application.getTagValueForName("Miura.MastercardMagAppVersionOrAmexReaderCapabilities");
        addTag("9F6D", tagValue, sb);

        // Returns true unless the floor limit failed to parse.
        return true;
    }
}
