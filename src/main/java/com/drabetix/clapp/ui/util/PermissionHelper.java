/*
 * Reports whether the app holds a permission, choosing the check by device API level and by the
 * app's target SDK, which is read once from the package manager and then cached.
 */
package com.drabetix.clapp.ui.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

public class PermissionHelper {
    /**
     * Cached target SDK; -1 means it has not been read yet or the lookup failed.
     */
    private static int targetSdkVersion = -1;

    public static boolean selfPermissionGranted(Context context, String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                // targetSDKVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else  {
                // targetSDK < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    private static int getTargetSdkVersion(Context context) {
        // If the lookup throws, the field stays -1, so the next call tries again, and this call's
        // -1 sends the check to the PermissionChecker branch.
        if (targetSdkVersion < 0) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return targetSdkVersion;
    }
}
