package com.valretix.ads.api;

import com.valretix.ads.feed.FeedAd;

import java.util.List;

/**
 * Result of a feed ad load.
 */
public interface AdLoadListener {
    void onSuccess(List<FeedAd> ads);

    void onError(int code, String msg);
}
