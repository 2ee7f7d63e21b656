package com.valretix.ads.api;

/**
 * Marks the owner of express native ad requests (the loader); the strategy keys its activity by it.
 */
public interface AdPosition {
}
