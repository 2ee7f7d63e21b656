package com.valretix.platform.nativead;

import android.app.Activity;
import android.view.View;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.listener.PlatformAdListener;
import com.valretix.platform.events.AdPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the native 1.0 platforms: one instance per platform unit, created by NativeCacheKey.
 * It keeps a load status per ad block (0 none, 1 loading, 2 cached, 3 shown, 4 failed); a
 * subclass loads the ad, puts its NativeAdBean into NativeAdDataManager under (blockId,
 * platformName) and calls onCacheReady, then reports shows, clicks and closes to the listener.
 */
public abstract class BaseNativePlatform implements AdPlatform {

    protected static final int STATUS_NONE = 0;
    protected static final int STATUS_LOADING = 1;
    protected static final int STATUS_CACHED = 2;
    protected static final int STATUS_SHOWN = 3;
    protected static final int STATUS_FAILED = 4;

    protected final String platformName;

    private final Map<String, Integer> statusCodes = new HashMap<>();

    protected BaseNativePlatform(String platformName) {
        this.platformName = platformName;
    }

    /**
     * @return the load status of the block's ad on this platform, {@link #STATUS_NONE} before any
     * preload
     */
    public synchronized int getStatusCode(String blockId) {
        Integer status = statusCodes.get(blockId);
        return status == null ? STATUS_NONE : status;
    }

    protected synchronized void setStatusCode(String blockId, int status) {
        statusCodes.put(blockId, status);
    }

    /**
     * Loads one ad for the block; the listener gets onCacheReady or onAdFailed.
     */
    public abstract void preload(Activity activity, String appId, String slotId, String placement,
                                 String blockId, PlatformAdListener listener);

    /**
     * Binds the bean's ad to the app's view, which reports the show (and later clicks) to the
     * listener given at preload.
     */
    public abstract void show(Activity activity, NativeAdBean bean, View view);

    /**
     * A click the app saw on the ad's view, at the given position.
     */
    public abstract void click(View view, Map<String, Float> clickPos, NativeAdBean bean);

    /**
     * A click the app saw on the ad's view.
     */
    public abstract void click(View view, NativeAdBean bean);

    /**
     * Releases the bean's ad from the view it was shown in.
     */
    public abstract void unbindView(View view, NativeAdBean bean);

    @Override
    public String toString() {
        return "NativePlatform{" + platformName + "}";
    }
}
