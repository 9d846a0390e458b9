/*
 * The TMS part of getStatus: when the configuration was last updated, when the next update is
 * required and how many days remain, with the format of the date-time texts.
 */
package com.tellalix.chipdnamobile;

class TmsStatus {
    private String dateTimeFormat;
    private String daysUntilConfigUpdateRequired;
    private String lastConfigUpdateDateTime;
    private String requiredConfigUpdateDateTime;

    String getDateTimeFormat() { return dateTimeFormat; }
    void setDateTimeFormat(String dateTimeFormat) { this.dateTimeFormat = dateTimeFormat; }

    String getDaysUntilConfigUpdateRequired() { return daysUntilConfigUpdateRequired; }
    void setDaysUntilConfigUpdateRequired(String daysUntilConfigUpdateRequired) { this.daysUntilConfigUpdateRequired = daysUntilConfigUpdateRequired; }

    String getLastConfigUpdateDateTime() { return lastConfigUpdateDateTime; }
    void setLastConfigUpdateDateTime(String lastConfigUpdateDateTime) { this.lastConfigUpdateDateTime = lastConfigUpdateDateTime; }

    String getRequiredConfigUpdateDateTime() { return requiredConfigUpdateDateTime; }
    void setRequiredConfigUpdateDateTime(String requiredConfigUpdateDateTime) { this.requiredConfigUpdateDateTime = requiredConfigUpdateDateTime; }
}
