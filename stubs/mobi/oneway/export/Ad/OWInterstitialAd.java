// Stand-in for the full-screen ad SDK's OWInterstitialAd: loads one interstitial for a placement and shows
// it as a solid placeholder laid over the activity, with a close control.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;

/**
 * The real SDK fetches its ad from a server, but loadAd in this stub requests nothing. It succeeds
 * on the next main-thread turn for any non-empty placement once OnewaySdk.configure has run. show
 * then draws only a green placeholder, and the ad's image URL is never loaded.
 */
public class OWInterstitialAd {

    private static final int ERROR_PLACEMENT_EMPTY = 5001;
    private static final int ERROR_NOT_CONFIGURED = 5002;
    private static final int ERROR_NOT_READY = 5003;
    private static final int ERROR_NO_ACTIVITY = 5004;

    private final String placementId;
    private final OWInterstitialAdListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean ready;
    private String title;
    private String imageUrl;

    public OWInterstitialAd(Activity activity, String placementId, OWInterstitialAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Loads the ad; the result is posted to the main thread.
     */
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onAdLoadFailed(ERROR_PLACEMENT_EMPTY, "The placement id is empty.");
                } else if (!OnewaySdk.isConfigured()) {
                    listener.onAdLoadFailed(ERROR_NOT_CONFIGURED, "The SDK is not configured.");
                } else {
                    title = "Interstitial ad " + placementId;
                    imageUrl = ValretixAdsConfig.BASE_URL + "creative/" + placementId + "_0.png";
                    ready = true;
                    listener.onAdReady();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows the loaded ad over the activity (main thread); it is used up by the show.
     */
    public void show(Activity activity) {
        if (!ready) {
            listener.onAdShowFailed(ERROR_NOT_READY, "The ad is not ready.");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            listener.onAdShowFailed(ERROR_NO_ACTIVITY, "The activity is finishing.");
            return;
        }
        AdOverlay overlay = new AdOverlay(activity, title, imageUrl, Color.rgb(0x20, 0x80, 0x50),
                new AdOverlay.Listener() {
                    @Override
                    public void onAttached() {
                        listener.onAdShow();
                    }

                    @Override
                    public void onClicked() {
                        listener.onAdClick();
                    }

                    @Override
                    public void onClosed() {
                        listener.onAdClose();
                    }
                });
        if (!overlay.addTo(activity)) {
            listener.onAdShowFailed(ERROR_NO_ACTIVITY, "The activity has no content view.");
            return;
        }
        ready = false;
    }
}
