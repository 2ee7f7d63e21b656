// Stand-in for the full-screen ad SDK's rewarded ad listener: load result, then shown, clicked, played to
// the end (reward earned) and closed.
package mobi.oneway.export.Ad;

public interface OWRewardedAdListener {

    void onAdReady();

    void onAdLoadFailed(int errorCode, String errorMessage);

    void onAdShow();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdClick();

    /**
     * The video played to its end; the reward is earned.
     */
    void onAdComplete();

    void onAdClose();
}
