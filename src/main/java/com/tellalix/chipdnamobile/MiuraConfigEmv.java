/*
 * Builds the contact EMV configuration file from the ContactEMV entry of a TerminalConfiguration.
 * read selects that entry, then writes a global block, one block per RID and one block per AID
 * into a single StringBuilder, each block a run of tag lines ended by a blank line. A CRC32 of the
 * finished body becomes the revision, which is inserted as a "# $Revision" header line before the
 * text is stored as fileData. When the entry is disabled, the file is loaded from stored
 * properties instead. When the empty flag is set, an empty file is produced without looking at the
 * configuration at all.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import timber.log.Timber;

class MiuraConfigEmv extends MiuraConfigurationFile {

    /**
     * Kept from the last read call so that buildGlobal, buildRid and buildAid can look up tag
     * values; it is assigned only after the empty check has passed.
     */
    private TerminalConfiguration terminalConfiguration;

    MiuraConfigEmv() {
        fileName = "emv.cfg";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {
        // The empty check comes first, so a file marked empty succeeds even when there is no
        // ContactEMV entry or no application.
        if (empty) {
            emptyFile();
            return true;
        }

        this.terminalConfiguration = terminalConfiguration;
        Config emvContactConfig = null;

        // Find emv config
        for (Config config : this.terminalConfiguration.configurations) {
            if (config.getInterfaceType() == Config.InterfaceType.ContactEMV) {
                emvContactConfig = config;
                break;
            }
        }

        // A missing ContactEMV entry is a failure. A disabled entry is not: it falls through to
        // loading from properties.
        if (emvContactConfig == null) {
            Timber.w("Failed to locate contact emv configuration.");
            return false;
        }

        if (emvContactConfig.isEnabled()) {

            // An enabled entry needs at least one application, because the RID and AID blocks are
            // built from the application list.
            if (emvContactConfig.getApplications() == null || emvContactConfig.getApplications().isEmpty()) {
                Timber.w("No applications found for %s", fileName);
                return false;
            }

            StringBuilder sb = new StringBuilder();
            // The block order is global, then RID, then AID, with an extra newLine between blocks.
            buildGlobal(sb);

            sb.append(newLine);
            if (!buildRid(emvContactConfig, sb)) {
                Timber.w("Failed to build RID config [file=%s]", fileName);
                return false;
            }

            sb.append(newLine);
            if (!buildAid(emvContactConfig, sb)) {
                Timber.w("Failed to build AID config [file=%s", fileName);
                return false;
            }

            // The checksum covers only the body, before the header is inserted, so the header
            // never feeds into its own revision. getBytes uses the platform default charset for
            // both the checksum and fileData.
            byte[] bytes = sb.toString().getBytes();

            CRC32 crc32 = new CRC32();
            crc32.update(bytes, 0, bytes.length);

            // Long.toHexString drops leading zeros, so a CRC value of 0x00A1B2C3 gives the
            // revision "A1B2C3" rather than a fixed eight-digit string.
            revision = Long.toHexString(crc32.getValue()).toUpperCase(Locale.US);

            // Inserting at index 0 makes the header the first line, for example "# $Revision:
            // A1B2C3 $" followed by newLine.
            sb.insert(0, String.format("# $Revision: %s $%s", revision, newLine));
            String test = sb.toString();
            fileData = test.getBytes();
            return true;

        } else {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
    }


    /**
     * Writes the terminal-wide tags in a fixed order. The first three values are looked up by tag
     * number, and the action codes, random-selection settings and trace toggle are looked up by
     * name, all among the ContactEMV terminal values. Currency and country come from tmsProperties
     * instead.
     */
    private void buildGlobal(StringBuilder sb) {
        Timber.i("Building global contact emv config");

        // Global emv config tags
        String value = terminalConfiguration.getTerminalTagValueForIdentifier("9F33", Config.InterfaceType.ContactEMV);
        addTag("9F33", value, sb);
        value = terminalConfiguration.getTerminalTagValueForIdentifier("9F35", Config.InterfaceType.ContactEMV);
        addTag("9F35", value, sb);
        value = terminalConfiguration.getTerminalTagValueForIdentifier("9F40", Config.InterfaceType.ContactEMV);
        addTag("9F40", value, sb);

        // Configuration currency
        String currency = tmsProperties.getConfigurationCurrency().getNumericCode();
        // Numeric codes are left-padded with '0' to four characters, so a code "12" is written as
        // "0012"; country code at the next step follows the same rule.
        addTag("5F2A", ChipDnaMobileUtils.padLeft(currency, '0', 4), sb);

        // Country Code
        String countryCode = tmsProperties.getCountryCode();
        addTag("9F1A", ChipDnaMobileUtils.padLeft(countryCode, '0', 4), sb);

        // Terminal Action Codes
        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("TerminalActionCodeDefault",
                Config.InterfaceType.ContactEMV);
        // The tags FF0D through DFDF12 are written again in every RID and AID block, with values
        // looked up per application instead of at terminal level.
        addTag("FF0D", value, sb);
        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("TerminalActionCodeDenial",
                Config.InterfaceType.ContactEMV);
        addTag("FF0E", value, sb);
        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("TerminalActionCodeOnline",
                Config.InterfaceType.ContactEMV);
        addTag("FF0F", value, sb);

        // Threshold
        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("RandomOnlineSelectionThreshold",
                Config.InterfaceType.ContactEMV);
        addTag("DFDF10", value, sb);

        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("RandomOnlineSelectionTargetPercentage",
                Config.InterfaceType.ContactEMV);
        addTag("DFDF11", value, sb);

        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("RandomOnlineSelectionMaximumTargetPercentage",
                Config.InterfaceType.ContactEMV);
        addTag("DFDF12", value, sb);

        value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("Miura.DebugTraceToggle",
                Config.InterfaceType.ContactEMV);
        addTag("DFDF13", value, sb);
    }

    /**
     * Groups the applications by RID, taken as the first ten characters of the identifier, and
     * writes one block per RID. Each iteration takes the head of the list, uses findAll to collect
     * every application sharing its RID, writes the block and then removes the whole group, until
     * the list is empty. Returns false only when a floor limit is not a decimal number.
     */
    private boolean buildRid(Config emvConfig, StringBuilder sb) {
        Timber.i("Starting contact emv config per RID");

        ArrayList<TerminalConfigurationApplication> apps = emvConfig.getApplications();

        // Build emv applications and rids
        while (!apps.isEmpty()) {
            TerminalConfigurationApplication app = apps.get(0);
            // Identifiers must be at least ten characters long, otherwise substring throws
            // StringIndexOutOfBoundsException.
            String rid = app.getIdentifier().substring(0, 10);
            List<TerminalConfigurationApplication> ridApps = TerminalConfigurationApplication.findAll(emvConfig, rid);

            // RID name field
            sb.append(String.format("RID=%s%s", rid.toUpperCase(Locale.US), newLine));

            Timber.i("Building contact emv config per RID [rid=%s]", rid.toUpperCase(Locale.US));

            // Application/RID configuration tags
            String value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "97",
                    Config.InterfaceType.ContactEMV);
            addTag("97", value, sb);
            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F01",
                    Config.InterfaceType.ContactEMV);
            addTag("9F01", value, sb);
            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F09",
                    Config.InterfaceType.ContactEMV);
            addTag("9F09", value, sb);

            // Floor limit (Format is different when printing in config file)
            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F1B",
                    Config.InterfaceType.ContactEMV);
            // A missing floor limit writes nothing. A present one must parse as a decimal long,
            // and a parse failure aborts the whole build with false.
            if (value != null) {
                try {
                    long floorLimit =  Long.parseLong(value);
                    // The decimal value is written in hex, zero-padded to eight digits: "5000"
                    // becomes 1388 and is written as "00001388".
                    addTag("9F1B", ChipDnaMobileUtils.padLeft(Long.toHexString(floorLimit), '0', 8), sb);
                } catch (NumberFormatException e) {
                    Timber.w(e, "Failed to parse floor limit tag: %s", value);
                    return false;
                }
            }

            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F49",
                    Config.InterfaceType.ContactEMV);
            addTag("9F49", value, sb);

            // Terminal Action Codes
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "TerminalActionCodeDefault", Config.InterfaceType.ContactEMV);
            addTag("FF0D", value, sb);
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "TerminalActionCodeDenial", Config.InterfaceType.ContactEMV);
            addTag("FF0E", value, sb);
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "TerminalActionCodeOnline", Config.InterfaceType.ContactEMV);
            addTag("FF0F", value, sb);

            // Threshold
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV);
            addTag("DFDF10", value, sb);

            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV);
            addTag("DFDF11", value, sb);

            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV);
            addTag("DFDF12", value, sb);

            // The blank line closes this RID block before the next one begins.
            sb.append(newLine);
            // Take ridApps out of emv application list now that we've accounted for it in cfg
            for (TerminalConfigurationApplication ridApp : ridApps) {
                apps.remove(ridApp);
            }
        }
        return true;
    }

    /**
     * Writes one block per application, headed by "AID=" and the upper-cased identifier. It uses
     * the same tags and floor-limit conversion as the RID blocks, looked up with that
     * application's own identifier. Returns false only when a floor limit cannot be parsed.
     */
    private boolean buildAid(Config emvConfig, StringBuilder sb) {
        Timber.i("Starting contact emv config per AID");

        // Loop through AIDs and add config
        for (TerminalConfigurationApplication app : emvConfig.getApplications()) {
            Timber.i("Building contact emv config per AID [aid=%s]", app.getIdentifier());

            sb.append(String.format("AID=%s",app.getIdentifier().toUpperCase(Locale.US)));
            // For a partial-match application the header line ends with '*' right after the
            // identifier, before newLine.
            if (app.isPartialMatch()) {
                sb.append("*");
            }
            sb.append(newLine);

            // Application configuration tags
            String value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "97",
                    Config.InterfaceType.ContactEMV);
            addTag("97", value, sb);
            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F01",
                    Config.InterfaceType.ContactEMV);
            addTag("9F01", value, sb);
            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F09",
                    Config.InterfaceType.ContactEMV);
            addTag("9F09", value, sb);

            // Floor limit (Format is different when printing in config file)
            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F1B",
                    Config.InterfaceType.ContactEMV);
            // Same rule as the RID block: an absent floor limit is skipped, and one that is not a
            // decimal number fails the build.
            if (value != null) {
                try {
                    long floorLimit =  Long.parseLong(value);
                    addTag("9F1B", ChipDnaMobileUtils.padLeft(Long.toHexString(floorLimit), '0', 8), sb);
                } catch (NumberFormatException e) {
                    Timber.w(e, "Failed to parse floor limit tag: %s", value);
                    return false;
                }
            }

            value = terminalConfiguration.getTagValueForIdentiferOfConfig(app.getIdentifier(), "9F49",
                    Config.InterfaceType.ContactEMV);
            addTag("9F49", value, sb);

            // Terminal Action Codes
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "TerminalActionCodeDefault", Config.InterfaceType.ContactEMV);
            addTag("FF0D", value, sb);
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "TerminalActionCodeDenial", Config.InterfaceType.ContactEMV);
            addTag("FF0E", value, sb);
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "TerminalActionCodeOnline", Config.InterfaceType.ContactEMV);
            addTag("FF0F", value, sb);

            // Threshold
            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV);
            addTag("DFDF10", value, sb);

            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV);
            addTag("DFDF11", value, sb);

            value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(),
                    "RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV);
            addTag("DFDF12", value, sb);

            // The blank line closes this AID block.
            sb.append(newLine);
        }
        return true;
    }
}
