package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's user id: a random id made on first use and kept in the app's SharedPreferences.
 */
public class IdUtils {

    private static final String PREFS_NAME = "valretix_ads_user";
    private static final String KEY_USER_ID = "user_id";

    /**
     * Used while no Context is known; one per process.
     */
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    private IdUtils() {
    }

    public static synchronized String getUserId(Context context) {
        if (context == null) {
            return PROCESS_ID;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, id).apply();
        }
        return id;
    }
}
