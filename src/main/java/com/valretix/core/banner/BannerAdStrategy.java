package com.valretix.core.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.callback.LoadListener;
import com.valretix.callback.ShowListener;
import com.valretix.common.utils.Logger;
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
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.events.EventDispatcher;
import com.valretix.platform.events.PlatformKeys;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.PriorBannerStrategy;

/**
 * Singleton that runs the banner blocks: loads the banner config (type 7) once, creates the
 * block's platforms from it, loads them within the timeout and folds their results, which they
 * report through {@link EventDispatcher}, into one load result per block (through
 * {@link BannerListenerReceiver}); at show time the {@link PriorBannerStrategy} picks a ready
 * platform and that platform's display events go to the show listener.
 */
public final class BannerAdStrategy {

    private static final String TAG = "ValretixAds_BannerAdStrategy";

    private final BannerListenerReceiver receiver = new BannerListenerReceiver();
    private final TimeoutConfig timeoutConfig = new TimeoutConfig();
    private final BannerStrategy strategy = new PriorBannerStrategy();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, List<BaseBannerPlatform>> blockPlatforms = new HashMap<>();

    private volatile boolean configLoaded = false;

    private BannerAdStrategy() {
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
        Logger.debug(TAG, "load [BLOCK_ID]=" + blockId);
        if (!ValretixAds.isInitialized() || AdType.context == null) {
            notifyLoadFailed(listener, blockId, 5001, "The SDK is not initialized.");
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
        AdConfigManager.getInstance().loadConfig(AdType.BANNER, BannerCacheKey.getInstance().getPlatformNames(),
                new ConfigCallback() {
                    @Override
                    public void onSuccess(Object... data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                configLoaded = true;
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
        return !readyPlatforms(blockId).isEmpty();
    }

    /**
     * Shows in the container the ready banner of the block that the Prior strategy picks.
     */
    public void showAd(Activity activity, ViewGroup container, String blockId, ShowListener listener) {
        Logger.debug(TAG, "show [BLOCK_ID]=" + blockId);
        BaseBannerPlatform platform = strategy.selectPlatform(readyPlatforms(blockId));
        if (platform == null) {
            if (listener != null) {
                listener.onAdError(blockId, 1001, "No AD ready.");
            }
            return;
        }
        BannerConfigContainer config = (BannerConfigContainer) AdConfigManager.getInstance()
                .getProcessor(AdType.BANNER, null);
        if (!config.isWithinShowLimit(blockId)) {
            if (listener != null) {
                listener.onAdError(blockId, 5003, "The impressions is out of limits.");
            }
            return;
        }
        receiver.registerShowReceiver(platform.getId(), blockId, listener);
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

    private Set<BaseBannerPlatform> readyPlatforms(String blockId) {
        Set<BaseBannerPlatform> ready = new LinkedHashSet<>();
        List<BaseBannerPlatform> platforms = blockPlatforms.get(blockId);
        if (platforms != null) {
            for (BaseBannerPlatform platform : platforms) {
                if (platform.isReady()) {
                    ready.add(platform);
                }
            }
        }
        return ready;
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
                platform.load(activity, timeoutConfig.getTimeout());
            }
        }
    }

    /**
     * Creates the block's platforms from the config and hands the Prior strategy a BannerConfig
     * per platform. It picks the highest priority, so a prior platform's index (smallest first)
     * is turned around to stay above the generic platforms, which all get 0 (the first ready one
     * in config order is taken).
     */
    private List<BaseBannerPlatform> buildPlatforms(String blockId) {
        List<BaseBannerPlatform> platforms = new ArrayList<>();
        BannerConfigContainer config = (BannerConfigContainer) AdConfigManager.getInstance()
                .getProcessor(AdType.BANNER, null);
        ThirdBlockConfig group = config == null || config.getBlockInfoMap() == null
                ? null : config.getBlockInfoMap().get(blockId);
        if (group == null || config.getThirdInfoMap() == null) {
            Logger.warn(TAG, "No configs to use for block " + blockId);
            return platforms;
        }
        Set<BannerConfig> bannerConfigs = new HashSet<>();
        if (group.getPriorityConfigs() != null) {
            for (ThirdBlockConfig.PriorityConfig prior : group.getPriorityConfigs()) {
                addPlatform(blockId, config.getThirdInfoMap(), prior,
                        Integer.MAX_VALUE - prior.getPriority(), platforms, bannerConfigs);
            }
        }
        if (group.getItemConfigs() != null) {
            for (ThirdBlockConfig.ItemConfig item : group.getItemConfigs()) {
                addPlatform(blockId, config.getThirdInfoMap(), item, 0, platforms, bannerConfigs);
            }
        }
        strategy.loadConfigs(bannerConfigs);
        return platforms;
    }

    private void addPlatform(String blockId, Map<String, BlockConfig> appInfos,
                             ThirdBlockConfig.PlatformItem item, int priority,
                             List<BaseBannerPlatform> platforms, Set<BannerConfig> bannerConfigs) {
        if (item == null) {
            return;
        }
        BlockConfig appInfo = appInfos.get(item.getPlatformName());
        BaseBannerPlatform platform = appInfo == null ? null : BannerCacheKey.getInstance().create(
                item.getPlatformName(), blockId, appInfo.getAppId(), item.getSlotId());
        if (platform == null) {
            Logger.warn(TAG, "The platform " + item.getPlatformName() + " is not available.");
            return;
        }
        platforms.add(platform);
        // The platform's id is generateId(blockId, unit key), so the strategy finds its priority.
        bannerConfigs.add(new BannerConfig(StrategyType.Prior, blockId,
                PlatformKeys.buildKey(platform.getPlatformName(), item.getSlotId()), priority));
    }

    private void notifyLoadFailed(LoadListener listener, String blockId, int code, String msg) {
        if (listener != null) {
            listener.onAdLoadFailed(blockId, code, msg);
        }
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
