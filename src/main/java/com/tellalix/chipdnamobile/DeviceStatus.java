/*
 * What is known about the PIN pad: its connection state, the last connection error and what the
 * device reported about itself (make, model, serial number, firmware, battery, clock). A PinPad
 * keeps one and fills it as the device reports; ChipDnaMobileSerializer turns it into the
 * DEVICE_STATUS text of getStatus.
 */
package com.tellalix.chipdnamobile;

/**
 * A plain mutable holder. Every field except status and batteryChargePercentage starts null, which
 * means the device has not reported that value yet.
 */
class DeviceStatus {

    /**
     * Being connected but not yet configured is its own state rather than a separate flag, so a
     * connected device is one of two values here.
     */
    enum DeviceStatusEnum {
        DeviceStatusDisconnected,
        DeviceStatusConnected,
        DeviceStatusConnectedUnconfigured
    }

    /**
     * Starts disconnected, so a new DeviceStatus reports no connection before any setter runs.
     */
    private DeviceStatusEnum status = DeviceStatusEnum.DeviceStatusDisconnected;
    /**
     * Null until a connection error is set. No setter here clears it, so it stays until setError
     * is called again.
     */
    private PaymentDeviceErrorCode error;
    private String errorMessage;
    private String name;
    private String bluetoothId;
    private String deviceId;
    private String make;
    private String model;
    private String serialNumber;
    private String firmwareName;
    private String firmwareVersion;
    private String kernelsHash;
    private String osVersion;
    private String revision;
    private int batteryChargePercentage = -1;
    private String batteryChargingStatus;
    /**
     * The device time is kept as text, and deviceTimeFormat holds the pattern needed to read it,
     * so the two are set and read together.
     */
    private String deviceTime;
    private String deviceTimeFormat;
    private String disconnectErrors;

    DeviceStatusEnum getStatus() { return status; }
    /**
     * Changing the status leaves error and errorMessage untouched. A later reconnect therefore
     * still shows the last connection error unless setError and setErrorMessage are called too.
     */
    void setStatus(DeviceStatusEnum status) { this.status = status; }

    PaymentDeviceErrorCode getError() { return error; }
    void setError(PaymentDeviceErrorCode error) { this.error = error; }

    String getErrorMessage() { return errorMessage; }
    void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    String getName() { return name; }
    void setName(String name) { this.name = name; }

    String getBluetoothId() { return bluetoothId; }
    void setBluetoothId(String bluetoothId) { this.bluetoothId = bluetoothId; }

    String getDeviceId() { return deviceId; }
    void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    String getMake() { return make; }
    void setMake(String make) { this.make = make; }

    String getModel() { return model; }
    void setModel(String model) { this.model = model; }

    String getSerialNumber() { return serialNumber; }
    void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    String getFirmwareName() { return firmwareName; }
    void setFirmwareName(String firmwareName) { this.firmwareName = firmwareName; }

    String getFirmwareVersion() { return firmwareVersion; }
    void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    String getKernelsHash() { return kernelsHash; }
    void setKernelsHash(String kernelsHash) { this.kernelsHash = kernelsHash; }

    String getOsVersion() { return osVersion; }
    void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    String getRevision() { return revision; }
    void setRevision(String revision) { this.revision = revision; }

    /**
     * -1 until the device reports its battery.
     */
    int getBatteryChargePercentage() { return batteryChargePercentage; }
    /**
     * The value is stored as given, with no range check, so -1 or any other int is accepted.
     */
    void setBatteryChargePercentage(int batteryChargePercentage) { this.batteryChargePercentage = batteryChargePercentage; }

    String getBatteryChargingStatus() { return batteryChargingStatus; }
    void setBatteryChargingStatus(String batteryChargingStatus) { this.batteryChargingStatus = batteryChargingStatus; }

    String getDeviceTime() { return deviceTime; }
    void setDeviceTime(String deviceTime) { this.deviceTime = deviceTime; }

    String getDeviceTimeFormat() { return deviceTimeFormat; }
    void setDeviceTimeFormat(String deviceTimeFormat) { this.deviceTimeFormat = deviceTimeFormat; }

    /**
     * Disconnect errors are one string rather than a list, so any joining of several errors
     * happens before this setter is called.
     */
    String getDisconnectErrors() { return disconnectErrors; }
    void setDisconnectErrors(String disconnectErrors) { this.disconnectErrors = disconnectErrors; }
}
