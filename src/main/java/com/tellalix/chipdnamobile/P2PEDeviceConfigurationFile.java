/*
 * Holds one configured file: its name, version, hash value and hash type. The two-argument
 * constructor leaves both hash fields null until setHash supplies them, so getHashValue and
 * getHashType return null before that.
 */
package com.tellalix.chipdnamobile;

class P2PEDeviceConfigurationFile {

    private String name;
    private String version;
    private String hashValue;
    private String hashType;

    P2PEDeviceConfigurationFile (String name, String version) {
        this.name = name;
        this.version = version;
    }

    P2PEDeviceConfigurationFile (String name, String version, String hashValue, String hashType) {
        this.name = name;
        this.version = version;

        this.hashValue = hashValue;
        this.hashType = hashType;
    }

    void setHash (String value, String type) {
        this.hashValue = value;
        this.hashType = type;
    }

    String getName() {
        return name;
    }

    String getVersion() {
        return version;
    }

    String getHashValue() {
        return hashValue;
    }

    String getHashType() {
        return hashType;
    }
}
