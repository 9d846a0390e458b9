/*
 * The terminal's CA public keys, from the CAPublicKeys TMS setting: XML with one CAPublicKey
 * element per key, whose attributes rid, name, index, modulus, exponent, checksum and expiryDate
 * fill a CAPublicKey. parse returns null when the XML is malformed or a key lacks rid, index,
 * modulus or exponent.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

class TerminalCAPublicKeys {
    private final ArrayList<CAPublicKey> keys = new ArrayList<>();

    static TerminalCAPublicKeys parse(String xmlStr) {
        TerminalCAPublicKeys terminalCAPublicKeys = new TerminalCAPublicKeys();
        try {
            XmlPullParserFactory ppFactory = XmlPullParserFactory.newInstance();
            ppFactory.setNamespaceAware(true);
            XmlPullParser pullParser = ppFactory.newPullParser();
            pullParser.setInput(new StringReader(xmlStr));

            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && pullParser.getName().equalsIgnoreCase("CAPublicKey")) {
                    String rid = pullParser.getAttributeValue(null, "rid");
                    String index = pullParser.getAttributeValue(null, "index");
                    String modulus = pullParser.getAttributeValue(null, "modulus");
                    String exponent = pullParser.getAttributeValue(null, "exponent");
                    if (rid == null || index == null || modulus == null || exponent == null) {
                        return null;
                    }
                    terminalCAPublicKeys.keys.add(new CAPublicKey(rid, pullParser.getAttributeValue(null, "name"), index, modulus,
                            exponent, pullParser.getAttributeValue(null, "checksum"), pullParser.getAttributeValue(null, "expiryDate")));
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Timber.w(e, "Failed to parse CAPublicKeys");
            return null;
        }
        return terminalCAPublicKeys;
    }

    ArrayList<CAPublicKey> getAllCAPublicKeys() {
        return keys;
    }
}
