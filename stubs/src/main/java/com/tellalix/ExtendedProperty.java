/*
 * Stand-in for the gateway library: a named extra value sent with a request or read from an answer.
 */
package com.tellalix;

import java.io.Serializable;

public class ExtendedProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ExtendedProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
