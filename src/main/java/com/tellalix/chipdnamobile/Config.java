/*
 * One interface type's part of the terminal configuration: its terminal tag settings (from a
 * Terminal element), its card applications and its contactless dynamic reader limit (DRL)
 * records. A Terminal element holds Tag children, each with an id (the EMV tag, e.g. 9F1A), a
 * name (e.g. Miura.ARQCDOL) or both, and the value as text; settings are found by lower-cased id
 * or by exact name.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

class Config {

    enum InterfaceType {
        ContactEMV,
        ContactlessEMV,
        ContactMag,
        ContactlessMag,
        Unknown
    }

    private final InterfaceType interfaceType;
    private final boolean enabled;
    private Hashtable<String, String> terminalSettings;
    private HashMap<String, String> terminalSettingsByName;
    private final ArrayList<TerminalConfigurationApplication> applications = new ArrayList<>();
    private final ArrayList<DrlRecord> drlRecords = new ArrayList<>();

    Config(InterfaceType interfaceType, boolean enabled) {
        this.interfaceType = interfaceType;
        this.enabled = enabled;
    }

    InterfaceType getInterfaceType() { return interfaceType; }
    boolean isEnabled() { return enabled; }

    Hashtable<String, String> getTerminalSettings() { return terminalSettings; }
    void setTerminalSettings(Hashtable<String, String> terminalSettings) { this.terminalSettings = terminalSettings; }

    HashMap<String, String> getTerminalSettingsByName() { return terminalSettingsByName; }
    void setTerminalSettingsByName(HashMap<String, String> terminalSettingsByName) { this.terminalSettingsByName = terminalSettingsByName; }

    ArrayList<TerminalConfigurationApplication> getApplications() { return applications; }
    void addApplication(TerminalConfigurationApplication application) { applications.add(application); }

    ArrayList<DrlRecord> getDrlRecords() { return drlRecords; }
    void addDrlRecord(DrlRecord drlRecord) { drlRecords.add(drlRecord); }

    /**
     * Reads the Tag children of the Terminal element the parser stands on. The tables stay null
     * when the element cannot be read.
     */
    void buildTerminalSettings(XmlPullParser parser) {
        Hashtable<String, String> byId = new Hashtable<>();
        HashMap<String, String> byName = new HashMap<>();
        try {
            if (!readTags(parser, byId, byName)) {
                return;
            }
        } catch (XmlPullParserException | IOException e) {
            Timber.w(e, "Failed to read terminal settings");
            return;
        }
        terminalSettings = byId;
        terminalSettingsByName = byName;
    }

    /**
     * Reads the Tag children of the element the parser stands on, up to its end tag. A Tag with
     * neither id nor name fails the read.
     */
    static boolean readTags(XmlPullParser parser, Hashtable<String, String> byId, HashMap<String, String> byName)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("Tag")) {
                String id = parser.getAttributeValue(null, "id");
                String name = parser.getAttributeValue(null, "name");
                if (id == null && name == null) {
                    return false;
                }
                String value = parser.nextText();
                if (id != null) {
                    byId.put(id.toLowerCase(Locale.US), value);
                }
                if (name != null) {
                    byName.put(name, value);
                }
            }
            eventType = parser.next();
        }
        return true;
    }
}
