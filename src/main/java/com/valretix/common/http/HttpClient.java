package com.valretix.common.http;

import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.callback.ResponseCallback;
import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.request.Request;
import com.valretix.common.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thin asynchronous HTTP client over HttpURLConnection. Every call runs on one shared pool of
 * daemon worker threads, and its callback is invoked on that worker thread.
 */
public class HttpClient {

    private static final String TAG = "ValretixAds_HttpClient";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ValretixAds-http-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public Call newCall(Request request) {
        return new Call(request);
    }

    /**
     * A plain GET of url.
     */
    public Call get(String url) {
        return newCall(new Request.Builder().url(url).build());
    }

    /**
     * One request, ready to be sent.
     */
    public static class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        /**
         * Sends the request on a worker thread and returns at once. Every HTTP status goes to
         * onResponse; onFailure gets transport and URL errors only. The response is closed once
         * the callback returns.
         */
        public void enqueue(final ResponseCallback callback) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Response response;
                    try {
                        response = new Connection(request).execute();
                    } catch (Exception e) {
                        if (callback != null) {
                            try {
                                callback.onFailure(e);
                            } catch (Throwable t) {
                                Logger.error(TAG, "onFailure threw: " + Logger.getStackTraceString(t));
                            }
                        }
                        return;
                    }
                    try {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    } catch (Throwable t) {
                        Logger.error(TAG, "onResponse threw: " + Logger.getStackTraceString(t));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
