/*
 * Tells whether the Android device is rooted, so that initialize and requestTmsUpdate can refuse to
 * run there. A device counts as rooted when its system build is signed with test keys, when an su
 * binary or the Superuser app is present at one of the places rooting tools install them.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.os.Build;

import java.io.File;

class Root {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/system/sbin/su",
            "/system/bin/failsafe/su", "/system/sd/xbin/su", "/vendor/bin/su", "/su/bin/su",
            "/sbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    private Root() {
    }

    static boolean isDeviceRooted(Context context) {
        return isBuildSignedWithTestKeys() || hasSuFile();
    }

    private static boolean isBuildSignedWithTestKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private static boolean hasSuFile() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
