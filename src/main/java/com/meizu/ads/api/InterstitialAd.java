/*
 * One controller serves every block id, and the id is passed on each isReady and showAd call
 * rather than at construction. Bad input is handled differently by method. isReady logs and
 * returns false. showAd only logs when its activity or block id is invalid, but when the
 * controller is missing it logs and also posts -2 to the listener. Controller events map to the
 * listener on the UI thread: displayed to onAdShow, dismissed to onAdClose, clicked to onAdClick,
 * error to onAdError.
 */
package com.meizu.ads.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.InterstitialController;

/**
 * Wraps InterstitialController. A null activity leaves realInterstitialAd null, and every later
 * call then fails with -2.
 */
public final class InterstitialAd {
    /**
     * Null only when the constructor received a null activity.
     */
    private InterstitialController realInterstitialAd;

    /**
     * showAd delivers these callbacks through MainThreadScheduler. onAdError receives the code and
     * message forwarded from the controller, or -2 when no controller exists.
     */
    public interface AdInteractionListener {
        void onAdClick();

        void onAdClose();

        void onAdError(int i, String str);

        void onAdShow();
    }

    public InterstitialAd(Activity activity) {
        if (activity != null) {
            this.realInterstitialAd = new InterstitialController(activity);
        } else {
            Log.e("tag_valretix", "[-1] Advertisement parameter error.");
        }
    }

    public boolean isReady(String blockId) {
        // The block id is checked before the controller, so an empty id logs -1 even when no
        // controller exists.
        if (TextUtils.isEmpty(blockId)) {
            Log.e("tag_valretix", "[-1] Advertisement parameter error.");
            return false;
        } else if (this.realInterstitialAd != null) {
            return this.realInterstitialAd.isReady(blockId);
        } else {
            Log.e("tag_valretix", "[-2] No available advertising targets, or initialized failed.");
            return false;
        }
    }

    public void showAd(Activity activity, String blockId, final AdInteractionListener interactionListener) {
        // A parameter error is only logged here, and the listener is not called, unlike the -2
        // branch below.
        if (activity == null || TextUtils.isEmpty(blockId)) {
            Log.e("tag_valretix", "[-1] Advertisement parameter error.");
        } else if (this.realInterstitialAd != null) {
            // The listener may be null, since every posted runnable checks it before calling.
            this.realInterstitialAd.showAd(activity, blockId, new InterstitialController.ShowCallback() {
                public void onAdClicked() {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                interactionListener.onAdClick();
                            }
                        }
                    });
                }

                public void onAdDisplayed() {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                interactionListener.onAdShow();
                            }
                        }
                    });
                }

                public void onAdDismissed() {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                interactionListener.onAdClose();
                            }
                        }
                    });
                }

                public void onAdError(final int errorCode, final String errorMsg) {
                    MainThreadScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            if (interactionListener != null) {
                                interactionListener.onAdError(errorCode, errorMsg);
                            }
                        }
                    });
                }
            });
        } else {
            // Logs -2 and also notifies the listener, so the caller learns that no controller is
            // available.
            Log.e("tag_valretix", "[-2] No available advertising targets, or initialized failed.");
            MainThreadScheduler.runOnUiThread(new Runnable() {
                public void run() {
                    if (interactionListener != null) {
                        interactionListener.onAdError(-2, "No available advertising targets, or initialized failed.");
                    }
                }
            });
        }
    }
}
