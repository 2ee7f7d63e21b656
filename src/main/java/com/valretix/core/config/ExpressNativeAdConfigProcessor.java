/*
 * Loads the express native ad configuration and passes the outcome to every caller that asked for
 * it. loadConfig queues an optional callback and submits a task to a single worker thread. That
 * task waits while a load is in flight, answers from an earlier success, fails fast during the
 * failure cooldown, or asks ConfigManager to load type 11 with this processor as the callback.
 * Results come back through onSuccess and onFailure, which wake waiting tasks, update the state
 * and failure counters, and drain the callback queue. The state, config and failure fields are
 * shared by the calling threads, the worker thread and whichever thread delivers the result.
 */
package com.valretix.core.config;

import com.valretix.common.utils.Logger;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能：Express原生广告配置加载控制器
 */
public class ExpressNativeAdConfigProcessor implements ConfigCallback {

    private static final String TAG = "ValretixAds_ExpressNativeAdConfigProcessor";

    /**
     * Static, so all instances share one worker thread: tasks run one at a time in submission
     * order, and a task parked in the wait loop delays every task queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // 错误累计次数上限
    private static final int MAX_FAILURES = 3;
    // 错误累计后，超过此时间后重新请求
    private static final long TIMEOUT_MS = 1000 * 60 * 5L;

    /**
     * Loading is set by the worker task, success and failed by the result callbacks, and idle
     * holds only until the first load starts.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 11;
    private static final int STATE_SUCCESS = 12;
    private static final int STATE_FAILED = 13;
    /**
     * Null until a load produces a container that reports itself loaded.
     */
    private volatile ConfigContainer config;
    /**
     * Callers waiting for the next outcome; each is removed as it is notified, so one registration
     * yields one callback.
     */
    private volatile ConcurrentLinkedQueue<ConfigCallback> callbacks;
    // 失败次数
    private volatile int failCount = 0;
    // 初始化流程标识
    private volatile int state = STATE_IDLE;
    /**
     * Used only for the wait/notify handshake between worker tasks and the result callbacks, apart
     * from the instance monitor that guards the queue.
     */
    private final Object lock = new Object();

    private String errorMessage;
    // 累计3次失败时的时间节点
    private long failTime = 0;
    private String platforms;

    public ExpressNativeAdConfigProcessor() {
        Logger.info(TAG, "Express native ads platform List : " + platforms);
        callbacks = new ConcurrentLinkedQueue<>();
    }

    /**
     * failTime is stamped only when the count equals MAX_FAILURES, so the cooldown is measured
     * from the third failure rather than the latest one.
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
            // Runs under the instance monitor that loadConfig also holds while adding, so no
            // callback can join halfway through a drain; each queued callback gets onFailure once
            // and is then gone.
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
            // Each drained callback receives whatever the config field holds at that moment.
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
                // Wakes every task in the wait loop so it re-reads state; the five-second timeout
                // there still bounds the sleep if this wake is missed.
                lock.notifyAll();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private synchronized void resetFailures() {
        // Called after a success or when the cooldown has expired, so counting starts again from
        // zero.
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
        // Wake, record, then notify: queued callers hear of the failure only after failCount and
        // errorMessage have been updated.
        wakeWaiters();
        Logger.error(TAG, "Fail to load ads config, error code is " + errorCode + ", detail message is " + detailMsg);
        recordFailure(detailMsg);
        notifyFailure(errorCode, detailMsg);
    }

    /**
     * 功能：加载Express原生配置信息
     */
    public synchronized void loadConfig(ConfigCallback callback) {
        Logger.debug(TAG, "Load config for express native ads.");
        // A null callback, as passed by load, still starts a cycle and still drains callbacks
        // queued by earlier calls.
        if (callback != null) {
            Logger.debug(TAG, "Load config for express native ads 2.");
            callbacks.add(callback);
        }
        // The caller returns at once; the synchronized method covers only queueing and submission.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The state is re-checked after each wake or five-second timeout, so the task
                    // leaves only once the load in flight has ended; an interrupt is logged and
                    // the loop goes on.
                    while (state == STATE_LOADING) {
                        try {
                            Logger.debug(TAG, "Blocking current thread, waiting for loading completed.");
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A stored success answers queued callers without a new request, so after the
                // first success no further request is made.
                if (state == STATE_SUCCESS) {
                    Logger.info(TAG, "Load config success, go back 2.");
                    notifySuccess();
                } else {
                    // After three failures, any call within TIMEOUT_MS (1000 * 60 * 5 = 300000 ms)
                    // fails at once with 5001 and the last message. For example, if the third
                    // failure is at minute 0, a call at minute 4 fails fast and a call at minute 6
                    // resets the counters and reloads. Idle, or fewer than three failures, go
                    // straight to a new load.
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
                    // Set before the request is issued, so tasks queued behind this one wait
                    // instead of sending a second request.
                    state = STATE_LOADING;
                    // The type 11 here must match the one given to ConfigContainer in
                    // onSuccess.
                    ConfigManager.getInstance().loadConfig(11, ExpressNativeAdConfigProcessor.this);
                }
            }
        });
    }

    @Override
    public void onSuccess(Object... args) {
        wakeWaiters();
        // args[0] must be a RealConfig; an empty array or any other type throws here.
        AggregationConfigParser.RealConfig realConfig = (AggregationConfigParser.RealConfig) args[0];
        ConfigContainer temp = new ConfigContainer(11, realConfig);
        // A reply whose container is not loaded counts as a failure with code 5001, feeding the
        // same cooldown as onFailure.
        if (temp.isLoaded()) {
            Logger.debug(TAG, "Load ads config successfully.");
            // Must be assigned before the state turns to success and before notifySuccess, which
            // hands this field to every callback.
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
        // Reads the shared state that the worker task and the callbacks set.
        return state == STATE_SUCCESS;
    }

    /**
     * 功能：无回调地加载配置
     */
    public synchronized void load() {
        // Starts or reuses a load without registering a callback of its own.
        loadConfig(null);
    }

}
