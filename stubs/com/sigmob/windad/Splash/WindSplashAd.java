// Stand-in for the splash ad SDK's splash ad: loads one ad for the request's placement and shows it
// as a solid placeholder view with the ad title and a skip control.
package com.sigmob.windad.Splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sigmob.windad.WindAds;
import com.valretix.ValretixAdsConfig;

/**
 * loadAd checks the placement id and whether WindAds is started before anything is posted, and it
 * delivers each result, failures included, to the listener through the main-thread handler. show
 * reports its own failure directly, without posting. show consumes a loaded ad by clearing ready,
 * so a second show without a new load fails. Shown fires once per show, because the attach
 * listener keeps its own flag.
 */
public class WindSplashAd {

    private static final int ERROR_PLACEMENT_EMPTY = 600100;
    private static final int ERROR_NOT_STARTED = 600101;
    private static final int ERROR_NOT_READY = 600102;

    private final Activity activity;
    private final WindSplashAdRequest request;
    private final WindSplashAdListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean ready;
    private String title;
    private String imageUrl;
    private View adView;

    public WindSplashAd(Activity activity, WindSplashAdRequest request, WindSplashAdListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    /**
     * Loads the ad; the result is posted to the main thread.
     */
    public void loadAd() {
        final String placementId = request == null ? null : request.getPlacementId();
        if (TextUtils.isEmpty(placementId)) {
            postFailure(ERROR_PLACEMENT_EMPTY, "The placement id is empty.");
            return;
        }
        if (!WindAds.sharedAds().isStarted()) {
            postFailure(ERROR_NOT_STARTED, "The SDK is not started.");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                title = "Splash ad " + placementId;
                imageUrl = ValretixAdsConfig.BASE_URL + "creative/" + placementId + "_0.png";
                ready = true;
                if (listener != null) {
                    listener.onSplashAdLoaded();
                }
            }
        });
    }

    /**
     * Shows the loaded ad in the container (main thread). Shown fires once the view is attached,
     * clicked on a click on it, closed on a click on its skip control.
     */
    public void show(ViewGroup container) {
        if (!ready || container == null || activity == null || activity.isFinishing()) {
            if (listener != null) {
                listener.onSplashAdFailed(ERROR_NOT_READY, "The ad is not ready or has no container.");
            }
            return;
        }
        ready = false;
        FrameLayout root = new FrameLayout(container.getContext());
        root.setBackgroundColor(Color.rgb(0x30, 0x60, 0xA0));
        TextView titleView = new TextView(container.getContext());
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView skip = new TextView(container.getContext());
        skip.setText("Skip");
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(Color.DKGRAY);
        root.addView(skip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        root.setContentDescription(title);
        root.setTag(imageUrl);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSplashAdClicked();
                }
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
                if (listener != null) {
                    listener.onSplashAdClosed();
                }
            }
        });
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean shown;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown) {
                    shown = true;
                    if (listener != null) {
                        listener.onSplashAdShown();
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        adView = root;
        container.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the ad view and drops the loaded ad.
     */
    public void destroy() {
        ready = false;
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }

    private void postFailure(final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSplashAdFailed(code, msg);
                }
            }
        });
    }
}
