// Stand-in for the splash ad SDK's WindSplashAdRequest: the placement a splash ad is loaded for.
package com.sigmob.windad.Splash;

public class WindSplashAdRequest {

    private final String placementId;

    public WindSplashAdRequest(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
