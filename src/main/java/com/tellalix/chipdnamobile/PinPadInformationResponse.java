/*
 * What a PIN pad reported when asked for its information (PinPad.getPinPadInfo): whether the read
 * succeeded, the device status it filled in (serial number, make, model, versions) and, on
 * failure, the error text.
 */
package com.tellalix.chipdnamobile;

class PinPadInformationResponse {

    private boolean success;
    private DeviceStatus deviceStatus;
    private String error;

    boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    String getError() {
        return error;
    }

    void setErrorMessage(String error) {
        this.error = error;
    }
}
