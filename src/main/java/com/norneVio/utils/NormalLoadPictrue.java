/*
 * Fetches an image over HTTP on a shared worker pool, decodes it to a Bitmap and posts the outcome
 * to the main looper, so the listener is called on the main thread. getPicture hands the URL to
 * download on a worker, and deliver turns a null bitmap into onFail and a non-null one into
 * onLoaded. Each instance has its own main-thread Handler, but all instances share one executor.
 */
package com.norneVio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.common.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a picture off the main thread and hands the bitmap, or the failure, to the listener
 * on the main thread. A null, empty or failing URL ends in onFail.
 */
public class NormalLoadPictrue {

    private static final String TAG = "NormalLoadPictrue";
    /**
     * Used for both the connect and the read phase, so a stalled server ends the download after
     * about 10 s in either.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent requests from any
     * instance run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Result of one download, called on the main thread.
     */
    public interface PicLoadListener {
        void onLoaded(Bitmap bitmap);

        void onFail();
    }

    public NormalLoadPictrue() {
    }

    public void getPicture(final String url, final PicLoadListener listener) {
        // An empty URL skips the network, but deliver still posts, so onFail arrives later on the
        // main thread, not inside this call.
        if (TextUtils.isEmpty(url)) {
            deliver(null, listener);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                deliver(download(url), listener);
            }
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoInput(true);
            // Any status but 200, a redirect included, yields null and so ends in onFail.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "Picture " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which the listener also
                // sees as onFail.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Picture " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliver(final Bitmap bitmap, final PicLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted runnable, so a null listener just drops the result
                // after the download has run.
                if (listener == null) {
                    return;
                }
                if (bitmap != null) {
                    listener.onLoaded(bitmap);
                } else {
                    listener.onFail();
                }
            }
        });
    }
}
