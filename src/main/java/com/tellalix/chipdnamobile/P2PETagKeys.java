/*
 * Element names the P2PE parsers compare ignoring case, so firmware or FIRMWARE also match.
 */
package com.tellalix.chipdnamobile;

class P2PETagKeys {
    static final String P2PECONFIG = "PciP2PEConfig";
    static final String SERIAL_NUMBER = "SerialNumber";
    static final String VERSION = "Version";
    static final String FILE = "File";
    static final String PAYMENT_APPLICATION = "PaymentApplication";
    static final String FIRMWARE = "Firmware";
}
