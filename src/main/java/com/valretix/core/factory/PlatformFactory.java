package com.valretix.core.factory;

import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.platform.sdk.SigmobManager;
import com.valretix.platform.splash.BaseSplashPlatform;
import com.valretix.platform.splash.SigmobSplashPlatform;

/**
 * Registry of the splash platforms: creates a splash platform by the platform name of the server
 * config, if its SDK is on the class path.
 */
public final class PlatformFactory {

    private PlatformFactory() {
    }

    private static final class Holder {
        private static final PlatformFactory INSTANCE = new PlatformFactory();
    }

    public static PlatformFactory getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the splash platforms that can be created
     */
    public String getPlatformNames() {
        return SigmobManager.areClassesAvailable() ? SigmobSplashPlatform.NAME : "";
    }

    /**
     * @return a new platform for the config's platform name, or null if there is none
     */
    public BaseSplashPlatform create(AggregationConfigParser.BlockConfig config) {
        if (config != null && SigmobSplashPlatform.NAME.equals(config.thirdPartyName)
                && SigmobManager.areClassesAvailable()) {
            return new SigmobSplashPlatform();
        }
        return null;
    }
}
