/*
 * A card application of the terminal configuration, from an application (sale) or
 * application.refund element: its AID, name and flags, and its Tag children (see Config), found
 * by lower-cased tag id or by exact name.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

class TerminalConfigurationApplication {

    enum TransactionType {
        SALE("sale"),
        REFUND("refund");

        final String typeString;

        TransactionType(String typeString) {
            this.typeString = typeString;
        }
    }

    private final String identifier;
    private final String name;
    private final TransactionType transactionType;
    private final boolean partialMatch;
    private final boolean commonDebit;
    private final boolean daSupported;
    private final HashMap<String, String> tags = new HashMap<>();
    private final HashMap<String, String> tagsByName = new HashMap<>();

    TerminalConfigurationApplication(String identifier, String name, TransactionType transactionType,
                                     boolean partialMatch, boolean commonDebit, boolean daSupported) {
        this.identifier = identifier;
        this.name = name;
        this.transactionType = transactionType;
        this.partialMatch = partialMatch;
        this.commonDebit = commonDebit;
        this.daSupported = daSupported;
    }

    /**
     * A sale application read back from a PIN pad: full selection, not a common AID, DA
     * supported.
     */
    TerminalConfigurationApplication(String identifier, String name) {
        this(identifier, name, TransactionType.SALE, false, false, true);
    }

    /**
     * "application", or "application." followed by a subtype, in any case.
     */
    static boolean isValidApplicationTag(String elementName) {
        String lower = elementName.toLowerCase(Locale.US);
        return lower.equals("application") || lower.startsWith("application.");
    }

    /**
     * Reads the Tag children of the application element the parser stands on.
     */
    boolean build(XmlPullParser parser) {
        Hashtable<String, String> byId = new Hashtable<>();
        try {
            if (!Config.readTags(parser, byId, tagsByName)) {
                return false;
            }
        } catch (XmlPullParserException | IOException e) {
            Timber.w(e, "Failed to read application %s", identifier);
            return false;
        }
        tags.putAll(byId);
        return true;
    }

    /**
     * The applications of the config whose AID starts with the given RID, ignoring case.
     */
    static ArrayList<TerminalConfigurationApplication> findAll(Config config, String rid) {
        ArrayList<TerminalConfigurationApplication> found = new ArrayList<>();
        for (TerminalConfigurationApplication application : config.getApplications()) {
            if (application.getIdentifier().toLowerCase(Locale.US).startsWith(rid.toLowerCase(Locale.US))) {
                found.add(application);
            }
        }
        return found;
    }

    String getIdentifier() { return identifier; }
    String getName() { return name; }
    TransactionType getTransactionType() { return transactionType; }
    boolean isPartialMatch() { return partialMatch; }
    boolean isCommonDebit() { return commonDebit; }
    boolean isDASupported() { return daSupported; }

    /**
     * The tags keyed by lower-cased tag id.
     */
    HashMap<String, String> getTags() { return tags; }

    /**
     * Replaces all tags, e.g. with those a PIN pad reports for the application.
     */
    void setTags(HashMap<String, String> newTags) {
        tags.clear();
        for (Map.Entry<String, String> tag : newTags.entrySet()) {
            addTag(tag.getKey(), tag.getValue());
        }
    }

    void addTag(String tag, String value) {
        tags.put(tag.toLowerCase(Locale.US), value);
    }

    String getTagValueForID(String tag) {
        return tags.get(tag.toLowerCase(Locale.US));
    }

    String getTagValueForName(String tagName) {
        return tagsByName.get(tagName);
    }
}
