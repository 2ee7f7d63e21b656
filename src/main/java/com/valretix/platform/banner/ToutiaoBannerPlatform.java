/*
 * Turns one feed ad of the toutiao SDK unit into a banner. onLoad asks the SDK ad manager for a
 * single feed ad and keeps it in feedAd. onShow takes that ad, wraps its view in a frame with an
 * "X" close control and puts the frame in the container. Load results go to the base class's
 * notify methods, which ignore any result arriving after the load has stopped, such as after the
 * timeout. Shows, clicks and the close are reported from the SDK and view callbacks.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.common.utils.AppUtils;
import com.valretix.platform.sdk.PlatformSdkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner platform "toutiao": loads one feed ad of the unit and draws it, with a close control, as
 * the banner in the container.
 */
public class ToutiaoBannerPlatform extends BaseBannerPlatform {

    public static final String NAME = "toutiao";

    /**
     * Image size requested from the SDK: 640 wide by 100 high, a 6.4:1 strip.
     */
    private static final int IMAGE_WIDTH = 640;
    private static final int IMAGE_HEIGHT = 100;

    /**
     * Holds the ad between a successful load and the next show; onShow clears it, so one loaded ad
     * is drawn at most once.
     */
    private TTFeedAd feedAd;

    public ToutiaoBannerPlatform(String blockId, String appKey, String unitId) {
        super(blockId, appKey, unitId);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    protected void onLoad(Activity activity) {
        Context context = activity.getApplicationContext();
        TTAdManager adManager = PlatformSdkHelper.getAdManager(appKey, AppUtils.getAppName(context), context);
        // Without an ad manager the load fails at once, and the base leaves the loading state and
        // cancels its timeout.
        if (adManager == null) {
            notifyLoadFailed("Ad platform is not available.");
            return;
        }
        TTAdNative adNative = adManager.createAdNative(context);
        // Asks for exactly one ad with deep links allowed, using the unit id from the constructor
        // as the SDK code id.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(unitId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(IMAGE_WIDTH, IMAGE_HEIGHT)
                .setAdCount(1)
                .build();
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                notifyLoadFailed("code=" + code + ", msg=" + msg);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // A null or empty list counts as a failure rather than a load, so isReady stays
                // false.
                if (ads == null || ads.isEmpty()) {
                    notifyLoadFailed("No ad returned.");
                    return;
                }
                // Only the first ad is kept. feedAd is set before notifyLoaded, so it is in place
                // by the time the base turns ready.
                feedAd = ads.get(0);
                notifyLoaded();
            }
        });
    }

    @Override
    protected void onShow(Activity activity, final ViewGroup container) {
        // Takes the ad and clears the field before anything can fail, so a failed show still uses
        // up the ad.
        TTFeedAd ad = feedAd;
        feedAd = null;
        View adView = ad.getAdView();
        if (adView == null) {
            notifyShowFailed("The ad has no view.");
            return;
        }
        // A view can have only one parent, so the ad view is detached from any earlier parent
        // before it goes into the new frame.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        final FrameLayout bannerView = new FrameLayout(activity);
        bannerView.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView closeView = new TextView(activity);
        closeView.setText("X");
        closeView.setPadding(16, 4, 16, 4);
        // Closing removes only this banner frame from the container and reports the close.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(bannerView);
                notifyClosed();
            }
        });
        bannerView.addView(closeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));

        // Clears any earlier banner or other child, so the container holds just this frame.
        container.removeAllViews();
        container.addView(bannerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        List<View> clickViews = new ArrayList<View>();
        clickViews.add(adView);
        // The frame acts as the ad's container. The ad view is both the clickable and the creative
        // view, and the close control is in neither list. The SDK's show callback triggers
        // notifyShown, which also records an impression for the block.
        ad.registerViewForInteraction(bannerView, clickViews, clickViews,
                new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                        notifyClicked();
                    }

                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                        notifyClicked();
                    }

                    @Override
                    public void onAdShow(TTNativeAd ttNativeAd) {
                        notifyShown();
                    }
                });
    }
}
