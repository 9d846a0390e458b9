/*
 * Builds ARQCDOL.CFG from the Miura.ARQCDOL tag of the contact EMV configuration, splitting it on
 * commas and writing each hex entry on its own line. The revision is the uppercase hex CRC32 of
 * those lines, appended last. An empty file is written when flagged empty, and without the tag the
 * file is loaded from the properties.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

class MiuraConfigArqcdol extends MiuraConfigurationFile {

    MiuraConfigArqcdol() {
        fileName = "ARQCDOL.CFG";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {
        // If the file is empty then create an empty file
        if (empty) {
            emptyFile();
            return true;
        }

        String value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("Miura.ARQCDOL", Config.InterfaceType.ContactEMV);
        if (value != null) {
            String[] values = value.split(",");
            StringBuilder sb = new StringBuilder();

            for (String s : values) {
                // Validation stops at the first bad entry and returns false, so no partial file
                // data is kept.
                if (Tlv.validateHexString(s)) {
                    sb.append(String.format("%s%s", s, newLine));
                } else {
                    Timber.w("Invalid config file value [file=%s, value=%s]", fileName, s);
                    return false;
                }
            }

            // Generate the revision number.
            byte[] unhashedBytes = sb.toString().getBytes();
            Checksum checksum = new CRC32();
            checksum.update(unhashedBytes, 0, unhashedBytes.length);
            revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);

            // Appended after the checksum is taken, so the revision line never feeds into its own
            // value.
            sb.append(String.format("# $Revision: %s $%s", revision, newLine));
            String test = sb.toString();
            fileData = test.getBytes();

            return true;
        } else {
            // The value is not in the terminal configuration, so attempt to load it from the properties instead.
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
    }
}
