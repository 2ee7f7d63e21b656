package com.valretix.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen orientation checks. A null Context reads the system resources.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isPortrait(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
