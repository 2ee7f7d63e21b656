/*
 * Stand-in for the third-party ad SDK's NativeAdContainer: the frame a unified native ad is bound
 * to (its class name is looked up by the project).
 */
package com.qq.e.ads.nativ.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout {

    public NativeAdContainer(Context context) {
        super(context);
    }
}
