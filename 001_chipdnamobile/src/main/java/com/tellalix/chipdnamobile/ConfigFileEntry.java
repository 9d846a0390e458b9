/*
 * A file a Miura PIN pad reports (GetConfiguration): its name and version, and after a P2PE
 * configuration validation the hash the device gave for it with the hash's algorithm.
 */
package com.tellalix.chipdnamobile;

class ConfigFileEntry {

    private final String name;
    private final String version;
    private String hash;
    private String hashAlgorithm;

    ConfigFileEntry(String name, String version) {
        this.name = name;
        this.version = version;
    }

    String getName() {
        return name;
    }

    String getVersion() {
        return version;
    }

    void setHash(String hash, String algorithm) {
        this.hash = hash;
        this.hashAlgorithm = algorithm;
    }
}
