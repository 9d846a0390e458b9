/*
 * Turns text configuration files for the pin pad into binary TLV payloads and reads single values
 * back out of them. getFileBytes renders a file as hex: getConfigTemplates wraps each
 * dash-introduced section's tag lines into a template whose lengths come from getHexLength, and
 * convertToTemplate appends a version block from getVersion before the hex is turned into bytes.
 * getContactlessConfigs instead builds a CCTlv tree with getConfigFileTlv and serialises it twice:
 * once as is for sales, and once for refunds with its Mastercard application templates rewritten
 * by createMastercardRefundTemplate. The two lookup methods search such serialised configs and
 * return tag values as hex strings. All methods are stateless statics.
 */
package com.tellalix.chipdnamobile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import timber.log.Timber;

class Bluepad50FileParser {

    /**
     * Precondition: file holds newline-separated lines including a VERSION line, and fileTemplate
     * is the template number used for tag lines that come before any dash header naming one.
     */
    static byte[] getFileBytes(String file, String fileTemplate) {
        String templateData = convertToTemplate(file, fileTemplate);
        return Tlv.hexToBytes(templateData);
    }

    private static String convertToTemplate(String file, String templateEnumber) {
        String version = "";
        // Splitting on an optional carriage return accepts files with either CRLF or LF line
        // endings.
        String[] lines = file.split("\\r?\\n");

        ArrayList<String> templates = getConfigTemplates(lines, templateEnumber);
        StringBuilder finalStringSb = new StringBuilder();

        for (String line : lines) {
            if (line.toUpperCase().startsWith("VERSION")) {
                String[] elements = line.split("\\s+");

                version = elements[1];
                break;
            }
        }

        for (String completedTemplate : templates) {
            finalStringSb.append(completedTemplate);
        }

        // The version block is always placed last, after every template.
        finalStringSb.append(getVersion(version));

        return finalStringSb.toString();
    }

    /**
     * Both entries come from the same parsed tree, and only Mastercard application templates
     * differ between them. Every other top-level node goes into the refund list as the same object
     * that is serialised for sales.
     */
    static Hashtable<TransactionTypeEnum, byte[]> getContactlessConfigs(String file) {
        Hashtable<TransactionTypeEnum, byte[]> configs = new Hashtable<>();
        List<CCTlv> config = getConfigFileTlv(file);

        byte[] saleConfig = BBPOSTlvRules.TlvListToBytes(new ArrayList<>(config), false);
        ArrayList<CCTlv> refundTemplates = new ArrayList<>();

        for (CCTlv child : config
        ) {
            CCTlv refundTemplate = child;

            // Only nodes that have children are inspected, so a leaf top-level node is carried
            // into the refund list unchanged.
            if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                for (CCTlv tag : child.getChildren()
                ) {
                    // The AID value is compared as upper-case hex against the scheme RID prefix.
                    // Any Mastercard AID among the template's direct children causes the whole
                    // template to be rewritten for refunds.
                    if (tag.getTagID() == 0x9F06 && tag.getValue() != null && BBPOSTlvRules.ToAsciiHex(tag.getValue()).toUpperCase().startsWith(CardSchemeID.MasterCard.getRid())) {
                        refundTemplate = createMastercardRefundTemplate(child);
                    }
                }
            }

            refundTemplates.add(refundTemplate);
        }

        byte[] refundConfig = BBPOSTlvRules.TlvListToBytes(refundTemplates, false);

        configs.put(TransactionTypeEnum.SALE, saleConfig);
        configs.put(TransactionTypeEnum.REFUND, refundConfig);

