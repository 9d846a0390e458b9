/*
 * Parses a terminal configuration XML string into one Config per interface type, each holding
 * terminal tag settings, card applications and DRL records, plus a separate set of default
 * terminal settings. parseXml walks the pull-parser's start tags. Each Config element replaces
 * currentConfig, and the Terminal, application and Drl elements that follow are filed under that
 * element's interface type by parserSettings, finishedParsingApplication and finishedParsingDrl.
 * The lookup methods resolve a tag by AID prefix, interface type and transaction type, then fall
 * back to the config's terminal settings and then to the defaults. Instances come only from the
 * static builders, which return null if parsing fails; an optional MerchantAccounts limits which
 * applications are kept.
 */
package com.tellalix.chipdnamobile;

import androidx.annotation.Nullable;

import com.tellalix.chipdnamobile.TerminalConfigurationApplication.TransactionType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * 通过XML来配置Terminal。 通过配置表为每个可能的交易设置Application Configuration和Terminal Tag值。
 */
class TerminalConfiguration {

    /**
     * 配置版本
     */
    String version;
    /**
     * 按接口类型划分的配置
     */
    ArrayList<Config> configurations = new ArrayList<>();
    /**
     * 当前配置
     */
    Config currentConfig;
    /**
     * Lookups query this table with the tag lower-cased under Locale.US. parserSettings replaces
     * the whole table with the settings of any config whose interface type is Unknown, so a later
     * such config overrides an earlier one rather than merging with it.
     */
    Hashtable<String, String> defaultTerminalSettings = new Hashtable<>();
    /**
     * Counterpart of defaultTerminalSettings keyed by setting name. It is queried with the name
     * exactly as given, so matching is case-sensitive.
     */
    HashMap<String, String> defaultTerminalSettingsByName = new HashMap<>();
    /**
     * Holds the last DRL record that had both required attributes; only parseXml writes it.
     */
    DrlRecord currentDrlRecord;
    //商家帐号-控制添加哪些应用程序
    private MerchantAccounts merchantAccounts;

    /**
     * 终端配置关键属性
     */
    private class HashKeys {
        /**
         * Attribute names read from application and Drl elements. APPLICATION_NAME and DRL_NAME
         * are the same attribute name, used on different elements.
         */
        static final String APPLICATION_COMMONAID_INDICATOR = "isCommonDebit";
        static final String APPLICATION_SELECTION_INDICATOR = "selectionIndicator";
        static final String APPLICATION_IDENTIFIER = "aid";
        static final String APPLICATION_NAME = "name";
        static final String DRL_NAME = "name";
        static final String DRL_APID = "apid";
        static final String APPLICATION_DA_SUPPORTED = "DASupported";
    }

    /**
     * Private, so instances only come from the builders; a null merchantAccounts means no
     * application filtering.
     */
    private TerminalConfiguration(MerchantAccounts merchantAccounts) {
        this.merchantAccounts = merchantAccounts;
    }

