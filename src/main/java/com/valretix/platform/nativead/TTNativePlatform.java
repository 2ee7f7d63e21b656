/*
 * Loads one feed ad per block, caches it as a NativeAdBean in NativeAdDataManager, and later binds
 * a host view to it for the SDK's show and click tracking. preload records the block's listener,
 * initialises the SDK and requests one ad. On success the SDK ad goes into feedAds under a newly
 * built bean ad id, and the listener hears onCacheReady. show looks the SDK ad up by that id,
 * takes the bean out of the cache, records the view in boundViews and registers it; click,
 * unbindView and InteractionListener act only while the id is in boundViews. The three maps are
 * guarded by this object's monitor, and listener calls run outside it.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeAdDataManager;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.common.utils.AppUtils;
import com.valretix.common.utils.Logger;
import com.valretix.listener.PlatformAdListener;
import com.valretix.platform.events.PlatformKeys;
import com.valretix.platform.sdk.PlatformSdkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native 1.0 platform "toutiao": loads one feed ad of the feed-ad SDK per block
 * (PlatformSdkHelper.getAdManager, createAdNative, loadFeedAd), hands it out as a NativeAdBean and
 * registers the app's view for the ad's interaction when it is shown.
 */
public class TTNativePlatform extends BaseNativePlatform {

    private static final String TAG = "ValretixAds_TTNativePlatform";

    private static final int IMAGE_WIDTH = 640;

    private static final int IMAGE_HEIGHT = 320;

    /**
     * A process-wide counter. incrementAndGet yields 1, 2, 3 and so on, so each bean built in this
     * process gets a distinct last key part.
     */
    private static final AtomicInteger AD_SEQUENCE = new AtomicInteger();

    /**
     * Overwritten by each preload; it goes into new ad ids and into onAdShow reports.
     */
    private String slotId;

    /**
     * The listener given at preload, per block.
     */
    private final Map<String, PlatformAdListener> listeners = new HashMap<>();

    /**
     * The loaded SDK ads by the bean's ad id, until their view is unbound.
     */
    private final Map<String, TTFeedAd> feedAds = new HashMap<>();

    /**
     * The views the shown ads are registered on, by the bean's ad id.
     */
    private final Map<String, View> boundViews = new HashMap<>();

    public TTNativePlatform(String platformName) {
        super(platformName);
    }

