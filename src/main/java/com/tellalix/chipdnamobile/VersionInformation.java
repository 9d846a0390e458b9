/*
 * The SDK's version, version name and product name, as getStatus reports them.
 */
package com.tellalix.chipdnamobile;

class VersionInformation {
    private final String version;
    private final String versionName;
    private final String name;

    VersionInformation(String version, String versionName, String name) {
        this.version = version;
        this.versionName = versionName;
        this.name = name;
    }

    String getVersion() { return version; }
    String getVersionName() { return versionName; }
    String getName() { return name; }
}
