/*
 * Wraps the self-render strategy behind a listener API. The constructor registers this object and
 * its activity with the strategy. loadAd checks the params and builds an AdRequest whose options
 * carry only the ad count (no size). It passes that request to the strategy, whose event callback
 * yields either a list of NativeAdData or an error code. Each result and error is delivered
 * through MainThreadScheduler. The listener field is read when that delivery runs, so it must be
 * set before the result comes back.
 */
package com.meizu.ads.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ads.a.BaseAdError;
import com.valretix.ads.a.SelfRenderAd;
import com.valretix.ads.api.AdPlacement;
import com.valretix.ads.api.AdRequest;
import com.valretix.ads.api.AdSlot;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.splash.AdEventListener;
import com.valretix.core.splash.FixedNativeAdStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Self-render native ad loader: registers the activity with the self-render strategy, loads the
 * block's ads through it and hands them to the listener as NativeAdData, on the main thread.
 */
public final class NativeAd implements AdPlacement {

    /**
     * Stays null when the constructor is given no activity; loadAd then fails with -1 without
     * calling the strategy.
     */
    private Activity mActivity;
    private AdSlotParams mAdSlotParams;
    private NativeAdLoadListener mLoadListener;

    /**
     * Result of a load.
     */
    public interface NativeAdLoadListener {
        void onAdLoaded(List<NativeAdData> ads);

        void onAdError(int errorCode, String errorMsg);
    }

    /**
     * Interaction with a bound native ad: shown, clicked, or failed.
     */
    public interface NativeAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdError(int errorCode, String errorMsg);
    }

    /**
     * For a null activity, registering with the strategy is skipped. The block id and params are
     * checked only later, in loadAd.
     */
    public NativeAd(Activity activity, AdSlotParams adSlotParams) {
        this.mActivity = activity;
        this.mAdSlotParams = adSlotParams;
        if (activity != null) {
            FixedNativeAdStrategy.getInstance().registerActivity(this, activity);
        }
    }

    public void setLoadListener(NativeAdLoadListener listener) {
        this.mLoadListener = listener;
    }

    /**
     * Loads the block's ads; a null activity or params, or an empty block id, fails with -1.
     */
    public void loadAd() {
        if (mActivity == null || mAdSlotParams == null || TextUtils.isEmpty(mAdSlotParams.getBlockId())) {
            Log.e("tag_valretix", "[-1] Advertisement parameter error.");
            notifyError(-1, "Advertisement parameter error.");
            return;
        }
        // The count sits in a nested AdSlot used as request options, while the block id is set on
        // the request itself.
        AdRequest request = new AdRequest.Builder().setBlockId(mAdSlotParams.getBlockId())
                .setOptions(new AdSlot.Builder().setAdCount(mAdSlotParams.getAdCount()).build())
                .build();
        FixedNativeAdStrategy.getInstance().loadAd(mActivity, this, request, new AdEventListener() {
            @Override
            public void onEvent(AdEvent e) {
                // Only the first event parameter is read. A null or empty array makes it null,
                // which falls to the -3 "Unknown error!" case unless the event type is 1.
                Object[] params = e.getParams();
                Object result = params != null && params.length > 0 ? params[0] : null;
                // Type 1 is success. Items of any other class than SelfRenderAd are skipped, so a
                // success with a missing list or no matching items reports an empty list through
                // onAdLoaded, not an error.
                if (e.getType() == 1) {
                    final List<NativeAdData> ads = new ArrayList<>();
                    if (result instanceof List) {
                        for (Object item : (List<?>) result) {
                            if (item instanceof SelfRenderAd) {
                                ads.add(new NativeAdData((SelfRenderAd) item));
                            }
                        }
                    }
                    // The finished list is captured by the Runnable. On the main thread it runs at
                    // once; from another thread it is posted to the main looper.
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadListener != null) {
                                mLoadListener.onAdLoaded(ads);
                            }
                        }
                    });
                } else if (result instanceof BaseAdError) {
                    notifyError(((BaseAdError) result).getCode(), ((BaseAdError) result).getMsg());
                } else {
                    notifyError(-3, "Unknown error!");
                }
            }
        });
    }

    /**
     * Errors take the same main-thread route as results. When no listener is set by the time it
     * runs, the error is dropped.
     */
    private void notifyError(final int code, final String msg) {
        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadListener != null) {
                    mLoadListener.onAdError(code, msg);
                }
            }
        });
    }
}
