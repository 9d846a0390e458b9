/*
 * One node of a BER-TLV tree as BBPOSTlvRules encodes and decodes it: an int tag id, and either a
 * value (primitive node) or, when the value is null, a list of children (constructed node).
 * valueLength and headerLength are filled in by BBPOSTlvRules when it measures the tree.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class CCTlv {

    private final int tagID;
    private byte[] value;
    private final ArrayList<CCTlv> children = new ArrayList<>();
    private int valueLength;
    /** Tag bytes plus length bytes, as last measured by BBPOSTlvRules. */
    int headerLength;

    /** A constructed node: children are added with addChild. */
    CCTlv(int tagID) {
        this.tagID = tagID;
    }

    /** A primitive node with its value. */
    CCTlv(int tagID, byte[] value) {
        this.tagID = tagID;
        setValue(value);
    }

    int getTagID() {
        return tagID;
    }

    /** Null for a constructed node. */
    byte[] getValue() {
        return value;
    }

    void setValue(byte[] value) {
        this.value = value;
        this.valueLength = value != null ? value.length : 0;
    }

    ArrayList<CCTlv> getChildren() {
        return children;
    }

    int getValueLength() {
        return valueLength;
    }

    void setValueLength(int valueLength) {
        this.valueLength = valueLength;
    }

    void addChild(int tagID, byte[] value) {
        children.add(new CCTlv(tagID, value));
    }

    void addChild(CCTlv child) {
        children.add(child);
    }
}
