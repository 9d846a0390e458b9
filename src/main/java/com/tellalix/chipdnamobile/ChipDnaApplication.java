/*
 * The Application class an app extends to take payments with Tap to Mobile. When the app starts it
 * checks that the phone can read contactless cards (it has an NFC reader); connectAndConfigure
 * refuses Tap to Mobile when that check failed.
 */
package com.tellalix.chipdnamobile;

import android.app.Application;
import android.content.pm.PackageManager;

public class ChipDnaApplication extends Application {

    private boolean ttmInitializedWithSuccess;

    @Override
    public void onCreate() {
        super.onCreate();
        ttmInitializedWithSuccess = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public boolean isTtmInitializedWithSuccess() {
        return ttmInitializedWithSuccess;
    }
}
