package com.valretix.adx;

import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;

import java.io.File;

/**
 * Tells whether a creative image is already in the cache folders.
 */
public class CacheFileChecker {

    private CacheFileChecker() {
    }

    /**
     * True when a file of this name is in the interstitial or the native image folder.
     */
    public static boolean isImageCached(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return isFile(ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH, name)
                || isFile(ValretixAdsConfig.NATIVE_IMAGE_PATH, name);
    }

    private static boolean isFile(String folder, String name) {
        return folder != null && new File(folder, name).isFile();
    }
}
