package com.valretix.common.utils;

import android.graphics.BitmapFactory;

/**
 * Image file helpers that decode bounds only, never the pixels.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * {width, height} of the image file at path; {-1, -1} when it cannot be decoded.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
