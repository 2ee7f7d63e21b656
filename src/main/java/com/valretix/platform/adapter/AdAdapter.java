package com.valretix.platform.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.api.AdLoadListener;
import com.valretix.ads.feed.InteractionCallback;
import com.valretix.core.AdType;
import com.valretix.core.bean.AdRequest;
import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.platform.events.PlatformKeys;

import java.util.List;

/**
 * A feed ad platform over one third-party SDK unit. Status: 0 none, 1 loading, 2 loaded,
 * 3 handed out, 4 failed.
 */
public abstract class AdAdapter {
    /** The platform's app id (its app key in the config). */
    protected String thirdPartyAppKey;
    /** The platform's unit id. */
    protected String thirdPartyBlockId;
    /** The platform's app secret. */
    protected String thirdPartyAppSecret;
    /** The platform name. */
    protected String dspId;
    /** This SDK's app key. */
    protected String appKey;

    private String id;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Takes the platform unit's ids from its config.
     */
    public void setConfig(AggregationConfigParser.BlockConfig config) {
        thirdPartyAppKey = config.appKey;
        thirdPartyBlockId = config.thirdPartyBlockId;
        thirdPartyAppSecret = config.appSecret;
        dspId = config.thirdPartyName;
        appKey = AdType.appKey;
        id = PlatformKeys.buildKey(config.thirdPartyName, config.appKey, config.thirdPartyBlockId);
    }

    /**
     * @return the key of the platform unit: platform name, app key and unit id
     */
    public String getId() {
        return id;
    }

    public abstract int getStatus();

    /**
     * @return whether loaded ads wait to be handed out
     */
    public boolean isReady() {
        return getStatus() == 2;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isBidding() {
        return false;
    }

    public abstract boolean isSDKIncluded();

    public abstract void loadAd(Context context, AdRequest request, AdLoadListener listener);

    /**
     * Puts the ad's creative into trackerView and reports its show and clicks to the callback.
     */
    public abstract void registerView(ViewGroup container, ViewGroup trackerView,
                                      List<View> clickableViews, List<View> creativeViews,
                                      Object ad, InteractionCallback callback);

    /**
     * Forgets an ad that was handed out.
     */
    public abstract void removeAd(Object ad);

    /**
     * Runs the task later on the main thread.
     */
    protected void post(Runnable task) {
        mainHandler.post(task);
    }

    protected boolean isViewVisible(View view) {
        return view != null && view.isShown();
    }
}
