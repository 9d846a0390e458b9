/*
 * One key and value of a Parameters collection.
 */
package com.tellalix.chipdnamobile;

public class Parameter {

    private final String key;
    private final String value;

    Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
