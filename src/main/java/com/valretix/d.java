package com.valretix;

import android.app.Activity;

import com.valretix.common.utils.Logger;
import com.valretix.core.splash.InterstitialAdStrategy;
import com.valretix.listener.BlockListener;
import com.valretix.listener.InterstitialListener;

/**
 * Interstitial controller behind the public InterstitialAd: initialises the interstitial strategy
 * for the activity, answers whether a block is ready and shows it.
 */
public class d {

    private static final String TAG = "ValretixAds_Interstitial";

    /**
     * Listener of one interstitial show: display, click, dismiss and error.
     */
    public interface a extends InterstitialListener {
    }

    public d(Activity activity) {
        InterstitialAdStrategy.getInstance().init(activity, new BlockListener() {
            @Override
            public void onBlockReady(String blockId) {
                Logger.debug(TAG, "Interstitial block ready: " + blockId);
            }

            @Override
            public void onBlockError(String blockId, int errorCode, String errorMsg) {
                Logger.warn(TAG, "Interstitial block error: " + blockId + ", code=" + errorCode
                        + ", msg=" + errorMsg);
            }
        });
    }

    /**
     * Whether the block has an ad ready; this check draws the block's show probability.
     */
    public boolean a(String blockId) {
        return InterstitialAdStrategy.getInstance().isReady(blockId, true);
    }

    public void a(Activity activity, String blockId, a listener) {
        InterstitialAdStrategy.getInstance().showAd(activity, blockId, listener);
    }
}
