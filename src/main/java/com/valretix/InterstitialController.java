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
public class InterstitialController {

    private static final String TAG = "ValretixAds_Interstitial";

    /**
     * Listener of one interstitial show: display, click, dismiss and error.
     */
    public interface ShowCallback extends InterstitialListener {
    }

    public InterstitialController(Activity activity) {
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
    public boolean isReady(String blockId) {
        return InterstitialAdStrategy.getInstance().isReady(blockId, true);
    }

    public void showAd(Activity activity, String blockId, ShowCallback listener) {
        InterstitialAdStrategy.getInstance().showAd(activity, blockId, listener);
    }
}
