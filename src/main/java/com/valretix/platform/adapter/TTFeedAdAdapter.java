/*
 * Adapts a feed-ad SDK to the host's AdAdapter contract. loadAd checks the request and then, in a
 * posted task, gets the SDK manager and native loader and calls requestFeedAd. requestFeedAd asks
 * for up to three ads, wraps each in a ToutiaoNativeAd and hands the list to the load listener in
 * another posted task. registerView later puts a cached image view into the host's container and
 * registers an SDK listener that reports events and forwards show and click to the host.
 * loadState, read through getStatus, tracks progress, and two maps keyed by SDK ad objects link
 * each ad to its view and wrapper.
 */
package com.valretix.platform.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.api.AdLoadListener;
import com.valretix.ads.api.AdSlotConfig;
import com.valretix.ads.feed.InteractionCallback;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.common.utils.AppUtils;
import com.valretix.common.utils.Logger;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.sdk.PlatformSdkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTFeedAdAdapter extends AdAdapter {

    private static final String TAG = "ValretixAds_TTFeedAdAdapter";
    /**
     * 0 before loadAd, 1 while loading, 2 once ads arrive, 3 after onSuccess has been delivered,
     * 4 on any failure.
     */
    private int loadState = 0;
    private Context context;
    private String placementId;
    /**
     * Both SDK handles are set only inside the task posted by loadAd, and requestFeedAd
     * dereferences adNative, so it may only run after that task has created it.
     */
    private TTAdManager adManager;
    private TTAdNative adNative;
    private AdSlotConfig slotConfig;
    /**
     * Replaced on every valid loadAd call, so only the latest caller receives results, including
     * those of a request still pending.
     */
    private AdLoadListener loadCallback;
    /**
     * Overwritten by each registerView call and read by every AdInteractionCallback, so events
     * from all registered ads go to the most recently supplied callback.
     */
    private InteractionCallback interactionCallback;

    /**
     * Both maps are keyed by the TTFeedAd objects the SDK returned. Entries leave only through
     * removeAd.
     */
    private Map<Object, AdImageView> adViewCache = new HashMap<Object, AdImageView>();
    private Map<Object, FeedAd> adInfoByAd = new HashMap<Object, FeedAd>();

    @Override
    public int getStatus() {
        return loadState;
    }

    @Override
    public boolean isBidding() {
        return false;
    }

    @Override
    public boolean isSDKIncluded() {
        // Checked first in loadAd so that no SDK class is touched when the library is absent.
        return PlatformSdkHelper.areClassesAvailable();
    }

    @Override
    public void loadAd(Context context, AdRequest adRequest, AdLoadListener callback) {
        if (!isSDKIncluded()) {
            loadState = 4;
            Logger.error(TAG, "preload: 广告商穿山甲接入异常");
            if (callback != null) {
                callback.onError(-1, "广告商穿山甲接入异常");
            }
            return;
        }

        // Each argument failure sets state 4 and reports 4001 synchronously, before any field is
        // assigned, so the placement and callback of an earlier load stay in place.
        if (context == null || adRequest == null
                || TextUtils.isEmpty(adRequest.getPlacementId())
                || adRequest.getConfig() == null) {
            loadState = 4;
            if (callback != null) {
                callback.onError(4001, "Invalid arguments.");
            }
            return;
        }
        Object obj = adRequest.getConfig();
        // The config must be an AdSlotConfig because requestFeedAd reads the ad count and image
        // size from it.
        if (!(obj instanceof AdSlotConfig)) {
            loadState = 4;
            if (callback != null) {
                callback.onError(4001, "Invalid arguments.");
            }
            return;
        }

        placementId = adRequest.getPlacementId();
        slotConfig = (AdSlotConfig) obj;
        this.context = context;
        this.loadCallback = callback;
        loadState = 1;

        // loadAd returns with loadState 1 before the manager exists. Failures here are reported
        // later on the main thread with 4002.
        post(new Runnable() {
            @Override
            public void run() {
                // The manager and native loader get the application context, while
                // prepareAdManager receives the context passed to loadAd.
                adManager = PlatformSdkHelper.getAdManager(thirdPartyAppKey,
                        AppUtils.getAppName(TTFeedAdAdapter.this.context.getApplicationContext()),
                        TTFeedAdAdapter.this.context.getApplicationContext());
                if (adManager != null) {
                    adNative = adManager.createAdNative(TTFeedAdAdapter.this.context.getApplicationContext());
                    PlatformSdkHelper.prepareAdManager(TTFeedAdAdapter.this.context, adManager);
                    requestFeedAd();
                } else {
                    loadState = 4;
                    if (loadCallback != null) {
                        loadCallback.onError(4002, "Ad platform is not available.");
                    }
                }
            }
        });
    }

    @Override
    public void registerView(ViewGroup rootView, ViewGroup targetView,
                                            List<View> clickViews, List<View> creativeViews,
                                            Object ad, InteractionCallback callback) {
        Logger.info(TAG, "[TouTiao] Register view, current item view is visible? "
                + isViewVisible(rootView));
        interactionCallback = callback;

        try {
            // Clearing first leaves only this ad's view in the container; bindAdView also detaches
            // a reused view from its old parent, since addView throws for a view that already has
            // one.
            targetView.removeAllViews();

            if (ad instanceof TTFeedAd) {
                reportEvent("14");

                // 添加广告视图
                View adView = getAdView(ad);
                if (adView instanceof AdImageView) {
                    targetView.addView(adView);
                } else {
                    Logger.warn(TAG, "没有添加广告视图");
                }

                // Null when the ad was removed or did not come from this adapter's load; the
                // listener then still reports events but forwards nothing to the host.
                FeedAd adInfo = adInfoByAd.get(ad);
                // 注册交互事件
                ((TTFeedAd) ad).registerViewForInteraction(targetView, clickViews,
                        creativeViews, new AdInteractionCallback(adInfo));
            } else {
                Logger.warn(TAG, "没有添加广告视图2");
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, "An error occurred while registering the interactive view. -->" + throwable);
        }

    }

    @Override
    public void removeAd(Object ad) {
        // A null ad is ignored; any other object reports "07" even if neither map holds it.
        if (ad != null) {
            reportEvent("07");
            adViewCache.remove(ad);
            adInfoByAd.remove(ad);
        }
    }

    // 数据上报
    public void reportEvent(String type) {
        // Every event carries the inherited appKey and the placement id from the last valid
        // loadAd, which is null until one has passed validation.
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent()
                .setEventType(type)
                .setAppKey(appKey)
                .setDspVersion("2.2.0.1")
                .setBlockId(placementId);
        AdEventReporter2.getInstance().reportDrawAd(event);
    }

    /**
     * 获取广告View
     */
    public View getAdView(Object ad) {
        // A cached view is rebound on each call, so its image is loaded again; the cast is safe
        // because only TTFeedAd keys are ever stored. A non-TTFeedAd object returns null, which
        // registerView logs.
        if (adViewCache.containsKey(ad)) {
            AdImageView adImageView = adViewCache.get(ad);
            bindAdView((TTFeedAd) ad, adImageView);
            return adImageView;
        } else if (ad instanceof TTFeedAd) {
            AdImageView adImageView = new AdImageView(context);
            bindAdView((TTFeedAd) ad, adImageView);
            adViewCache.put(ad, adImageView);
            return adImageView;
        }
        return null;
    }


    private void bindAdView(TTFeedAd ttFeedAd, AdImageView adView) {
        // A view can have only one parent, so a view reused from the cache is detached before
        // rebinding.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        List<TTImage> imageList = ttFeedAd.getImageList();
        String imageUrl = "";
        // Only the first image is used; with no images an empty URL is passed to loadImage.
        if (imageList != null && imageList.size() > 0) {
            imageUrl = imageList.get(0).getImageUrl();
        }
        adView.loadImage(imageUrl);

        View sdkView = ttFeedAd.getAdView();
        // The SDK's own view is attached only while it has no parent, for the same single-parent
        // rule.
        if (sdkView != null && sdkView.getParent() == null) {
            adView.setCustomView(sdkView);
        }
    }

    /**
     * 请求Feed广告
     */
    private void requestFeedAd() {
        // The SDK request uses the inherited thirdPartyBlockId, while reported events use
        // placementId.
        Logger.debug(TAG, "post load ad request----->" + thirdPartyBlockId);
        reportEvent("03");

        int adCount = slotConfig.getAdNum();
        // Clamped to 0..3: a requested 5 becomes 3, -2 becomes 0, and 2 stays 2.
        if (adCount <= 0) {
            adCount = 0;
        } else if (adCount > 3) {
            adCount = 3;
        }

        AdSlot feedAdSlot = new AdSlot.Builder().setCodeId(thirdPartyBlockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(slotConfig.getImageWidth(), slotConfig.getImageHeight())
                .setAdCount(adCount)
                .build();
        adNative.loadFeedAd(feedAdSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                // The SDK's code and message are only logged; the listener always receives 1001.
                Logger.error(TAG, "Load ads error, code=" + code + ", message=" + msg);
                loadState = 4;
                if (loadCallback != null) {
                    loadCallback.onError(1001, "No AD ready.");
                }
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    Logger.error(TAG, "Load ads error, code=1001, message=返回数据为空");
                    loadState = 4;
                    if (loadCallback != null) {
                        loadCallback.onError(1001, "No AD ready.");
                    }
                    return;
                }

                // State 2 is set on the SDK's callback thread; state 3 is set only after onSuccess
                // has returned inside the posted task.
                loadState = 2;
                reportEvent("04");

                final List<FeedAd> adList = new ArrayList<FeedAd>();
                for (TTFeedAd ttFeedAd : ads) {
                    Logger.info(TAG, "TT Item Type : " + ttFeedAd.getImageMode());
                    FeedAd ad = new ToutiaoNativeAd(TTFeedAdAdapter.this, ttFeedAd);
                    // Lets registerView find the wrapper for each SDK ad.
                    adInfoByAd.put(ttFeedAd, ad);
                    adList.add(ad);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadCallback != null) {
                            loadCallback.onSuccess(adList);
                        }
                        loadState = 3;
                    }
                });
            }
        });
    }

    /**
     * One instance per registerView call, holding the wrapper that the host receives in its show
     * and click callbacks.
     */
    class AdInteractionCallback implements TTNativeAd.AdInteractionListener {

        private FeedAd adInfo;

        public AdInteractionCallback(FeedAd adInfo) {
            this.adInfo = adInfo;
        }

        /**
         * Reports "06" and forwards to onAdClick, the same as onAdCreativeClick.
         */
        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            // A null SDK ad is ignored: no report and no forwarding.
            if (null != ad) {
                reportEvent("06");
                if (interactionCallback != null && adInfo != null) {
                    interactionCallback.onAdClick(adInfo);
                }
            }
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            if (null != ad) {
                Logger.info(TAG, "onAdShow : title : "
                        + ad.getTitle() + ", desc : " + ad.getDescription());
                // Each show is reported as "05" before it is forwarded.
                reportEvent("05");
                if (interactionCallback != null && adInfo != null) {
                    interactionCallback.onAdShow(adInfo);
                }
            }
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            if (null != ad) {
                reportEvent("06");
                if (interactionCallback != null && adInfo != null) {
                    interactionCallback.onAdClick(adInfo);
                }
            }
        }
    }
}
