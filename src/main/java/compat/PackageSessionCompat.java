/*
 * Asks, on API 31 and up, that an install session proceed without user confirmation where the
 * system allows it.
 */
package compat;

import android.content.pm.PackageInstaller;

public final class PackageSessionCompat {
    private PackageSessionCompat() {}

    public static void configureForApi31(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
