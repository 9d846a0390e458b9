/*
 * A contactless dynamic reader limit (DRL) record of the terminal configuration, from a Drl
 * element: its application program ID and name, and the attributes statusCheck ("true" enables
 * the status check), zeroCheck (1 or 2, the zero amount check option) and the limits txnLimit,
 * floorLimit and cvmLimit in minor units. An absent limit or option stays null; a value that does
 * not parse fails the build.
 */
package com.tellalix.chipdnamobile;

import org.xmlpull.v1.XmlPullParser;

class DrlRecord {

    enum ZeroCheckOption {
        Option1((byte) 0x01),
        Option2((byte) 0x02);

        private final byte mode;

        ZeroCheckOption(byte mode) {
            this.mode = mode;
        }

        byte getMode() {
            return mode;
        }
    }

    private final String apid;
    private final String name;
    private boolean statusCheckEnabled;
    private ZeroCheckOption zeroCheckOption;
    private Long txnLimit;
    private Long floorLimit;
    private Long cvmLimit;

    DrlRecord(String apid, String name) {
        this.apid = apid;
        this.name = name;
    }

    /**
     * Reads the attributes of the Drl element the parser stands on.
     */
    boolean build(XmlPullParser parser) {
        try {
            statusCheckEnabled = "true".equalsIgnoreCase(parser.getAttributeValue(null, "statusCheck"));
            String zeroCheck = parser.getAttributeValue(null, "zeroCheck");
            if (zeroCheck != null) {
                zeroCheckOption = ZeroCheckOption.values()[Integer.parseInt(zeroCheck) - 1];
            }
            txnLimit = parseLimit(parser.getAttributeValue(null, "txnLimit"));
            floorLimit = parseLimit(parser.getAttributeValue(null, "floorLimit"));
            cvmLimit = parseLimit(parser.getAttributeValue(null, "cvmLimit"));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    private static Long parseLimit(String value) {
        return value == null ? null : Long.valueOf(value);
    }

    String getApid() { return apid; }
    String getName() { return name; }
    boolean isStatusCheckEnabled() { return statusCheckEnabled; }
    ZeroCheckOption getZeroCheckOption() { return zeroCheckOption; }
    Long getTxnLimit() { return txnLimit; }
    Long getFloorLimit() { return floorLimit; }
    Long getCvmLimit() { return cvmLimit; }
}
