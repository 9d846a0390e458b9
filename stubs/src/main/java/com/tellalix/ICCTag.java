/*
 * Stand-in for the gateway library: one ICC (EMV) data element, its id ("0x9F26" or a symbolic
 * name such as "IssuerScriptData"), an optional type and its value (hex).
 */
package com.tellalix;

import java.io.Serializable;

public class ICCTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String value;

    public ICCTag() {
    }

    public ICCTag(String id, String value) {
        this(id, null, value);
    }

    public ICCTag(String id, String type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
