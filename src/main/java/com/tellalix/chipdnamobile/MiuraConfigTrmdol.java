/*
 * Builds TRMDOL.CFG from the comma-separated ContactEMV terminal value named Miura.TRMDOL, one
 * entry per line. Every entry must pass Tlv.validateHexString, or the whole file fails. The CRC32
 * revision line goes at the end of the file rather than the start. When the value is absent, the
 * file is loaded from stored properties instead.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;

import timber.log.Timber;

class MiuraConfigTrmdol extends MiuraConfigurationFile {

    MiuraConfigTrmdol() {
        fileName = "TRMDOL.CFG";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {
        if (empty) {
            emptyFile();
            return true;
        }

        String value = terminalConfiguration.getTerminalTagValueByNameForIdentifier(
                "Miura.TRMDOL", Config.InterfaceType.ContactEMV
        );

        if (value != null) {

            // For example, "AA,BB" becomes the two lines "AA" and "BB".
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

            // The revision is computed over the entries alone, before its own line is appended,
            // and is upper-cased hex without leading zeros.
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
