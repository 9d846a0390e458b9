/*
 * The firmware update record of one PIN pad (firmware_properties table): when an update became
 * available, whether it is required, incomplete or complete, when it was last tried and last
 * succeeded, the files it must update and the time frame it has to be done in.
 */
package com.tellalix.chipdnamobile;

class FirmwareUpdateRequest {
    private final String deviceID;
    private final String updateAvailableDate;
    private final boolean updateRequired;
    private final boolean updateIncomplete;
    private final boolean updateComplete;
    private final String lastAttemptedDateTime;
    private final String lastSuccessfulDateTime;
    private final String fileRequiringUpdate;
    private final int timeFrame;

    FirmwareUpdateRequest(String deviceID, String updateAvailableDate, boolean updateRequired, boolean updateIncomplete,
                          boolean updateComplete, String lastAttemptedDateTime, String lastSuccessfulDateTime,
                          String fileRequiringUpdate, int timeFrame) {
        this.deviceID = deviceID;
        this.updateAvailableDate = updateAvailableDate;
        this.updateRequired = updateRequired;
        this.updateIncomplete = updateIncomplete;
        this.updateComplete = updateComplete;
        this.lastAttemptedDateTime = lastAttemptedDateTime;
        this.lastSuccessfulDateTime = lastSuccessfulDateTime;
        this.fileRequiringUpdate = fileRequiringUpdate;
        this.timeFrame = timeFrame;
    }

    String getDeviceID() { return deviceID; }

    String getUpdateAvailableDate() { return updateAvailableDate; }

    boolean getUpdateRequired() { return updateRequired; }

    boolean getUpdateIncomplete() { return updateIncomplete; }

    boolean getUpdateComplete() { return updateComplete; }

    String getLastAttemptedDateTime() { return lastAttemptedDateTime; }

    String getLastSuccessfulDateTime() { return lastSuccessfulDateTime; }

    String getFileRequiringUpdate() { return fileRequiringUpdate; }

    int getTimeFrame() { return timeFrame; }
}
