/*
 * Holds the banner ad configuration parsed from the server response: a global config, the ad-slot
 * pool keyed by block id, platform configs keyed by platform name, and priority and weight configs
 * keyed by block id. The three map setters each fill their map only on the first non-empty list.
 * The getters return the same map objects, so callers share them. setGlobalConfig corrects
 * out-of-range values and caches the config before storing it. isWithinShowLimit combines the slot
 * pool with the impression count that BlockRegistry keeps, to decide whether a slot may be shown
 * again.
 */
package com.valretix.core.banner.config;

import android.text.TextUtils;

import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.AdBlock;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.BlockConfig;
import com.valretix.adutil.parser.ThirdBlockConfig;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.CacheUtils;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.core.config.BaseConfigManager;
import com.valretix.core.timer.BlockRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc :
 * Banner的客户端配置管理器，相关配置经由该处被来处理、解析
 */
public class BannerConfigContainer extends BaseConfigManager {

	private final static String TAG = "ValretixAds_" + BannerConfigContainer.class.getSimpleName();

	/**
	 * 全局配置
	 */
	private GlobalConfig config;
	/**
	 * 广告数据响应实体（缓存使用）
	 */
	private AdData adData;

	/**
	 * 广告位广告池
	 */
	private Map<String, AdBlock> blockAds;

	/**
	 * 广告位配置
	 */
	private Map<String, BlockConfig> blockConfigs;

	/**
	 * 广告位优先级及权重配置
	 */
	private Map<String, ThirdBlockConfig> groupConfigs;
	/**
	 * 全局配置下的接口策略
	 */
	private ServerInfo globalStrategy;

	/**
	 * 获取广告数据响应实体
	 *
	 * @return 广告数据响应实体
	 */
	@Override
	public AdData getAdData() {
		return adData;
	}

	/**
	 * 设置广告数据响应实体
	 *
	 * @param adData new AdData
	 */
	@Override
	public void setAdData(AdData adData) {
		// A null argument is ignored, so the previously stored response stays in place.
		if (null == adData) {
			return;
		}
		this.adData = adData;
	}

	/**
	 * 保存全局配置
	 *
	 * @param config new GlobalConfig
	 */
	@Override
	public void setGlobalConfig(GlobalConfig config) {
		if (null == config) {
			return;
		}

		// Fix config
		config.setAdType(AdType.BANNER);
		// Mode is kept only when it is 0 or 1; any other value becomes 1. For example, 2 or -1 is
		// stored as 1.
		int mode = config.getMode();
		if (mode < 0 || mode > 1) {
			config.setMode(1);
		}
		long interval = config.getInterval();
		// The refresh interval has a floor of 30 minutes (1,800,000 ms). A configured 600,000 ms
		// is raised to 1,800,000, and larger values are kept as they are.
		if (interval < 30 * 60 * 1000L) {
			config.setInterval(30 * 60 * 1000L);
		}
		// All corrections are applied before the config is serialized into the cache under
		// "banner_global_config" and kept in memory.
		config.setUpdateTime(System.currentTimeMillis());
		// Save to cache.
		CacheUtils.put("banner_global_config", config.toJson(null).toString());
		this.config = config;
	}

	/**
	 * 保存全局配置下的接口策略
	 *
	 * @param strategy new ServerInfo
	 */
	@Override
	public void setServerInfo(ServerInfo strategy) {
		if (null == strategy) {
			return;
		}
		// Only the first non-null strategy is kept; every later call leaves it unchanged.
		if (null == this.globalStrategy) {
			this.globalStrategy = strategy;
		}
	}

	/**
	 * 加载广告数据
	 *
	 * @param adListData adList
	 */
	@Override
	public void setAppBlockIdList(List<AdBlock> adListData) {
		// The list must be non-null. An empty list returns before the map is created, so a later
		// non-empty list can still fill it.
		if (adListData.isEmpty()) {
			return;
		}

		if (null == blockAds) {
			blockAds = new HashMap<>();
			for (AdBlock block : adListData) {
				// Blocks with an empty id are skipped. When ids repeat, the later block replaces
				// the earlier one.
				if (!TextUtils.isEmpty(block.getBlockId())) {
					blockAds.put(block.getBlockId(), block);
				}
			}
		}
	}

	/**
	 * 加载广告位配置
	 *
	 * @param configList configList
	 */
	@Override
	public void setThirdPartyAppInfo(List<BlockConfig> configList) {
		// Same once-only rule as setAppBlockIdList: the first non-empty list wins and later lists
		// are ignored. Entries are keyed by platform name.
		if (configList.isEmpty()) {
			return;
		}
		// When platform names repeat, the later config replaces the earlier one.
		if (null == blockConfigs) {
			blockConfigs = new HashMap<>();
			for (BlockConfig config : configList) {
				if (!TextUtils.isEmpty(config.getName())) {
					blockConfigs.put(config.getName(), config);
				}
			}
		}
	}


