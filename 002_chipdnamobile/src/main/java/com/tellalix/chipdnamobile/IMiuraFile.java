package com.tellalix.chipdnamobile;

/**
 * Holds a file's name, binary contents and revision as plain values, with no device access of its
 * own.
 */
public interface IMiuraFile {

    /**
     * Set the filename in the Miura device
     *
     * @param fileName filename
     */

    void setFileName(String fileName);

    /**
     * Get the filename on the Miura device
     * @return filename
     */
    String getFileName();

    /**
     * Set the binary object
     * @param data binary
     */
    void setFileData(byte[] data);
    /**
     * Get the binary object
     * @return binary
     */
    byte[] getFileData();

    /**
     * Revision is a free-form string, with no format checked here.
     */
    void setRevision(String revision);
    String getRevision();

}
