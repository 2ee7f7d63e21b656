/*
 * Checks whether the WindAds SDK classes are present and starts that SDK with an app id and key. A
 * single lazily created instance is used for startup.
 */
package com.valretix.platform.sdk;

import android.app.Application;

import com.valretix.core.timer.ClassChecker;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;

/**
 * WindAds SDK 封装类
 */
public class SigmobManager {

    /** Rewarded Video 广告类名 */
    private static final String SIGMOB_REWARDED_CLASS = "com.sigmob.windad.rewardedVideo.WindRewardedVideoAd";

    /** Splash 广告类名 */
    private static final String SIGMOB_SPLASH_CLASS = "com.sigmob.windad.Splash.WindSplashAdRequest";

    /**
     * Only a true result is cached; a false result is checked again on each call.
     */
    private static volatile boolean classesAvailable;

    private SigmobManager() {

    }

    /**
     * The holder class is loaded on the first getInstance call, and the JVM's class initialization
     * creates exactly one instance without explicit locking.
     */
    private static final class Holder {
        private static final SigmobManager INSTANCE = new SigmobManager();
    }

    public static SigmobManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Check if Sigmob SDK classes are available in classpath
     */
    public static boolean areClassesAvailable() {
        if (!classesAvailable) {
            synchronized (SigmobManager.class) {
                if (!classesAvailable) {
                    classesAvailable = ClassChecker.isClassAvailable(SIGMOB_REWARDED_CLASS)
                            && ClassChecker.isClassAvailable(SIGMOB_SPLASH_CLASS);
                }
            }
        }
        return classesAvailable;
    }

    public void initialize(Application application, String appId, String appKey) {
        // Any error from the SDK, including a missing class, is printed and swallowed, so callers
        // receive no result.
        try {
            WindAds windAds = WindAds.sharedAds();
            WindAdOptions windOption = new WindAdOptions(appId, appKey);
            windAds.startWithOptions(application, windOption);
        }catch ( Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
