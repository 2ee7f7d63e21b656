package com.valretix.adutil.http;

/**
 * Progress of one file download (HttpHelper.rangeDownload). The calls may come on a worker
 * thread.
 */
public interface DownloadCallback {

    void onDownloadStarted();

    /**
     * @param percent share of the file on disk so far, 0 to 100
     * @param total   size of the whole file in bytes, or -1 when the server did not say
     */
    void onDownloadProcess(double percent, long total);

    void onDownloadCompleted();

    void onDownloadFailed(String errorMsg);
}
