/*
 * Holds the result of parsing a firmware hex file: the start linear address bytes, the flat
 * firmware image and the TLV values keyed by tag, all returned by reference from the getters.
 */
package com.tellalix.chipdnamobile;

import java.util.Hashtable;

class BBPOSFirmwarePackage {
    private byte[] linearAddress;
    private byte[] fileData;
    private Hashtable<String, byte[]> tlvData;

    BBPOSFirmwarePackage(byte[] linearAddress, byte[] fileData, Hashtable<String, byte[]> tlvData) {
        this.linearAddress = linearAddress;
        this.fileData = fileData;
        this.tlvData = tlvData;
    }

    byte[] getFileData() {
        return fileData;
    }

    byte[] getLinearAddress() {
        return linearAddress;
    }

    Hashtable<String, byte[]> getTlvData() {
        return tlvData;
    }
}
