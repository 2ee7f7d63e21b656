/*
 * Stand-in for the third-party ad SDK's template ad loader: loads NativeExpressADViews of a given
 * size (dp; -1 full width, -2 automatic height) for a placement id. A load builds the requested
 * number of ads; an empty placement id fails. Results and view events arrive on the main thread.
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

public class ExpressAdLoader {
    /** Width or height that follows the parent (width) or the content (height). */
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    /** Error code of a load without an app id or placement id. */
    private static final int ERROR_NO_ID = 4001;

    private Context context;
    private int widthDp;
    private int heightDp;
    private String appId;
    private String posId;
    private Listener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ExpressAdLoader(Context context, int widthDp, int heightDp, String appId, String posId,
                           Listener listener) {
        this.context = context;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd(int count) {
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
        final int n = Math.max(1, count);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<NativeExpressADView> views = new ArrayList<NativeExpressADView>(n);
                for (int i = 0; i < n; i++) {
                    String creative = ValretixAdsConfig.BASE_URL + "creative/" + posId + "_" + i;
                    NativeUnifiedADData data = new NativeUnifiedADData("Ad " + (i + 1) + " of " + posId,
                            "Template ad " + (i + 1) + " of app " + appId,
                            creative + "_icon.png",
                            Collections.singletonList(creative + ".png"),
                            NativeUnifiedADData.PATTERN_1IMAGE_2TEXT);
                    views.add(new NativeExpressADView(context, data, widthDp, heightDp, listener));
                }
                if (listener != null) {
                    listener.onLoaded(views);
                }
            }
        });
    }

    /**
     * Results of a load and events of its views.
     */
    public interface Listener {
        void onLoaded(List<NativeExpressADView> views);

        void onFailed(AdError error);

        void onRenderSuccess(NativeExpressADView view);

        void onRenderFail(NativeExpressADView view);

        void onExposure(NativeExpressADView view);

        void onClicked(NativeExpressADView view);

        void onClosed(NativeExpressADView view);
    }
}
