/*
 * Stand-in for the third-party ad SDK's TTImage: one image of an ad (its URL).
 */
package com.bytedance.sdk.openadsdk;

import android.text.TextUtils;

public class TTImage {
    private String imageUrl;

    public TTImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return whether the image has a URL
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(imageUrl);
    }
}
