/*
 * Routes load and display events from the EventDispatcher singleton to per-slot callbacks. The
 * constructor subscribes the instance, so it receives events as soon as it is built. A load event
 * is matched to a LoadReceiver by placement id, and a display event is matched to a ShowReceiver
 * by ad source. A LoadReceiver reports success at most once. It reports failure at most once,
 * after as many platform failures as the count it was given. A ShowReceiver forwards every
 * display, failure, click and close event to its ShowListener.
 */
package com.valretix.core.banner.listener;

import com.valretix.callback.LoadListener;
import com.valretix.callback.ShowListener;
import com.valretix.common.utils.Logger;
import com.valretix.platform.events.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc : Banner广告监听接收器
 */
public class BannerListenerReceiver implements EventDispatcher.Listener {

    private static final String TAG = "ValretixAds_" + BannerListenerReceiver.class.getSimpleName();
    /**
     * 加载事件接收器
     */
    private Map<String, LoadReceiver> loadReceivers = new HashMap<>();
    /**
     * 展现事件接收器
     */
    private Map<String, ShowReceiver> showReceivers = new HashMap<>();
    private String blockId = "";

    public BannerListenerReceiver() {
        EventDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onLoad(EventDispatcher.Event event) {
        // The lookup uses the event's placement id, so the block id passed to registerLoadReceiver
        // must equal that id for the receiver to be found.
        LoadReceiver receiver = loadReceivers.get(event.getPlacementId());
        // A missing receiver is only logged. The switch still runs, but no callback fires.
        if (receiver == null) {
            Logger.debug(TAG, event.getPlacementId() + " no set loadReceiver");
        }

        switch (event.getEventType()) {
            case EventDispatcher.TYPE_LOAD_SUCCESSFUL:
                if (receiver != null) {
                    receiver.onLoaded();
                }
                break;
            case EventDispatcher.TYPE_LOAD_FAILED:
                if (receiver != null) {
                    receiver.onPlatformFailed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-registering the same block id replaces the receiver, which starts again with fresh loaded
     * and failed flags and a fail count of zero.
     */
    public void registerLoadReceiver(String blockId, LoadListener listener, int platformCount) {
        loadReceivers.put(blockId, new LoadReceiver(blockId, listener, platformCount));
    }

    /**
     * Receivers are keyed by ad source rather than by block id. When two blocks register the same
     * source, the later registration wins.
     */
    public void registerShowReceiver(String adSource, String blockId, ShowListener listener) {
        showReceivers.put(adSource, new ShowReceiver(blockId, listener));
    }

    @Override
    public void onDisplay(EventDispatcher.Event event) {
        // Display events carry the ad source as their lookup key, unlike load events, which use
        // the placement id.
        ShowReceiver receiver = showReceivers.get(event.getAdSource());
        if (receiver == null) {
            Logger.debug(TAG, event.getPlacementId() + " no set showReceiver");
        }
        switch (event.getEventType()) {
            case EventDispatcher.TYPE_DISPLAY_SUCCESSFUL:
                if (receiver != null) {
                    receiver.onShown();
                }
                break;
            case EventDispatcher.TYPE_DISPLAY_FAILED:
                if (receiver != null) {
                    receiver.onShowFailed(event.getMessage());
                }
                break;
            case EventDispatcher.TYPE_CLICK:
                if (receiver != null) {
                    receiver.onClicked();
                }
                break;
            case EventDispatcher.TYPE_DISMISS:
                if (receiver != null) {
                    receiver.onClosed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tracks one load round for a block. The loaded and failed flags make the round end at its
     * first final outcome.
     */
    class LoadReceiver {
        private String blockId;
        private LoadListener listener;
        private boolean loaded = false;
        private boolean failed = false;
        private int maxPlatforms;
        private int failCount = 0;

        LoadReceiver(String blockId, LoadListener loadListener, int maxPlatforms) {
            this.blockId = blockId;
            this.listener = loadListener;
            this.maxPlatforms = maxPlatforms;
        }

        /**
         * Repeated success events after the first are ignored, so onAdLoaded fires once.
         */
        void onLoaded() {
            if (loaded) {
                return;
            }
            loaded = true;
            Logger.info(TAG, "[blockId = " + blockId + "] load successful!");
            if (listener != null) {
                listener.onAdLoaded(blockId);
            }
        }

        void onPlatformFailed() {
            // After a success or a final failure, later failures are ignored. For example, with
            // maxPlatforms 3, two failures followed by a success never report failure.
            if (loaded || failed) {
                return;
            }
            failCount++;

            // With maxPlatforms 3, the first and second failures stay silent and the third sends
            // onAdLoadFailed with code 1001. A count of 0 or less fails on the first report.
            if (failCount >= maxPlatforms) {
                failed = true;
                Logger.error(TAG, "All of platforms load failed [blockId = " + blockId + "]");
                if (listener != null) {
                    listener.onAdLoadFailed(blockId, 1001, "No AD ready.");
                }
            }
        }
    }

    /**
     * Holds no state, so every event is forwarded each time it arrives.
     */
    class ShowReceiver {
        private ShowListener listener;
        private String blockId;

        ShowReceiver(String blockId, ShowListener adListener) {
            this.blockId = blockId;
            this.listener = adListener;
        }

        void onClicked() {
            if (listener != null) {
                listener.onAdClicked(blockId);
            }
        }

        void onShowFailed(String message) {
            Logger.error(TAG, "[blockId = " + blockId + "] show failed! error : " + message);
            if (listener != null) {
                listener.onAdError(blockId, 1002, "Ad show failed." + "because " + message);
            }
        }

        void onShown() {
            Logger.info(TAG, "[blockId = " + blockId + "] show successful!");
            if (listener != null) {
                listener.onAdDisplay(blockId);
            }
        }

        void onClosed() {
            if (listener != null) {
                listener.onAdClose(blockId);
            }
        }
    }
}
