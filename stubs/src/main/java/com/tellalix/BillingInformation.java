/*
 * Stand-in for the gateway library: the cardholder's billing address and contact details.
 */
package com.tellalix;

import java.io.Serializable;

public class BillingInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    final String[] values;
    static final String[] NAMES = {"address1", "address2", "city", "state", "zip", "country", "email", "phone"};

    public BillingInformation(String address1, String address2, String city, String state, String zip, String country, String email, String phone) {
        values = new String[]{address1, address2, city, state, zip, country, email, phone};
    }
}
