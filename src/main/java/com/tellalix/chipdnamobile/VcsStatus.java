/*
 * Holds fixed build identification values and two timestamps parsed once at class load.
 * getFormattedDate reads yyyy-MM-dd HH:mm:ss text as UTC with a US locale, so the result does not
 * depend on device settings. If parsing fails, it logs the exception and the field stays null.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

class VcsStatus {
    static String VcsBuildNumber = "218982786";
    static String VcsBuildNumberMsDllCompatible = "2189.82786";
    static String VcsCommitHashShort = "e247b722c";
    static boolean LocalModifications = true;
    public static Date buildTime = getFormattedDate("2026-05-06 12:49:23");
    public static Date commitDate = getFormattedDate("2026-05-06 12:33:06");

    private static Date getFormattedDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date formattedDate = null;
        try {
            formattedDate = sdf.parse(date);
        } catch (ParseException e) {
            Timber.wtf(e);
        }
        return formattedDate;
    }
}
