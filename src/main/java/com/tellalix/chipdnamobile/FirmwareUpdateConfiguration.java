/*
 * The FirmwareUpdateConfiguration TMS setting: the number of days a PIN pad may run before an
 * available firmware update must be applied, as a non-negative whole number. Other text gives
 * FirmwareUpdateConfigurationFormatError; no configuration means 0 days.
 */
package com.tellalix.chipdnamobile;

class FirmwareUpdateConfiguration {
    private final int timeFrame;

    FirmwareUpdateConfiguration(String timeFrame) throws ConfigurationException {
        try {
            this.timeFrame = Integer.parseInt(timeFrame.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError);
        }
        if (this.timeFrame < 0) {
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError);
        }
    }

    FirmwareUpdateConfiguration(int timeFrame) {
        this.timeFrame = timeFrame;
    }
}
