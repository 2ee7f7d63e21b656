/*
 * Loads the fixed native ad configuration and passes the outcome to every caller that requested
 * it. loadConfig queues an optional callback and hands a task to one worker thread shared by all
 * instances. That task waits out an in-flight load, replies from a stored success, fails fast
 * during the three-failure cooldown, or asks ConfigManager to load type 10 with this processor as
 * the callback. onSuccess and onFailure then wake the waiting tasks, update the shared state and
 * failure counters, and empty the callback queue.
 */
package com.valretix.core.config;

import com.valretix.common.utils.Logger;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能：Fixed原生广告配置加载控制器
 */
public class FixedNativeAdConfigProcessor implements ConfigCallback {

    private static final String TAG = "ValretixAds_FixedNativeAdConfigProcessor";

    /**
     * One static worker thread for all instances: tasks run strictly in order, and one blocked in
     * the wait loop holds back the rest.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // 错误累计次数上限
    private static final int MAX_FAILURES = 3;
    // 错误累计后，超过此时间后重新请求
    private static final long TIMEOUT_MS = 1000 * 60 * 5L;

    /**
     * Idle exists only before the first load; the worker task sets loading, and the callbacks set
     * success or failed.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 11;
    private static final int STATE_SUCCESS = 12;
    private static final int STATE_FAILED = 13;
    /**
     * Null until a load yields a container whose isLoaded is true.
     */
    private volatile ConfigContainer config;
    /**
     * Each queued callback is polled off when notified, so it fires once per registration.
     */
    private volatile ConcurrentLinkedQueue<ConfigCallback> callbacks;
    // 失败次数
    private volatile int failCount = 0;
    // 初始化流程标识
    private volatile int state = STATE_IDLE;
    /**
     * Dedicated to wait/notify between worker tasks and result callbacks; the queue is guarded by
     * the instance monitor instead.
     */
    private final Object lock = new Object();

    private String errorMessage;
    // 累计3次失败时的时间节点
    private long failTime = 0;
    private String platforms;

    public FixedNativeAdConfigProcessor() {
        Logger.info(TAG, "Fixed native ads platform List : " + platforms);
        callbacks = new ConcurrentLinkedQueue<>();
    }

    /**
     * The cooldown start is taken at the moment the count reaches exactly MAX_FAILURES, so it is
     * measured from the third failure.
     */
    private synchronized void recordFailure(String errorMessage) {
        state = STATE_FAILED;
        this.errorMessage = errorMessage;
        failCount++;
        // 累计达到3次，记录此时时间
        if (failCount == MAX_FAILURES) {
            failTime = System.currentTimeMillis();
        }
    }

    private void notifyFailure(int errorCode, String detailMsg) {
        synchronized (this) {
            // Holds the instance monitor, which loadConfig also holds while adding, so the drain
            // cannot interleave with a new registration; each callback gets onFailure once.
            while (!callbacks.isEmpty()) {
                ConfigCallback callback = callbacks.poll();
                if (callback != null) {
                    callback.onFailure(errorCode, detailMsg);
                }
            }
        }
    }

    private void notifySuccess() {
        synchronized (this) {
            // Each callback receives the config field as it stands during the drain.
            while (!callbacks.isEmpty()) {
                ConfigCallback callback = callbacks.poll();
                if (callback != null) {
                    callback.onSuccess(config);
                }
            }
        }
    }

    private void wakeWaiters() {
        synchronized (lock) {
            try {
                // Wakes all parked tasks so they re-read state; their five-second timed wait
                // covers a missed wake.
                lock.notifyAll();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private synchronized void resetFailures() {
        // Run after a success or an expired cooldown, so the count restarts at zero.
        failCount = 0;
        errorMessage = "";
        failTime = 0;
    }

    public ConfigContainer getConfig() {
        return config;
    }

    /**
     * 加载失败回调
     */
    @Override
    public void onFailure(int errorCode, String detailMsg) {
        // Counters and message are updated before callers are notified, so a caller that reloads
        // from its callback sees the new failure count.
        wakeWaiters();
        Logger.error(TAG, "Fail to load ads config, error code is " + errorCode + ", detail message is " + detailMsg);
        recordFailure(detailMsg);
        notifyFailure(errorCode, detailMsg);
    }

    /**
     * 功能：加载Fixed原生配置信息
     */
    public synchronized void loadConfig(ConfigCallback callback) {
        Logger.debug(TAG, "Load config for fixed native ads.");
        // Null, as passed by load, skips queueing but still starts a cycle that drains earlier
        // callbacks.
        if (callback != null) {
            Logger.debug(TAG, "Load config for fixed native ads 2.");
            callbacks.add(callback);
        }
        // Only queueing and submission happen under the method lock; the caller does not wait for
        // the load.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Loops until the state leaves loading, re-checking after each wake or
                    // five-second timeout; interrupts are logged and ignored.
                    while (state == STATE_LOADING) {
                        try {
                            Logger.debug(TAG, "Blocking current thread, waiting for loading completed.");
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // An earlier success is reused, so no request is made once one has succeeded.
                if (state == STATE_SUCCESS) {
                    Logger.info(TAG, "Load config success, go back 2.");
                    notifySuccess();
                } else {
                    // Within 300000 ms of the third failure, callers get 5001 and the stored
                    // message without a request. If that failure happened at minute 0, a call at
                    // minute 2 fails fast, while a call at minute 7 clears the counters and loads
                    // again.
                    if (state == STATE_FAILED && failCount >= MAX_FAILURES) {
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - failTime <= TIMEOUT_MS) {
                            notifyFailure(5001, errorMessage);
                            return;
                        } else {
                            resetFailures();
                        }
                    }
                    Logger.debug(TAG, "Start to load network ads config.");
                    // Marking loading before the request makes queued tasks wait rather than send
                    // a duplicate request.
                    state = STATE_LOADING;
                    // Type 10 must agree with the ConfigContainer built in onSuccess.
                    ConfigManager.getInstance().loadConfig(10, FixedNativeAdConfigProcessor.this);
                }
            }
        });
    }

    @Override
    public void onSuccess(Object... args) {
        wakeWaiters();
        // The first argument must be a RealConfig; anything else, or no argument, throws.
        AggregationConfigParser.RealConfig realConfig = (AggregationConfigParser.RealConfig) args[0];
        ConfigContainer temp = new ConfigContainer(10, realConfig);
        // Invalid content is handled like a transport failure, with code 5001 and the same
        // cooldown counting.
        if (temp.isLoaded()) {
            Logger.debug(TAG, "Load ads config successfully.");
            // Set before the state turns to success and before notifySuccess, which passes this
            // field to the callbacks.
            config = temp;
            state = STATE_SUCCESS;
            resetFailures();
            Logger.info(TAG, "Load config success, go back.");
            notifySuccess();
        } else {
            String errorMsg = "Network access successful, but data content invalid.";
            Logger.error(TAG, "Fail to load ads config: " + errorMsg);
            recordFailure(errorMsg);
            notifyFailure(5001, errorMsg);
        }
    }

    public boolean isLoaded() {
        // True once the shared state reaches success.
        return state == STATE_SUCCESS;
    }

    /**
     * 功能：无回调地加载配置
     */
    public synchronized void load() {
        // Starts or reuses a load without adding a callback.
        loadConfig(null);
    }

}
