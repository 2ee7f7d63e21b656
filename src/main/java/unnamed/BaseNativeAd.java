/*
 * Base for self-rendered native ads, with static helpers that deliver click, error and show
 * callbacks on the main thread and unwrap a wrapping container view. Each post method wraps its
 * listener call in a Runnable and hands it to runOnMainThread, which runs it at once or posts it
 * to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.api.AdError;
import com.valretix.ads.a.NativeAdListener;
import com.valretix.ads.a.SelfRenderAd;
import com.valretix.common.utils.Logger;

/**
 * 广告基类，提供在主线程回调监听器的工具方法
 */
public abstract class BaseNativeAd implements SelfRenderAd {

    /**
     * Created when the class loads and bound to the main looper, so posted runnables run on the UI
     * thread whichever thread posts them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Post the callback onAdClick
     *
     * @param callback Callback
     */
    protected static void postAdClick(final NativeAdListener.InteractionListener callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The null check happens when the runnable runs, so a null listener turns the post
                // into a no-op.
                if (callback != null) {
                    callback.onAdClick();
                }
            }
        });
    }

    /**
     * Post the callback onAdError
     *
     * @param callback Callback
     * @param error    Error
     */
    protected static void postAdError(final NativeAdListener.InteractionListener callback, final AdError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdError(error);
                }
            }
        });
    }

    /**
     * Run the runnable on Main thread, if current thread is not Main thead,
     * it will call Handler#post(Runnable) to make it run on Main thread.
     *
     * @param runnable Runnable
     */
    static void runOnMainThread(Runnable runnable) {
        // On the main thread the callback runs before this method returns; from any other thread
        // it runs later, in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    static boolean isNativeAdContainer(View nativeAdContainer) {
        Class clazz = null;
        try {
            // The container class is looked up by name on each call; if it is not on the
            // classpath, the failure is logged and the method returns false.
            clazz = Class.forName(NATIVE_AD_CONTAINER_CLASS);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if ((clazz != null) && (nativeAdContainer != null)) {
            return clazz.equals(nativeAdContainer.getClass());
        }
        return false;
    }

    /**
     * 第一个子视图是NativeAdContainer时，用它的第一个子视图替换它
     */
    protected static boolean unwrapGdtContainer(ViewGroup layout) {
        try {
            View child = layout.getChildAt(0);
            if (isNativeAdContainer(child)) {
                Logger.debug("子视图是GDTADContainer, 需要移除...");
                // The inner view is detached from the container before it is added to layout,
                // because a View may have only one parent and addView would otherwise throw.
                View adView = ((ViewGroup) child).getChildAt(0);
                ((ViewGroup) (child)).removeAllViews();
                layout.removeAllViews();
                layout.addView(adView);
            }
            // Returns true whether or not anything was unwrapped; false means an exception was
            // caught, for example from a null layout.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Post the callback onAdShow
     *
     * @param callback Callback
     */
    protected static void postAdShow(final NativeAdListener.InteractionListener callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdShow();
                }
            }
        });
    }

    // 总是提供默认的构造函数
    protected BaseNativeAd() {
    }

    // 适配NativeAdContainer
    private static final String NATIVE_AD_CONTAINER_CLASS = "com.qq.e.ads.nativ.widget.NativeAdContainer";

}
