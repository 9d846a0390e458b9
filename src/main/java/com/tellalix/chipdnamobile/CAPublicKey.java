/*
 * Holds the seven text fields of a CA public key record. They are set once through the
 * package-private constructor and read only through getters. With no setters, the values never
 * change after construction. Values are stored exactly as given, with no parsing or validation.
 */
package com.tellalix.chipdnamobile;

class CAPublicKey
{
    private String rid;
    private String name;
    private String index;
    private String modulus;
    private String exponent;
    private String checksum;
    private String expiryDate;

    public String getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * The arguments follow the field order: rid, name, index, modulus, exponent, checksum,
     * expiryDate.
     */
    CAPublicKey(String rid, String name, String index, String modulus, String exponent, String checksum, String expiryDate)
    {
        this.rid = rid;
        this.name = name;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
        this.expiryDate = expiryDate;
    }
}
