/*
 * Produces contactless.cfg by driving a version-specific builder through the contactless EMV
 * configuration. getMiuraConfigContactless picks the builder from the major version. read finds
 * the first ContactlessEMV configuration and, when it is enabled, has the builder start the file,
 * add combination, terminal, application and dynamic reader limit sections, and end it, then takes
 * file data and revision from the builder. A missing or disabled contactless configuration falls
 * back to the contactless category in the properties.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

class MiuraConfigContactless extends MiuraConfigurationFile {

    private boolean noCvmRefunds;
    private IMiuraConfigContactlessBuilder builder;
    /**
     * Passed unchanged to the builder's terminal section.
     */
    private final HashMap<String, ArrayList<Integer>> contactlessKernelsHashes;

    /**
     * Private so instances come only from getMiuraConfigContactless, which chooses the builder.
     */
    private MiuraConfigContactless(IMiuraConfigContactlessBuilder builder, boolean noCvmRefunds, HashMap<String, ArrayList<Integer>> contactlessKernelsHashes) {
        fileName = "contactless.cfg";
        this.noCvmRefunds = noCvmRefunds;
        this.builder = builder;
        this.contactlessKernelsHashes = contactlessKernelsHashes;
    }

    /**
     * Only the text before the first dot counts: null or empty gives 0 and "1.4" gives 1, both
     * using V1, while "2.0" or "10" use V2. A non-numeric major part such as "x.1" makes parseInt
     * throw and null is returned, so callers must handle null.
     */
    static MiuraConfigContactless getMiuraConfigContactless(String version, boolean noCvmRefunds, HashMap<String, ArrayList<Integer>> contactlessKernelsHashes) {
        try {
            int majorVersion = 0;
            if (version != null && !version.isEmpty()) {
                String[] components = version.split("\\.");
                if (components.length > 0) {
                    majorVersion = Integer.parseInt(components[0]);
                }
            }


            if (majorVersion <= 1) {
                return new MiuraConfigContactless(new MiuraConfigContactlessBuilderV1(), noCvmRefunds, contactlessKernelsHashes);
            } else {
                return new MiuraConfigContactless(new MiuraConfigContactlessBuilderV2(), noCvmRefunds, contactlessKernelsHashes);
            }
        } catch (NumberFormatException e) {
            Timber.w(e, "Invalid configuration version number: %s", version);
            return null;
        }
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {

        // If the file is empty then create an empty file
        if (empty) {
            emptyFile();
            return true;
        }

        Config contactlessEmv = null;

        // Only provide values in the config file that are from the contactless emv config object.
        for (Config config : terminalConfiguration.configurations) {
            if (config.getInterfaceType() == Config.InterfaceType.ContactlessEMV) {
                contactlessEmv = config;
                break;
            }
        }

        if (contactlessEmv != null && contactlessEmv.isEnabled()) {
            // An enabled contactless configuration without applications fails rather than falling
            // back to the properties.
            if (contactlessEmv.getApplications() == null || contactlessEmv.getApplications().isEmpty()) {
                // We have no applications in this config file so return a failure to read the file.
                Timber.w("No applications found for %s", fileName);
                return false;
            }

            // fileData and revision are taken from the builder only after endConfigFile, so any
            // section failure returns false without using builder output.
            builder.startConfigFile(terminalConfiguration, tmsProperties, noCvmRefunds);

            // ###################################################
            // COMBINATION
            // ###################################################
            Timber.i("Starting contactless emv combination config");

            if (!builder.buildCombinations(contactlessEmv)) {
                Timber.w("Failed to build combination config [file=%s]", fileName);
                return false;
            }

            // ###################################################
            // TERMINAL
            // ###################################################
            Timber.i("Building  contactless emv terminal configuration");

            if (!builder.buildTerminalConfiguration(contactlessKernelsHashes)) {
                Timber.w("Failed to build terminal config [file=%s]", fileName);
                return false;
            }

            // ###################################################
            // APPLICATIONS
            // ###################################################
            Timber.i("Starting emv contactless application config");

            if (!builder.buildApplications(contactlessEmv)) {
                Timber.w("Failed to build application config [file=%s]", fileName);
                return false;
            }

            // ###################################################
            // DRL
            // ###################################################
            Timber.i("Starting contactless emv dynamic reader limit config");

            if (!builder.buildDrls(contactlessEmv)) {
                Timber.w("Failed to build dynamic reader limit config [file=%s]", fileName);
                return false;
            }

            builder.endConfigFile();

            // Either value missing counts as failure even when every section succeeded.
            if (builder.getRevision() == null || builder.getFileData() == null) {
                Timber.w("Failed to build contactless emv file data.");
                return false;
            }

            this.fileData = builder.getFileData();
            this.revision = builder.getRevision();

            return true;
        } else {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.ConfigurationContactless);
        }
    }

}
