package com.valretix.core.platform;

import com.valretix.platform.sdk.OnewaySdkManager;
import com.valretix.platform.video.BaseVideoPlatform;
import com.valretix.platform.video.OnewayVideoPlatform;

/**
 * Registry of the rewarded video platforms: creates a video platform by the platform name of the
 * server config, if its SDK is on the class path.
 */
public final class VideoCacheKey {

    private VideoCacheKey() {
    }

    private static final class Holder {
        private static final VideoCacheKey INSTANCE = new VideoCacheKey();
    }

    public static VideoCacheKey getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the comma-separated names of the video platforms that can be created
     */
    public String getPlatformNames() {
        return OnewaySdkManager.areClassesAvailable() ? OnewayVideoPlatform.NAME : "";
    }

    /**
     * @return a new platform for the platform name, or null for an unknown name
     */
    public BaseVideoPlatform createPlatform(String name, String slotId, String placementId, String alias,
                                            int sortNum) {
        if (OnewayVideoPlatform.NAME.equals(name) && OnewaySdkManager.areClassesAvailable()) {
            return new OnewayVideoPlatform();
        }
        return null;
    }
}
