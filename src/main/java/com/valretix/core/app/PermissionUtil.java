package com.valretix.core.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks the SDK needs before it loads ads.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * @return true if the app (its manifest) holds ACCESS_NETWORK_STATE
     */
    public static boolean hasNetworkStatePermission(Context context) {
        if (context == null || context.getPackageManager() == null) {
            return false;
        }
        return context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
