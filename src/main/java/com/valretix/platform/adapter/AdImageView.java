/*
 * A frame layout that shows a stretched full-size ImageView, optionally with one custom view on
 * top, and fills it from a URL through BitmapLoadTask. The attached flag follows window attach,
 * detach and temporary detach. A bitmap that arrives while detached is kept in loadedBitmap and is
 * set on the next attach or window focus change. Each loadImage call cancels the previous load,
 * and a full detach cancels any pending one.
 */
package com.valretix.platform.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valretix.common.task.BitmapLoadTask;

class AdImageView extends FrameLayout {
    private ImageView imageView;
    private View customView;
    private Bitmap loadedBitmap;
    /**
     * Written by the lifecycle callbacks and read in onBitmapLoaded to decide whether the result
     * is shown at once or left for onAttachedToWindow.
     */
    private volatile boolean attached = false;
    private BitmapLoadTask loadTask;

    public AdImageView(@NonNull Context context) {
        super(context);

        imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to the view's size without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getCustomView() {
        return customView;
    }

    public void setCustomView(View view) {
        // Only one custom view is held. The previous one is removed before the new one is stored.
        if (null != customView) {
            removeView(customView);
        }
        customView = view;
        // The new view is added only if it has no parent, so a view still owned elsewhere is
        // remembered but not shown. Being added after the ImageView, it draws on top of it.
        if (customView != null && customView.getParent() == null) {
            addView(customView);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void loadImage(String url) {
        // A load still pending is for the earlier address, so it must not deliver after this one.
        if (null != loadTask) {
            loadTask.cancel(true);
        }
        // An empty or null URL clears both the stored bitmap and the displayed image.
        if (TextUtils.isEmpty(url)) {
            loadedBitmap = null;
            imageView.setImageBitmap(null);
        } else {
            loadTask = new BitmapLoadTask(url) {
                @Override
                public void onBitmapLoaded(Bitmap result) {
                    loadedBitmap = result;
                    // When not attached, the bitmap stays in loadedBitmap until the view is
                    // attached again.
                    if (attached) {
                        imageView.setImageBitmap(loadedBitmap);
                    }
                }
            };
            loadTask.execute();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        //在AdImageView被添加到View树时，检测图片是否加载完毕，如果完毕则立刻显示
        if (null != imageView && null != loadedBitmap) {
            imageView.setImageBitmap(loadedBitmap);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Only the pending load is cancelled. A bitmap that has already arrived stays in
        // loadedBitmap for the next attach.
        if (null != loadTask && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // Unlike a full detach, a temporary detach and its end only toggle the flag and leave any
        // pending load running.
        attached = true;
        Log.v("ValretixAds", "即将从屏幕后进入视野");
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        attached = false;
        Log.v("ValretixAds", "从屏幕已移除了");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.v("ValretixAds", "window focus changed to " + hasWindowFocus);
        // Focus changes set the stored bitmap again, so it is shown even if it arrived while the
        // flag was false.
        if (null != imageView && null != loadedBitmap) {
            imageView.setImageBitmap(loadedBitmap);
        }
    }
}