	/**
	 * Returns true only when a ShowLimit is registered for the block, the block is in the pool,
	 * and its limit is "0" (no limit) or above the impression count. Every other case returns
	 * false, including an empty id, an unloaded pool and a limit that is not a number.
	 */
	public boolean isWithinShowLimit(String blockId) {
		if (TextUtils.isEmpty(blockId)) {
			Logger.warn(TAG, "blockId is null");
			return false;
		}
		ShowLimit showLimit = BlockRegistry.getShowLimit(blockId);
		Logger.debug(TAG, "showLimit-->" + showLimit);
		if (showLimit != null && blockAds != null && !blockAds.isEmpty()) {
			AdBlock block = blockAds.get(blockId);
			if(block != null) {
				try {
					Logger.info(TAG, "impression: " + showLimit.getCount()
							+ " showLimit：" + block.getShowLimit());
					if ("0".equals(block.getShowLimit())) {  //无限制
						return true;
					}

					// For example, with count 3 and limit "5" the slot may show. With count 5 and
					// limit "5" it may not, and a CODE_1704 event is reported on each such call.
					if (showLimit.getCount() < Integer.valueOf(block.getShowLimit())) {
						return true;
					} else {
						AdEventReporter2.AdEvent adEvent = new AdEventReporter2.AdEvent()
								.setBlockId(blockId)
								.setEventType(AdEventReporter2.EventCode.CODE_1704);
						AdEventReporter2.getInstance().reportBanner(adEvent);
					}
				} catch (NumberFormatException e) {
					// A limit that cannot be parsed falls through to the final false.
					e.printStackTrace();
				}
			}
		}
		return false;
	}


	/**
	 * 加载广告位优先级及权重配置
	 *
	 * @param configList2 configList2
	 */
	@Override
	public void setThirdBlockList(List<ThirdBlockConfig> configList2) {
		// Once-only like setThirdPartyAppInfo. Registry keys are the blockId, "banner" + name +
		// "priorit" for each priority and "banner" + name for each item.
		if (configList2.isEmpty()) {
			return;
		}
		if (null == groupConfigs) {
			groupConfigs = new HashMap<>();
			for (ThirdBlockConfig config2 : configList2) {
				if (!TextUtils.isEmpty(config2.getBlockId())) {
					groupConfigs.put(config2.getBlockId(), config2);
				}

				// Registers the block id with BlockRegistry, the same registry that
				// isWithinShowLimit queries for the impression count.
				BlockRegistry.register(config2.getBlockId());
				List<ThirdBlockConfig.PriorityConfig> priorities =  config2.getPriorityConfigs();
				if(priorities != null && !priorities.isEmpty()){
					for(ThirdBlockConfig.PriorityConfig priority: priorities){
						// Null priority and item entries are skipped without registering anything.
						if(priority != null) {
							BlockRegistry.register("banner" + priority.getPlatformName() + "priorit");
						}
					}
				}
				List<ThirdBlockConfig.ItemConfig> items = config2.getItemConfigs();
				if(items != null && !items.isEmpty()){
					for(ThirdBlockConfig.ItemConfig item: items){
						if(item != null){
							BlockRegistry.register("banner" + item.getPlatformName());
						}
					}
				}
			}
		}
	}

	/**
	 * 获取广告位配置信息集合, key: platform name
	 *
	 * @return Map<String, BlockConfig>
	 */
	@Override
	public Map<String, BlockConfig> getThirdInfoMap() {
		// Null until setThirdPartyAppInfo receives a non-empty list.
		return blockConfigs;
	}

	/**
	 * 获取广告位优先级及权重配置信息集合, key: blockId
	 *
	 * @return Map<String, ThirdBlockConfig>
	 */
	@Override
	public Map<String, ThirdBlockConfig> getBlockInfoMap() {
		// Null until setThirdBlockList receives a non-empty list.
		return groupConfigs;
	}

	/**
	 * 获取全局配置
	 *
	 * @return GlobalConfig
	 */
	@Override
	public GlobalConfig getGlobalConfig() {
		return config;
	}

	/**
	 * 获取全局策略
	 *
	 * @return ServerInfo
	 */
	@Override
	public ServerInfo getPriorityConfig() {
		// Null until setServerInfo is given a non-null strategy.
		return globalStrategy;
	}

	/**
	 * 获取广告信息集合, key: blockId
	 *
	 * @return Map<String, AdBlock>
	 */
	@Override
	public Map<String, AdBlock> getAppBlockInfoMap() {
		// Null until setAppBlockIdList receives a non-empty list.
		return blockAds;
	}

}
