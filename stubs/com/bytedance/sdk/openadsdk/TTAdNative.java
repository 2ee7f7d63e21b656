/*
 * Stand-in for the third-party ad SDK's TTAdNative: loads feed ads for a code id. A load builds
 * the requested number of ads from the slot; their creatives point at the ad server's
 * creative/<code id>_<i>.png. An empty code id fails. Results arrive on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    /** Error code of a load without a code id. */
    private static final int ERROR_NO_CODE_ID = 40004;

    private Context context;
    private String appId;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        if (listener == null) {
            return;
        }
        if (slot == null || TextUtils.isEmpty(slot.getCodeId())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_CODE_ID, "The code id is empty.");
                }
            });
            return;
        }
        int count = Math.max(1, slot.getAdCount());
        final List<TTFeedAd> ads = new ArrayList<TTFeedAd>(count);
        for (int i = 0; i < count; i++) {
            String creative = ValretixAdsConfig.BASE_URL + "creative/" + slot.getCodeId() + "_" + i;
            List<TTImage> images = new ArrayList<TTImage>(1);
            images.add(new TTImage(creative + ".png"));
            ads.add(new TTFeedAd(context,
                    "Ad " + (i + 1) + " of " + slot.getCodeId(),
                    "Feed ad " + (i + 1) + " of app " + appId,
                    images,
                    new TTImage(creative + "_icon.png")));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFeedAdLoad(ads);
            }
        });
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }
}
