/*
 * Stand-in for the gateway library: a feature token sent with an authorisation.
 */
package com.tellalix;

import java.io.Serializable;

public class FeatureToken implements Serializable {
    private static final long serialVersionUID = 1L;

    final String value;

    public FeatureToken(String value) {
        this.value = value;
    }
}
