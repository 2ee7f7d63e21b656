package com.valretix;

/**
 * Why an ad could not be loaded or shown. Callers report ordinal(), so the order is fixed.
 */
public enum ValretixAdsError {
    CONFIG_ERROR,
    REQUEST_CONFIG_FAILED,
    CONFIG_DATA_ERROR,
    ACTIVITY_ERROR,
    NETWORK_TYPE_NO_MATCH,
    NETWORK_ERROR,
    OUT_OF_SHOW_LIMIT,
    INTERNAL_ERROR,
    SHOW_ERROR,
    THIRD_PARTY_ERROR,
    INITIALIZE_FAILED
}
