/*
 * Stand-in for the third-party ad SDK's NativeExpressADView: a template ad's own view. render()
 * fills it with a solid placeholder showing the title and a close control. Once rendered, it
 * reports its exposure when attached to a window, a click on the placeholder, and its close
 * (which also removes it from its parent).
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.pi.AdData;

/**
 * A destroyed view's render posts onRenderFail and builds nothing. Exposure is reported at most
 * once and only after render, whether the view was attached before or after rendering. Both paths
 * re-check attachment on a later main-thread turn. destroy drops the listener, so nothing is
 * reported after it.
 */
public class NativeExpressADView extends FrameLayout {
    private NativeUnifiedADData data;
    private ExpressAdLoader.Listener listener;
    private int heightDp;
    private boolean rendered;
    private boolean exposed;
    private boolean destroyed;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    NativeExpressADView(Context context, NativeUnifiedADData data, int widthDp, int heightDp,
                        ExpressAdLoader.Listener listener) {
        super(context);
        this.data = data;
        this.heightDp = heightDp;
        this.listener = listener;
        setLayoutParams(new ViewGroup.LayoutParams(toPixels(widthDp, ViewGroup.LayoutParams.MATCH_PARENT),
                toPixels(heightDp, ViewGroup.LayoutParams.WRAP_CONTENT)));
    }

    private int toPixels(int dp, int otherwise) {
        return dp > 0 ? Math.round(dp * getResources().getDisplayMetrics().density) : otherwise;
    }

    public AdData getBoundData() {
        return data;
    }

    public void render() {
        if (destroyed) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRenderFail(NativeExpressADView.this);
                    }
                }
            });
            return;
        }
        removeAllViews();
        TextView content = new TextView(getContext());
        content.setText(data.getTitle());
        content.setTextColor(Color.WHITE);
        content.setBackgroundColor(Color.rgb(0x99, 0x33, 0x66));
        content.setGravity(Gravity.CENTER);
        if (heightDp <= 0) {
            content.setMinHeight(toPixels(120, 0));
        }
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(NativeExpressADView.this);
                }
            }
        });
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView close = new TextView(getContext());
        close.setText("\u00d7");
        close.setTextColor(Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        addView(close, new LayoutParams(toPixels(24, 0), toPixels(24, 0), Gravity.TOP | Gravity.END));

        rendered = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRenderSuccess(NativeExpressADView.this);
                }
                if (isAttachedToWindow()) {
                    expose();
                }
            }
        });
    }

    private void close() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    private void expose() {
        if (exposed || !rendered || destroyed) {
            return;
        }
        exposed = true;
        if (listener != null) {
            listener.onExposure(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rendered) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAttachedToWindow()) {
                        expose();
                    }
                }
            });
        }
    }

    /**
     * Frees the view: it is emptied and reports nothing more.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
