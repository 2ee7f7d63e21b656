package com.valretix.core.stats;

import com.valretix.common.utils.Logger;

import java.util.Map;

/**
 * Local statistics sink for ad events. The server has no statistics endpoint, so each event is
 * logged.
 */
public class StatsReporter {

    private static final String TAG = "ValretixAds_Stats";

    private static final StatsReporter INSTANCE = new StatsReporter();

    private StatsReporter() {
    }

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public void report(String eventName, Map<String, String> params) {
        Logger.debug(TAG, "event " + eventName + " " + params);
    }
}
