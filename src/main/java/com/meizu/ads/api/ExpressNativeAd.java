/*
 * Wraps the express strategy behind a listener API. The constructor registers this object and its
 * activity with the strategy. loadAd checks the params, builds an AdSlot from the block id, count
 * and size, and asks the strategy to load. The event callback turns the strategy's result into
 * either a list of ExpressNativeAdData or an error code. Every listener call goes through
 * MainThreadScheduler, and the listener field is read only when that call runs, so a listener set
 * after the result arrives misses it.
 */
package com.meizu.ads.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ads.a.BaseAdError;
import com.valretix.ads.a.ExpressAd;
import com.valretix.ads.api.AdPosition;
import com.valretix.ads.api.AdSlot;
import com.valretix.core.splash.AdEvent;
import com.valretix.core.splash.AdEventListener;
import com.valretix.core.splash.ExpressNativeAdStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Express (template) native ad loader: registers the activity with the express strategy, loads
 * the block's ads at the requested size and count through it and hands them to the listener as
 * ExpressNativeAdData, on the main thread.
 */
public final class ExpressNativeAd implements AdPosition {

    /**
     * Stays null when the constructor is given no activity; loadAd then fails with -1 and never
     * reaches the strategy.
     */
    private Activity mActivity;
    private AdSlotParams mAdSlotParams;
    private NativeAdLoadListener mLoadListener;

    /**
     * Result of a load.
     */
    public interface NativeAdLoadListener {
        void onAdLoaded(List<ExpressNativeAdData> ads);

        void onAdError(int errorCode, String errorMsg);
    }

    /**
     * For a null activity, registration with the strategy is skipped. The params are not checked
     * here; that waits for loadAd.
     */
    public ExpressNativeAd(Activity activity, AdSlotParams adSlotParams) {
        this.mActivity = activity;
        this.mAdSlotParams = adSlotParams;
        if (activity != null) {
            ExpressNativeAdStrategy.getInstance().init(this, activity);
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
        // The count and express size are passed from the params as they are, with no range check
        // here.
        AdSlot slot = new AdSlot.Builder().setBlockId(mAdSlotParams.getBlockId())
                .setAdCount(mAdSlotParams.getAdCount())
                .setExpressSize(mAdSlotParams.getAdSize())
                .build();
        ExpressNativeAdStrategy.getInstance().loadAd(mActivity, this, slot, new AdEventListener() {
            @Override
            public void onEvent(AdEvent e) {
                // The first event parameter carries the payload: the list of ads on success,
                // otherwise an error object. A null or empty parameter array gives null, which
                // ends in the -3 branch unless the type is 1.
                Object[] params = e.getParams();
                Object result = params != null && params.length > 0 ? params[0] : null;
                // Type 1 counts as success. Items that are not ExpressAd are skipped, so a success
                // with no list or no usable items still calls onAdLoaded, with an empty list
                // rather than an error.
                if (e.getType() == 1) {
                    final List<ExpressNativeAdData> ads = new ArrayList<>();
                    if (result instanceof List) {
                        for (Object item : (List<?>) result) {
                            if (item instanceof ExpressAd) {
                                ads.add(new ExpressNativeAdData((ExpressAd) item));
                            }
                        }
                    }
                    // The list is filled on the strategy's calling thread and only then handed
                    // over. It is final so the posted Runnable can capture it.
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
     * Errors take the same main-thread path as results. With no listener set at run time, the
     * error is dropped.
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
