/*
 * Holds a file's name, raw byte data and revision string, each with a getter and a setter.
 */
package com.tellalix.chipdnamobile;

interface IMiuraFile {
    public String getFileName();

    public byte[] getFileData();

    public String getRevision();

    public void setFileName(String name);

    public void setFileData(byte[] data);

    public void setRevision(String revision);
}
