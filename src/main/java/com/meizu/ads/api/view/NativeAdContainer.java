package com.meizu.ads.api.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The root view of the app's native ad layouts, the container a native ad is bound to.
 */
public class NativeAdContainer extends com.valretix.ads.widget.NativeAdContainer {

    public NativeAdContainer(Context context) {
        super(context);
    }

    public NativeAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
