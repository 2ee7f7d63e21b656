// Stand-in for the full-screen ad SDK's OWRewardedAd: loads one rewarded video for a placement and "plays"
// it as a solid placeholder laid over the activity, counting down its length; playing to the end
// earns the reward, the close control ends it at any time.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;

public class OWRewardedAd {

    private static final int ERROR_PLACEMENT_EMPTY = 5001;
    private static final int ERROR_NOT_CONFIGURED = 5002;
    private static final int ERROR_NOT_READY = 5003;
    private static final int ERROR_NO_ACTIVITY = 5004;

    /**
     * Length of the placeholder video.
     */
    private static final long VIDEO_LENGTH_MS = 5000;

    private static final long TICK_MS = 1000;

    private final String placementId;
    private final OWRewardedAdListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean ready;
    private String title;
    private String imageUrl;

    public OWRewardedAd(Activity activity, String placementId, OWRewardedAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Loads the video; the result is posted to the main thread.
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
                    title = "Rewarded video " + placementId;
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
     * Plays the loaded video over the activity (main thread); it is used up by the show.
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
        final Playback playback = new Playback();
        final AdOverlay overlay = new AdOverlay(activity, title, imageUrl, Color.rgb(0x80, 0x30, 0x60),
                new AdOverlay.Listener() {
                    @Override
                    public void onAttached() {
                        listener.onAdShow();
                        playback.start();
                    }

                    @Override
                    public void onClicked() {
                        listener.onAdClick();
                    }

                    @Override
                    public void onClosed() {
                        playback.stop();
                        listener.onAdClose();
                    }
                });
        playback.overlay = overlay;
        if (!overlay.addTo(activity)) {
            listener.onAdShowFailed(ERROR_NO_ACTIVITY, "The activity has no content view.");
            return;
        }
        ready = false;
    }

    /**
     * Counts the video length down on the main thread and reports its end.
     */
    private final class Playback implements Runnable {
        private AdOverlay overlay;
        private long left = VIDEO_LENGTH_MS;
        private boolean stopped;

        void start() {
            overlay.setStatus(left / 1000 + " s");
            mainHandler.postDelayed(this, TICK_MS);
        }

        void stop() {
            stopped = true;
            mainHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            left -= TICK_MS;
            if (left > 0) {
                overlay.setStatus(left / 1000 + " s");
                mainHandler.postDelayed(this, TICK_MS);
            } else {
                stopped = true;
                overlay.setStatus("Reward earned");
                listener.onAdComplete();
            }
        }
    }
}
