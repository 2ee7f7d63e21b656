/*
 * Runs ColorSampler directly on the test thread with callbacks that record the RGBA result, the
 * failure message and how many failures there were. It checks per-channel averaging, that pixels
 * with a zero channel are skipped, that sampling fails when every pixel is skipped, and that the
 * sampler recycles the bitmap it was given.
 */
package com.valretix.core.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ColorSampler averages the colour of a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSamplerTest {

    @Test
    public void twoColourBitmapAveragesToTheMiddle() {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            bitmap.setPixel(x, 0, Color.argb(255, 200, 100, 50));
            bitmap.setPixel(x, 1, Color.argb(255, 100, 50, 10));
        }
        Result result = sample(bitmap);

        // Each channel is averaged over equal halves: red (200+100)/2 = 150, green (50+100)/2 =
        // 75, blue (50+10)/2 = 30, alpha 255.
        assertArrayEquals(new int[]{150, 75, 30, 255}, result.rgba);
        assertNull(result.failure);
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void pixelsWithAZeroChannelAreLeftOut() {
        // Black and pure red do not count; with nothing else the sampling fails.
        Bitmap mixed = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // Black has zero in every colour channel and pure red has zero green and blue, so only the
        // third pixel counts.
        mixed.setPixel(0, 0, Color.BLACK);
        mixed.setPixel(1, 0, Color.RED);
        mixed.setPixel(2, 0, Color.argb(255, 90, 60, 30));
        assertArrayEquals(new int[]{90, 60, 30, 255}, sample(mixed).rgba);

        Bitmap black = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Result result = sample(black);
        assertNull(result.rgba);
        // An all-black bitmap calls onFailure exactly once and never calls onSuccess.
        assertEquals(1, result.failures);
        assertTrue(black.isRecycled());
    }

    private static Result sample(Bitmap bitmap) {
        final Result result = new Result();
        // run() is called directly, so both callbacks have finished by the time sample returns.
        new ColorSampler(bitmap, new ColorSampler.Callback() {
            public void onSuccess(int r, int g, int b, int a) {
                result.rgba = new int[]{r, g, b, a};
            }

            public void onFailure(String msg) {
                result.failure = String.valueOf(msg);
                result.failures++;
            }
        }).run();
        return result;
    }

    private static class Result {
        int[] rgba;
        String failure;
        int failures;
    }
}
