package com.valretix.ads.api;

/**
 * Marks the owner of self-render native ad requests (the loader); the strategy keys its activity by it.
 */
public interface AdPlacement {
}
