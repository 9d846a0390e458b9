/*
 * Builds TCDOL.CFG from the comma-separated ContactEMV terminal value named Miura.TCDOL, writing
 * each entry on its own line. Every entry must pass Tlv.validateHexString, and a single invalid
 * entry fails the whole file. Unlike the EMV file, the revision line is appended after the entries
 * rather than prepended. When the value is absent, the file is loaded from stored properties.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;

import timber.log.Timber;

class MiuraConfigTcdol extends MiuraConfigurationFile {

    MiuraConfigTcdol() {
        fileName = "TCDOL.CFG";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {
        if (empty) {
            emptyFile();
            return true;
        }

        String value = terminalConfiguration.getTerminalTagValueByNameForIdentifier(
                "Miura.TCDOL", Config.InterfaceType.ContactEMV
        );
        if (value != null) {

            // For example, "AA,BB" yields two lines, "AA" and "BB".
            String[] tags = value.split(",");
            StringBuilder sb = new StringBuilder();

            for (String tag : tags) {
                if (!Tlv.validateHexString(tag)) {
                    Timber.w("Invalid config file value [file=%s, value=%s]", fileName, tag);
                    return false;
                }
                sb.append(String.format("%s%s", tag, newLine));
            }
            byte[] bytes = sb.toString().getBytes();

            CRC32 crc32 = new CRC32();
            crc32.update(bytes, 0, bytes.length);

            // The checksum covers only the entry lines, because the revision line is appended
            // afterwards.
            revision = Long.toHexString(crc32.getValue()).toUpperCase(Locale.US);

            sb.append(String.format("# $Revision: %s $%s", revision, newLine));

            String test = sb.toString();
            fileData = test.getBytes();
            return true;
        } else {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
    }
}
