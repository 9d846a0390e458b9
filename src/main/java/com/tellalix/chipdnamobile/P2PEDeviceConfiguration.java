/*
 * Holds the parsed P2PE settings for one device and model: serial numbers, payment application and
 * firmware versions with an optional preferred one each, and file records carrying name, version,
 * hash and hash type. build consumes pull-parser events from a PciP2PEConfig start tag to its end
 * tag and passes each start tag to parseTag. Two flags, set on PaymentApplication or Firmware
 * start tags and cleared on their end tags, decide which list a Version element feeds. The query
 * methods prefer a version marked preferred and otherwise take the last one listed.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class P2PEDeviceConfiguration {

    private String device;
    private String model;
    /**
     * Filled from SerialNumber element text in document order, with duplicates kept.
     */
    private ArrayList<String> serialNumbers;

    private String preferredPaymentApplication;
    private ArrayList<String> paymentApplications;
    private String preferredFirmware;
    private ArrayList<String> firmware;

    /**
     * Holds one record per complete File element, so the same name can appear several times with
     * different versions.
     */
    private ArrayList<P2PEDeviceConfigurationFile> configurationFiles;

    // Since a filename for these filesets isn't always unique, track version separately here
    private HashMap<String, String> preferredFiles;

    /**
     * Parse-time state that is true while the parser is inside a PaymentApplication or Firmware
     * element; build resets both before reading each block.
     */
    private boolean parsingPaymentApplication;
    private boolean parsingFirmware;

    private P2PEDeviceConfiguration () {

    }

    P2PEDeviceConfiguration (String device, String model) {

        this.device = device;
        this.model = model;

        // These protect us from bad parsing of configuration data by ensuring they remain empty if none is found
        preferredPaymentApplication = null;
        preferredFirmware = null;

        // All collections start empty, so the getters return empty lists rather than null when a
        // block has no matching children.
        serialNumbers = new ArrayList<String>();
        paymentApplications = new ArrayList<String>();
        firmware = new ArrayList<String>();

        configurationFiles = new ArrayList<P2PEDeviceConfigurationFile>();

        preferredFiles = new HashMap<String, String>();
    }

    /**
     * Precondition: the parser sits on a start tag. A tag with any other name returns false
     * without consuming events. On success the parser is left on the matching end tag for the
     * caller to step past. The first loop pass feeds the PciP2PEConfig start tag itself to
     * parseTag, where it matches no branch.
     */
    boolean build (XmlPullParser pullParser) {

        try {

            int eventType = pullParser.getEventType();

            // We should only enter here with a start tag for a PciP2PEConfig element

            parsingFirmware = false;
            parsingPaymentApplication = false;

            if (!pullParser.getName().equalsIgnoreCase(P2PETagKeys.P2PECONFIG)) {
                return false;
            }

            // Loop until we hit a closing </PciP2PEConfig> tag
            while (eventType != XmlPullParser.END_TAG || !pullParser.getName().equalsIgnoreCase(P2PETagKeys.P2PECONFIG)) {

                // If we handle a custom tag, parse the information we find
                if (eventType == XmlPullParser.START_TAG) {
                    // parseTag may call nextText, which leaves the parser on the element's end
                    // tag, and the next() below steps past it. As a result, SerialNumber and
                    // Version end tags never reach the END_TAG branch.
                    parseTag (pullParser);
                }
                else if (eventType == XmlPullParser.END_TAG) {

                    // Closing a container stops later Version elements from being credited to it;
                    // a Version outside both containers is ignored.
                    if (pullParser.getName().equalsIgnoreCase (P2PETagKeys.PAYMENT_APPLICATION)) {
                        parsingPaymentApplication = false;
                    } else if (pullParser.getName().equalsIgnoreCase (P2PETagKeys.FIRMWARE)) {
                        parsingFirmware = false;
                    }
                }

                eventType = pullParser.next();
            }

        } catch (XmlPullParserException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    String getDevice () {
        return device;
    }

    String getModel () {
        return model;
    }

    ArrayList<String> getSerialNumbers () {
        return serialNumbers;
    }

    ArrayList<String> getPaymentApplications () {
        return paymentApplications;
    }

    ArrayList<String> getFirmware () {
        return firmware;
    }

    // We should really have a single preferred version of each
    // piece of software, but sometimes we might be listing more
    // than one. If no version is marked as preferred, we select
    // the last version listed in the xml.

    String getPreferredFirmware () {
        if (preferredFirmware != null)
            return preferredFirmware;

        // For example, versions 1.0 then 1.1 with neither marked give 1.1, while marking 1.0
        // preferred gives 1.0 whatever its position.
        if (firmware != null && !firmware.isEmpty()) {
            return firmware.get (firmware.size() - 1);
        }

        return null;
    }

    /**
     * Follows the same rule as for firmware: the marked version first, else the last one listed,
     * else null.
     */
    String getPreferredPaymentApplication() {
        if (preferredPaymentApplication != null)
            return preferredPaymentApplication;

        if (paymentApplications != null && !paymentApplications.isEmpty()) {
            return paymentApplications.get (paymentApplications.size() - 1);
        }

        return null;
    }

    // Utility function
    HashMap<String, String> getAttributes (XmlPullParser pullParser) {

        // Tag names are compared ignoring case, but these attribute keys keep exact case, which
        // the preferred and File checks below depend on.
        HashMap<String, String> attributes = new HashMap<String, String>();

        for (int i = 0; i < pullParser.getAttributeCount(); i++) {
            String key = pullParser.getAttributeName(i);
            String value = pullParser.getAttributeValue(i);
            attributes.put (key, value);
        }

        return attributes;
    }

    // If we find a tag we want to parse, do it with this function
    void parseTag (XmlPullParser pullParser) throws XmlPullParserException, IOException {

        // attributes stays null for an element without attributes, so every branch below must test
        // for null before use.
        HashMap<String, String> attributes = null;

        if (pullParser.getAttributeCount() > 0) {
            attributes = getAttributes(pullParser);
        }

        // Handle serial number id tags

        if (pullParser.getName().equalsIgnoreCase(P2PETagKeys.SERIAL_NUMBER)) {
            // nextText returns the text and leaves the parser on the end tag. An empty element
            // yields an empty string, which is still added. A child element inside throws
            // XmlPullParserException, which fails the whole build.
            String value = pullParser.nextText();
            serialNumbers.add(value);
        }

        // We have hit the Payment Application tag ( <PaymentApplication> ... </PaymentApplication> )

        else if (pullParser.getName().equalsIgnoreCase(P2PETagKeys.PAYMENT_APPLICATION)) {
            parsingPaymentApplication = true;
        }

        // We have hit the Firmware tag ( <Firmware> ... </Firmware> )

        else if (pullParser.getName().equalsIgnoreCase(P2PETagKeys.FIRMWARE)) {
            parsingFirmware = true;
        }

         // We have hit a Version key ( <Version> ... </Version> )

        else if (pullParser.getName().equalsIgnoreCase(P2PETagKeys.VERSION)) {

            boolean preferred = false;

            if (attributes != null && (attributes.containsKey("preferred"))) {
                // Only the value true, in any case, marks a version preferred; a missing or
                // different value leaves it unmarked.
                preferred = attributes.get ("preferred").equalsIgnoreCase ("true");
            }

            String value = pullParser.nextText();

            // Payment application wins when both flags are set, as happens when a Firmware element
            // sits inside a PaymentApplication element.
            if (parsingPaymentApplication) {
                paymentApplications.add (value);
                // If several versions are marked preferred, each assignment overwrites the last,
                // so the final marked one wins.
                if (preferred)
                    preferredPaymentApplication = value;

            } else if (parsingFirmware) {
                firmware.add (value);
                if (preferred)
                    preferredFirmware = value;
            }
        }

        // Add new file if we have a complete set of data (attributes for all fields present)

        else if (pullParser.getName().equalsIgnoreCase(P2PETagKeys.FILE)) {

            // A File element missing any of the four attributes is dropped silently rather than
            // failing the parse.
            if (attributes != null
                    && attributes.containsKey("name")
                    && attributes.containsKey("version")
                    && attributes.containsKey("hash")
                    && attributes.containsKey("hashType")) {

                P2PEDeviceConfigurationFile file = new P2PEDeviceConfigurationFile(attributes.get("name"), attributes.get("version"),
                        attributes.get("hash"), attributes.get("hashType"));

                configurationFiles.add(file);

                if (attributes.containsKey("preferred") && (attributes.get("preferred").equalsIgnoreCase("true"))) {
                    // Keys keep the name exactly as written, and a later preferred entry for the
                    // same name replaces the earlier version.
                    preferredFiles.put (attributes.get("name"),attributes.get("version"));
                }
            }
        }
    }

    /** We also want to know the preferred file version, but this isn't always marked as preferred.
     *  - This is because the same filename is used for different file versions in some scenarios!
     *
     * @param filename  The unique filename (without path) for this file.
     * @return The version of the configuration file with the specified name that we should use for this device,
     *         or null if no file with that name is configured.
     */

    String getPreferredFileVersion (String filename) {

        // Exact-case key lookup. A file marked preferred as Cfg.xml is not found here for cfg.xml,
        // so the case-insensitive scan below decides instead.
        if (preferredFiles.containsKey(filename)) {
            return preferredFiles.get(filename);
        }

        // If multiple files appear with this name, default to the final one listed in the xml

        ArrayList<String> versionsForFiles = new ArrayList<String>();

        // Collects versions in document order, matching names ignoring case.
        for (P2PEDeviceConfigurationFile file : configurationFiles) {
            if (file.getName().equalsIgnoreCase(filename))
                versionsForFiles.add (file.getVersion());
        }

        if (versionsForFiles.isEmpty()) {
            return null;
        }

        // Both branches return the last element, which for a single version is element zero. For
        // example, versions 2 then 3 listed under the name give 3.
        if (versionsForFiles.size() == 1) {
            return versionsForFiles.get (0);
        } else {
            return versionsForFiles.get (versionsForFiles.size() - 1);
        }
    }

    /** Return a list of filenames for configuration files with the given hash type
     *
     * @return All configured filenames with a matching hash type
     */

    ArrayList<String> getConfigurationFilenames(String hashType) {

        // Names come out in document order, once per matching record, so a name listed with two
        // versions appears twice. A null hashType matches nothing.
        if (configurationFiles.isEmpty())
            return new ArrayList<String>();

        ArrayList<String> filenames = new ArrayList<String>();

        for (P2PEDeviceConfigurationFile file : configurationFiles) {
            if (file.getHashType().equalsIgnoreCase(hashType))
                filenames.add (file.getName());
        }

        return filenames;
    }

    /** Retrieves the records for all configuration files with the supplied filename.
     *  This can be multiple entries for a particular filename when different versions
     *  of a file are listed.
     * @param filename name of an entry loaded in the xml
     * @return all matching records from the xml
     */

    ArrayList<P2PEDeviceConfigurationFile> getConfigurationFiles (String filename) {

        if (configurationFiles.isEmpty())
            return new ArrayList<P2PEDeviceConfigurationFile>();

        ArrayList<P2PEDeviceConfigurationFile> files = new ArrayList<P2PEDeviceConfigurationFile>();

        for (P2PEDeviceConfigurationFile file : configurationFiles) {
            // Builds a new list on each call, so callers may change it without affecting the
            // stored records.
            if (file.getName().equalsIgnoreCase(filename)) {
                files.add (file);
            }
        }

        return files;
    }

    /** Identify all filenames entries in this configuration file that are present in the supplied listing.
     *
     * @param filenames List of filenames available to load
     * @return List of filenames that should be loaded, and signatures checked.
     */

    ArrayList<String> getCommonConfigurationFilenames(ArrayList<String> filenames, String hashType) {

        // If either list is empty, an empty result is returned without scanning.
        if (filenames.isEmpty() || configurationFiles.isEmpty()) {
            return new ArrayList<String>();
        }

        ArrayList<String> commonFilenames = new ArrayList<String>();

        ArrayList<String> configFilenames = getConfigurationFilenames(hashType);

        // Every configured name is compared against every supplied name. Each matching pair adds
        // one entry in the supplied spelling, so duplicates on either side multiply in the result.
        for (String configFileName : configFilenames) {
           for (String filename : filenames) {
               if (filename.equalsIgnoreCase (configFileName)) {
                   commonFilenames.add (filename);
               }
           }
        }

        return commonFilenames;
    }
}
