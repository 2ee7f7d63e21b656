package com.valretix.core;

import android.content.Context;

import java.util.UUID;

/**
 * Process-wide SDK state set at init (application context, app key, server clock offset) and the
 * ad type numbers the config code stamps into global configs.
 */
public final class AdType {

    public static final int VIDEO = 1;
    public static final int BANNER = 7;
    /**
     * Type stamped into the interstitial and native global configs.
     */
    public static final int CONFIG_TYPE = 2;

    /**
     * Session id sent with events that carry none of their own; one per process.
     */
    public static final String DEFAULT_SESSION_ID = UUID.randomUUID().toString();
    /**
     * Time the SDK classes were loaded; event times are measured from it.
     */
    public static final long START_TIME = System.currentTimeMillis();

    public static Context context;
    public static String appKey;
    /**
     * Server time minus local time, in milliseconds.
     */
    public static long TIME_OFFSET;

    private AdType() {
    }
}
