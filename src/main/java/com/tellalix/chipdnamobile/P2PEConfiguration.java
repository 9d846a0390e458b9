/*
 * Parses an XML document into a list of per-device P2PE configurations and answers lookups against
 * it by device and model. buildInstance creates an empty instance and runs parseXml, which walks
 * the document with a pull parser. Each PciP2PEConfig start tag that carries both device and model
 * attributes is handed to P2PEDeviceConfiguration.build, which consumes events up to the matching
 * end tag. Every query first finds the entry through getDeviceConfig; an unknown device gives an
 * empty list or null rather than an exception.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class P2PEConfiguration {

    /**
     * Entries are kept in document order, and getDeviceConfig returns the first match, so a later
     * entry with the same device and model is never consulted.
     */
    ArrayList<P2PEDeviceConfiguration> deviceConfigurations;

    /**
     * Private, so instances come only from buildInstance, which always pairs construction with a
     * parse.
     */
    private P2PEConfiguration () {
        deviceConfigurations = new ArrayList<P2PEDeviceConfiguration>();
    }

    /** Builds a configuration from the supplied XML, or returns null if it cannot be parsed */

    static P2PEConfiguration buildInstance (String xml) {

        P2PEConfiguration p2peConfiguration = new P2PEConfiguration();

        // On failure the whole instance is discarded, including any device entries parsed before
        // the error, and null is returned.
        boolean success = p2peConfiguration.parseXml (xml);

        if (success)
            return p2peConfiguration;

        return null;
    }

    /**
     * Replaces the device list on every call. Returns false for malformed XML, a reader error, or
     * any device block that build rejects. Returns true otherwise, even for a document with no
     * PciP2PEConfig element at all.
     */
    boolean parseXml (String xml) {

        try {

            // Prepare a new collection for all P2PE data for each device we know about

            deviceConfigurations = new ArrayList<P2PEDeviceConfiguration>();

            // Prepare an XML Pull Parser in order to read the xml string provided
            XmlPullParserFactory ppFactory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName gives the local name without its prefix, so
            // prefixed elements still match the plain tag keys.
            ppFactory.setNamespaceAware(true);
            XmlPullParser pullParser = ppFactory.newPullParser();
            pullParser.setInput(new StringReader(xml));

            // Read the xml file provided
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Initialise for a new entry on our xml file
                // e.g. (<PciP2PEConfig device="device1" model="Model1">)

                if (eventType == XmlPullParser.START_TAG && (pullParser.getName().equalsIgnoreCase (P2PETagKeys.P2PECONFIG))) {

                    String device = null;
                    String model = null;

                    HashMap<String, String> attributes = getAttributes(pullParser);

                    // Attribute names are matched with exact case here, unlike tag names, so an
                    // element written with Device or MODEL is skipped.
                    if (attributes.get("device") != null)
                        device = attributes.get("device");

                    if (attributes.get("model") != null)
                        model = attributes.get("model");

                    // Extract new configuration data if the current entry contains all the information required for a device
                    if (device != null && model != null) {

                        // An element lacking either attribute is skipped without failing the
                        // parse, and its children then pass through this loop, where only a nested
                        // PciP2PEConfig tag is acted on.
                        P2PEDeviceConfiguration deviceConfiguration = new P2PEDeviceConfiguration(device, model);

                        // build leaves the parser on this element's end tag, so the next() at the
                        // bottom of the loop steps past the whole block.
                        boolean configurationParsed = deviceConfiguration.build(pullParser);
                        if (!configurationParsed)
                            return false;

                        // Add the completed device configuration to our list of device-specific configurations
                        deviceConfigurations.add (deviceConfiguration);
                    }


                }

                eventType = pullParser.next();
            }

        } catch (XmlPullParserException e) {
            // Parser and reader failures both become false, which buildInstance turns into null.
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }


    /** Utility function for file parsing. */
    HashMap<String, String> getAttributes (XmlPullParser pullParser) {

        // The map is empty for an element without attributes, and a repeated name keeps its last
        // value.
        HashMap<String, String> attributes = new HashMap<String, String>();

        for (int i = 0; i < pullParser.getAttributeCount(); i++) {
            String key = pullParser.getAttributeName(i);
            String value = pullParser.getAttributeValue(i);
            attributes.put (key, value);
        }

        return attributes;
    }

    /**
     * Linear search ignoring case on both fields, returning the first entry in document order or
     * null. For example, device D1 with model m1 finds an entry parsed from device=d1 model=M1. A
     * null argument matches nothing.
     */
    private P2PEDeviceConfiguration getDeviceConfig (String device, String model) {

        P2PEDeviceConfiguration deviceConfiguration = null;

        for (int i = 0; i < deviceConfigurations.size(); i++) {
            P2PEDeviceConfiguration currentDeviceConfiguration = deviceConfigurations.get(i);
            if (currentDeviceConfiguration.getDevice().equalsIgnoreCase(device)
                    && currentDeviceConfiguration.getModel().equalsIgnoreCase(model)) {
                deviceConfiguration = currentDeviceConfiguration;
                break;
            }
        }

        return deviceConfiguration;
    }

    ArrayList<String> getDeviceWhitelist (String device, String model) {
        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return new ArrayList<String>();

        // The entry's own list is returned, not a copy, so changes made by the caller alter the
        // parsed configuration.
        return deviceConfiguration.getSerialNumbers();
    }

    ArrayList<P2PEDeviceConfigurationFile> getConfigurationFilesForDevice (String device, String model, String filename) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return new ArrayList<P2PEDeviceConfigurationFile>();

        // Gives one record per listed version of the name, matched ignoring case.
        return deviceConfiguration.getConfigurationFiles(filename);
    }

    /** Generates the list of configuration filenames, with the given hash type, that also appear in the supplied device files.
     *
     * @param device    The device name of the configuration entry
     * @param model     The model of the configuration entry
     * @param hashType  The hash type the configured files must have
     * @param deviceFiles   The files to match against the configuration
     * @return A list of configured filenames present in the supplied files
     */

    ArrayList<String> getConfigurationFilenamesToCheck (String device, String model, String hashType, ArrayList<P2PEDeviceConfigurationFile> deviceFiles) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null) {
            return new ArrayList<String>();
        }

        // Only names are taken from the device files; their versions and hashes play no part in
        // the match.
        ArrayList<String> deviceFilenames = new ArrayList<String>();

        // Load all the filenames of files in the device-specific configuration files and folders
        for (P2PEDeviceConfigurationFile file : deviceFiles) {
            deviceFilenames.add (file.getName());
        }

        // Results follow configuration order and keep the device file's spelling. A name
        // configured twice under the hash type appears twice: config a.bin v1 and a.bin v2 checked
        // against device file A.BIN gives A.BIN, A.BIN.
        ArrayList<String> files = deviceConfiguration.getCommonConfigurationFilenames (deviceFilenames, hashType);

        return files;
    }

    /**
     * Utility functions to extract candidate firmware from the parsed PciP2PEConfig file
     */

    ArrayList<String> getSupportedPaymentApplications(String device, String model) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return new ArrayList<String>();

        // An empty entry list is answered with a fresh list, while a non-empty one is returned
        // directly rather than copied.
        if (deviceConfiguration.getPaymentApplications() == null || deviceConfiguration.getPaymentApplications().isEmpty())
            return new ArrayList<String>();

        return deviceConfiguration.getPaymentApplications();
    }

    ArrayList<String> getSupportedFirmware(String device, String model) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return new ArrayList<String>();

        if (deviceConfiguration.getFirmware() == null || deviceConfiguration.getFirmware().isEmpty())
            return new ArrayList<String>();

        return deviceConfiguration.getFirmware();
    }

    // Get the firmware version we should use by default. If no firmware is marked
    // as preferred then we will use the last one provided in the config.

    String getPreferredFirmware(String device, String model) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return null;

        if (deviceConfiguration.getFirmware() == null || deviceConfiguration.getFirmware().isEmpty())
            return null;

        return deviceConfiguration.getPreferredFirmware();
    }

    // Get the payment application version we should use by default. If no payment application
    // is marked as preferred then we will use the last one provided in the config.

    String getPreferredPaymentApplication(String device, String model) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return null;

        if (deviceConfiguration.getPaymentApplications() == null || deviceConfiguration.getPaymentApplications().isEmpty())
            return null;

        return deviceConfiguration.getPreferredPaymentApplication();
    }

    String getPreferredVersionForFilename(String device, String model, String filename) {

        P2PEDeviceConfiguration deviceConfiguration = getDeviceConfig (device, model);

        if (deviceConfiguration == null)
            return null;

        // Null results both when the device and model are unknown and when no file of that name is
        // configured, so the two cases look the same to a caller.
        return deviceConfiguration.getPreferredFileVersion (filename);
    }
}
