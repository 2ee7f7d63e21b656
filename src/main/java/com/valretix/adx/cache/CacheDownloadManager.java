/*
 * Keeps one running download per url. downloadFile, under the instance lock, either reports
 * completion at once when the file already exists, marks the url in downloadingUrls and starts
 * HttpHelper.rangeDownload, or, when that url is already marked, parks the callback in
 * waitingCallbacks. When the download ends, the url is unmarked and its waiting list taken under
 * the same lock, then the first caller and every waiting one get the same result. Start and
 * progress events reach only the first caller.
 */
package com.valretix.adx.cache;

import android.text.TextUtils;

import com.valretix.adutil.http.DownloadCallback;
import com.valretix.adutil.http.HttpHelper;
import com.valretix.common.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheDownloadManager {
    private static final String LOG_TAG = "ValretixAds_CacheDownloadManager";
    /**
     * Urls with a download in progress; an entry lives from the start of rangeDownload until its
     * completion or failure.
     */
    private Set<String> downloadingUrls = new HashSet<>();
    // Callers that asked for a url while its download was running; told when it ends.
    private Map<String, List<DownloadCallback>> waitingCallbacks = new HashMap<>();

    private CacheDownloadManager() {
    }

    public static CacheDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CacheDownloadManager.class) {
                if (instance == null) instance = new CacheDownloadManager();
            }
        }
        return instance;
    }

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile CacheDownloadManager instance;

    public synchronized void downloadFile(final String url, String filePath, final DownloadCallback callback) {
        // An empty url fails at once and touches neither the set nor the map.
        if (TextUtils.isEmpty(url)) {
            if (callback != null)
                callback.onDownloadFailed("Failed to download file, url is empty.");
            return;
        }

        final File file = new File(filePath);
        // The file-exists check runs only for a url not already downloading; a second call while
        // one runs waits for it even if its filePath differs.
        if (!downloadingUrls.contains(url)) {
            Logger.debug(LOG_TAG, "url set contain url-->" + url);
            downloadingUrls.add(url);
            if (file.exists()) {
                Logger.debug(LOG_TAG, "file has been exist");
                //已经下载完成，移除列表
                downloadingUrls.remove(url);
                if (callback != null)
                    callback.onDownloadCompleted();
            } else {
                Logger.debug(LOG_TAG, "url set contain url start download-->" + url);

                HttpHelper.getInstance().rangeDownload(url, filePath, new DownloadCallback() {
                    @Override
                    public void onDownloadStarted() {
                        if (callback != null)
                            callback.onDownloadStarted();
                    }

                    @Override
                    public void onDownloadProcess(double progress, long totalSize) {
                        if (callback != null)
                            callback.onDownloadProcess(progress, totalSize);
                    }

                    @Override
                    public void onDownloadCompleted() {
                        // The url is unmarked and the waiting list taken in one locked step, so a
                        // call arriving afterwards starts a fresh download instead of joining a
                        // list nobody will read; the callbacks then run outside the lock.
                        List<DownloadCallback> waiting;
                        synchronized (CacheDownloadManager.this) {
                            if (downloadingUrls != null) {
                                downloadingUrls.remove(url);
                            }
                            waiting = waitingCallbacks.remove(url);
                        }
                        if (callback != null)
                            callback.onDownloadCompleted();
                        if (waiting != null)
                            for (DownloadCallback other : waiting)
                                other.onDownloadCompleted();
                    }

                    @Override
                    public void onDownloadFailed(String errorMsg) {
                        List<DownloadCallback> waiting;
                        synchronized (CacheDownloadManager.this) {
                            if (downloadingUrls != null) {
                                Logger.debug(LOG_TAG, "remove url-->" + url);
                                downloadingUrls.remove(url);
                            }
                            waiting = waitingCallbacks.remove(url);
                        }
                        // Waiting callers get the same error text as the first caller.
                        if (callback != null)
                            callback.onDownloadFailed(errorMsg);
                        if (waiting != null)
                            for (DownloadCallback other : waiting)
                                other.onDownloadFailed(errorMsg);
                    }
                });
            }
        } else {
            Logger.debug(LOG_TAG, "url set has url-->" + url);
            // A null callback is not recorded, so such a call only shares the running download.
            if (callback != null) {
                if (!waitingCallbacks.containsKey(url))
                    waitingCallbacks.put(url, new ArrayList<DownloadCallback>());
                waitingCallbacks.get(url).add(callback);
            }
        }
    }
}
