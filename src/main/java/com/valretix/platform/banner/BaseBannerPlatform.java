package com.valretix.platform.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valretix.ads.checker.AdChecker;
import com.valretix.common.utils.Logger;
import com.valretix.core.timer.BlockRegistry;
import com.valretix.platform.events.AdPlatform;
import com.valretix.platform.events.EventDispatcher;
import com.valretix.platform.events.PlatformKeys;

/**
 * Base of the banner platforms: one platform unit of one banner block. It loads a banner within a
 * timeout and shows it in a container, and reports every step through
 * {@link EventDispatcher#fireEvent} with the block id and its own id (10 load start, 11 loaded,
 * 12 load failed, 13 shown, 14 show failed, 15 clicked, 16 closed). Subclasses do the SDK work in
 * {@link #onLoad} and {@link #onShow} and report back through the notify methods, from any thread.
 */
public abstract class BaseBannerPlatform implements AdPlatform {

    private static final String TAG = "ValretixAds_BaseBannerPlatform";

    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_SHOWN = 4;

    protected final String blockId;
    protected final String appKey;
    protected final String unitId;

    private final String id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable timeoutTask;
    private volatile int state = STATE_IDLE;

    protected BaseBannerPlatform(String blockId, String appKey, String unitId) {
        this.blockId = blockId;
        this.appKey = appKey;
        this.unitId = unitId;
        this.id = generateId(blockId, PlatformKeys.buildKey(getPlatformName(), unitId));
    }

    /**
     * The id of a platform unit within a block; the second part names the unit (platform name and
     * unit id).
     */
    public static String generateId(String blockId, String platformKey) {
        return PlatformKeys.buildKey(blockId, platformKey);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the platform name the server config gives (thirdPartyName)
     */
    public abstract String getPlatformName();

    public boolean isReady() {
        return state == STATE_READY;
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    /**
     * Loads a banner; without a result within timeoutMs the load counts as failed.
     */
    public void load(final Activity activity, int timeoutMs) {
        cancelTimeout();
        state = STATE_LOADING;
        AdChecker.getInstance().report(this, "加载");
        EventDispatcher.getInstance().fireEvent(blockId, id, EventDispatcher.TYPE_LOAD_START);
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                notifyLoadFailed("Load timeout.");
            }
        };
        mainHandler.postDelayed(timeoutTask, timeoutMs);
        try {
            onLoad(activity);
        } catch (Throwable t) {
            notifyLoadFailed(String.valueOf(t));
        }
    }

    /**
     * Shows the loaded banner in the container; a banner is shown once, then it must be loaded
     * again.
     */
    public void show(Activity activity, ViewGroup container) {
        if (!isReady()) {
            notifyShowFailed("No banner loaded.");
            return;
        }
        state = STATE_SHOWN;
        try {
            onShow(activity, container);
        } catch (Throwable t) {
            notifyShowFailed(String.valueOf(t));
        }
    }

    protected abstract void onLoad(Activity activity);

    protected abstract void onShow(Activity activity, ViewGroup container);

    protected void notifyLoaded() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (state != STATE_LOADING) {
                    return;
                }
                cancelTimeout();
                state = STATE_READY;
                AdChecker.getInstance().report(BaseBannerPlatform.this, "就绪");
                EventDispatcher.getInstance().fireEvent(blockId, id, EventDispatcher.TYPE_LOAD_SUCCESSFUL);
            }
        });
    }

    protected void notifyLoadFailed(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (state != STATE_LOADING) {
                    return;
                }
                cancelTimeout();
                state = STATE_FAILED;
                Logger.warn(TAG, "[" + id + "] load failed: " + msg);
                AdChecker.getInstance().report(BaseBannerPlatform.this, "失败", msg);
                EventDispatcher.getInstance().fireEvent(blockId, id, EventDispatcher.TYPE_LOAD_FAILED);
            }
        });
    }

    protected void notifyShown() {
        BlockRegistry.recordImpression(blockId);
        fire(EventDispatcher.TYPE_DISPLAY_SUCCESSFUL);
    }

    protected void notifyShowFailed(String msg) {
        Logger.warn(TAG, "[" + id + "] show failed: " + msg);
        fire(EventDispatcher.TYPE_DISPLAY_FAILED);
    }

    protected void notifyClicked() {
        fire(EventDispatcher.TYPE_CLICK);
    }

    protected void notifyClosed() {
        fire(EventDispatcher.TYPE_DISMISS);
    }

    private void fire(final int eventType) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.getInstance().fireEvent(blockId, id, eventType);
            }
        });
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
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
