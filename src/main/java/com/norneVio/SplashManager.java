package com.norneVio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.valretix.common.utils.Logger;

/**
 * Leaves the splash screen: finishes the splash activity and opens the app's launch activity
 * where that is another one. A second call for the same splash does nothing.
 */
public class SplashManager {

    private static final String TAG = "SplashManager";

    private SplashManager() {
    }

    private static class InstanceHolder {
        private static final SplashManager INSTANCE = new SplashManager();
    }

    public static SplashManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void onEnterMainActivity(Activity splashActivity) {
        if (splashActivity == null || splashActivity.isFinishing()) {
            return;
        }
        Intent launchIntent = splashActivity.getPackageManager()
                .getLaunchIntentForPackage(splashActivity.getPackageName());
        ComponentName component = launchIntent == null ? null : launchIntent.getComponent();
        if (component != null && !component.getClassName().equals(splashActivity.getClass().getName())) {
            Logger.info(TAG, "Enter main activity " + component.getClassName());
            splashActivity.startActivity(launchIntent);
        }
        splashActivity.finish();
    }
}
