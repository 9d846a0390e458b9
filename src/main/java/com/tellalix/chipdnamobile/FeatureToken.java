/*
 * A feature token of a transaction request, passed to the gateway by its value.
 */
package com.tellalix.chipdnamobile;

import java.io.Serializable;

class FeatureToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String value;

    FeatureToken(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
