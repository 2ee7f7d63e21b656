/*
 * Loads self-render native ads from the gdt SDK. loadAd checks the activity, builds a
 * UnifiedAdLoader on the application context with the inherited app and unit ids, and requests the
 * count taken from the request's options. Each returned ad is wrapped in a UnifiedNativeAdWrapper
 * bound to the inherited adListener, and the list goes to onLoadSuccess. An empty result or an SDK
 * error goes to onLoadFailure.
 */
package com.valretix.platform.nativead;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.UnifiedAdLoader;
import com.qq.e.comm.util.AdError;
import com.valretix.ads.a.SelfRenderAd;
import com.valretix.ads.api.AdRequest;
import com.valretix.ads.api.AdSlot;
import com.valretix.common.utils.Logger;
import com.valretix.core.config.PlatformConfig;
import com.valretix.core.timer.ClassChecker;

import java.util.ArrayList;
import java.util.List;

import unnamed.UnifiedNativeAdWrapper;

/**
 * Self-render platform "gdt": loads a unified native ad of the unified-ad SDK for the unit and
 * hands it out as a UnifiedNativeAdWrapper.
 */
public class GdtFixedNativePlatform extends AbstractFixedNativePlatform {

    /** The platform name in the server config. */
    public static final String NAME = "gdt";

    private static final String TAG = "ValretixAds_GdtFixedNativePlatform";

    /**
     * Both named classes must pass ClassChecker for isSDKIncluded to be true.
     */
    private static final String LOADER_CLASS = "com.qq.e.ads.nativ.UnifiedAdLoader";

    private static final String CONTAINER_CLASS = "com.qq.e.ads.nativ.widget.NativeAdContainer";

    public GdtFixedNativePlatform(PlatformConfig config) {
        super(config);
    }

    @Override
    public boolean isSDKIncluded() {
        return ClassChecker.isClassAvailable(LOADER_CLASS) && ClassChecker.isClassAvailable(CONTAINER_CLASS);
    }

    @Override
    public void loadAd(Activity activity, AdRequest request) {
        // Reported before the argument check, so a null activity appears as a started load that
        // fails with 4001.
        onLoadStart();
        if (activity == null) {
            onLoadFailure(4001, "Invalid arguments.");
            return;
        }
        UnifiedAdLoader loader = new UnifiedAdLoader(activity.getApplicationContext(), getAppId(), getUnitId(),
                new UnifiedAdLoader.LoadListener() {
                    @Override
                    public void onLoaded(List<NativeUnifiedADData> ads) {
                        // A null or empty result is reported as failure 1001 rather than an empty
                        // success.
                        if (ads == null || ads.isEmpty()) {
                            onLoadFailure(1001, "No AD ready.");
                            return;
                        }
                        List<SelfRenderAd> nativeAds = new ArrayList<SelfRenderAd>(ads.size());
                        for (NativeUnifiedADData ad : ads) {
                            nativeAds.add(new UnifiedNativeAdWrapper(adListener, ad));
                        }
                        onLoadSuccess(nativeAds);
                    }

                    @Override
                    public void onFailed(AdError error) {
                        Logger.error(TAG, "Load ads error, code=" + error.getErrorCode() + ", message=" + error.getErrorMsg());
                        onLoadFailure(error.getErrorCode(), error.getErrorMsg());
                    }
                });
        // The request's options must be an AdSlot, or the cast throws. A count of 0 or less
        // becomes 1, so at least one ad is always requested.
        loader.loadData(Math.max(1, ((AdSlot) request.getOptions()).getAdCount()));
    }
}
