/*
 * Holds a file name, a revision string and raw bytes as an IMiuraFile, with getters and setters
 * over the three fields.
 */
package com.tellalix.chipdnamobile;

/**
 * {@link IMiuraFile}
 *
 */

class TmsConfigFile implements IMiuraFile {

    private String fileName;
    private byte[] fileData;
    private String revision;

    TmsConfigFile(String name, String revision, byte[] fileData) {
        this.fileName = name;
        this.revision = revision;
        // The array is stored as passed, so later changes the caller makes to it show through
        // getFileData.
        this.fileData = fileData;
    }

    public String toString() {
        // Returns only the file name, so the object appears as that name when printed.
        return fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * {@link IMiuraFile}
     */
    public byte[] getFileData() {
        return fileData;
    }

    /**
     * {@link IMiuraFile}
     */
    public String getRevision() {
        return revision;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    @Override
    public void setRevision(String revision) {
        this.revision = revision;
    }


}
