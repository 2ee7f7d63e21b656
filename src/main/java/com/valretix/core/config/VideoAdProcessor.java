/*
 * Loads the video ad configuration once and answers per-block questions from it. loadConfig queues
 * a job on a shared single-thread executor. That job either hands back a config already held or
 * asks ConfigManager for one, passing this object as the callback, and then waits on a one-shot
 * latch. onSuccess or onFailure records the outcome in the shared state, config and error fields
 * and counts the latch down. The job then reports success, failure or a 5004 timeout to the
 * caller's callback. canShow and isPositionHit read the stored config, so they return false until
 * a load has succeeded.
 */
package com.valretix.core.config;

import android.text.TextUtils;

import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.core.timer.BlockRegistry;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The Class VideoAdProcessor.
 *
 * @ClassName: VideoAdProcessor
 * @Description: 视频广告配置信息管理器
 */
public class VideoAdProcessor implements ConfigCallback {

    private static final String TAG = "ValretixAds_VideoAdProcessor"; // 日志标签
    /**
     * State starts at IDLE and becomes LOADING when a load job runs, which ends as LOADED or
     * FAILED. A later job reuses a LOADED result and starts a new request from any other state.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 11; // 正在加载配置
    private static final int STATE_LOADED = 12; // 已成功获取配置
    private static final int STATE_FAILED = 13; // 已加载配置失败
    /**
     * A single worker thread is shared by every load, so jobs run one at a time in submission
     * order, and a job waiting on the latch holds up the jobs queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * This field is volatile so the worker thread sees the value written by onSuccess and
     * onFailure.
     */
    private volatile int state = STATE_IDLE; // 当前配置加载状态
    private ConfigContainer config; // 配置信息(已解析)
    /**
     * Each load job replaces this with a fresh latch of count one, and the callbacks count down
     * whichever latch is current; it stays null until the first job runs.
     */
    private CountDownLatch latch; // 用于配置加载线程阻塞与唤醒
    private int errorCode; // 加载配置失败的错误码
    private String errorMessage; // 加载配置失败的错误描述

    private VideoAdProcessor() {
    }

    /**
     * 获取视频广告配置信息管理类的实例.
     *
     * @return the VideoAdProcessor instance
     * @Title: getInstance
     * @Description: 此方法用于获取配置信息处理类实例(单例模式)
     */
    public static VideoAdProcessor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 限定一个基于概率的是否触发检查.
     *
     * @param probability the probability
     * @return true, if is hit by probability
     * @Title: isHitByProbability
     * @Description: 根据给定的"触发"概率, 判断是否触发.
     * 首先, 判断参数作用于流程是否合理, 不合理返回false.
     * 之后, 将概率值乘以100, 然后用一个随机数生成一个随机数, 取0-99之间的值
     * 比较随机数是否小于预置基数, 小于则符合预期, 返回true; 否则返回false.
     */
    private static boolean isHitByProbability(double probability) {
        boolean result = false;
        if (probability == 1) {
            return true;
        }

        if (probability <= 0 && probability > 1) {
            return false;
        }
        // For example, 0.35 becomes 35, so draws 0 to 34 hit, about 35 times in 100. The cast
        // truncates, so 0.357 also gives 35. A probability of 0 or any negative value gives a base
        // that no draw can be below.
        int baseNumber = (int) (probability * 100); // 以100为基数
        Random random = new Random();
        int randomNumber = random.nextInt(100); //所以随机数的区间为[0, 99]
        if (randomNumber < baseNumber) {
            result = true;
        }
        return result;
    }

