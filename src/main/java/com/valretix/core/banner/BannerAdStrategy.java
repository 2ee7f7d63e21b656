package com.valretix.core.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.BlockConfig2;
import com.valretix.callback.AdListener2;
import com.valretix.callback.LoadListener;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.banner.config.BannerConfig;
import com.valretix.core.banner.config.BannerConfigContainer;
import com.valretix.core.banner.listener.BannerListenerReceiver;
import com.valretix.core.banner.strategy.StrategyType;
import com.valretix.core.banner.strategy.base.BannerStrategy;
import com.valretix.core.banner.timeout.TimeoutConfig;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.keys.BannerCacheKey;
import com.valretix.core.timer.BlockRegistry;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.events.EventDispatcher;
import com.valretix.platform.events.PlatformKeys;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.PriorBannerStrategy;

/**
 * Singleton that runs the banner blocks: loads the banner config (type 7) once, creates the
 * block's platforms from it, loads them within the timeout and folds their results into one load
 * result per block (through {@link BannerListenerReceiver}); at show time it picks a ready
 * platform with the block's {@link BannerStrategy} and routes that platform's display events to the
 * show listener. Platforms report through {@link EventDispatcher}; this strategy listens too, to
 * count impressions and report the events.
 */
public final class BannerAdStrategy implements EventDispatcher.Listener {

    private static final String TAG = "ValretixAds_BannerAdStrategy";

    private final BannerListenerReceiver receiver;
    private final TimeoutConfig timeoutConfig = new TimeoutConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, List<BaseBannerPlatform>> blockPlatforms = new HashMap<>();
    private final Map<String, BannerStrategy> blockStrategies = new HashMap<>();
    private final Map<String, BaseBannerPlatform> platformsById = new HashMap<>();

    private volatile boolean configLoaded = false;
    private boolean initReported = false;

    private BannerAdStrategy() {
        receiver = new BannerListenerReceiver();
        EventDispatcher.getInstance().addListener(this);
    }

    private static class InstanceHolder {
        private static final BannerAdStrategy INSTANCE = new BannerAdStrategy();
    }

