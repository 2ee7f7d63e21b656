/*
 * Creates a banner controller for one activity and block id, then relays its load and show events
 * to an AdListener. When the constructor's checks fail, -1 is reported straight away and both the
 * controller and the listener stay null. After that, loadAd and showAd take their -2 branches, and
 * their posted runnables find no listener to call. loadAd maps the outcome to onAdLoaded or
 * onAdFailed. showAd also needs a non-null container before it hands off to the controller.
 */
package com.meizu.ads.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.BannerController;

/**
 * Wraps BannerController. Every listener call from loadAd and showAd is posted to the UI thread,
 * and the listener is checked for null when the post runs.
 */
public final class BannerAd {
    /**
     * Assigned only when the constructor's checks pass. Each posted runnable reads it when it
     * runs, not when it is posted.
     */
    private AdListener mAdListener;
    private String mBlockId;
    /**
     * Null when the activity or block id was rejected. Each public method checks it before
     * delegating.
     */
    private BannerController realBannerAd;

    public BannerAd(Activity activity, String blockId, AdListener l) {
        // TextUtils.isEmpty treats both null and "" as empty. This failure callback runs
        // synchronously on the caller's thread, and the constructor returns before any field is
        // set.
        if (activity == null || TextUtils.isEmpty(blockId)) {
            Log.e("tag_valretix", "[-1] Advertisement parameter error.");
            if (l != null) {
                l.onAdFailed(-1, "Advertisement parameter error.");
                return;
            }
            return;
        }
        this.mBlockId = blockId;
        this.mAdListener = l;
        this.realBannerAd = BannerController.create(activity, blockId);
    }

    /**
     * Returns false instead of failing when construction was rejected.
     */
    public boolean isReady() {
        if (this.realBannerAd != null) {
            return this.realBannerAd.isReady();
        }
        return false;
    }

    public void loadAd() {
        if (this.realBannerAd != null) {
            // The blockId passed back by the controller is ignored. Only the code and message of a
            // failure are forwarded.
            this.realBannerAd.loadAd(new BannerController.LoadCallback() {
                public void onAdLoaded(String blockId) {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (BannerAd.this.mAdListener != null) {
                                BannerAd.this.mAdListener.onAdLoaded();
                            }
                        }
                    });
                }

                public void onAdLoadFailed(String blockId, final int errorCode, final String errorMsg) {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (BannerAd.this.mAdListener != null) {
                                BannerAd.this.mAdListener.onAdFailed(errorCode, errorMsg);
                            }
                        }
                    });
                }
            });
        } else {
            // This post is a no-op when the constructor rejected its inputs, because mAdListener
            // was never assigned in that case.
            MainThreadScheduler.runOnUiThread(new Runnable() {
                public void run() {
                    if (BannerAd.this.mAdListener != null) {
                        BannerAd.this.mAdListener.onAdFailed(-2, "No available advertising targets, or initialized failed.");
                    }
                }
            });
        }
    }

    public void showAd(ViewGroup container) {
        // The controller is checked before the container, so a missing controller reports -2 even
        // when the container is also null.
        if (this.realBannerAd != null) {
            if (container == null) {
                // A null container reports -1, and the controller is never asked to show anything.
                MainThreadScheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        if (BannerAd.this.mAdListener != null) {
                            BannerAd.this.mAdListener.onAdFailed(-1, "Advertisement parameter error[Ad container is null].");
                        }
                    }
                });
            } else {
                // Display, error, click and close from BannerController are mapped to onAdShow,
                // onAdFailed, onAdClick and onAdClose.
                this.realBannerAd.showAd(container, new BannerController.ShowCallback() {
                    public void onAdDisplay(String blockId) {
                        MainThreadScheduler.runOnUiThread(new Runnable() {
                            public void run() {
                                if (BannerAd.this.mAdListener != null) {
                                    BannerAd.this.mAdListener.onAdShow();
                                }
                            }
                        });
                    }

                    public void onAdError(String blockId, final int errorCode, final String errorMsg) {
                        MainThreadScheduler.runOnUiThread(new Runnable() {
                            public void run() {
                                if (BannerAd.this.mAdListener != null) {
                                    BannerAd.this.mAdListener.onAdFailed(errorCode, errorMsg);
                                }
                            }
                        });
                    }

                    public void onAdClicked(String blockId) {
                        MainThreadScheduler.runOnUiThread(new Runnable() {
                            public void run() {
                                if (BannerAd.this.mAdListener != null) {
                                    BannerAd.this.mAdListener.onAdClick();
                                }
                            }
                        });
                    }

                    public void onAdClose(String blockId) {
                        MainThreadScheduler.runOnUiThread(new Runnable() {
                            public void run() {
                                if (BannerAd.this.mAdListener != null) {
                                    BannerAd.this.mAdListener.onAdClose();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            MainThreadScheduler.runOnUiThread(new Runnable() {
                public void run() {
                    if (BannerAd.this.mAdListener != null) {
                        BannerAd.this.mAdListener.onAdFailed(-2, "No available advertising targets, or initialized failed.");
                    }
                }
            });
        }
    }
}
