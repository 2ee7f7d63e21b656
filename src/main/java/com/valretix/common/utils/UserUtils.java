package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user is new: the SDK first ran in this app less than a day ago.
 */
public class UserUtils {

    private static final String PREFS_NAME = "valretix_ads_user";
    private static final String KEY_FIRST_SEEN = "first_seen_time";
    private static final long NEW_USER_WINDOW_MS = 24L * 60 * 60 * 1000;

    private UserUtils() {
    }

    /**
     * The first call stores the current time. A null Context answers false.
     */
    public static synchronized boolean isNewUser(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long firstSeen = prefs.getLong(KEY_FIRST_SEEN, 0L);
        if (firstSeen <= 0L) {
            prefs.edit().putLong(KEY_FIRST_SEEN, now).apply();
            return true;
        }
        return now - firstSeen < NEW_USER_WINDOW_MS;
    }
}
