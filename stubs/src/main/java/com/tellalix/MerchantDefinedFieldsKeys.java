/*
 * Stand-in for the gateway library: the keys of the merchant-defined fields of a request.
 */
package com.tellalix;

public final class MerchantDefinedFieldsKeys {
    public static final String MerchantDefinedField01 = "MerchantDefinedField01";
    public static final String MerchantDefinedField02 = "MerchantDefinedField02";
    public static final String MerchantDefinedField03 = "MerchantDefinedField03";
    public static final String MerchantDefinedField04 = "MerchantDefinedField04";
    public static final String MerchantDefinedField05 = "MerchantDefinedField05";
    public static final String MerchantDefinedField06 = "MerchantDefinedField06";
    public static final String MerchantDefinedField07 = "MerchantDefinedField07";
    public static final String MerchantDefinedField08 = "MerchantDefinedField08";
    public static final String MerchantDefinedField09 = "MerchantDefinedField09";
    public static final String MerchantDefinedField10 = "MerchantDefinedField10";
    public static final String MerchantDefinedField11 = "MerchantDefinedField11";
    public static final String MerchantDefinedField12 = "MerchantDefinedField12";
    public static final String MerchantDefinedField13 = "MerchantDefinedField13";
    public static final String MerchantDefinedField14 = "MerchantDefinedField14";
    public static final String MerchantDefinedField15 = "MerchantDefinedField15";
    public static final String MerchantDefinedField16 = "MerchantDefinedField16";
    public static final String MerchantDefinedField17 = "MerchantDefinedField17";
    public static final String MerchantDefinedField18 = "MerchantDefinedField18";
    public static final String MerchantDefinedField19 = "MerchantDefinedField19";
    public static final String MerchantDefinedField20 = "MerchantDefinedField20";

    private MerchantDefinedFieldsKeys() {
    }
}
