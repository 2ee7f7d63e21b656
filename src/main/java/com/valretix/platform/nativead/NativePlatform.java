package com.valretix.platform.nativead;

import android.os.SystemClock;

import com.valretix.ads.api.AdError;
import com.valretix.core.config.PlatformConfig;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.splash.AdEventListener;
import com.valretix.platform.events.AdPlatform;

import java.util.Locale;

/**
 * State shared by the self-render and express platforms: one configured unit, its load status
 * (0 idle, 1 loading, 2 loaded, 3 handed out, 4 failed) and the loaded ads. It tells its listener
 * AdEvent(1, this) when loaded, AdEvent(2, AdError) when failed and AdEvent(4, this) when one of
 * its ads is shown.
 */
abstract class NativePlatform implements AdPlatform {
    /** A load older than this no longer blocks a new one. */
    private static final long LOAD_TIMEOUT_MS = 60 * 1000L;

    private final PlatformConfig config;

    private volatile AdEventListener adEventListener;

    private volatile int statusCode;

    private long loadStartTime;

    private Object nativeData;

    /** Set when the prior unit also serves the block's general traffic. */
    private boolean priorGenericEnabled;

    /**
     * Listener given to the platform's ads: their show is told on as this platform's show; their
     * other events (bound, clicked, error) stay with the ad's own listener.
     */
    protected final AdEventListener adListener = new AdEventListener() {
        @Override
        public void onEvent(AdEvent e) {
            if (e != null && e.getType() == 4) {
                notifyEvent(new AdEvent(4, NativePlatform.this));
            }
        }
    };

    NativePlatform(PlatformConfig config) {
        this.config = config;
    }

    public abstract boolean isSDKIncluded();

    public void setAdEventListener(AdEventListener listener) {
        this.adEventListener = listener;
    }

    /**
     * Hands out the loaded ads; the platform may then load again.
     */
    public Object getNativeADData() {
        statusCode = 3;
        return nativeData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return whether a load has been running for too long
     */
    public boolean isTimeout() {
        return statusCode == 1 && SystemClock.elapsedRealtime() - loadStartTime >= LOAD_TIMEOUT_MS;
    }

    public boolean isPrior() {
        return config.isPrior();
    }

    public PlatformConfig getSupplierBlockInfo() {
        return config;
    }

    public String getPlatformId() {
        return config.getPlatformId();
    }

    public String getRealPlatformName() {
        return config.getPlatformName();
    }

    /**
     * @return the platform name as reported (upper case)
     */
    public String getMaskPlatformName() {
        String name = config.getPlatformName();
        return name == null ? "" : name.toUpperCase(Locale.US);
    }

    public void setPriorGenericConfigEnable() {
        priorGenericEnabled = true;
    }

    /**
     * @return the platform's app id
     */
    protected String getAppId() {
        return config.getSlotId();
    }

    /**
     * @return the platform's unit id
     */
    protected String getUnitId() {
        return config.getPlatformAlias();
    }

    protected void onLoadStart() {
        loadStartTime = SystemClock.elapsedRealtime();
        statusCode = 1;
    }

    protected void onLoadSuccess(Object data) {
        nativeData = data;
        statusCode = 2;
        notifyEvent(new AdEvent(1, this));
    }

    protected void onLoadFailure(int code, String msg) {
        nativeData = null;
        statusCode = 4;
        notifyEvent(new AdEvent(2, new AdError(code, msg)));
    }

    private void notifyEvent(AdEvent event) {
        AdEventListener listener = adEventListener;
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getPlatformId() + ", status=" + statusCode
                + ", prior=" + isPrior() + ", priorGeneric=" + priorGenericEnabled + "}";
    }
}
