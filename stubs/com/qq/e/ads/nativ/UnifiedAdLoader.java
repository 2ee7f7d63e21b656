/*
 * Stand-in for the third-party ad SDK's self-render ad loader: loads unified native ads for a
 * placement id. A load builds the requested number of ads; their creatives point at the ad
 * server's creative/<placement id>_<i>.png. An empty placement id fails. Results arrive on the
 * main thread.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;
import com.valretix.ValretixAdsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnifiedAdLoader {
    /** Error code of a load without an app id or placement id. */
    private static final int ERROR_NO_ID = 4001;

    private String appId;
    private String posId;
    private LoadListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public UnifiedAdLoader(Context context, String appId, String posId, LoadListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(int count) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed(new AdError(ERROR_NO_ID, "The app id or placement id is empty."));
                    }
                }
            });
            return;
        }
        int n = Math.max(1, count);
        final List<NativeUnifiedADData> ads = new ArrayList<NativeUnifiedADData>(n);
        for (int i = 0; i < n; i++) {
            String creative = ValretixAdsConfig.BASE_URL + "creative/" + posId + "_" + i;
            ads.add(new NativeUnifiedADData("Ad " + (i + 1) + " of " + posId,
                    "Self-render ad " + (i + 1) + " of app " + appId,
                    creative + "_icon.png",
                    Collections.singletonList(creative + ".png"),
                    NativeUnifiedADData.PATTERN_1IMAGE_2TEXT));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded(ads);
                }
            }
        });
    }

    public interface LoadListener {
        void onLoaded(List<NativeUnifiedADData> ads);

        void onFailed(AdError error);
    }
}
