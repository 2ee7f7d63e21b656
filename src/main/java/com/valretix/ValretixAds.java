package com.valretix;

/**
 * Global state of the ad SDK core: whether it has been initialized, and how a full-screen ad
 * (splash or rewarded video) finished.
 */
public final class ValretixAds {

    private static volatile boolean initialized = false;

    private ValretixAds() {
    }

    /**
     * How a full-screen ad ended; the order is that of the int codes 0, 1 and 2 the platforms
     * report.
     */
    public enum FinishState {
        COMPLETED, SKIPPED, ERROR
    }

    /**
     * @return true once the SDK init has set up the core
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Marks the SDK core as initialized (or not); called by the SDK init.
     */
    public static void setInitialized(boolean initialized) {
        ValretixAds.initialized = initialized;
    }
}
