/*
 * Builds the text of a contactless configuration file as KEY=VALUE lines in one shared
 * StringBuilder, then checksums it. startConfigFile must run first: it creates the buffer and
 * stores the terminal configuration and properties that later steps read.
 * buildTerminalConfiguration writes one TERM section and buildDrls adds one DRL section per
 * record, both through addTag. endConfigFile computes a CRC32 over the text, puts a revision
 * header in front and stores the final bytes. getRevision and getFileData return those results,
 * and both return null until endConfigFile has run.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/**
 * Keeps builder state between calls, so one instance builds one file at a time. Calling
 * startConfigFile again throws away the earlier buffer and results.
 */
abstract class MiuraConfigContactlessBuilder implements IMiuraConfigContactlessBuilder {
    /**
     * Compared with the list stored under "EMVL2K2" in the kernel-hash map. List.equals checks
     * element by element, so the map value matches only if it holds equal Integers in the same
     * order.
     */
    private static final List<Integer> MASTERCARD_KERNEL_V2_HASH = Collections.unmodifiableList(Arrays.asList(84, 84,
            87, 233, 217, 251, 235, 159, 181, 58, 44, 31,
            78, 95, 193, 113));

    /**
     * Written after every entry and after every section. It is static and not final, so a change
     * here affects every instance.
     */
    protected static String newLine = "\n";
    protected TerminalConfiguration terminalConfiguration;
    protected ChipDnaMobileProperties properties;
    /**
     * Stays null until startConfigFile runs, so a build method called before it throws
     * NullPointerException on append.
     */
    protected StringBuilder sb = null;
    protected String revision;
    protected byte[] fileData;
    protected boolean noCvmRefunds;

    @Override
    public void startConfigFile(TerminalConfiguration terminalConfiguration,
                                ChipDnaMobileProperties properties, boolean noCvmRefunds) {
        sb = new StringBuilder();
        this.terminalConfiguration = terminalConfiguration;
        this.properties = properties;
        this.noCvmRefunds = noCvmRefunds;
        // Cleared so that results from an earlier file are not returned for the new one before
        // endConfigFile runs.
        revision = null;
        fileData = null;
    }

    @Override
    public boolean buildTerminalConfiguration(HashMap<String, ArrayList<Integer>> contactlessKernelsHashes) {

        //TERM
        String termData = String.format("TERM=%s", newLine);

        sb.append(termData);

        // Most values are looked up under the ContactlessEMV interface. When a lookup returns
        // null, addTag leaves that tag out, so missing entries simply do not appear in the
        // section.
        String tag = "5F57";
        String tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "9C00";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9C01";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9C09";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9C20";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9F16";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9F1A";
        // The country code comes from the properties rather than the terminal configuration, and
        // is passed through padLeft with '0' and a width of 4.
        tagValue = ChipDnaMobileUtils.padLeft(properties.getCountryCode(), '0', 4);
        addTag(tag, tagValue, sb);
        tag = "9F1C";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9F1E";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9F33";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "9F4E";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DF8104";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DF8105";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DF811C";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DF811D";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF01";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DFDF13";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DFDF14";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);
        tag = "DFDF16";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF20";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF21";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF23";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF51";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF52";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF53";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF54";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF55";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF56";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF57";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF58";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF59";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        tag = "DFDF60";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        // A Mastercard kernel other than the known V2 build gets a fixed value
        if (contactlessKernelsHashes != null) {
            // The override applies only when a map is given and it has an "EMVL2K2" entry that
            // differs from the reference list. It replaces even a null configured value, so DFDF60
            // is then always written as 0001.
            if (contactlessKernelsHashes.get("EMVL2K2") != null
                    && !MASTERCARD_KERNEL_V2_HASH.equals(contactlessKernelsHashes.get("EMVL2K2"))) {
                tagValue = "0001";
            }
        }
        addTag(tag, tagValue, sb);
        tag = "70";
        tagValue = terminalConfiguration.getTerminalTagValueForIdentifier(tag, Config.InterfaceType.ContactlessEMV);
        addTag(tag, tagValue, sb);

        // A blank line ends the TERM section and separates it from any DRL sections that follow.
        sb.append(newLine);
        // Always returns true, because this method has no failure path.
        return true;
    }


