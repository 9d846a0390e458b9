/*
 * Location checks that Tap to Mobile needs before connectAndConfigure: the app must hold a
 * location permission and the device's location service must be switched on.
 */
package com.tellalix.chipdnamobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

class LocationUtils {

    private LocationUtils() {
    }

    /**
     * True when the app holds neither the fine nor the coarse location permission.
     */
    static boolean isLocationPermissionNotGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    static boolean isLocationServiceNotEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager == null || !locationManager.isLocationEnabled();
    }
}
