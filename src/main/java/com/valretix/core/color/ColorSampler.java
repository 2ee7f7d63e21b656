/*
 * Computes the average red, green, blue and alpha of a bitmap and hands the four values to a
 * callback. run() times computeAverages(), which fills the averages array from every qualifying
 * pixel, then passes the array's entries to Callback.onSuccess; any exception is sent to onFailure
 * instead. The bitmap is recycled in the finally block whether sampling worked or not, so callers
 * must not use it after run() returns.
 */
package com.valretix.core.color;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valretix.common.utils.Logger;

public class ColorSampler implements Runnable {

    private Bitmap bitmap;
    private Callback callback;
    private int[] averages = new int[4]; // [R, G, B, A]

    public ColorSampler(Bitmap bitmap, Callback callback) {
        this.bitmap = bitmap;
        this.callback = callback;
    }

    /**
     * RGB计算分离
     * 颜色在int（32位）上的存放方式是[A][R][G][B]
     */
    private void computeAverages() {
        int statistics = 0;
        long redSum = 0;
        long greenSum = 0;
        long blueSum = 0;
        long alphaSum = 0;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel; getPixels with stride equal to width copies the image row by row into
        // this array.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);
            int a = Color.alpha(pixel);

            // A pixel counts only when red, green and blue are all nonzero, while its alpha may be
            // anything; for example, opaque pure blue (A=255, R=0, G=0, B=255) is skipped.
            if (r != 0 && g != 0 && b != 0) { // 忽略任一颜色通道为0的像素
                statistics++;
                redSum += r;
                greenSum += g;
                blueSum += b;
                alphaSum += a;
            }
        }

        // If no pixel qualified, statistics is 0 and the long division throws ArithmeticException,
        // which run() reports through onFailure. Division truncates: red sums of 301 over 2 pixels
        // give 150.
        averages[0] = (int) (redSum / statistics);
        averages[1] = (int) (greenSum / statistics);
        averages[2] = (int) (blueSum / statistics);
        averages[3] = (int) (alphaSum / statistics);

    }

    @Override
    public void run() {
        // A null bitmap makes run() do nothing, and no callback is invoked.
        if (null != bitmap) {
            try {
                long t = System.currentTimeMillis();
                computeAverages();
                Logger.verbose("ValretixAds", "[RGBA] time -> " + (System.currentTimeMillis() - t));
                if (null != callback) {
                    callback.onSuccess(averages[0], averages[1], averages[2], averages[3]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (null != callback) {
                    callback.onFailure(e.getMessage());
                }
            } finally {
                bitmap.recycle();
            }
        }
    }

    public interface Callback {
        /**
         * 取色成功的回调
         */
        void onSuccess(int rAverage, int gAverage, int bAverage, int aAverage);

        /**
         * 取色失败的回调
         */
        void onFailure(String msg);
    }
}
