/*
 * Loads self-render feed ads for one configured unit and reports the outcome through the inherited
 * load hooks. loadAd marks the load as started, initialises the feed-ad SDK with the app id
 * through PlatformSdkHelper, builds a slot from the unit id and the request's ad count, and asks
 * the SDK for feed ads. The SDK callback either fails the load or wraps each returned ad in a
 * FeedNativeAdWrapper, all sharing adListener, and passes the list on as the loaded data.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.valretix.ads.a.SelfRenderAd;
import com.valretix.ads.api.AdRequest;
import com.valretix.common.utils.AppUtils;
import com.valretix.common.utils.Logger;
import com.valretix.core.config.PlatformConfig;
import com.valretix.platform.sdk.PlatformSdkHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.FeedNativeAdWrapper;

/**
 * Self-render platform "toutiao": loads a feed ad of the feed-ad SDK for the unit and hands it
 * out as a FeedNativeAdWrapper.
 */
public class TTFixedNativePlatform extends AbstractFixedNativePlatform {

    /** The platform name in the server config. */
    public static final String NAME = "toutiao";

    private static final String TAG = "ValretixAds_TTFixedNativePlatform";

    private static final int IMAGE_WIDTH = 1280;

    private static final int IMAGE_HEIGHT = 720;

    public TTFixedNativePlatform(PlatformConfig config) {
        super(config);
    }

    @Override
    public boolean isSDKIncluded() {
        return PlatformSdkHelper.areClassesAvailable();
    }

    @Override
    public void loadAd(Activity activity, AdRequest request) {
        // The load is marked as started first, so each early return below ends in a failure that
        // follows a started load.
        onLoadStart();
        if (activity == null) {
            onLoadFailure(4001, "Invalid arguments.");
            return;
        }
        Context context = activity.getApplicationContext();
        // getAdManager gives null when SDK initialisation throws or yields no manager; that case
        // becomes failure 4002.
        TTAdManager adManager = PlatformSdkHelper.getAdManager(getAppId(), AppUtils.getAppName(context), context);
        if (adManager == null) {
            onLoadFailure(4002, "Ad platform is not available.");
            return;
        }
        TTAdNative adNative = adManager.createAdNative(context);
        PlatformSdkHelper.prepareAdManager(context, adManager);
        // The request's options are cast to the API AdSlot. An ad count of zero or below is raised
        // to 1, so 0 becomes 1 and 3 stays 3.
        AdSlot slot = new AdSlot.Builder().setCodeId(getUnitId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(IMAGE_WIDTH, IMAGE_HEIGHT)
                .setAdCount(Math.max(1, ((com.valretix.ads.api.AdSlot) request.getOptions()).getAdCount()))
                .build();
        adNative.loadFeedAd(slot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Logger.error(TAG, "Load ads error, code=" + code + ", message=" + message);
                // The SDK's own error code and message are passed on unchanged as the failure.
                onLoadFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    // A null or empty list counts as failure 1001, not as a success with no ads.
                    onLoadFailure(1001, "No AD ready.");
                    return;
                }
                List<SelfRenderAd> nativeAds = new ArrayList<SelfRenderAd>(ads.size());
                for (TTFeedAd ad : ads) {
                    // Each wrapper gets the shared adListener, which turns the ad's show event
                    // into this platform's show event.
                    nativeAds.add(new FeedNativeAdWrapper(adListener, ad));
                }
                // The loaded data is this List<SelfRenderAd>, one wrapper per SDK ad, in the order
                // the SDK returned them.
                onLoadSuccess(nativeAds);
            }
        });
    }
}
