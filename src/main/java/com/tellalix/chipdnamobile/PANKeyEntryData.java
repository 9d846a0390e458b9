/*
 * Names integer constants, zero and then powers of two, beside one int field.
 */
package com.tellalix.chipdnamobile;

class PANKeyEntryData {
    static final int EXPIRY_DATE = 0, PAN_KEY = 1, START_DATE = 2, CVV2 = 4, AVS = 8;
    int panKeyEntryData = 0;
}
