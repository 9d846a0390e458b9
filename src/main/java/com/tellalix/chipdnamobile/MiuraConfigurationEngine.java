/*
 * Generates every Miura configuration file once, inside the constructor, and keeps them in a map
 * keyed by file name. Bits of the card-data input capability decide which files are generated
 * empty. Any mandatory file that fails makes the constructor throw ConfigurationException, so no
 * engine is created with a partial set. The fallback and common AID files are optional, and their
 * failure is only logged. Afterwards, getFilesNeedingUpdate compares the stored revisions against
 * those reported by the terminal.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Holds the generated configuration files
 */
class MiuraConfigurationEngine {

    private TerminalConfiguration terminalConfiguration;
    private ChipDnaMobileProperties properties;
    /**
     * Only passed on to the contactless file factory during generation.
     */
    private final HashMap<String, ArrayList<Integer>> contactlessKernelsHashes;

    /**
     * Maps a file name to its generated file; a later put with the same name would replace the
     * earlier entry.
     */
    private HashMap<String, IMiuraFile> configFiles = new HashMap<>();

    MiuraConfigurationEngine(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> contactlessKernelsHashes) throws ConfigurationException {
        this.terminalConfiguration = properties.getTerminalConfiguration();
        this.properties = properties;
        this.contactlessKernelsHashes = contactlessKernelsHashes;

        generateConfigurationFiles();
    }

    /**
     * Builds the files in a fixed order and stops at the first mandatory failure. isMagOnly is
     * true when bit 1 of inputCapability is clear and bit 2 is set: an inputCapability of 2 gives
     * true, and 3 gives false.
     */
    private void generateConfigurationFiles() throws ConfigurationException {

        // Used to determine which files should be blank
        boolean isMagOnly =
                ((properties.cardDataInputCapability.inputCapability & InputCapability.EMV) == 0) &&
                        ((properties.cardDataInputCapability.inputCapability & InputCapability.MAGSTRIPE) !=0);

        Timber.i("Generating config files. [isMagOnly=%s]", isMagOnly);

        // Generate aacdol.cfg
        MiuraConfigAacdol config_aacdol = new MiuraConfigAacdol();
        // Each empty flag is set before read, because read checks it before anything else.
        config_aacdol.empty = isMagOnly;
        if (config_aacdol.read(terminalConfiguration, properties)) {
            configFiles.put(config_aacdol.fileName, config_aacdol);
        } else {
            Timber.w("Failed to create %s", config_aacdol.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Generate arqcdol.cfg
        MiuraConfigArqcdol config_arqdol = new MiuraConfigArqcdol();
        config_arqdol.empty = isMagOnly;
        if (config_arqdol.read(terminalConfiguration, properties)) {
            configFiles.put(config_arqdol.fileName, config_arqdol);
        } else {
            Timber.w("Failed to create %s", config_arqdol.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Generate emv.cfg (Contact EMV Config)
        MiuraConfigEmv config_emv = new MiuraConfigEmv();
        config_emv.empty = isMagOnly;
        if (config_emv.read(terminalConfiguration, properties)) {
            configFiles.put(config_emv.fileName, config_emv);
        } else {
            Timber.w("Failed to create %s", config_emv.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Generate TCDOL.CFG
        MiuraConfigTcdol config_tcdol = new MiuraConfigTcdol();
        config_tcdol.empty = isMagOnly;
        if (config_tcdol.read(terminalConfiguration, properties)) {
            configFiles.put(config_tcdol.fileName, config_tcdol);
        } else {
            Timber.w("Failed to create %s", config_tcdol.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Generate TRMDOL.CFG
        MiuraConfigTrmdol config_trmdol = new MiuraConfigTrmdol();
        config_trmdol.empty = isMagOnly;
        if (config_trmdol.read(terminalConfiguration, properties)) {
            configFiles.put(config_trmdol.fileName, config_trmdol);
        } else {
            Timber.w("Failed to create %s", config_trmdol.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Generate contactless.cfg

        // Chuck them a blank file if no contactless capability
        MiuraConfigContactless config_contactless =  MiuraConfigContactless.getMiuraConfigContactless(
                terminalConfiguration.getVersion(),
                properties.isNoCvmRefundsSupported(),
        contactlessKernelsHashes);
        // A null from the factory is treated like a failed read and aborts generation.
        if (config_contactless == null) {
            Timber.w("Failed to create contactless.cfg");
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Contactless is also empty when neither bit 4 nor bit 8 is set. An inputCapability of 1
        // therefore gives an empty contactless file, while 5 does not.
        config_contactless.empty = isMagOnly || (
            ((properties.cardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_EMV) == 0) &&
                ((properties.cardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_MAG) == 0)
        );

        if (config_contactless.read(terminalConfiguration, properties)) {
            configFiles.put(config_contactless.fileName, config_contactless);
        } else {
            Timber.w("Failed to create %s", config_contactless.fileName);
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Generate emv fallback file (optional)
        MiuraConfigEmvFallback emvFallbackFile = new MiuraConfigEmvFallback();
        emvFallbackFile.empty = isMagOnly;
        // A failure here does not abort. The file is left out of the map, so it is never listed as
        // supported or needing update.
        if (emvFallbackFile.read(terminalConfiguration, properties)) {
            configFiles.put(emvFallbackFile.getFileName(), emvFallbackFile);
        } else {
            Timber.w("Optional file %s failed to generate", emvFallbackFile.getFileName());
        }

        // Generate common AID file (optional)
        MiuraConfigCommonAid commonAidFile = new MiuraConfigCommonAid();
        if (commonAidFile.read(terminalConfiguration, properties)) {
            configFiles.put(commonAidFile.getFileName(), commonAidFile);
        } else {
            Timber.i("Optional file %s failed to generate", commonAidFile.fileName);
        }
        Timber.i("Configuration file generated successfully");
        Timber.i("Generated Files: %s", configFiles.values().toString());
    }

    /**
     * terminalFiles maps each file name on the terminal to its revision. A generated file is
     * returned when the terminal lacks it, or when its revision differs ignoring case. For
     * example, a reported "a1b2c3" against a generated "A1B2C3" counts as current. Files that
     * exist only on the terminal are not included.
     */
    public HashMap<String, IMiuraFile> getFilesNeedingUpdate(HashMap<String, String> terminalFiles) {
        HashMap<String, IMiuraFile> filesToUpdate = new HashMap<>();
        for (String fileName : configFiles.keySet()) {
            if (terminalFiles.containsKey(fileName)) {
                IMiuraFile generatedFile = configFiles.get(fileName);
                if (!generatedFile.getRevision().equalsIgnoreCase(terminalFiles.get(fileName))) {
                    filesToUpdate.put(fileName, configFiles.get(fileName));
                }
            } else {
                filesToUpdate.put(fileName, configFiles.get(fileName));
            }
        }
        return filesToUpdate;
    }

    public ArrayList<String> getSupportedFiles() {
        // Returns a new list, so changing it leaves the map untouched. Its order follows HashMap
        // iteration, not generation order.
        return new ArrayList<>(configFiles.keySet());
    }
}
