/*
 * Immutable record that AdChecker posts to the checker panel when a platform reports ready; state
 * carries the reported label unchanged.
 */
package com.valretix.ads.checker.model;

/**
 * A platform whose ad cache became ready.
 */
public class CacheEvent {

    private final String platform;
    private final String state;

    public CacheEvent(String platform, String state) {
        this.platform = platform;
        this.state = state;
    }

    public String getPlatform() {
        return platform;
    }

    public String getState() {
        return state;
    }
}