    /**
     * Reportevent
     *
     * @Title: reportEvent
     * @Description: 埋点-加载配置事件上报
     */
    private void reportEvent(String eventType) {
        AdEventReporter2.AdEvent adEvent = new AdEventReporter2.AdEvent().setEventType(eventType);
        AdEventReporter2.getInstance().reportRewardVideo(adEvent);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        Logger.info(TAG, "Fail to load ads config: ErrorCode=" + errorCode + ", ErrorMessage=" + errorMessage);
        // The error fields are written under the instance lock, and the latch is counted down
        // last, so the woken job reads the values set here.
        synchronized (this) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            state = STATE_FAILED;
            if (latch != null) {
                latch.countDown(); // 唤醒正在阻塞的线程
            }
        }
    }

    /**
     * 获取广告配置. <br />
     *
     * @Title: loadConfig
     * @Description: 在后台线程获取配置
     * 如果已经有可用数据, 直接回调
     * 否则启动加载, 并阻塞线程直到获取到结果或者超时
     */
    public synchronized void loadConfig(final ConfigCallback callback) {
        // The method lock only guards the submission; the work runs later on the executor thread,
        // so the caller's callback is invoked there.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "[type=1] Start a new load config process...");
                // A successful earlier load is served from memory, with no new request and no
                // event report.
                if (state == STATE_LOADED && config != null) {
                    if (callback != null) {
                        callback.onSuccess(config);
                    }
                    return;
                } else {
                    state = STATE_LOADING; // 标明开始加载配置
                    latch = new CountDownLatch(1); // 初始化一个同步计数器
                    reportEvent(AdEventReporter2.EventCode.CODE_01);  // 加载配置开始埋点
                    // Passing this object routes the result into onSuccess or onFailure, which
                    // release the latch awaited below.
                    ConfigManager.getInstance().loadConfig(AdType.VIDEO, false, VideoAdProcessor.this); // 请求配置
                    long sysTime = System.currentTimeMillis();
                    try {
                        // The wait lasts at most 10 seconds and its return value is ignored; the
                        // outcome is read from state instead. An interrupt is printed, and
                        // handling continues with whatever state holds.
                        latch.await(10, TimeUnit.SECONDS); // 阻塞线程, 直到获取到配置或者超时
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logger.debug("加载视频配置等待时间: " + (System.currentTimeMillis() - sysTime) + " ms.");
                    if (state == STATE_LOADED) {
                        if (callback != null) {
                            callback.onSuccess(config);
                        }
                    } else if (state == STATE_FAILED) {
                        if (callback != null) {
                            callback.onFailure(errorCode, errorMessage);
                        }
                    } else {
                        // If state is still LOADING, neither callback arrived in time and the
                        // caller gets code 5004. A success that arrives afterwards is still stored
                        // and is served to the next loadConfig.
                        if (state == STATE_LOADING) {
                            // 已超时
                            if (callback != null) {
                                callback.onFailure(5004, "Load config timeout.");
                            }
                        }


                    }
                }
            }

        });

    }

    @Override
    public void onSuccess(Object... params) {
        // params[0] must be an AggregationConfigParser.RealConfig; ConfigContainer.isLoaded
        // decides whether it is usable.
        ConfigContainer newConfig = new ConfigContainer(AdType.VIDEO, (AggregationConfigParser.RealConfig) params[0]);
        if (newConfig.isLoaded()) {
            // 成功加载配置
            Logger.debug(TAG, "Load ads config successfully.");
            // The config is stored before state becomes LOADED, so a job that sees LOADED also
            // finds this config.
            config = newConfig;
            reportEvent(AdEventReporter2.EventCode.CODE_02); // 加载配置结束埋点(成功)
            synchronized (this) {
                state = STATE_LOADED;
                if (latch != null) {
                    latch.countDown(); // 唤醒正在阻塞的线程
                }
            }
        } else {
            // An unusable config goes through onFailure as 5001, which also wakes the waiting
            // worker.
            onFailure(5001, "Network access successful, but data content invalid.");
        }
    }

    public boolean canShow(String blockId) {
        if (TextUtils.isEmpty(blockId) || config == null || config.getBlock(blockId) == null) {
            Logger.warn(TAG, "The block ID(" + blockId + ") does not match or not exist.");
            return false;
        }


        ShowLimit showLimit = BlockRegistry.getShowLimit(blockId);
        Logger.debug(TAG, "showLimit-->" + showLimit);
        AdBlock block = config.getBlock(blockId);
        Logger.verbose(TAG, "This block impressions: " + showLimit.getCount() + ", display limit：" + block.getImpressionLimit());
        // An impression limit of 0 means no limit. Otherwise the block can be shown while its
        // count is below the limit: for example, limit 3 allows counts 0, 1 and 2 and refuses at
        // 3.
        return block.getImpressionLimit() == 0 || showLimit.getCount() < block.getImpressionLimit();

    }

    /**
     * 检查指定广告位是否命中概率
     *
     * @param position the position code
     * @return true, if is position hit
     * @Title: isPositionHit
     * @Description: 根据广告位Id, 获取对应广告位的配置数据, 依据配置数据配置的概率进行一次命中概率检查.
     * 若数据格式有问题, 直接返回false.
     */
    public boolean isPositionHit(String position) {

        // A missing ID, a config that is not yet loaded, or an unknown block all count as a miss.
        if (TextUtils.isEmpty(position) || config == null || config.getBlock(position) == null) {
            Logger.info(TAG, "The position[" + position + "]'s block info is empty in probability check.");
            return false;
        }
        AdBlock block = config.getBlock(position);
        if (TextUtils.isEmpty(block.getBlockId())) {
            return false;
        }
        // Each call makes a fresh random draw, so repeated calls for the same position can give
        // different answers.
        boolean result = isHitByProbability(block.getProbability());
        if (!result) {
            Logger.info(TAG, "The position[" + position + "] is not hit in probability check.");
        }
        return result;
    }

    /**
     * Object holder for class singleton mode. 广告配置信息管理类的实例化工厂
     *
     * @ClassName: SingletonHolder
     * @Description: 单例模式实现类
     */
    static final class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization runs this creation once and is thread-safe.
         */
        private static final VideoAdProcessor INSTANCE = new VideoAdProcessor();

        private SingletonHolder() {
        }
    }

}
