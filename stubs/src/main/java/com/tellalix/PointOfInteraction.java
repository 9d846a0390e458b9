/*
 * Stand-in for the gateway library: the device that read the card (make, model, serial number,
 * firmware), sent in request headers and kept in the SDK's settings.
 */
package com.tellalix;

import java.io.Serializable;

public class PointOfInteraction implements Serializable {
    private static final long serialVersionUID = 1L;

    private String make;
    private String model;
    private String serialNumber;
    private String firmwareName;
    private String firmwareVersion;

    public String getMake() { return make; }
    public void setMake(String make) { this.make = make; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getFirmwareName() { return firmwareName; }
    public void setFirmwareName(String firmwareName) { this.firmwareName = firmwareName; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
}
