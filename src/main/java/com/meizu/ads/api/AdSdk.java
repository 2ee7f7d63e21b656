package com.meizu.ads.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.valretix.ValretixAds;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.adutil.http.HttpHelper;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.core.splash.InterstitialAdStrategy;
import com.valretix.core.splash.NativeAdStrategy;
import com.valretix.core.splash.VideoAdStrategy;

/**
 * Entry point of the SDK: sets up the core for the app (global context and app key, event
 * reporting, server clock, network-change forwarding) and always answers the callback.
 */
public final class AdSdk {

    private static final String TAG = "ValretixAds_AdSdk";

    private static BroadcastReceiver networkReceiver;

    /**
     * Result of {@link AdSdk#init}.
     */
    public interface SdkInitCallback {
        void onSuccess();

        void onError(String message);
    }

    private AdSdk() {
    }

    /**
     * Sets up the core; a null app or an empty appId answers onError, anything else onSuccess.
     */
    public static void init(Application app, String appId, SdkInitCallback callback) {
        if (app == null || TextUtils.isEmpty(appId)) {
            Logger.error(TAG, "[-1] Advertisement parameter error.");
            if (callback != null) {
                callback.onError("Advertisement parameter error.");
            }
            return;
        }
        AdType.context = app;
        AdType.appKey = appId;
        ValretixAds.setInitialized(true);
        AdEventReporter2.getInstance().init(app, appId);
        HttpHelper.getInstance().fetchServerDate();
        registerNetworkReceiver(app);
        Logger.info(TAG, "SDK initialized, appId=" + appId);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Registers, once, the receiver that hands connectivity changes to the strategies that
     * refresh on them.
     */
    private static synchronized void registerNetworkReceiver(Context context) {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                InterstitialAdStrategy.getInstance().onMessageReceived(action);
                VideoAdStrategy.getInstance().onNetworkMessage(action);
                NativeAdStrategy.getInstance().onNetworkMessage(action);
            }
        };
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
