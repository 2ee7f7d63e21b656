package com.valretix.ads.api;

import com.valretix.ads.feed.AdData2;

import java.util.List;

/**
 * Result of a feed ad load.
 */
public interface AdLoadListener {
    void onSuccess(List<AdData2> ads);

    void onError(int code, String msg);
}
