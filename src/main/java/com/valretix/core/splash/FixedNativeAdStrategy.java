/*
 * Keeps one process-wide instance that loads the ad configuration and, for each ad request, waits
 * for the config before handing the request to the processor for its block. One processor is
 * created per block ID and then reused. registerActivity must run first, since its first call
 * starts the config load and sends the initial reports. Config errors and invalid configs become
 * failure events delivered on the main thread through onMessage.
 */
package com.valretix.core.splash;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.ads.api.AdError;
import com.valretix.ads.api.AdPlacement;
import com.valretix.ads.api.AdRequest;
import com.valretix.common.utils.Logger;
import com.valretix.core.ConfigCallback;
import com.valretix.core.app.CallbackHandler;
import com.valretix.core.config.ConfigContainer;
import com.valretix.core.config.FixedNativeAdConfigProcessor;
import com.valretix.core.cache.FixedNativeCacheKey;
import com.valretix.platform.nativead.AbstractFixedNativePlatform;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdSlot2;

/**
 * Loads the network config and hands fixed native ad requests to one processor per block.
 */
public class FixedNativeAdStrategy implements CallbackHandler.MessageCallback {
    private final static String TAG = "ValretixAds_FixedNativeAdStrategy";

    /**
     * Guards the one-time setup in registerActivity.
     */
    private boolean initialized = false;

    /**
     * Ensures the "02" report is sent once per effective config; a failed config load resets it so
     * the next success reports again.
     */
    private volatile boolean configReported = false;

    /** The next advertisements request can be serviced only when network config had returned. */
    private volatile boolean configEffective = false;

    private NativePlatformIndex platformIndex;

    private FixedNativeAdConfigProcessor configManager;

    /**
     * Activities are held weakly per placement, so registering does not keep them alive.
     */
    private Map<AdPlacement, WeakReference<Activity>> activityRefs;

    private Map<String, FixedNativeAdProcessor> processors;

    private static volatile FixedNativeAdStrategy instance;

    private final static int MSG_LOAD_CONFIG_RESULT = 16;

    private final static int MSG_CALLBACK = 17;

    private CallbackHandler handler ;

    private FixedNativeAdStrategy() {

        handler = new CallbackHandler(Looper.getMainLooper(), this);
        configManager = new FixedNativeAdConfigProcessor();
        activityRefs = new HashMap<>();
        processors = new HashMap<>();
    }

    /**
     * Double-checked locking; because instance is volatile, other threads see a fully built
     * object.
     */
    public static FixedNativeAdStrategy getInstance() {

        if (null == instance) {
            synchronized (FixedNativeAdStrategy.class) {
                if (null == instance) {
                    instance = new FixedNativeAdStrategy();
                }
            }
        }

        return instance;
    }

    private void reportEvent(String type) {

        AdEventReporter2.AdEvent data = new AdEventReporter2.AdEvent()
                .setEventType(type);
        AdEventReporter2.getInstance().reportSelfRenderAd(data);
    }

    /**
     * Returns an empty string when no request for this block has created a processor yet.
     */
    public String getCachedPlatformNames(String blockId) {

        FixedNativeAdProcessor processor = processors.get(blockId);
        if (processor != null) {
            return processor.getCachedPlatformNames();
        }

        return "";
    }

    /**
     * Each call wraps the request and listener in a new AdSlot2 and defers the load until
     * configManager reports back.
     */
    public synchronized void loadAd(final Activity activity, final AdPlacement placement,
                                    final AdRequest request, AdEventListener listener) {
        Logger.verbose(TAG, "Start to load fixed native ads...");
        final AdSlot2 sourceRequest = new AdSlot2(placement, 10, request, listener);
        final String blockId = sourceRequest.getAdCallback().getBlockId();

        configManager.loadConfig(new ConfigCallback() {
            @Override
            public void onSuccess(Object... results) {
                Logger.verbose(TAG,
                        "Load config successfully, the current thread : "
                                + Thread.currentThread().getName());
                ConfigContainer container = configManager.getConfig();
                // A container that exists but is not loaded counts as invalid and fails the
                // request with 5001.
                configEffective = container != null && container.isLoaded();
                if (configEffective) {
                    Logger.debug(TAG, "Config is effective, start to post ads.");
                    if (!configReported) {
                        configReported = true;
                        reportEvent("02");
                    }
                    // The platform index is built once from the first effective container and
                    // reused afterwards.
                    if (null == platformIndex) {
                        platformIndex = new NativePlatformIndex(container);
                    }
                    // Processors are cached by block ID, so repeated requests for a block share
                    // its ad cache and pending-load state.
                    FixedNativeAdProcessor processor = processors.get(blockId);
                    if (null == processor) {
                        List<AbstractFixedNativePlatform> platforms = platformIndex
                                .getPlatforms(blockId);
                        processor = new FixedNativeAdProcessor(
                                blockId,
                                container,
                                platforms);
                        processors.put(blockId, processor);
                    }
                    processor.load(activity, sourceRequest);
                } else {
                    Logger.warn(TAG, "Network config already return, but it is invalid.");

                    // The slot travels as the second event parameter so that onMessage can find
                    // the listener.
                    AdEvent event = new AdEvent(2,
                            new AdError(5001,""), sourceRequest);
                    Message msg = handler.obtainMessage(MSG_CALLBACK);
                    msg.obj = event;
                    msg.sendToTarget();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Logger.verbose(TAG, "Failed to load config, the current thread : "
                        + Thread.currentThread().getName());
                configReported = false;
                AdEvent event = new AdEvent(2,
                        new AdError(errorCode, errorMsg), sourceRequest);
                Message msg = handler.obtainMessage(MSG_CALLBACK);
                msg.obj = event;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Delivers failure events: it takes the AdSlot2 from the second parameter and calls its
     * listener, and drops events that have no slot there.
     */
    @Override
    public void onMessage(Message msg) {
        if (msg.what == MSG_CALLBACK) {
            AdEvent ev = (AdEvent) msg.obj;
            if (null == ev || null == ev.getParams()) {
                return;
            }

            Object[] params = ev.getParams();
            if (params.length > 1 && params[1] instanceof AdSlot2) {
                AdSlot2 inst = (AdSlot2) params[1];
                // Cleared before dispatch, so the event passed to the listener no longer refers to
                // the slot.
                params[1] = null;
                if (null != inst.getEventListener()) {
                    inst.getEventListener().onEvent(ev);
                }
            }
        }
    }

    public void registerActivity(AdPlacement placement, Activity activity) {
        // Initialize some objects and start to load config when invoking this
        // method for the first time
        Logger.verbose(TAG, "version:4.6.2.0 productName:ValretixFixedNativeAd");
        Logger.verbose(TAG,"----------ValretixFixedNativeAd INIT----------");
        // Each call replaces the activity held for the placement.
        activityRefs.put(placement, new WeakReference<Activity>(activity));
        // Reports "15" then "01" before starting the load, with configReported cleared so that the
        // first effective config sends "02".
        if (!initialized) {
            Logger.debug(TAG, "Ad platforms: " + FixedNativeCacheKey.getInstance().getPlatformNames());
            initialized = true;
            reportEvent("15");
            configReported = false;
            reportEvent("01");
            configManager.load();
        }
    }
}
