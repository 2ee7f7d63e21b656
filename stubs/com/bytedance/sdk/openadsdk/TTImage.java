/*
 * Stand-in for the third-party ad SDK's TTImage: one image of an ad (size and URL).
 */
package com.bytedance.sdk.openadsdk;

import android.text.TextUtils;

public class TTImage {
    private int width;
    private int height;
    private String imageUrl;

    public TTImage(int width, int height, String imageUrl) {
        this.width = width;
        this.height = height;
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