    //解析并加载XML
    boolean parseXml(String xmlStr) {
        try {
            XmlPullParserFactory ppFactory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local element name, so a namespace
            // prefix does not affect the name comparisons below.
            ppFactory.setNamespaceAware(true);

            XmlPullParser pullParser = ppFactory.newPullParser();
            pullParser.setInput(new StringReader(xmlStr));

            int eventType = pullParser.getEventType();
            // Only START_TAG events are acted on, and they are dispatched by element name compared
            // case-insensitively; all other events just advance the parser.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equalsIgnoreCase("ConfigGroup")) {
                            HashMap<String, String> attributes = getAttributes(pullParser);
                            if (attributes.containsKey("version")) {
                                // If several ConfigGroup elements carry a version, the last one
                                // wins.
                                version = attributes.get("version");
                            }
                        } else if (pullParser.getName().equalsIgnoreCase("Config")) {
                            // configType stays null when the type is EMV or Magstripe but the
                            // interface is neither contact nor contactless. Any other type falls
                            // into Unknown, which parserSettings treats as the defaults; for
                            // example, type="EMV" interface="contactless" gives ContactlessEMV.
                            Config.InterfaceType configType = null;
                            boolean isEnabled = false;
                            HashMap<String, String> attributes = getAttributes(pullParser);
                            String typeAttr = attributes.get("type");
                            if (typeAttr == null || ((typeAttr.equalsIgnoreCase("EMV") || typeAttr.equalsIgnoreCase("Magstripe"))
                                    && attributes.get("interface") == null)) {
                                Timber.w("Config element is missing its type or interface attribute");
                                return false;
                            }
                            if (attributes.get("type").equalsIgnoreCase("EMV")) {
                                if (attributes.get("interface").equalsIgnoreCase("contact")) {
                                    configType = Config.InterfaceType.ContactEMV;
                                } else if (attributes.get("interface").equalsIgnoreCase("contactless")) {
                                    configType = Config.InterfaceType.ContactlessEMV;
                                }
                            } else if (attributes.get("type").equalsIgnoreCase("Magstripe")) {
                                if (attributes.get("interface").equalsIgnoreCase("contact")) {
                                    configType = Config.InterfaceType.ContactMag;
                                } else if (attributes.get("interface").equalsIgnoreCase("contactless")) {
                                    configType = Config.InterfaceType.ContactlessMag;
                                }
                            } else {
                                //其他类型作为默认设置
                                configType = Config.InterfaceType.Unknown;
                            }
                            //state为enabled时启用该配置
                            if (attributes.containsKey("state")) {
                                // The config is enabled only when state equals "enabled", ignoring
                                // case; a missing state or any other value leaves it disabled.
                                isEnabled = attributes.get("state") != null
                                        &&
                                        attributes.get("state").equalsIgnoreCase("enabled");
                            }
                            // currentConfig is never added to configurations itself. The merge
                            // methods only read its interface type and enabled flag, and copy them
                            // into a new Config when none exists yet for that type.
                            currentConfig = new Config(configType, isEnabled);
                        } else if (pullParser.getName().equalsIgnoreCase("Terminal")) {
                            currentConfig.buildTerminalSettings(pullParser);
                            if (currentConfig.getTerminalSettings() != null) {
                                // The settings are merged only if building them produced a table.
                                parserSettings(currentConfig);
                            }
                        } else if (TerminalConfigurationApplication.isValidApplicationTag(pullParser.getName())) {
                            // Defaults used when the attributes are absent: full rather than
                            // partial selection, not a common AID, and DA supported unless the
                            // attribute explicitly says "false".
                            String aid = null;
                            boolean isSelectionIndicatorPartial = false;
                            boolean isCommonAid = false;
                            boolean applicationDASupported = true;
                            HashMap<String, String> attributes = getAttributes(pullParser);
                            // The three flags are read only when an aid is present, because
                            // without an aid the element produces no application below.
                            if (attributes.get(HashKeys.APPLICATION_IDENTIFIER) != null) {
                                aid = attributes.get(HashKeys.APPLICATION_IDENTIFIER);
                                if (attributes.containsKey(HashKeys.APPLICATION_SELECTION_INDICATOR)
                                        && "partial".equalsIgnoreCase(attributes.get(HashKeys.APPLICATION_SELECTION_INDICATOR))) {
                                    isSelectionIndicatorPartial = true;
                                }
                                if (attributes.containsKey(HashKeys.APPLICATION_COMMONAID_INDICATOR)
                                        && "true".equalsIgnoreCase(attributes.get(HashKeys.APPLICATION_COMMONAID_INDICATOR))) {
                                    isCommonAid = true;
                                }
                                if (attributes.containsKey(HashKeys.APPLICATION_DA_SUPPORTED)
                                        && "false".equalsIgnoreCase(attributes.get(HashKeys.APPLICATION_DA_SUPPORTED))) {
                                    applicationDASupported = false;
                                }
                            }
                            // The transaction type is checked before the aid. An element name
                            // accepted by isValidApplicationTag but carrying an unrecognised
                            // subtype aborts the whole parse with false.
                            TransactionType type = getTransactionType(pullParser.getName());
                            if (type == null) {
                                Timber.w("Failed to detect transaction type");
                                return false;
                            }

                            // An application element without both aid and name is skipped, and
                            // parsing continues.
                            if (aid != null && attributes.get(HashKeys.APPLICATION_NAME) != null) {
                                TerminalConfigurationApplication application = new TerminalConfigurationApplication(aid,
                                        attributes.get(HashKeys.APPLICATION_NAME),
                                        type,
                                        isSelectionIndicatorPartial,
                                        isCommonAid,
                                        applicationDASupported);
                                // A failure to build one application fails the whole parse, so
                                // parse returns null.
                                if (application.build(pullParser)) {
                                    finishedParsingApplication(application, this.currentConfig);
                                } else {
                                    return false;
                                }
                            }
                        } else if (pullParser.getName().equalsIgnoreCase("Drl")) {
                            HashMap<String, String> attributes = getAttributes(pullParser);

                            String apId = null;
                            if (attributes.get(HashKeys.DRL_APID) != null) {
                                apId = attributes.get(HashKeys.DRL_APID);
                            }

                            // A Drl element needs both apid and name. Unlike an application, a DRL
                            // whose build fails is just dropped and parsing carries on.
                            if (apId != null && attributes.get(HashKeys.DRL_NAME) != null) {
                                currentDrlRecord = new DrlRecord(apId, attributes.get(HashKeys.DRL_NAME));
                                if (currentDrlRecord.build(pullParser)) {
                                    finishedParsingDrl(currentDrlRecord, currentConfig);
                                }
                            }
                        }
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            Timber.w(e, "Failed to parse TerminalConfiguration.xml");
            return false;
        } catch (IOException e) {
            Timber.w(e, "Failed to read TerminalConfiguration.xml");
            return false;
        }
        return true;
    }

    // application[.<subtype>]，子类型为sale或refund
    private TransactionType getTransactionType(String xmlKey) {

        // The prefix check is on the lower-cased key, so "Application" passes. Because of the
        // prefix test, a key such as "applicationX" with no dot also counts as SALE.
        if (xmlKey == null || xmlKey.length() == 0) {
            return null;
        }

        if (!xmlKey.toLowerCase(Locale.US).startsWith("application")) {
            return null;
        }

        // The key is split on a literal dot. Only the second component is examined; for example,
        // "application.refund" returns REFUND if REFUND.typeString matches "refund", and an
        // unmatched subtype returns null.
        String[] components = xmlKey.split("\\.");
        if (components.length == 1) {
            // 没有子类型, 默认把类型默认为销售
            return TransactionType.SALE;
        } else if (components.length > 1) {
            String subtype = components[1];
            if (subtype.equalsIgnoreCase(TransactionType.SALE.typeString)) {
                return TransactionType.SALE;
            }

            if (subtype.equalsIgnoreCase(TransactionType.REFUND.typeString)) {
                return TransactionType.REFUND;
            }
        }
        return null;
    }

    /**
     * 该方法可用于创建配置对象来配置终端
     *
     * @param xmlStr XML内容
     * @return 如果返回为NULL，则表明解析XML时出错。
     */
    static TerminalConfiguration checkFormat(String xmlStr) {
        // A null merchant account means every application in the XML is kept.
        return parse(xmlStr, null);
    }

    /**
     * 此方法可用于创建配置对象，以根据商家账户配置终端，以读取一组有限的卡
     *
     * @param xmlStr          XML内容
     * @param merchantAccount 商家账户
     * @return 如果返回为NULL，则表明解析XML时出错。
     */
    static TerminalConfiguration parse(String xmlStr, MerchantAccounts merchantAccount) {
        TerminalConfiguration tc =
                new TerminalConfiguration(merchantAccount);

        // An instance is returned only when the whole document parsed; a partly loaded
        // configuration is never exposed.
        if (tc.parseXml(xmlStr)) {
            return tc;
        }

        return null;
    }

    /**
     * 返回对象的属性值
     *
     * @param xmlPullParser XmlPull解析器对象
     * @return 一个映射到解析器当前事件的属性（到调用时）的表。 Key = attribute name, Value = attribute value
     */
    HashMap<String, String> getAttributes(XmlPullParser xmlPullParser) {
        HashMap<String, String> attributes = new HashMap<>();
        // If an attribute name repeats, the later value overwrites the earlier one.
        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
            String key = xmlPullParser.getAttributeName(i);
            String value = xmlPullParser.getAttributeValue(i);
            attributes.put(key, value);
        }

        return attributes;
    }

    // 如果未找到值，则返回NULL。
    String getTagValueForIdentifier(String aid, String tag) {
        // Scans every config regardless of interface or transaction type and stops at the first
        // application whose identifier is a case-insensitive prefix of aid. For example, aid
        // "A000000199" matches identifier "A0000001". That application's answer is returned even
        // when it is null; there is no fallback to terminal settings.
        for (Config c : configurations) {
            for (TerminalConfigurationApplication app : c.getApplications()) {
                if (aid.toLowerCase(Locale.ENGLISH).startsWith(app.getIdentifier().toLowerCase(Locale.ENGLISH))) {
                    return app.getTagValueForID(tag);
                }
            }
        }
        return null;
    }

    // 如果找不到值，则返回NULL。
    String getTerminalTagValueForIdentifier(String terminalTag, Config.InterfaceType interfaceType) {
        // Merging keeps at most one Config per interface type, so the first matching config
        // decides. It returns its own setting, otherwise the default. If no Config exists for
        // interfaceType, the defaults are not consulted and null is returned.
        if (terminalTag == null) {
            return null;
        }

        String terminalTagLower = terminalTag.toLowerCase(Locale.US);
        for (Config c : configurations) {
            if (c.getInterfaceType() != interfaceType) {
                continue;
            }

            if (c.getTerminalSettings() != null && c.getTerminalSettings().containsKey(terminalTagLower)) {
                return c.getTerminalSettings().get(terminalTagLower);
            }
            // 回退到默认终端设置
            else if (defaultTerminalSettings.containsKey(terminalTagLower)) {
                return defaultTerminalSettings.get(terminalTagLower);
            }
        }
        return null;
    }

    // 如果找不到值，则返回NULL。
    @Nullable
    String getTerminalTagValueByNameForIdentifier(String nameTag, Config.InterfaceType interfaceType) {
        // Same resolution as getTerminalTagValueForIdentifier, but keyed by setting name without
        // lower-casing, so the name must match exactly.
        for (Config c : configurations) {
            if (c.getInterfaceType() != interfaceType) {
                continue;
            }

            if (c.getTerminalSettingsByName() != null &&
                    c.getTerminalSettingsByName().containsKey(nameTag)) {
                return c.getTerminalSettingsByName().get(nameTag);
            }
            // 回退到默认终端设置
            else if (defaultTerminalSettingsByName.containsKey(nameTag)) {
                return defaultTerminalSettingsByName.get(nameTag);
            }
        }
        return null;
    }

    // 如果未找到值，则返回NULL。
    String getTagValueForIdentiferOfConfig(String aid, String tag, Config.InterfaceType type) {
        // Callers that give no transaction type get the SALE application entry.
        return getTagValueForIdentiferOfConfig(aid, tag, type, TransactionType.SALE);
    }

    // 如果未找到值，则返回NULL。
    String getTagValueForIdentiferOfConfig(String aid, String tag, Config.InterfaceType type, TransactionType transactionType) {
        for (Config c : configurations) {
            if (c.getInterfaceType() == type) {
                // An application matches only if its identifier is a case-insensitive prefix of
                // aid, it has the lower-cased tag among its keys, and its transaction type equals
                // the requested one. Failing that, the config's terminal settings are tried, then
                // the defaults.
                String tagLower = tag.toLowerCase(Locale.US);
                // 查看是否为应用程序的有效标签-允许AID前缀匹配
                for (TerminalConfigurationApplication app : c.getApplications()) {
                    if (aid.toLowerCase(Locale.ENGLISH).startsWith(app.getIdentifier().toLowerCase(Locale.ENGLISH))
                            && app.getTags().containsKey(tagLower) && app.getTransactionType() == transactionType) {
                        // getTagValueForID receives the tag as passed in, not the lower-cased form
                        // that was used for the containsKey check.
                        return app.getTagValueForID(tag);
                    }
                }
                // 回退到该配置的终端设置
                if (c.getTerminalSettings() != null && c.getTerminalSettings().containsKey(tagLower)) {
                    return c.getTerminalSettings().get(tagLower);
                }
                // 回退到默认终端设置
                if (defaultTerminalSettings.containsKey(tagLower)) {
                    return defaultTerminalSettings.get(tagLower);
                }
            }
        }

        return null;
    }

    /**
     * The first application of the given interface and transaction type whose identifier is a
     * case-insensitive prefix of aid and, when a name is given, whose name is that name; or null.
     */
    TerminalConfigurationApplication findApplication(String aid, String name, Config.InterfaceType type, TransactionType transactionType) {
        for (Config c : configurations) {
            if (c.getInterfaceType() != type) {
                continue;
            }
            for (TerminalConfigurationApplication app : c.getApplications()) {
                if (aid.toLowerCase(Locale.ENGLISH).startsWith(app.getIdentifier().toLowerCase(Locale.ENGLISH))
                        && app.getTransactionType() == transactionType
                        && (name == null || name.isEmpty() || name.equals(app.getName()))) {
                    return app;
                }
            }
        }
        return null;
    }

    String getTagValueByNameForIdentiferOfConfig(String aid, String name, Config.InterfaceType type) {
        // Defaults the transaction type to SALE, matching the tag-ID variant.
        return getTagValueByNameForIdentiferOfConfig(aid, name, type, TransactionType.SALE);
    }

    /**
     * 从配置中获取给定AID的名称的标记值
     *
     * @param aid             应用程序标识符
     * @param name            标签名称
     * @param type            {@link Config.InterfaceType}
     * @param transactionType {@link TransactionType}
     * @return 如果找不到值，则返回NULL
     */
    String getTagValueByNameForIdentiferOfConfig(String aid, String name, Config.InterfaceType type,
                                                 TransactionType transactionType) {
        for (Config c : configurations) {
            if (c.getInterfaceType() != type) {
                continue;
            }

            // 查看是否为应用程序的有效标签-允许AID前缀匹配
            for (TerminalConfigurationApplication app : c.getApplications()) {
                // Unlike the tag-ID variant, an application qualifies when getTagValueForName
                // returns non-null, rather than by a key lookup, so a name mapped to null falls
                // through to the terminal settings.
                if (aid.toLowerCase(Locale.ENGLISH).startsWith(app.getIdentifier()
                        .toLowerCase(Locale.ENGLISH)) && app.getTagValueForName(name) != null
                        && app.getTransactionType() == transactionType) {
                    return app.getTagValueForName(name);
                }
            }
            // 回退到该配置的终端设置
            if (c.getTerminalSettingsByName() != null && c.getTerminalSettingsByName().containsKey(name)) {
                return c.getTerminalSettingsByName().get(name);
            }
            // 回退到默认终端设置
            else if (defaultTerminalSettingsByName.containsKey(name)) {
                return defaultTerminalSettingsByName.get(name);
            }
        }
        return null;
    }

    String getTagValue(String tag) {
        // Reads only the defaults from Unknown-type configs, ignoring any interface-specific
        // settings; the tag is lower-cased with Locale.US as in the other lookups.
        if (tag == null) {
            return null;
        }

        String tagLower = tag.toLowerCase(Locale.US);

        if (defaultTerminalSettings.containsKey(tagLower)) {
            return defaultTerminalSettings.get(tagLower);
        }
        return null;
    }

    String getDefaultTerminalTagValueForName(String name) {
        if (name == null) {
            return null;
        }
        // The name is matched case-sensitively.
        if (defaultTerminalSettingsByName.containsKey(name)) {
            return defaultTerminalSettingsByName.get(name);
        }
        return null;
    }

    // 将完成的设置解析为我们的配置
    void parserSettings(Config tempConfig) {
        // Settings from a Terminal element replace, rather than merge into, those already stored
        // for the same interface type.
        Hashtable<String, String> terminalSettings = tempConfig.getTerminalSettings();
        HashMap<String, String> terminalSettingsByName = tempConfig.getTerminalSettingsByName();

        //默认设置
        if (tempConfig.getInterfaceType() == Config.InterfaceType.Unknown) {
            defaultTerminalSettings = terminalSettings;
            defaultTerminalSettingsByName = tempConfig.getTerminalSettingsByName();
            return;
        }

        // 检查以查看我们是否已经有该交互类型的配置
        for (Config c : configurations) {
            // An existing Config keeps its original enabled flag; only its settings tables are
            // swapped.
            if (c.getInterfaceType() == tempConfig.getInterfaceType()) {
                c.setTerminalSettings(terminalSettings);
                c.setTerminalSettingsByName(terminalSettingsByName);
                return;
            }
        }

        //找不到具有此交互类型的键，请制作一个...
        Config c = new Config(tempConfig.getInterfaceType(), tempConfig.isEnabled());
        c.setTerminalSettings(terminalSettings);
        c.setTerminalSettingsByName(terminalSettingsByName);
        configurations.add(c);
    }

    // 完成后，我们需要将此应用程序解析为我们的配置
    void finishedParsingApplication(TerminalConfigurationApplication app, Config tempConfig) {
        // When merchant accounts are given, an application is kept only if its AID maps to a card
        // scheme those accounts know. Applications without an identifier are not filtered.
        if (merchantAccounts != null && app.getIdentifier() != null) {
            if (merchantAccounts.cardSchemeForId(CardSchemeID.cardSchemeIdForAid(app.getIdentifier())) == null) {
                //Only add applications for card schemes of the merchant accounts
                return;
            }
        }

        // Applications for the same interface type accumulate in one Config. The first application
        // seen for a type creates that Config if no Terminal element did.
        for (Config c : configurations) {
            if (c.getInterfaceType() == tempConfig.getInterfaceType()) {
                c.addApplication(app);
                return;
            }
        }
        //找不到具有此交互类型的键，请生成一个。
        Config c = new Config(tempConfig.getInterfaceType(), tempConfig.isEnabled());
        c.addApplication(app);
        configurations.add(c);
    }

    // 完成后，我们需要将DRL解析为我们的配置
    void finishedParsingDrl(DrlRecord drl, Config tempConfig) {
        // 检查以查看我们是否已经有该交互类型的配置
        for (Config c : configurations) {
            // DRL records are grouped by interface type like applications, but are never filtered
            // by merchant accounts.
            if (c.getInterfaceType() == tempConfig.getInterfaceType()) {
                c.addDrlRecord(drl);
                return;
            }
        }
        // 找不到具有此交互类型的键，请生成一个。
        Config c = new Config(tempConfig.getInterfaceType(), tempConfig.isEnabled());
        c.addDrlRecord(drl);
        configurations.add(c);
    }


    //获取从配置文件中读取到的版本号
    String getVersion() {
        return version;
    }

    /**
     * 返回给定卡方案的DA支持标志的状态
     *
     * @param cardSchemeId   卡方案{@link CardSchemeID}
     * @param terminalMethod 接口类型名称
     * @return 在终端配置中未找到值时默认返回true
     */
    boolean isDeferredAuthSupported(CardSchemeID cardSchemeId, String terminalMethod) {
        for (Config c : configurations) {
            //针对接口类型
            if (c.getInterfaceType().name().equalsIgnoreCase(terminalMethod)) {
                //对于应用程序的每一个
                for (TerminalConfigurationApplication app : c.getApplications()) {
                    //此应用程序的方案？
                    if (cardSchemeId.getCardSchemeID() == CardSchemeID.cardSchemeIdForAid(
                            app.getIdentifier()).getCardSchemeID()) {
                        return app.isDASupported();
                    }
                }
            }
        }
        return true;
    }
}
