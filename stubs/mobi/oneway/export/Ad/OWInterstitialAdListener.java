// Stand-in for the full-screen ad SDK's interstitial ad listener: load result, then shown, clicked, closed.
package mobi.oneway.export.Ad;

public interface OWInterstitialAdListener {

    void onAdReady();

    void onAdLoadFailed(int errorCode, String errorMessage);

    void onAdShow();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdClick();

    void onAdClose();
}
