/*
 * Immutable failure record that AdChecker posts to the checker panel; message is null when the
 * report had none, and platform is "-" when none was given.
 */
package com.valretix.ads.checker.model;

/**
 * A platform whose ad cache failed, with the failure message.
 */
public class CacheResult {

    private final String platform;
    private final String state;
    private final String message;

    public CacheResult(String platform, String state, String message) {
        this.platform = platform;
        this.state = state;
        this.message = message;
    }

    public String getPlatform() {
        return platform;
    }

    public String getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
