/*
 * Produces the AACDOL.CFG reader file from the comma-separated Miura.AACDOL value of the contact
 * EMV configuration, one hex entry per line. A CRC32 of those lines becomes the revision, written
 * as a trailing comment line. An empty file short-circuits, and a missing value falls back to the
 * file stored in the properties.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

class MiuraConfigAacdol extends MiuraConfigurationFile {

    MiuraConfigAacdol() {
        fileName = "AACDOL.CFG";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {

        // If the file is empty then create an empty file
        if (empty) {
            emptyFile();
            return true;
        }

        String value = terminalConfiguration.getTerminalTagValueByNameForIdentifier("Miura.AACDOL", Config.InterfaceType.ContactEMV);
        if (value != null) {
            String[] values = value.split(",");
            StringBuilder sb = new StringBuilder();

            for (String s : values) {
                // One invalid entry fails the whole file before fileData is assigned.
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
            // The checksum covers only the entry lines; Long.toHexString adds no leading zeros, so
            // a CRC of 0x00ABCDEF gives revision ABCDEF.
            revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);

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
