/*
 * Adapts the Mintegral native SDK to the feed AdAdapter contract. loadAd validates the request,
 * stores the placement, config and listener, and posts SDK setup through AdLoaderManager; its
 * ConfigCallback then calls requestNativeAd, which builds or reuses an MtgNativeHandler and starts
 * a load. NativeAdListenerImpl receives the outcome: it wraps each returned Campaign in a
 * MintegralNativeAd, keys it in adMap by that campaign, delivers the list on a posted runnable and
 * then requests a preload. registerView and the click callback later look wrappers up in adMap to
 * forward show and click events to the InteractionCallback. reportEvent sends an event code at
 * each of these steps.
 */
package com.valretix.platform.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.nativex.view.MTGMediaView;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;
import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.api.AdLoadListener;
import com.valretix.ads.api.AdSlotConfig;
import com.valretix.ads.feed.InteractionCallback;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.common.utils.Logger;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.sdk.AdLoaderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MintegralFeedAdapter extends AdAdapter {
    private static final String TAG = "ValretixAds_MTGFeedAdAdapter";
    private Context context;
    private String placementId;
    private AdSlotConfig adParams;
    /**
     * Load state: 0 before any load, 1 while loading, 2 inside notifyLoadSuccess, 3 once the
     * posted success runnable finishes, 4 after a failure. Invalid arguments to loadAd leave it
     * unchanged.
     */
    private int status = 0;
    private ConfigCallback configCallback;
    private AdLoadListener loadListener;
    private InteractionCallback interactionListener;
    /**
     * Keys are the Campaign objects the SDK returned, and values are their wrappers. Click and
     * registerView lookups use the campaign the SDK or the wrapper passes back, and removeAd drops
     * an entry.
     */
    private Map<Object, FeedAd> adMap = new HashMap<>();
    private MtgNativeHandler nativeHandler;
    /**
     * The property map the current nativeHandler was built with, kept only so that requestNativeAd
     * can compare against it.
     */
    private Map<String, Object> handlerProperties;
    private static final int SDK_VERSION = 6227201;

    /**
     * @param status 错误码
     * @param msg    失败消息
     */
    private void notifyLoadFailed(int status, String msg) {
        // The status parameter shadows the field, so the field always becomes 4 while the listener
        // gets the caller's code; notifyLoadFailed(1001, msg) leaves status 4 and reports 1001.
        this.status = 4;
        if (null != loadListener) {
            loadListener.onError(status, msg);
        }
    }

    /**
     * 申请广告
     */
    private void requestNativeAd(Context context, String adId) {
        Logger.debug(TAG, "post load ad request-----> " + adId);
        reportEvent("03");
        // Starts from the SDK's defaults for this unit and adds the video size and ad count from
        // the slot config stored by loadAd.
        Map<String, Object> properties = MtgNativeHandler.getNativeProperties(adId);
        properties.put("native_video_width", adParams.getVideoWidth());
        properties.put("native_video_height", adParams.getVideoHeight());
        properties.put("ad_num", adParams.getAdNum());
        properties.put("videoSupport", true);
        // The handler takes its properties only when built, so it is built again when a load's
        // properties differ from those it was built with.
        if (null == nativeHandler || !properties.equals(handlerProperties)) {
            handlerProperties = properties;
            nativeHandler = new MtgNativeHandler(properties, context);
            nativeHandler.setAdListener(new NativeAdListenerImpl());
            nativeHandler.setTrackingListener(new TrackingListenerImpl());
        }
        // load() runs on every request, whether the handler was just rebuilt or reused.
        nativeHandler.load();
    }

    /**
     * Each method here only logs, except that a() returns false and c(Campaign) and d(Campaign)
     * are empty.
     */
    static class TrackingListenerImpl implements NativeListener.NativeTrackingListener {
        private TrackingListenerImpl() {}

        public void a(int time) {
            Log.e("tag_valretix", "progress----" + time);
        }

        public void a(Campaign campaign) {
            Log.e("tag_valretix", "start---");
        }

        public void a(Campaign campaign, String url) {
            Log.e("tag_valretix", "onStartRedirection---");
        }

        public boolean a() {
            return false;
        }

        public void b(Campaign campaign) {
            Log.e("tag_valretix", "finish---");
        }

        public void b(Campaign campaign, String url) {
            Log.e("tag_valretix", "onRedirectionFailed---");
        }

        public void c(Campaign campaign) {
        }

        public void c(Campaign campaign, String url) {
            Log.e("tag_valretix", "onFinishRedirection---" + url);
        }

        public void d(Campaign campaign) {

        }
    }

    /**
     * Declared as a non-static inner class so that its callbacks can reach the adapter's adMap,
     * interactionListener, reportEvent and notify methods.
     */
    class NativeAdListenerImpl implements NativeListener.NativeAdListener {
        private NativeAdListenerImpl() {}

        public void a(int type) {
            Logger.info(TAG, "广告展示: " + type);
            reportEvent("05");
        }

        public void a(Campaign ad) {
            Logger.info(TAG, "广告被点击：" + ad.getAppName() + ", ID=" + ad.getId());
            reportEvent("06");
            // A click reaches interactionListener only when registerView has stored a listener and
            // the campaign's wrapper is still in adMap; after removeAd the lookup returns null and
            // only an error is logged.
            FeedAd valretixFeedAd = adMap.get(ad);
            if (null != interactionListener && null != valretixFeedAd) {
                interactionListener.onAdClick(valretixFeedAd);
            } else {
                Logger.error(TAG, "点击事件回传失败，ValretixFeedAd==null?" + (valretixFeedAd == null));
            }
        }

        public void a(String errorInfo) {
            Logger.info(TAG, "本次加载失败：" + errorInfo);
            // SDK failures are reported directly on the calling thread, whereas the empty-list
            // branch below reports through post.
            notifyLoadFailed(1001, errorInfo);
        }

        /**
         * Frame results are only logged and never delivered to the load listener.
         */
        public void a(final List<Frame> list) {
            Log.e("tag_valretix", "onAdFramesLoaded: " + list.size());
        }

        public void a(final List<Campaign> list, final int template) {
            //<editor-fold desc="分支一：MTG返回了广告数据">
            if (null != list && list.size() > 0) {
                final List<FeedAd> items = new ArrayList<>();
                for (Campaign campaign : list) {
                    MintegralNativeAd valretixFeedAd = new MintegralNativeAd(MintegralFeedAdapter.this, campaign);
                    Logger.info(TAG, "MTG Item Type : " + campaign.getType());
                    // Each wrapper is stored under its campaign before delivery, so that later
                    // click and show lookups can find it.
                    adMap.put(campaign, valretixFeedAd);
                    items.add(valretixFeedAd);
                }
                // Delivery goes through post; status reaches 3 only after notifyLoadSuccess has
                // set it to 2 and the listener has returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLoadSuccess(items);
                        status = 3;
                    }
                });
                // The preload is requested right away, not inside the posted runnable, so it may
                // start before the listener sees the items.
                preloadAd();
            }
            //</editor-fold>
            //<editor-fold desc="分支二：MTG未返回广告数据">
            else {
                // A null or empty list is reported as error 1001, and template is not used.
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLoadFailed(1001, "No AD ready.");
                    }
                });
            }
            //</editor-fold>
        }
    }

    /**
     * The "04" event is reported and status is set to 2 before the listener is called, so a
     * listener that reads getStatus sees 2.
     */
    private void notifyLoadSuccess(List<FeedAd> items) {
        reportEvent("04");
        status = 2;
        if (null != loadListener) {
            loadListener.onSuccess(items);
        }
    }

    /**
     * Builds a separate property map rather than reusing handlerProperties: same size and count,
     * plus layout_type 0 and image preloading, addressed by thirdPartyBlockId.
     */
    private void preloadAd() {
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, Object> properties = new HashMap<>();
        properties.put("layout_type", 0);
        properties.put("native_video_width", adParams.getVideoWidth());
        properties.put("native_video_height", adParams.getVideoHeight());
        properties.put("ad_num", adParams.getAdNum());
        // thirdPartyBlockId is the same value that requestNativeAd receives when the config succeeds.
        properties.put("unit_id", thirdPartyBlockId);

        properties.put("videoSupport", true);
        properties.put("isPreloadImg", true);

        sdk.preload(properties);
    }

    /**
     * 创建用于展示该广告的MTGMediaView
     */
    public MTGMediaView createMediaView(Campaign campaign) {
        // Uses the context stored by loadAd, so it is only usable after loadAd has passed its
        // checks.
        MTGMediaView mediaView = new MTGMediaView(context);
        mediaView.setAllowLoopPlay(false);//不循环播放
        mediaView.setIsAllowFullScreen(true);//允许全屏播放
        mediaView.setAllowVideoRefresh(true); //允许进度刷新
        mediaView.setNativeAd(campaign);
        return mediaView;
    }

    @Override
    public void loadAd(Context context, AdRequest request, AdLoadListener listener) {
        //<editor-fold desc="各种错误码检查">
        //检查SDK配置错误
        if (!isSDKIncluded()) {
            status = 4;
            if (null != listener) {
                listener.onError(-1, "广告商接入异常");
            }
            return;
        }
        //检查参数是否合理
        if (context == null || null == request || TextUtils.isEmpty(request.getPlacementId()) || null == request.getConfig()) {
            if (null != listener) {
                listener.onError(4001, "Invalid arguments.");
            }
            return;
        }
        //检查额外数据
        Object data = request.getConfig();
        // The request's config must be an AdSlotConfig, because requestNativeAd and preloadAd read
        // video size and ad count from it.
        if (!(data instanceof AdSlotConfig)) {
            if (null != listener) {
                listener.onError(4001, "Invalid arguments.");
            }
            return;
        }
        //</editor-fold>
        placementId = request.getPlacementId();
        adParams = (AdSlotConfig) data;
        this.context = context;
        this.loadListener = listener;
        status = 1;
        configCallback = new ConfigCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                // Setup failures pass the loader's own code and message to notifyLoadFailed.
                notifyLoadFailed(errCode, errMsg);
            }

            @Override
            public void onSuccess(Object... configs) {
                // context here is the parameter of loadAd, captured by this anonymous class.
                requestNativeAd(context, thirdPartyBlockId);
            }
        };
        // Setup is posted rather than run inline; configCallback then decides between
        // requestNativeAd and notifyLoadFailed.
        post(new Runnable() {
            @Override
            public void run() {
                AdLoaderManager.getInstance().load(context, thirdPartyAppKey, thirdPartyAppSecret, configCallback);
            }
        });
    }

    @Override
    public void removeAd(Object data) {
        if (null != data) {
            reportEvent("07");
            adMap.remove(data);
        }
    }

    public void reportEvent(String event) {
        // Every report carries placementId, which stays null until loadAd has passed its checks.
        AdEventReporter2.AdEvent adEvent = new AdEventReporter2.AdEvent()
                .setEventType(event)
                .setDspId(dspId)
                .setDspVersion("9.10.0")
                .setBlockId(placementId);
        AdEventReporter2.getInstance().reportDrawAd(adEvent);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean isCacheable() {
        // Always false, so ads from this adapter are not offered for caching.
        return false;
    }

    @Override
    public boolean isSDKIncluded() {
        return AdLoaderManager.isSDKIncluded();
    }

    @Override
    public void registerView(ViewGroup container, ViewGroup trackerView,
                             List<View> clickableViews, List<View> creativeViews,
                             Object target, InteractionCallback listener) {
        Logger.info(TAG, "[MobVista] Register view for interaction, " +
                "current item view is visible? " + isViewVisible(container));
        // A single field, so the listener from the most recent registerView receives the clicks
        // and shows of every ad from this adapter.
        this.interactionListener = listener;
        boolean hasRegistered = false;
        FeedAd valretixFeedAd = null;
        try {
            // Clearing trackerView first keeps exactly one media view in it when the same
            // container is registered again.
            trackerView.removeAllViews();
            valretixFeedAd = adMap.get(target);
            // Only Campaign targets get a media view and handler registration. Any other target is
            // logged and returns without onAdShow.
            if (target instanceof Campaign) {
                hasRegistered = true;
                reportEvent("14");
                MTGMediaView mediaView = createMediaView((Campaign) target);
                trackerView.addView(mediaView);
                Logger.debug(TAG, "Add ad view to container. " + trackerView);
                Logger.debug(TAG, "Add ad view to container. " + mediaView);

                // Clickable and creative views are merged because the handler's registerView takes
                // a single list.
                List<View> clickableList = new ArrayList<>();
                clickableList.addAll(clickableViews);
                clickableList.addAll(creativeViews);
                nativeHandler.registerView(container, clickableList, (Campaign) target);
            } else {
                Logger.info(TAG, "没有添加广告视图2");
            }
            if (!hasRegistered) {
                return;
            }
        } catch (Throwable e) {
            Logger.error(TAG, "An error occurred while registering the interactive view. -->" + e);
            return;
        }
        // onAdShow is sent only after a Campaign target was registered without error and its wrapper
        // is still in adMap.
        if (null != interactionListener && null != valretixFeedAd) {
            interactionListener.onAdShow(valretixFeedAd);
        } else {
            Logger.error(TAG, "展示事件回传失败，ValretixFeedAd==null?" + (valretixFeedAd == null));
        }
    }
}