    protected void addTag(String id, String tagValue, StringBuilder sb) {

        // A null id or a null value drops the tag without any warning, so the output has no empty
        // entries.
        if (id == null || tagValue == null) {
            return;
        }

        // An empty id is only logged. Because there is no return here, a line that starts with "="
        // is still written.
        if (id.isEmpty()) {
            String error = String.format("No ID set for Tag %s %s in terminalconfig", id, tagValue);
            Timber.w("error: %s", error);
        }

        // replace removes every "0x" in the id, not only the prefix. For example, "0x9F1A" becomes
        // "9F1A".
        if (id.startsWith("0x")) id = id.replace("0x", "");

        // Only the value is uppercased with the US locale; the id is written exactly as given.
        String toFormat = String.format("%s=%s%s", id, tagValue.toUpperCase(Locale.US), newLine);
        sb.append(toFormat);
    }

    @Override
    public boolean buildDrls(Config contactlessConfig) {

        // Each record becomes its own section that ends with a blank line. An empty record list
        // writes nothing and still returns true.
        for (DrlRecord currentDrlRecord : contactlessConfig.getDrlRecords()) {
            Timber.i("Building contactless emv dynamic reader limit config [apid=%s]", currentDrlRecord.getApid());

            //DRL
            String aid = "A000000003";
            // Every DRL section uses this same fixed AID, whatever record it comes from. Records
            // are told apart only by their 9F5A APID.
            String drlData = String.format("DRL=%s%s", aid, newLine);
            sb.append(drlData);

            //APID
            String tag = "9F5A";
            String tagValue = currentDrlRecord.getApid();
            addTag(tag, tagValue, sb);

            //StatusCheck
            String statusCheck = currentDrlRecord.isStatusCheckEnabled() ? "01" : "00";
            tag = "DF01";
            addTag(tag, statusCheck, sb);

            //ZeroCheck
            if (currentDrlRecord.getZeroCheckOption() != null) {
                tag = "DF02";
                // The mode is a single byte, so its hex form is two characters.
                String zeroCheckEncasciiHex = BBPOSTlvRules.ToAsciiHex(new byte[]{currentDrlRecord.getZeroCheckOption().getMode()});
                addTag(tag, zeroCheckEncasciiHex, sb);
            }

            //TxnLimit
            if (currentDrlRecord.getTxnLimit() != null) {
                // Each limit is written as its toString text padded on the left with '0' to 12
                // characters, so a limit of 1500 is written as 000000001500. A null limit is left
                // out.
                tag = "DF03";
                tagValue = currentDrlRecord.getTxnLimit().toString();
                addTag(tag, ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
            }

            //FloorLimit
            if (currentDrlRecord.getFloorLimit() != null) {
                tag = "DF04";
                tagValue = currentDrlRecord.getFloorLimit().toString();
                addTag(tag, ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
            }

            //CVM Limit
            if (currentDrlRecord.getCvmLimit() != null) {
                tag = "DF05";
                tagValue = currentDrlRecord.getCvmLimit().toString();
                addTag(tag, ChipDnaMobileUtils.padLeft(tagValue, '0', 12), sb);
            }

            sb.append(newLine);
        }

        return true;
    }

    @Override
    public void endConfigFile() {
        //CRC the contents and prepend the revision header
        byte[] asciiByte = sb.toString().getBytes();
        Checksum checksum = new CRC32();
        checksum.update(asciiByte, 0, asciiByte.length);

        // toHexString drops leading zeros, so the revision can be shorter than eight characters.
        // For example, a checksum of 0x00ABCDEF gives "ABCDEF".
        revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);

        // The header is inserted at index 0 so that it comes before the TERM and DRL sections.
        sb.insert(0, String.format("# $Revision: %s $%s", revision, newLine));
        // A snapshot of the finished text, header included, which getFileData returns.
        fileData = sb.toString().getBytes();
    }

    @Override
    public String getRevision() {
        // Null between startConfigFile and endConfigFile, and uppercase hex after that.
        return revision;
    }

    @Override
    public byte[] getFileData() {
        return fileData;
    }
}
