package com.valretix.adutil.http;

import com.valretix.ValretixAdsError;

import java.util.Map;

/**
 * Result of HttpHelper.fetchAdConfig: the parsed config parts keyed by their top-level data key
 * (or the raw DSP data under "AdData"), or the reason the load failed.
 */
public interface ConfigLoadListener {

    void onConfigLoaded(int adType, Map<String, Object> configs);

    void onConfigFailed(int adType, ValretixAdsError error);
}