        return configs;
    }

    // Returns the value of requiredTag from the application template whose AID (9F06)
    // starts with the RID of the given card scheme, or null if none is found.
    static String getContactlessConfigTagForCardScheme(byte[] contactlessConfig, String requiredTag, CardSchemeID cardSchemeID) {
        if (contactlessConfig == null || contactlessConfig.length == 0) {
            Timber.w("Contactless Config is null");
            return null;
        }

        // Each top-level object is parsed one level deeper. The AID and the required tag must sit
        // side by side at that same level, and the first matching scheme template supplies the
        // result.
        ArrayList<Tlv.TlvDataObject> e1List = Tlv.extractTlvDataObjectsWithByteArray(contactlessConfig, 0, contactlessConfig.length);

        for (Tlv.TlvDataObject e1Tags : e1List
        ) {
            ArrayList<Tlv.TlvDataObject> applicationTagList = Tlv.extractTlvDataObjects(e1Tags.getValue(), 0, e1Tags.getValue().size());

            for (Tlv.TlvDataObject applicationTag : applicationTagList) {
                String tag = applicationTag.getTag();
                // Tags are compared as hex text, so requiredTag is matched case-insensitively
                // against strings like "9f06", and the value is returned as a hex string.
                String value = Tlv.bytesToHex(applicationTag.getValue(), applicationTag.getValue().size());

                // finding the card scheme's section
                if (tag.equalsIgnoreCase("9f06") && value.toUpperCase().startsWith(cardSchemeID.getRid())) {
                    // getting the target tag
                    for (Tlv.TlvDataObject tlvDataObject : applicationTagList) {
                        if (tlvDataObject.getTag().equalsIgnoreCase(requiredTag)) {
                            return Tlv.bytesToHex(tlvDataObject.getValue(), tlvDataObject.getValue().size());
                        }
                    }
                }
            }
        }
        return null;
    }

    // Use below method if the configuration tag does not belong to any scheme;
    // the tag is read from the E0 template.
    static String getDefaultContactlessConfigTag(byte[] contactlessConfig, String requiredTag) {
        if (contactlessConfig == null || contactlessConfig.length == 0) {
            Timber.w("Contactless Config is null");
            return null;
        }

        ArrayList<Tlv.TlvDataObject> eList = Tlv.extractTlvDataObjectsWithByteArray(contactlessConfig, 0, contactlessConfig.length);

        for (Tlv.TlvDataObject eTags : eList
        ) {
            // finding E0 tag
            if (eTags.getTag().equalsIgnoreCase("E0")) {
                // Only the direct children of E0 are searched, so nested tags are not found, and
                // the first E0 holding requiredTag supplies the result.
                for (Tlv.TlvDataObject tag : Tlv.extractTlvDataObjects(eTags.getValue(), 0, eTags.getValue().size())) {
                    if (tag.getTag().equalsIgnoreCase(requiredTag)) {
                        return Tlv.bytesToHex(tag.getValue(), tag.getValue().size());
                    }
                }
            }
        }
        return null;
    }

    // Copies the template, replacing the values of selected tags for refunds
    private static CCTlv createMastercardRefundTemplate(CCTlv template) {
        // A new parent node with the same tag is built and filled here, and this method does not
        // modify the original template used for the sale config.
        CCTlv refundTemplate = new CCTlv(template.getTagID());

        for (CCTlv tag : template.getChildren()) {
            CCTlv refundTag = tag;

            // Children without a value are passed through as they are. Only valued tags DF8123,
            // DF8121 and DF8117 get fixed replacement bytes: six zero bytes, five 0xFF bytes and
            // one zero byte respectively. Child order is kept.
            if (tag.getValue() != null) {
                if (tag.getTagID() == 0xDF8123) {
                    refundTag = new CCTlv(tag.getTagID(), new byte[]{0, 0, 0, 0, 0, 0});
                } else if (tag.getTagID() == 0xDF8121) {
                    refundTag = new CCTlv(tag.getTagID(), new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
                } else if (tag.getTagID() == 0xDF8117) {
                    refundTag = new CCTlv(tag.getTagID(), new byte[]{0});
                }
            }

            refundTemplate.addChild(refundTag);
        }

        return refundTemplate;
    }

    /**
     * Builds a tree from dash-indented text. A header's dash count sets its depth, with one dash
     * meaning depth 0, and its last token is the template tag; other lines add a tag and value to
     * the current header. nodeStack at index position is always the parent of currentNode, and the
     * dummy head node at index 0 collects the top-level templates that are returned.
     */
    private static List<CCTlv> getConfigFileTlv(String fileStr) {
        ArrayList<CCTlv> nodeStack = new ArrayList<>();
        CCTlv headNode = new CCTlv(0);
        nodeStack.add(headNode);
        String[] lines = fileStr.split("\\r?\\n");
        CCTlv currentNode = null;
        int position = 0;

        for (String line : lines) {
            // Blank lines and lines whose first character is '#' are skipped. The check runs
            // before trimming, so an indented '#' line is parsed as data.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }

            // Every remaining line must have at least two whitespace-separated tokens, because
            // components[1] is read even for header lines.
            String[] components = line.trim().split("\\s+");
            String tag = components[0];
            String value = components[1];

            if (components[0].startsWith("-")) { //This is a header
                int depth = components[0].length() - 1;
                // At the same depth, the finished current node is attached to its parent and a
                // sibling header starts.
                if (depth == position) {
                    if (currentNode != null) {
                        nodeStack.get(position).addChild(currentNode);
                        currentNode = new CCTlv(bytesToInt(Tlv.hexToBytes(components[components.length - 1])));
                    } else {
                        currentNode = new CCTlv(bytesToInt(Tlv.hexToBytes(components[components.length - 1])));
                    }
                } else if (depth == position + 1) {
                    nodeStack.add(currentNode);
                    position++;
                    currentNode = new CCTlv(bytesToInt(Tlv.hexToBytes(components[components.length - 1])));
                } else if (position > depth) {
                    while (position > depth) {
                        nodeStack.get(position).addChild(currentNode);
                        currentNode = nodeStack.get(position);
                        //Swap the current node to become a child of the new position when we return to this node
                        nodeStack.remove(position);
                        position--;
                    }
                    //After moving back to the right position, we set the current node as the child of that position's node
                    nodeStack.get(position).addChild(currentNode);
                    currentNode = new CCTlv(bytesToInt(Tlv.hexToBytes(components[components.length - 1])));
                } else {
                    Timber.w("Contactless Config: Invalid file format");
                }
            } else { //This is a child tag
                if (currentNode == null) {
                    Timber.w("Contactless Config: Failed to find template");
                    continue;
                }
                byte[] tagData = Tlv.hexToBytes(tag);
                // Tag and value hex are decoded separately. A tag longer than four bytes becomes
                // tag 0 through bytesToInt.
                currentNode.addChild(bytesToInt(tagData), Tlv.hexToBytes(value));
            }
        }

        // No later header line closes the final header, so it is attached to its parent here.
        nodeStack.get(position).addChild(currentNode);
        return headNode.getChildren();
    }

    /**
     * Reads up to four bytes as a big-endian int, left-padded with zeros, so {0x9F, 0x06} becomes
     * 0x00009F06. Null, empty or longer input returns 0.
     */
    private static int bytesToInt(byte[] bytes) {
        if (bytes == null || bytes.length <= 0 || bytes.length > 4) {
            return 0;
        }

        ByteBuffer bb = ByteBuffer.allocate(4);

        for (int i = bytes.length; i < 4; i++) {
            bb.put((byte) 0);
        }
        bb.put(bytes);
        ((Buffer) bb).position(0);
        return bb.getInt();
    }

    /**
     * Returns one hex string per template: the template number, its BER length and the
     * concatenated tag lines. A dash line with a number after it starts a new template number,
     * while a bare dash line only closes the current template.
     */
    private static ArrayList<String> getConfigTemplates(String[] lines, String templateEnumber) {
        String currentTemplateNum = templateEnumber;
        StringBuilder templateSb = new StringBuilder("");
        ArrayList<String> templates = new ArrayList<>();

        for (String line : lines) {
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }

            if (line.charAt(0) == '-') {
                // The split is on single whitespace characters, so the template number must follow
                // the dash after exactly one space.
                String[] elements = line.trim().split("\\s");

                // A lone dash closes the running template but keeps currentTemplateNum, so the
                // next tag lines form another template with the same number.
                if (elements.length == 1 && templateSb.length() > 0) {
                    // The length and then the number are inserted at the front, giving number,
                    // then length, then body.
                    templateSb.insert(0, getHexLength(templateSb.toString()));
                    templateSb.insert(0, currentTemplateNum);
                    templates.add(templateSb.toString());
                    templateSb.setLength(0);
                } else {
                    if (templateSb.length() > 0) {
                        templateSb.insert(0, getHexLength(templateSb.toString()));
                        templateSb.insert(0, currentTemplateNum);
                        templates.add(templateSb.toString());
                        templateSb.setLength(0);
                    }
                    if (elements.length > 1) {
                        currentTemplateNum = elements[1];
                    }
                }
            } else {
                // Tag lines are split on runs of whitespace, and every token after the tag is
                // joined. So "DF01 12 34" becomes DF01, length "02" and value "1234", giving
                // "DF01021234".
                String[] elements = line.split("\\s+");
                String tagName = elements[0];

                // VERSION lines are handled by convertToTemplate, not here.
                if (tagName.equalsIgnoreCase("VERSION")) {
                    continue;
                }

                StringBuilder tagValueSb = new StringBuilder();

                for (int i = 1; i < elements.length; i++) {
                    tagValueSb.append(elements[i]);
                }

                templateSb.append(tagName);
                templateSb.append(getHexLength(tagValueSb.toString()));
                templateSb.append(tagValueSb.toString());
            }
        }

        // The last buffer is wrapped unconditionally, so a file ending with a lone dash line adds
        // a template holding only the number and the length "00".
        templateSb.insert(0, getHexLength(templateSb.toString()));
        templateSb.insert(0, currentTemplateNum);
        templates.add(templateSb.toString());
        return templates;
    }

    private static String getVersion(String version) {
        String[] elements = version.split("\\.");
        String hexVersion = "EA06CA04";

        for (String element : elements
        ) {
            hexVersion += String.format("%02x", Integer.parseInt(element));
        }

        return hexVersion;
    }

    /**
     * Halves the hex character count to get a byte count and encodes it as a BER length. Under 128
     * it is one byte; under 256 it is "81" plus one byte; otherwise it is "82" plus two bytes. For
     * example, 300 hex chars (150 bytes) gives "8196".
     */
    private static String getHexLength(String tagValue) {
        String hexLength = "";
        int decimalLength = tagValue.length() / 2;

        if (decimalLength < 128) {
            hexLength = String.format("%02x", decimalLength);
        } else if (decimalLength < 256) {
            hexLength = "81" + String.format("%02x", decimalLength);
        } else {
            hexLength = "82" + String.format("%04x", decimalLength);
        }

        return hexLength;
    }
}
