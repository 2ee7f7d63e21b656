/*
 * Downloads and caches the files an ad needs before it is shown: a video plus an html page for ad
 * type 1, a main image with its icon and border for type 2, and several images plus an icon for
 * type 5. startDownload stores the caller's callback in a map keyed by the ad and queues the ad by
 * type; a main-looper handler pops one ad per message, records it and starts that type's download.
 * Each start method hands CacheDownloadManager a wrapper callback that rechecks the cache files
 * when a file finishes and tells the caller at most once, by removing its callback from the map.
 */
package com.valretix.adx.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.http.AdEventReporter;
import com.valretix.adutil.http.DownloadCallback;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.CacheFileChecker;
import com.valretix.common.utils.BitmapUtils;
import com.valretix.common.utils.ChannelUtils;
import com.valretix.common.utils.Logger;
import com.valretix.common.utils.ScreenUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdCacheManager {

    private static final String EMPTY = "";
    public static final String ZIP_TYPE = "zip";
    public static final String ZIP_SUFFIX = ".zip";
    private static AdCacheManager instance;

    /**
     * Application context saved by startDownload; the interstitial path reads it to check screen
     * orientation, so it is null until the first startDownload.
     */
    private Context context;

    /**
     * The ad most recently popped from the video queue; a later pop overwrites it even if this
     * ad's download has not finished.
     */
    private AdData.AdInfo currentVideoAd;
    private AdData.AdInfo currentInterstitialAd;

    /**
     * Handler message codes; they differ from ad types, since native ad type 5 is sent as message
     * 3.
     */
    private final int VIDEO_TYPE = 1;
    private final int INTERSTITIAL_TYPE = 2;
    private final int NATIVE_TYPE = 3;
    /**
     * Native ads popped from their queue, keyed by ad id; a later ad with the same id replaces the
     * earlier entry.
     */
    private HashMap<String, AdData.AdInfo> nativeAds = new HashMap<>();
    private LinkedList<AdData.AdInfo> videoQueue = new LinkedList<>();
    private LinkedList<AdData.AdInfo> interstitialQueue = new LinkedList<>();
    private LinkedList<AdData.AdInfo> nativeQueue = new LinkedList<>();

    /**
     * Caller callbacks keyed by ad, in a synchronized map since entries are added in startDownload
     * and removed from download callbacks; once an entry is removed, later signals for that ad
     * reach no caller.
     */
    private Map<AdData.AdInfo, DownloadCallback> callbacks = Collections.synchronizedMap(new HashMap<AdData.AdInfo, DownloadCallback>());

    private AdCacheManager() {
    }

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static AdCacheManager getInstance() {
        if(instance == null) {
            synchronized (AdCacheManager.class) {
                if(instance == null) {
                    instance = new AdCacheManager();
                }
            }
        }

        return instance;
    }

    // Queues the ad by type and posts a message that starts the next download on the main thread.
    private void enqueueAd(AdData.AdInfo info) {
        // Ad types 1, 2 and 5 go to the video, interstitial and native queues; any other type is
        // neither queued nor downloaded.
        int adType = info.getAdType();
        switch (adType) {
            case 1:
                videoQueue.add(info);
                handler.obtainMessage(VIDEO_TYPE).sendToTarget();
                break;
            case 2:
                interstitialQueue.add(info);
                handler.obtainMessage(INTERSTITIAL_TYPE).sendToTarget();
                break;
            case 5:
                nativeQueue.add(info);
                handler.obtainMessage(NATIVE_TYPE).sendToTarget();
                break;
        }
    }

    /**
     * Bound to the main looper, so queue pops and download starts run on the main thread in
     * message order.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Each enqueue posts one message and each message takes at most one ad off the head of
            // its queue; a pop does not wait for the previous ad's download to finish.
            switch (msg.what) {
                case VIDEO_TYPE:
                    Logger.info(EMPTY, "DOWNLOAD_VIDEO_NEXT: " + videoQueue.size());
                    if(videoQueue.size() > 0) {
                        currentVideoAd = videoQueue.getFirst();
                        videoQueue.removeFirst();
                        startVideoDownload(currentVideoAd);
                    }
                    break;
                case INTERSTITIAL_TYPE:
                    Logger.info(EMPTY, "DOWNLOAD_INTERSTITIAL_NEXT: " + interstitialQueue.size());
                    if(interstitialQueue.size() > 0) {
                        currentInterstitialAd = interstitialQueue.getFirst();
                        interstitialQueue.removeFirst();
                        startInterstitialDownload(currentInterstitialAd);
                    }
                    break;
                case NATIVE_TYPE:
                    Logger.info(EMPTY, "DOWNLOAD_NATIVE_NEXT: " + nativeQueue.size());
                    if(nativeQueue.size() > 0) {
                        AdData.AdInfo adInfo = nativeQueue.getFirst();
                        // Native ads are recorded by id before their download starts, so
                        // getNativeAds lists them while they are still downloading.
                        nativeAds.put(adInfo.getAdId(), adInfo);
                        nativeQueue.removeFirst();
                        startNativeDownload(adInfo);
                    }
                    break;
            }
        }
    };

    private void startVideoDownload(final AdData.AdInfo info) {
        // The wrapper below may be called once per file (video and zipped page), so it decides
        // completion by looking at the cache rather than by counting calls.
        downloadVideoResource(info, new DownloadCallback() {

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double progress, long totalSize) {
                Logger.debug(EMPTY, "Download video resource : " + progress);
            }

            @Override
            public void onDownloadCompleted() {
                // The urls are read again from the ad; with either one empty this completion is
                // ignored.
                String videoUrlStr = info.getExtraInfo().getVideoUrl();
                String htmlUrlStr = info.getExtraInfo().getHtmlUrl();

                if(TextUtils.isEmpty(videoUrlStr) || TextUtils.isEmpty(htmlUrlStr)) {
                    return;
                }
                String videoName;
                try {
                    // Takes the text after the last slash, e.g. a/b/clip.mp4 gives clip.mp4; a url
                    // with no slash is used whole because lastIndexOf returns -1 and -1 + 1 is 0.
                    videoName = videoUrlStr.substring(videoUrlStr.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Read with get here; the branches below call it only after remove confirms the
                // entry was still present, so a repeated completion does nothing.
                DownloadCallback callback = callbacks.get(info);
                if (isVideoCached(videoName)) {
                    if(!TextUtils.isEmpty(htmlUrlStr)) {
                        // A zipped page is cached separately, so both files must be present: if
                        // the video finishes while the zip is not yet in the cache, nothing
                        // happens here, and a later completion that finds both tells the caller.
                        if (htmlUrlStr.endsWith(ZIP_SUFFIX)) {
                            try {
                                String htmlName;
                                htmlName = htmlUrlStr.substring(htmlUrlStr.lastIndexOf("/") + 1);
                                if (isVideoCached(videoName) && isHtmlCached(htmlName)) {
                                    AdEventReporter.reportEvent(info, "04");
                                    if (callbacks.remove(info) != null) {
                                        callback.onDownloadCompleted();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            // A non-zip page needs no file, so the cached video alone completes
                            // the ad.
                            if (isVideoCached(videoName)) {
                                AdEventReporter.reportEvent(info, "04");
                                if (callbacks.remove(info) != null) {
                                    callback.onDownloadCompleted();
                                }
                            }
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onDownloadFailed("AdInfo HtmlUrl is empty");
                        }
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errorMsg) {
                // A video failure is passed to the caller with the fixed text "onDownloadFailed"
                // instead of errorMsg, and removing the callback makes the other file's later
                // result reach no caller.
                if(videoQueue.size() < 1) {
                    DownloadCallback callback = callbacks.remove(info);
                    if (callback != null) {
                        callback.onDownloadFailed("onDownloadFailed");
                    }
                }
                else {
                    DownloadCallback callback = callbacks.remove(info);
                    if (callback != null) {
                        callback.onDownloadFailed("onDownloadFailed");
                    }
                    Message msg = new Message();
                    msg.what = VIDEO_TYPE;
                    handler.handleMessage(msg);
                }
            }
        });
    }

    private void startInterstitialDownload(final AdData.AdInfo info) {
        // Only the main image download gets this wrapper; the icon and border started inside
        // downloadInterstitialImage use no callback.
        downloadInterstitialImage(info, new DownloadCallback() {

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double progress, long totalSize) {

            }

            @Override
            public void onDownloadCompleted() {
                // Only the first image url counts; downloadInterstitialImage has already refused
                // an ad whose list is null or empty.
                List<String> imgList = info.getExtraInfo().getImageUrls();
                String imageUrl = imgList.get(0);
                String imageName;

                try {
                    imageName = ChannelUtils.getFileName(imageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    return;
                }

                // Completion is confirmed through CacheFileChecker by file name before the caller
                // is told.
                if (CacheFileChecker.isImageCached(imageName)) {
                    AdEventReporter.reportEvent(info, "04");
                    DownloadCallback callback = callbacks.remove(info);
                    if (callback != null) {
                        callback.onDownloadCompleted();
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errorMsg) {
                // Failure is passed on with a fixed text, and removing the callback makes any
                // later signal for this ad reach no caller.
                if(interstitialQueue.size() < 1) {
                    DownloadCallback callback = callbacks.remove(info);
                    if (callback != null) {
                        callback.onDownloadFailed("onDownloadFailed");
                    }
                }
                else {
                    DownloadCallback callback = callbacks.remove(info);
                    if (callback != null) {
                        callback.onDownloadFailed("onDownloadFailed");
                    }
                    Message msg = new Message();
                    msg.what = INTERSTITIAL_TYPE;
                    handler.handleMessage(msg);
                }
            }
        });
    }

    private void startNativeDownload(final AdData.AdInfo info) {
        downloadNativeImages(info, new DownloadCallback() {

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double progress, long totalSize) {

            }

            @Override
            public void onDownloadCompleted() {

                // Called once per finished file (icon and each image), so it recounts from disk
                // each time; e.g. with three images and an icon, only the call that finds all
                // three images and the icon under NATIVE_IMAGE_PATH tells the caller, and later
                // calls find the callback gone.
                List<String> imgList = info.getExtraInfo().getImageUrls();

                int count = 0;
                int imgSize = imgList.size();
                String iconName = null;

                for (String img : imgList) {
                    String s = ChannelUtils.getFileName(img);
                    String imgPath = ValretixAdsConfig.NATIVE_IMAGE_PATH + s;
                    if (fileExists(imgPath)) {
                        count++;
                        // count equals imgSize only when every image file is present, so the icon
                        // is checked at most once per call and only after all images exist.
                        if (count == imgSize) {
                            iconName = ChannelUtils.getFileName(info.getBasicInfo().getIconUrl());
                            String iconPath = ValretixAdsConfig.NATIVE_IMAGE_PATH + iconName;
                            if (fileExists(iconPath)) {
                                DownloadCallback callback = callbacks.remove(info);
                                if (callback != null) {
                                    callback.onDownloadCompleted();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errorMsg) {
                // Unlike the other types, the file's own error text is passed on; one failed image
                // ends the caller's wait even if the rest still complete.
                DownloadCallback callback = callbacks.remove(info);
                if (callback != null) {
                    callback.onDownloadFailed(errorMsg);
                }
            }
        });
    }

    /**
     * An empty or null path counts as missing without building a File.
     */
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else {
            File file = new File(filePath);
            return file.exists();
        }
    }

    /**
     * Synchronized so concurrent callers add to the map and queues one at a time. A null context
     * or ad fails the callback at once and queues nothing.
     */
    public synchronized void startDownload(Context context, AdData.AdInfo info, DownloadCallback callback) {
        if(context == null || info == null) {
            if(callback != null) {
                callback.onDownloadFailed("Failed to start download ad resource, ads params is null.");
            }
            return;
        }
        Logger.info(EMPTY, "startDownload: DSP-Id : " + info.getDspId() + info.getDspName());
        // Keeps the application context rather than the caller's, then sets the cache paths from
        // it before any path is used.
        this.context = context.getApplicationContext();
        ValretixAdsConfig.initCachePaths(this.context);
        ensureCacheDirs();

        // Stored before queuing so the entry exists when the download callbacks look it up; an
        // earlier callback under an equal key is replaced.
        callbacks.put(info, callback);

        enqueueAd(info);
    }

    /**
     * Creates the video and html cache directories when missing; mkdirs also creates missing
     * parent folders.
     */
    public void ensureCacheDirs() {
        File cacheDir = new File(ValretixAdsConfig.VIDEO_CACHE_PATH);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        cacheDir = new File(ValretixAdsConfig.HTML_CACHE_PATH);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Starts the video download unless it is cached, then the zipped page unless cached; both
     * share one callback, so the wrapper can be called twice. If nothing needs downloading it
     * reports completion directly, and a non-zip page url is never downloaded here.
     */
    private void downloadVideoResource(AdData.AdInfo info, DownloadCallback callback) {
        // Missing extra info fails before any event is reported.
        if (info.getExtraInfo() == null) {
            if (callback != null) {
                callback.onDownloadFailed("The ads extra info is null.");
            }
            return;
        }

        String videoUrlStr = info.getExtraInfo().getVideoUrl();
        String htmlUrlStr = info.getExtraInfo().getHtmlUrl();
        if (TextUtils.isEmpty(videoUrlStr) || TextUtils.isEmpty(htmlUrlStr)) {
            if (callback != null) {
                callback.onDownloadFailed("AdInfo videoUrl or HtmlUrl is empty");
            }
            return;
        }

        // This event is reported before the cache checks, so it is sent even when everything is
        // already cached.
        AdEventReporter.reportEvent(info, "03");

        String savePath;
        String videoName;
        try {
            videoName = videoUrlStr.substring(videoUrlStr.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(EMPTY, "The video url can not be null.");
            if (callback != null) {
                callback.onDownloadFailed("The video url can not be null.");
            }
            return;
        }
        boolean isVideoCached = false;
        // Only a zipped html page has to be cached; otherwise the video alone completes the download.
        boolean isHtmlCached = true;
        // When the video is missing its download starts here; the page check below still runs, so
        // both may download at once.
        if (isVideoCached(videoName)) {
            isVideoCached = true;
        } else {
            savePath = ValretixAdsConfig.VIDEO_CACHE_PATH + videoName;
            CacheDownloadManager.getInstance().downloadFile(videoUrlStr, savePath, callback);
        }

        if (htmlUrlStr.endsWith(ZIP_SUFFIX)) {
            String htmlName;
            try {
                htmlName = htmlUrlStr.substring(htmlUrlStr.lastIndexOf("/") + 1);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(EMPTY, "htmlName must not be null");
                if (callback != null) {
                    callback.onDownloadFailed("htmlName must not be null");
                }
                return;
            }
            if (!isHtmlCached(htmlName)) {
                savePath = ValretixAdsConfig.HTML_CACHE_PATH + htmlName;
                CacheDownloadManager.getInstance().downloadFile(htmlUrlStr, savePath, callback);
                isHtmlCached = false;
            }
        }
        // Both flags are true only when neither file needed downloading; otherwise completion
        // comes later from CacheDownloadManager through the callback.
        if (isHtmlCached && isVideoCached) {
            if (callback != null) {
                callback.onDownloadCompleted();
            }
            return;
        }
    }

    /**
     * Existence under VIDEO_CACHE_PATH is the whole test; an empty name is never cached.
     */
    private boolean isVideoCached(String videoName) {
        if (TextUtils.isEmpty(videoName)) {
            return false;
        }
        File file = new File(ValretixAdsConfig.VIDEO_CACHE_PATH + videoName);
        return file.exists();
    }

    /**
     * Same test as isVideoCached, under HTML_CACHE_PATH.
     */
    private boolean isHtmlCached(String htmlName) {
        if (TextUtils.isEmpty(htmlName)) {
            return false;
        }
        File file = new File(ValretixAdsConfig.HTML_CACHE_PATH + htmlName);
        return file.exists();
    }


    /**
     * Checks the image list, starts the icon and border downloads without callbacks, then either
     * completes from a cached image whose shape fits the screen or downloads the first image.
     */
    private void downloadInterstitialImage(AdData.AdInfo adInfo, final DownloadCallback callback) {
        if (adInfo.getExtraInfo() == null || adInfo.getExtraInfo().getImageUrls() == null || adInfo.getExtraInfo().getImageUrls().isEmpty()) {
            Logger.warn(EMPTY, "Failed to download ad resource, ad image list is empty.");
            if (callback != null) {
                callback.onDownloadFailed("Failed to download ad resource, ad image list is empty.");
            }
            return;
        }
        List<String> imgList = adInfo.getExtraInfo().getImageUrls();
        String imageUrl = imgList.get(0);
        if (TextUtils.isEmpty(imageUrl)) {
            if (callback != null) {
                callback.onDownloadFailed("Failed to download ad resource, imageUrl is empty.");
            }
            return;
        }

        // Icon and border start before the main image, and their outcome never reaches the
        // callback.
        downloadAppIcon(adInfo);
        downloadBorderImage(adInfo);

        AdEventReporter.reportEvent(adInfo, "03");
        String imageName;
        try {
            imageName = ChannelUtils.getFileName(imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A cached image is reused only if widthAndHeight[0] / widthAndHeight[1] suits the
        // orientation: portrait needs at most 1.5 and landscape at least 1.5. E.g. sizes 1280 and
        // 720 give 1.78, which fits landscape only; 1080 and 720 give exactly 1.5, which fits
        // both.
        if (CacheFileChecker.isImageCached(imageName)) {
            String filepath = ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH + imageName;
            File file = new File(filepath);
            if (file.exists()) {
                int[] widthAndHeight = BitmapUtils.getImageSize(filepath);
                boolean scaleFits;
                double scale;
                if (ScreenUtils.isPortrait(context)) {
                    Logger.debug(EMPTY, "The screen direction is portrait.");
                    scale = (double) widthAndHeight[0] / widthAndHeight[1];
                    scaleFits = scale <= 1.5;
                } else {
                    Logger.debug(EMPTY, "The screen direction is landscape.");
                    scale = (double) widthAndHeight[0] / widthAndHeight[1];
                    scaleFits = scale >= 1.5;
                }

                Logger.debug(EMPTY, "Insert ad core image scale is " + scale);
                if (scaleFits) {
                    Logger.info(EMPTY, "Local cache of insert ad core image exists, finish download.");
                    if (null != callback) {
                        callback.onDownloadCompleted();
                    }
                    return;
                }
            }
            // Reached when the file is missing or its shape does not fit; the image then goes
            // through downloadImage below.
            Logger.warn(EMPTY, "interstitial image file is not exists");
        }

        downloadImage(imageUrl, imageName, adInfo.getAdType(), callback);
    }

    /**
     * Chooses the save folder by ad type, 2 for interstitial and 5 for native; any other type,
     * video included, fails with "AdType is unsupported."
     */
    private void downloadImage(String imgUrl, String imgName, int adType, DownloadCallback callback) {
        if (TextUtils.isEmpty(imgUrl)) {
            Logger.warn(EMPTY, "Failed to download ad image: image url is empty.");
            if (callback != null) {
                callback.onDownloadFailed("IMAGE_URL_ERROR");
            }
            return;
        }

        String savePath;
        switch (adType) {
            case 2:
                savePath = ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH + imgName;
                break;
            case 5:
                savePath = ValretixAdsConfig.NATIVE_IMAGE_PATH + imgName;
                break;
            default:
                if (callback != null) {
                    callback.onDownloadFailed("AdType is unsupported.");
                }
                return;
        }

        // CacheDownloadManager reports completion at once if a file already exists at savePath,
        // and joins a download already running for the same url.
        CacheDownloadManager.getInstance().downloadFile(imgUrl, savePath, callback);

    }

    /**
     * A null callback means the caller never learns the icon's result; an empty url or an already
     * cached icon starts nothing.
     */
    private void downloadAppIcon(AdData.AdInfo adInfo) {
        String iconUrl = adInfo.getBasicInfo().getIconUrl();
        if (TextUtils.isEmpty(iconUrl)) {
            Logger.warn(EMPTY, "");
            return;
        }
        String iconName;
        try {
            iconName = ChannelUtils.getFileName(iconUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (CacheFileChecker.isImageCached(iconName)) {
            return;
        }
        Logger.debug(EMPTY, "Start to download app icon, url: " + iconUrl);
        downloadImage(iconUrl, iconName, adInfo.getAdType(), null);
    }

    private void downloadBorderImage(AdData.AdInfo adInfo) {
        String borderUrl = adInfo.getExtraInfo().getBorderUrl();
        if (TextUtils.isEmpty(borderUrl)) {
            Logger.debug(EMPTY, "");
            return;
        }

        // Border values not starting with http are not treated as urls and are left alone.
        if (borderUrl.startsWith("http") || borderUrl.startsWith("https")) {
            String borderName;
            try {
                borderName = ChannelUtils.getFileName(borderUrl);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (CacheFileChecker.isImageCached(borderName)) {
                return;
            }
            Logger.debug(EMPTY, "border download url: " + borderUrl);
            downloadImage(borderUrl, borderName, adInfo.getAdType(), null);
        }
    }

    /**
     * Starts the icon and every image with their own small callbacks that forward each result to
     * the given callback, so that callback can fire once per file.
     */
    private void downloadNativeImages(AdData.AdInfo info, final DownloadCallback callback) {
        List<String> imgList = info.getExtraInfo() == null ? null : info.getExtraInfo().getImageUrls();
        if (imgList == null || imgList.size() < 1) {
            if (null != callback) {
                callback.onDownloadFailed("AdInfo imgUrl is empty");
            }
            return;
        }
        AdEventReporter.reportEventWithId(info, info.getAdId(), "03");

        String iconUrl = info.getBasicInfo().getIconUrl();
        // An empty icon url fails the callback, but the image downloads below still start.
        if (TextUtils.isEmpty(iconUrl)) {
            if (null != callback) {
                callback.onDownloadFailed("iconUrl is empty");
            }
        } else {
            downloadImage(iconUrl, ChannelUtils.getFileName(iconUrl), info.getAdType(), new DownloadCallback() {

                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double progress, long totalSize) {

                }

                @Override
                public void onDownloadCompleted() {
                    if (null != callback) {
                        callback.onDownloadCompleted();
                    }
                }

                @Override
                public void onDownloadFailed(String errorMsg) {
                    if (null != callback) {
                        callback.onDownloadFailed(errorMsg);
                    }
                }
            });
        }

        // Images whose name cannot be taken, or comes out empty, are skipped and start no
        // download.
        for (String img : imgList) {
            String s;
            try {
                s = ChannelUtils.getFileName(img);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            downloadImage(img, s, info.getAdType(), new DownloadCallback() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double progress, long totalSize) {

                }

                @Override
                public void onDownloadCompleted() {
                    if (null != callback) {
                        callback.onDownloadCompleted();
                    }
                }

                @Override
                public void onDownloadFailed(String errorMsg) {
                    if (null != callback) {
                        callback.onDownloadFailed(errorMsg);
                    }
                }
            });
        }
    }

    /**
     * The latest popped video ad, or null before the first pop.
     */
    public AdData.AdInfo getCurrentVideoAd() {

        if(currentVideoAd != null) {
            return currentVideoAd;
        }
        return null;
    }

    public AdData.AdInfo getCurrentInterstitialAd() {

        if(currentInterstitialAd != null) {
            return currentInterstitialAd;
        }
        return null;
    }

    /**
     * Returns the internal map itself, not a copy, so callers see later additions and their
     * changes affect this manager.
     */
    public Map<String, AdData.AdInfo> getNativeAds() {

        if(nativeAds != null) {
            return nativeAds;
        }
        return null;
    }

}
