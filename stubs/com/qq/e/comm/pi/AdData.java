/*
 * Stand-in for the third-party ad SDK's AdData: the data an ad view is bound to.
 */
package com.qq.e.comm.pi;

public interface AdData {
    /**
     * @return the ad's pattern (1 two images, 2 video, 3 three images, 4 one image)
     */
    int getAdPatternType();
}
