/*
 * The firmware update state of one PIN pad, read from the firmware table of the database
 * (DatabaseHelper's FirmwareUpdateRequest rows, keyed by device ID). An update is available while
 * the row says it is required and not complete; it becomes critical once its time frame, in days
 * from the date it became available, has passed. Dates use TmsUpdateProperty.TmsDateTimeFormat in
 * UTC. initialise binds to the open database and dispose releases it, like TmsUpdateProperty.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

class FirmwareUpdateProperty {
    private static DatabaseHelper database;

    private final FirmwareUpdateRequest request;

    static synchronized void initialise() {
        database = DatabaseHelper.fetch();
    }

    static synchronized void dispose() {
        database = null;
    }

    private static synchronized DatabaseHelper getDatabase() {
        if (database == null) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return database;
    }

    /**
     * A device with no row, or a row that cannot be read, has no update available.
     */
    FirmwareUpdateProperty(String deviceId) {
        FirmwareUpdateRequest firmwareUpdateRequest = null;
        try {
            firmwareUpdateRequest = getDatabase().getFirmwareUpdateRequestForDeviceId(deviceId);
        } catch (ChipDnaMobileException e) {
            Timber.w(e, "Failed to read the firmware update state");
        }
        request = firmwareUpdateRequest;
    }

    boolean isFirmwareUpdateAvailable() {
        return request != null && request.getUpdateRequired() && !request.getUpdateComplete();
    }

    boolean isFirmwareUpdateCritical() {
        Date required = getRequiredUpdateDateTime();
        return isFirmwareUpdateAvailable() && required != null && !required.after(new Date());
    }

    FirmwareUpdateStatus getFirmwareUpdateStatus() {
        Date required = getRequiredUpdateDateTime();
        return new FirmwareUpdateStatus(request.getFileRequiringUpdate(), request.getUpdateAvailableDate(),
                required == null ? null : dateFormat().format(required), isFirmwareUpdateCritical(), TmsUpdateProperty.TmsDateTimeFormat);
    }

    /**
     * The available date plus the time frame in days, or null without a readable available date.
     */
    private Date getRequiredUpdateDateTime() {
        if (request == null || request.getUpdateAvailableDate() == null) {
            return null;
        }
        try {
            Date available = dateFormat().parse(request.getUpdateAvailableDate());
            return new Date(available.getTime() + request.getTimeFrame() * 86400000L);
        } catch (ParseException e) {
            Timber.w(e, "Unreadable firmware update date");
            return null;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(TmsUpdateProperty.TmsDateTimeFormat, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
