/*
 * Builds the emv-fallback file, which holds one section per RID with an ApplicationBlocked value
 * taken from the Miura.FallbackApplicationBlock tag of the ContactEMV applications. read builds
 * the file only when at least one application carries that tag, and otherwise loads it from stored
 * properties. Sections are written through the overridden addTag, and a CRC32 revision header is
 * then prepended, as in the contact EMV file.
 */
package com.tellalix.chipdnamobile;

import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import timber.log.Timber;

class MiuraConfigEmvFallback extends MiuraConfigurationFile {

    private TerminalConfiguration terminalConfiguration;

    MiuraConfigEmvFallback() {
        fileName = "emv-fallback.cfg";
    }

    @Override
    protected boolean read(TerminalConfiguration terminalConfiguration) {
        if (isEmpty()) {
            emptyFile();
            return true;
        }

        // Must be assigned before fallbackTagExists runs, because that method looks values up
        // through this field.
        this.terminalConfiguration = terminalConfiguration;
        Config emvContactConfig = null;

        // find emv config
        for (Config config : this.terminalConfiguration.configurations) {
            if (config.getInterfaceType() == Config.InterfaceType.ContactEMV) {
                emvContactConfig = config;
                break;
            }
        }
        // A missing ContactEMV entry also ends up loading from properties, because
        // fallbackTagExists returns false for null.
        if (fallbackTagExists(emvContactConfig)) {
            StringBuilder sb = new StringBuilder();
            buildFile(emvContactConfig, sb);

            byte[] bytes = sb.toString().getBytes();

            CRC32 crc32 = new CRC32();
            crc32.update(bytes, 0, bytes.length);

            revision = Long.toHexString(crc32.getValue()).toUpperCase(Locale.US);

            sb.insert(0, String.format("# $Revision: %s $%s", revision, newLine));
            String test = sb.toString();
            fileData = test.getBytes();
        } else {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
        return true;
    }

    /**
     * Looks the named tag up through terminalConfiguration for each application in turn and
     * returns true at the first non-null value. A null config, or no such value anywhere, gives
     * false.
     */
    private boolean fallbackTagExists(Config emvConfig) {
        if (emvConfig == null) {
            return false;
        }
        for (TerminalConfigurationApplication app : emvConfig.getApplications()) {
            if (terminalConfiguration.getTagValueByNameForIdentiferOfConfig(app.getIdentifier(), "Miura.FallbackApplicationBlock", Config.InterfaceType.ContactEMV) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the applications by RID, the first ten characters of the identifier. Each group found
     * through findAll is removed from the list before the next iteration. Within a group, only the
     * first application with a non-empty value is written, so each RID gets at most one section.
     */
    private void buildFile(Config emvConfig, StringBuilder sb) {
        List<TerminalConfigurationApplication> apps = emvConfig.getApplications();

        while (!apps.isEmpty()) {
            // Get the first app and find its RID
            TerminalConfigurationApplication app = apps.get(0);
            String rid = app.getIdentifier().substring(0, 10);

            // Get all aids that reference this rid
            List<TerminalConfigurationApplication> ridApps = TerminalConfigurationApplication.findAll(emvConfig, rid);

            // Only find fallback data for the first app that has it
            boolean found = false;
            for (TerminalConfigurationApplication ridApp : ridApps) {
                if (!found) {
                    // This value is read from the application itself, whereas fallbackTagExists
                    // goes through terminalConfiguration. A null or empty value here is skipped,
                    // and the next member of the group is tried.
                    String value = ridApp.getTagValueForName("Miura.FallbackApplicationBlock");
                    if (value != null && value.length() > 0) {
                        Timber.i("Blocked application fallback tag found [rid=%s, value=%s]", rid, value);
                        found = true;
                        addTag(rid.toUpperCase(Locale.US), value, sb);
                    }
                }
                // Every member of the group is removed whether or not it supplied a value; this is
                // what lets the while loop advance.
                apps.remove(ridApp);
            }
        }
    }

    @Override
    protected void addTag(String rid, String value, StringBuilder sb) {
        if (rid == null || rid.length() == 0 || value == null || value.length() == 0) {
            return;
        }
        sb.append(String.format("[%s]%s", rid, newLine));
        sb.append(String.format("ApplicationBlocked = %s%s", value, newLine));
    }
}
