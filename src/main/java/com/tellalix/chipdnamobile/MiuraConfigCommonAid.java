/*
 * Builds emv-common-aid.cfg listing the AIDs of every common debit application across all terminal
 * configurations, each as an AID= line. A CRC32 of those lines becomes the revision, written as
 * the first line. When no application is common debit, the file is loaded from the properties
 * instead. Unlike the DOL files, this reader does not check the empty flag.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

class MiuraConfigCommonAid extends MiuraConfigurationFile {

    MiuraConfigCommonAid() {
        fileName = "emv-common-aid.cfg";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {
        ArrayList<TerminalConfigurationApplication> allApplications = new ArrayList<>();
        // Set by any common debit application in any configuration; all applications are still
        // gathered, and buildFile filters them again.
        Boolean generateFile = false;

        for (Config configuration : terminalConfiguration.configurations) {
            if (configuration.getApplications() != null && !configuration.getApplications().isEmpty()) {
                ArrayList<TerminalConfigurationApplication> applications = configuration.getApplications();
                for (TerminalConfigurationApplication application : applications) {
                    if (application.isCommonDebit()) {
                        generateFile = true;
                    }
                    allApplications.add(application);
                }
            }
        }

        if (generateFile) {
            String fileText = buildFile(allApplications);
            StringBuilder sb = new StringBuilder(fileText);

            // Generate the revision number.
            byte[] unhashedBytes = sb.toString().getBytes();
            Checksum checksum = new CRC32();
            checksum.update(unhashedBytes, 0, unhashedBytes.length);
            revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);

            // Inserted at the top only after the checksum over the AID lines, so the revision line
            // is never part of its own checksum.
            sb.insert(0, String.format("# $Revision: %s $%s", revision, newLine));
            String test = sb.toString();
            fileData = test.getBytes();

            return true;
        } else {
            // No common debit application in the terminal configuration, so attempt to load the file from the properties instead.
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
    }

    private String buildFile(ArrayList<TerminalConfigurationApplication> allApplications) {
        // The set removes AIDs repeated across configurations; line order then follows the set's
        // hashing rather than configuration order.
        HashSet<String> appsStr = new HashSet<>();

        // Build a list of common debit applications
        for (TerminalConfigurationApplication application : allApplications) {
            if (application.isCommonDebit()) {
                Timber.i("Configuring common debit aid found [aid=%s]", application.getIdentifier());
                appsStr.add(String.format("AID=%s", application.getIdentifier()));
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String app : appsStr) {
            sb.append(app).append(newLine);
        }

        return sb.toString();
    }
}