    public static BannerAdStrategy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Loads the block's banners; the listener hears onAdLoaded once one platform has a banner,
     * or onAdLoadFailed when none can have one.
     */
    public void loadAd(final Activity activity, final String blockId, final LoadListener listener) {
        Logger.info(TAG, "---------------ValretixBannerAd load---------------");
        Logger.debug(TAG, "[BLOCK_ID]=" + blockId);
        if (!initReported) {
            initReported = true;
            reportEvent(blockId, "15", null);
        }
        if (!ValretixAds.isInitialized() || AdType.context == null) {
            notifyLoadFailed(listener, blockId, 5001, "The SDK is not initialized.");
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(AdType.context)) {
            notifyLoadFailed(listener, blockId, 3002, "Network disconnect");
            return;
        }
        if (configLoaded) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadPlatforms(activity, blockId, listener);
                }
            });
            return;
        }
        reportEvent(blockId, "01", null);
        AdConfigManager.getInstance().loadConfig(AdType.BANNER, BannerCacheKey.getInstance().getKey(),
                new ConfigCallback() {
                    @Override
                    public void onSuccess(Object... data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                configLoaded = true;
                                reportEvent(blockId, "02", null);
                                loadPlatforms(activity, blockId, listener);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Logger.error(TAG, "Load banner ad config failure. code=" + code);
                        notifyLoadFailed(listener, blockId, 5001, "Invalid config.");
                    }
                });
    }

    /**
     * @return whether a platform of the block has a banner ready
     */
    public boolean isReady(String blockId) {
        List<BaseBannerPlatform> platforms = blockPlatforms.get(blockId);
        if (platforms != null) {
            for (BaseBannerPlatform platform : platforms) {
                if (platform.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows a ready banner of the block in the container, picked by the block's strategy.
     */
    public void showAd(final Activity activity, final ViewGroup container, final String blockId,
                       final AdListener2 listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                show(activity, container, blockId, listener);
            }
        });
    }

    private void show(Activity activity, ViewGroup container, String blockId, AdListener2 listener) {
        Logger.info(TAG, "---------------ValretixBannerAd show---------------");
        Logger.debug(TAG, "[BLOCK_ID]=" + blockId);
        Set<BaseBannerPlatform> readyPlatforms = new LinkedHashSet<>();
        List<BaseBannerPlatform> platforms = blockPlatforms.get(blockId);
        if (platforms != null) {
            for (BaseBannerPlatform platform : platforms) {
                if (platform.isReady()) {
                    readyPlatforms.add(platform);
                }
            }
        }
        if (readyPlatforms.isEmpty()) {
            reportEvent(blockId, "1702", null);
            notifyShowError(listener, blockId, 1001, "No AD ready.");
            return;
        }
        BannerConfigContainer config = getConfig();
        if (config == null || !config.isWithinShowLimit(blockId)) {
            Logger.error(TAG, "This block's impressions is out of limits.");
            notifyShowError(listener, blockId, 5003, "The impressions is out of limits.");
            return;
        }
        BannerStrategy strategy = blockStrategies.get(blockId);
        BaseBannerPlatform platform = strategy == null ? null : strategy.selectPlatform(readyPlatforms);
        if (platform == null) {
            notifyShowError(listener, blockId, -1, "Unknown error!");
            return;
        }
        receiver.registerShowReceiver(platform.getId(), blockId, listener);
        reportEvent(blockId, "14", platform.getPlatformName());
        platform.show(activity, container);
    }

    /**
     * @return a JSON object of the block's platform names, each with whether it has a banner ready
     */
    public String getReadyPlatformsJson(String blockId) {
        Map<String, Boolean> readyMap = new HashMap<>();
        List<BaseBannerPlatform> platforms = blockPlatforms.get(blockId);
        if (platforms != null) {
            for (BaseBannerPlatform platform : platforms) {
                Boolean ready = readyMap.get(platform.getPlatformName());
                if (ready == null || !ready) {
                    readyMap.put(platform.getPlatformName(), platform.isReady());
                }
            }
        }
        return new JSONObject(readyMap).toString();
    }

    @Override
    public void onLoad(EventDispatcher.Event event) {
        BaseBannerPlatform platform = platformsById.get(event.getAdSource());
        if (platform == null) {
            return;
        }
        if (event.getEventType() == EventDispatcher.TYPE_LOAD_SUCCESSFUL) {
            reportEvent(event.getPlacementId(), "04", platform.getPlatformName());
        }
    }

    @Override
    public void onDisplay(EventDispatcher.Event event) {
        BaseBannerPlatform platform = platformsById.get(event.getAdSource());
        if (platform == null) {
            return;
        }
        switch (event.getEventType()) {
            case EventDispatcher.TYPE_DISPLAY_SUCCESSFUL:
                BlockRegistry.recordImpression(event.getPlacementId());
                reportEvent(event.getPlacementId(), "05", platform.getPlatformName());
                break;
            case EventDispatcher.TYPE_CLICK:
                reportEvent(event.getPlacementId(), "06", platform.getPlatformName());
                break;
            case EventDispatcher.TYPE_DISMISS:
                reportEvent(event.getPlacementId(), "07", platform.getPlatformName());
                break;
            default:
                break;
        }
    }

    private void loadPlatforms(Activity activity, String blockId, LoadListener listener) {
        List<BaseBannerPlatform> platforms = blockPlatforms.get(blockId);
        if (platforms == null) {
            platforms = buildPlatforms(blockId);
            blockPlatforms.put(blockId, platforms);
        }
        if (platforms.isEmpty()) {
            Logger.error(TAG, "No available platform for block " + blockId);
            notifyLoadFailed(listener, blockId, 2004, "No available platform.");
            return;
        }
        receiver.registerLoadReceiver(blockId, listener, platforms.size());
        for (BaseBannerPlatform platform : platforms) {
            // A platform still loading reports to the receiver just registered.
            if (!platform.isLoading()) {
                reportEvent(blockId, "03", platform.getPlatformName());
                platform.load(activity, timeoutConfig.getTimeout());
            }
        }
    }

    /**
     * Creates the block's platforms from the config, with their priorities for the Prior
     * strategy: the prior platforms first, by their configured priority (smallest first), then the
     * generic ones by weight (largest first); the first gets the highest priority.
     */
    private List<BaseBannerPlatform> buildPlatforms(String blockId) {
        List<BaseBannerPlatform> platforms = new ArrayList<>();
        BannerConfigContainer config = getConfig();
        if (config == null || config.getBlockInfoMap() == null || config.getThirdInfoMap() == null) {
            return platforms;
        }
        BlockConfig2 group = config.getBlockInfoMap().get(blockId);
        if (group == null) {
            Logger.warn(TAG, "No configs to use for block " + blockId);
            return platforms;
        }
        Map<String, BlockConfig> appInfos = config.getThirdInfoMap();

        List<BlockConfig2.PriorityConfig> priorConfigs = new ArrayList<>();
        if (group.getPriorityConfigs() != null) {
            priorConfigs.addAll(group.getPriorityConfigs());
        }
        priorConfigs.removeAll(Collections.singleton(null));
        Collections.sort(priorConfigs, new Comparator<BlockConfig2.PriorityConfig>() {
            @Override
            public int compare(BlockConfig2.PriorityConfig o1, BlockConfig2.PriorityConfig o2) {
                return Integer.compare(o1.getPriority(), o2.getPriority());
            }
        });
        List<BlockConfig2.ItemConfig> itemConfigs = new ArrayList<>();
        if (group.getItemConfigs() != null) {
            itemConfigs.addAll(group.getItemConfigs());
        }
        itemConfigs.removeAll(Collections.singleton(null));
        Collections.sort(itemConfigs, new Comparator<BlockConfig2.ItemConfig>() {
            @Override
            public int compare(BlockConfig2.ItemConfig o1, BlockConfig2.ItemConfig o2) {
                return Double.compare(o2.getWeight(), o1.getWeight());
            }
        });

        Set<BannerConfig> bannerConfigs = new HashSet<>();
        int priority = priorConfigs.size() + itemConfigs.size();
        for (BlockConfig2.PriorityConfig prior : priorConfigs) {
            addPlatform(blockId, appInfos, prior.getPlatformName(), prior.getSlotId(), priority--,
                    platforms, bannerConfigs);
        }
        for (BlockConfig2.ItemConfig item : itemConfigs) {
            addPlatform(blockId, appInfos, item.getPlatformName(), item.getSlotId(), priority--,
                    platforms, bannerConfigs);
        }

        BannerStrategy strategy = new PriorBannerStrategy();
        strategy.loadConfigs(bannerConfigs);
        blockStrategies.put(blockId, strategy);
        Logger.debug(TAG, "The block(" + blockId + ") platform size is : " + platforms.size());
        return platforms;
    }

    private void addPlatform(String blockId, Map<String, BlockConfig> appInfos, String platformName,
                             String unitId, int priority, List<BaseBannerPlatform> platforms,
                             Set<BannerConfig> bannerConfigs) {
        BlockConfig appInfo = appInfos.get(platformName);
        if (appInfo == null) {
            Logger.warn(TAG, "Can not find the platform " + platformName + "'s ad info.");
            return;
        }
        BaseBannerPlatform platform = BannerCacheKey.getInstance().create(platformName, blockId,
                appInfo.getAppId(), appInfo.getAppSecret(), unitId);
        if (platform == null) {
            Logger.warn(TAG, "The platform " + platformName + " is not available.");
            return;
        }
        if (platformsById.containsKey(platform.getId())) {
            return;
        }
        platforms.add(platform);
        platformsById.put(platform.getId(), platform);
        // The platform's id is generateId(blockId, unit key), so the strategy finds its priority.
        bannerConfigs.add(new BannerConfig(StrategyType.Prior, blockId,
                PlatformKeys.buildKey(platform.getPlatformName(), unitId), priority));
    }

    private BannerConfigContainer getConfig() {
        return (BannerConfigContainer) AdConfigManager.getInstance().getProcessor(AdType.BANNER, null);
    }

    private void notifyLoadFailed(LoadListener listener, String blockId, int code, String msg) {
        if (listener != null) {
            listener.onAdLoadFailed(blockId, code, msg);
        }
    }

    private void notifyShowError(AdListener2 listener, String blockId, int code, String msg) {
        if (listener != null) {
            listener.onAdError(blockId, code, msg);
        }
    }

    private void reportEvent(String blockId, String eventType, String platformName) {
        AdEventReporter2.AdEvent event = new AdEventReporter2.AdEvent()
                .setBlockId(blockId)
                .setEventType(eventType);
        if (platformName != null) {
            event.setDspId(platformName);
        }
        AdEventReporter2.getInstance().reportBanner(event);
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
