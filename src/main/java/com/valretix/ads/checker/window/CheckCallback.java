package com.valretix.ads.checker.window;

import com.valretix.ads.checker.model.CacheEvent;
import com.valretix.ads.checker.model.CacheResult;
import com.valretix.ads.checker.model.CallEvent;

/**
 * Receives the runtime events of the ad checker: platforms whose cache is ready or failed, call
 * log lines and the config id. May be called from any thread.
 */
public interface CheckCallback {

    void postPassedAd(CacheEvent event);

    void postFailedAd(CacheResult event);

    void postLog(CallEvent event);

    void postMessage(String message);
}
