/*
 * The FIRMWARE_UPDATE_STATUS of getStatus: which file needs updating, when the update became
 * available, by when it must be applied and whether that time has passed. Times use
 * getDateTimeFormat().
 */
package com.tellalix.chipdnamobile;

class FirmwareUpdateStatus {
    private final String fileRequiringUpdate;
    private final String updateAvailableDateTime;
    private final String requiredUpdateDateTime;
    private final boolean critical;
    private final String dateTimeFormat;

    FirmwareUpdateStatus(String fileRequiringUpdate, String updateAvailableDateTime, String requiredUpdateDateTime,
                         boolean critical, String dateTimeFormat) {
        this.fileRequiringUpdate = fileRequiringUpdate;
        this.updateAvailableDateTime = updateAvailableDateTime;
        this.requiredUpdateDateTime = requiredUpdateDateTime;
        this.critical = critical;
        this.dateTimeFormat = dateTimeFormat;
    }

    String getFileRequiringUpdate() { return fileRequiringUpdate; }
    String getUpdateAvailableDateTime() { return updateAvailableDateTime; }
    String getRequiredUpdateDateTime() { return requiredUpdateDateTime; }
    boolean isCritical() { return critical; }
    String getDateTimeFormat() { return dateTimeFormat; }
}