    @Override
    public void preload(Activity activity, String appId, String slotId, String placement,
                        final String blockId, final PlatformAdListener listener) {
        // Stored under the lock because the SDK callback and show, click and unbindView read these
        // maps from other calls.
        synchronized (this) {
            this.slotId = slotId;
            listeners.put(blockId, listener);
        }
        // A missing SDK fails the block before any SDK call is made.
        if (!PlatformSdkHelper.areClassesAvailable()) {
            onLoadFailed(blockId, listener, "The ad SDK of platform " + platformName + " is not included.");
            return;
        }
        setStatusCode(blockId, STATUS_LOADING);
        Context context = activity.getApplicationContext();
        TTAdManager adManager = PlatformSdkHelper.getAdManager(appId, AppUtils.getAppName(context), context);
        if (adManager == null) {
            onLoadFailed(blockId, listener, "Ad platform is not available.");
            return;
        }
        PlatformSdkHelper.prepareAdManager(activity, adManager);
        TTAdNative adNative = adManager.createAdNative(context);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(slotId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(IMAGE_WIDTH, IMAGE_HEIGHT)
                .setAdCount(1)
                .build();
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                onLoadFailed(blockId, listener, "Load ads error, code=" + code + ", message=" + msg);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    onLoadFailed(blockId, listener, "No AD ready.");
                    return;
                }
                // Only the first returned ad is kept, even if the SDK returns more.
                TTFeedAd feedAd = ads.get(0);
                // The bean carries only the block id and a new ad id; the SDK ad itself stays in
                // feedAds, reached through that id.
                NativeAdBean bean = buildBean(blockId);
                synchronized (TTNativePlatform.this) {
                    feedAds.put(bean.adId, feedAd);
                }
                // The bean is cached under block and platform name; show removes it from this
                // cache again.
                NativeAdDataManager.getInstance().putNativeAdBean(blockId, platformName, bean);
                // The status is set to cached before onCacheReady, so a listener that checks the
                // status on that call already sees it.
                setStatusCode(blockId, STATUS_CACHED);
                Logger.debug(TAG, "Native ad loaded: " + bean);
                if (listener != null) {
                    listener.onCacheReady(blockId);
                }
            }
        });
    }

    /**
     * Every load failure, including a missing SDK, is reported as THIRD_PARTY_ERROR, with the
     * message text as the only detail.
     */
    private void onLoadFailed(String blockId, PlatformAdListener listener, String msg) {
        Logger.error(TAG, msg);
        setStatusCode(blockId, STATUS_FAILED);
        if (listener != null) {
            listener.onAdFailed(blockId, ValretixAdsError.THIRD_PARTY_ERROR, msg);
        }
    }

    private NativeAdBean buildBean(String blockId) {
        NativeAdBean bean = new NativeAdBean();
        bean.blockId = blockId;
        // The key is built from the platform name, the current slotId and the next counter value;
        // the third bean built gets "3" as its last part.
        bean.adId = PlatformKeys.buildKey(platformName, slotId, String.valueOf(AD_SEQUENCE.incrementAndGet()));
        return bean;
    }

    @Override
    public void show(Activity activity, NativeAdBean bean, View view) {
        TTFeedAd feedAd;
        PlatformAdListener listener;
        synchronized (this) {
            feedAd = feedAds.get(bean.adId);
            listener = listeners.get(bean.blockId);
        }
        // The container is the view itself when it is a ViewGroup, otherwise its parent. A plain
        // view without a ViewGroup parent ends the show.
        ViewGroup container = null;
        if (view instanceof ViewGroup) {
            container = (ViewGroup) view;
        } else if (view != null && view.getParent() instanceof ViewGroup) {
            container = (ViewGroup) view.getParent();
        }
        // A show without a loaded SDK ad or a container is only logged; no listener hears of it.
        if (feedAd == null || container == null) {
            Logger.error(TAG, "Exposure failure, the ad " + bean.adId + " is not loaded or the view is missing.");
            return;
        }
        // The cached bean is handed out once: after its show the block loads a new ad.
        if (NativeAdDataManager.getInstance().removeNativeAdBean(bean.blockId, platformName, bean)) {
            // The status changes only when removeNativeAdBean reports true for this bean.
            setStatusCode(bean.blockId, STATUS_SHOWN);
        }
        synchronized (this) {
            // The view is recorded before registering, because onAdShow passes the SDK's show on
            // only when isBound finds this id.
            boundViews.put(bean.adId, view);
        }
        List<View> clickViews = new ArrayList<>();
        // The host view is the only click view, and no creative views are given.
        clickViews.add(view);
        feedAd.registerViewForInteraction(container, clickViews, new ArrayList<View>(),
                new InteractionListener(bean, listener));
    }

    @Override
    public void click(View view, Map<String, Float> clickPos, NativeAdBean bean) {
        Logger.debug(TAG, "Click at " + clickPos + " on ad " + bean.adId);
        // The click position is only logged; the click itself is handled like a plain click.
        click(view, bean);
    }

    @Override
    public void click(View view, NativeAdBean bean) {
        PlatformAdListener listener;
        synchronized (this) {
            // A click before show or after unbindView is dropped without telling the listener.
            if (!boundViews.containsKey(bean.adId)) {
                Logger.warn(TAG, "Click ignored, the ad " + bean.adId + " is not shown.");
                return;
            }
            listener = listeners.get(bean.blockId);
        }
        if (listener != null) {
            listener.onAdClick(bean.blockId);
        }
    }

    @Override
    public void unbindView(View view, NativeAdBean bean) {
        PlatformAdListener listener;
        synchronized (this) {
            // An ad that was never shown stays cached and can be handed out again.
            if (boundViews.remove(bean.adId) == null) {
                return;
            }
            // After unbinding, the SDK ad is dropped, so a later show of the same bean finds no ad
            // and fails.
            feedAds.remove(bean.adId);
            listener = listeners.get(bean.blockId);
        }
        if (listener != null) {
            // onAdClose is sent only for a view that was bound, once per bind.
            listener.onAdClose(bean.blockId);
        }
    }

    /**
     * Synchronized so that the SDK callbacks read boundViews under the same lock as the methods
     * that write it.
     */
    private synchronized boolean isBound(String adId) {
        return boundViews.containsKey(adId);
    }

    /**
     * Passes the SDK's show and click events of one shown ad on, while its view is bound.
     */
    private class InteractionListener implements TTNativeAd.AdInteractionListener {

        private final NativeAdBean bean;

        private final PlatformAdListener listener;

        InteractionListener(NativeAdBean bean, PlatformAdListener listener) {
            this.bean = bean;
            this.listener = listener;
        }

        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            // Both SDK click callbacks go through the same bound check.
            onClick();
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            onClick();
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            if (listener != null && isBound(bean.adId)) {
                // After unbindView the SDK's show event is ignored.
                listener.onAdShow(bean.blockId, slotId);
            }
        }

        private void onClick() {
            if (listener != null && isBound(bean.adId)) {
                listener.onAdClick(bean.blockId);
            }
        }
    }
}
