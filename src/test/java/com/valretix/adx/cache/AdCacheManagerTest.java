/*
 * Drives AdCacheManager.startDownload with ads built from JSON whose creative URLs point at the
 * local server. Recorder keeps each ad's callbacks, and reported() scans the server log for an
 * ad's "03" or "04" event. Downloads run in the background, so every test waits on recorder states
 * and server events before it looks at the cache folders. Each test covers one case: the three ad
 * types caching, a partial .tmp file being resumed, two native ads sharing creatives, and failed
 * downloads leaving no file while a queued one still completes.
 */
package com.valretix.adx.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meizu.ads.api.AdSdk;
import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.http.DownloadCallback;
import com.valretix.adutil.parser.AdData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;
import support.Host;

/**
 * DSP creatives downloaded into the app's cache folders by AdCacheManager, resumable, with
 * the "03"/"04" download events reported to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {

    private AdServer server;
    private Application app;
    /**
     * A nanoTime suffix for file names and ad ids, so files and events left by other runs cannot
     * satisfy a check.
     */
    private String run;

    @Before
    public void setUp() {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
        AdSdk.init(app, "cache_app", null);
        run = Long.toString(System.nanoTime());
    }

    @Test
    public void videoImageAndNativeAdsAreCachedAndReported() throws Exception {
        // The video ad has a clip and a page. The interstitial and native ads each have one image
        // plus an icon.
        AdData.AdInfo video = ad(1, "v" + run, extra("clip" + run + ".mp4", "page" + run + ".zip", null), null);
        AdData.AdInfo inter = ad(2, "i" + run, extra(null, null, "pic" + run + ".png"), "icon" + run + ".png");
        AdData.AdInfo nat = ad(5, "n" + run, extra(null, null, "img" + run + ".png"), "nicon" + run + ".png");
        final Recorder v = new Recorder();
        final Recorder i = new Recorder();
        final Recorder n = new Recorder();

        AdCacheManager manager = AdCacheManager.getInstance();
        manager.startDownload(app, video, v);
        manager.startDownload(app, inter, i);
        manager.startDownload(app, nat, n);
        // The native ad is only waited on for completion. Its "03" event is checked after the
        // wait, and its "04" event is never checked.
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return v.has("completed") && i.has("completed") && n.has("completed")
                        && reported("v" + run, "04") && reported("i" + run, "04");
            }
        }));

        String root = app.getCacheDir().getAbsolutePath();
        // The cache paths must lie under the app's cache folder.
        assertTrue(ValretixAdsConfig.VIDEO_CACHE_PATH.startsWith(root));
        assertTrue(new File(ValretixAdsConfig.VIDEO_CACHE_PATH + "clip" + run + ".mp4").isFile());
        assertTrue(new File(ValretixAdsConfig.HTML_CACHE_PATH + "page" + run + ".zip").isFile());
        // The cached interstitial image must match, byte for byte, what the server sends for the
        // same URL.
        assertArrayEquals(fetch("pic" + run + ".png"),
                Files.readAllBytes(new File(ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH + "pic" + run + ".png").toPath()));
        assertTrue(new File(ValretixAdsConfig.NATIVE_IMAGE_PATH + "nicon" + run + ".png").isFile());
        assertTrue(reported("v" + run, "03") && reported("i" + run, "03") && reported("n" + run, "03"));
        // The manager keeps the last video and interstitial ad it handled, and keeps native ads by
        // ad id.
        assertSame(video, manager.getCurrentVideoAd());
        assertSame(inter, manager.getCurrentInterstitialAd());
        assertSame(nat, manager.getNativeAds().get("n" + run));
        // The native download reports only completion, with no started or progress calls.
        assertEquals(Collections.singletonList("completed"), n.calls());
    }

    @Test
    public void partialTmpFileIsResumedWithRange() throws Exception {
        // One hundred '#' bytes stand for the part of the file already on disk.
        byte[] head = new byte[100];
        Arrays.fill(head, (byte) '#');
        File target = downloadOverPartialTmp("resume" + run + ".mp4", head);

        // The first 100 bytes are the ones already on disk; the rest came from byte 100 on.
        byte[] full = fetch("resume" + run + ".mp4");
        // The expected file is the 100 local bytes followed by the server's bytes from index 100
        // on. For a 1000-byte creative, bytes 0 to 99 are '#' and bytes 100 to 999 are the
        // server's.
        byte[] expected = Arrays.copyOf(head, full.length);
        System.arraycopy(full, 100, expected, 100, full.length - 100);
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        // The .tmp file is gone once the download completes.
        assertFalse(new File(target.getPath() + ".tmp").exists());

        // A server that ignores Range sends the whole file with 200; it replaces the bytes on disk.
        target = downloadOverPartialTmp("whole/again" + run + ".mp4", head);
        // Here the whole server file is expected, so the 100 '#' bytes must have been overwritten.
        assertArrayEquals(fetch("whole/again" + run + ".mp4"), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void nativeAdsSharingTheirCreativesAreBothAnswered() throws Exception {
        final Recorder first = new Recorder();
        final Recorder second = new Recorder();
        AdCacheManager manager = AdCacheManager.getInstance();
        // Both ads point at the same image and icon URLs, so they compete for the same target
        // files.
        manager.startDownload(app, ad(5, "s1" + run, extra(null, null, "shared" + run + ".png"), "sicon" + run + ".png"), first);
        manager.startDownload(app, ad(5, "s2" + run, extra(null, null, "shared" + run + ".png"), "sicon" + run + ".png"), second);
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return first.has("completed") && second.has("completed");
            }
        }));
        // The second caller gets exactly one completion, not none and not two.
        assertEquals(Collections.singletonList("completed"), second.calls());
    }

    @Test
    public void missingCreativeFailsAndLeavesNoFile() throws Exception {
        final Recorder r = new Recorder();
        final Recorder bare = new Recorder();
        final Recorder noPage = new Recorder();
        final Recorder next = new Recorder();
        // The image URL points at a creative the server does not have.
        AdCacheManager.getInstance().startDownload(app, ad(2, "m" + run, extra(null, null, "missing" + run + ".png"), "icon.png"), r);
        // A null extra leaves extraInfo out of the JSON, because JSONObject.put with a null value
        // removes the key. This ad has no creatives at all.
        AdCacheManager.getInstance().startDownload(app, ad(5, "b" + run, null, "icon.png"), bare);
        // The first video fails while the second is still queued; both callers hear their result.
        AdCacheManager.getInstance().startDownload(app, ad(1, "h" + run, extra("clip" + run + ".mp4", null, null), null), noPage);
        AdCacheManager.getInstance().startDownload(app, ad(1, "q" + run, extra("next" + run + ".mp4", "page.html", null), null), next);
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return r.has("failed") && bare.has("failed") && noPage.has("failed") && next.has("completed");
            }
        }));
        // A further pause, so that a late second callback to r would show up in the list checked
        // below.
        Host.run(300);

        // A failed download must leave no file at the target path.
        assertFalse(new File(ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH + "missing" + run + ".png").exists());
        assertEquals(Collections.singletonList("failed"), r.calls());
        // The download start is reported, but no completion event is.
        assertTrue(reported("m" + run, "03"));
        assertFalse(reported("m" + run, "04"));
    }

    /** Downloads the video creative name over a .tmp file holding head; returns the target file. */
    private File downloadOverPartialTmp(String name, byte[] head) throws Exception {
        // The cache paths are set up before anything reads VIDEO_CACHE_PATH, because the .tmp file
        // is written before startDownload is called.
        ValretixAdsConfig.initCachePaths(app);
        // Only the part after the last '/' names the file on disk. For example,
        // "whole/again123.mp4" is stored as again123.mp4.
        File target = new File(ValretixAdsConfig.VIDEO_CACHE_PATH + name.substring(name.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(target.getPath() + ".tmp");
        out.write(head);
        out.close();

        final Recorder r = new Recorder();
        // The ad id mixes the name's hash with the run suffix, so two calls in one test get
        // different ids.
        AdCacheManager.getInstance().startDownload(app, ad(1, "r" + name.hashCode() + run, extra(name, "page.html", null), null), r);
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return r.has("completed");
            }
        }));
        return target;
    }

    private boolean reported(String adId, String code) {
        for (JSONObject event : server.events()) {
            if (adId.equals(event.optString("adId")) && code.equals(event.optString("eventType"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every creative is served under BASE_URL + "creative/".
     */
    private String creative(String name) {
        return ValretixAdsConfig.BASE_URL + "creative/" + name;
    }

    /**
     * Only the arguments that are not null become keys, so a test can leave out the video, the
     * page or the image.
     */
    private JSONObject extra(String video, String html, String image) throws Exception {
        JSONObject extra = new JSONObject();
        if (video != null) {
            extra.put("videoUrl", creative(video));
        }
        if (html != null) {
            extra.put("htmlUrl", creative(html));
        }
        if (image != null) {
            extra.put("imageUrls", new JSONArray().put(creative(image)));
        }
        return extra;
    }

    private AdData.AdInfo ad(int adType, String adId, JSONObject extra, String icon) throws Exception {
        // With no icon given, iconUrl is the empty string.
        JSONObject json = new JSONObject()
                .put("adType", adType)
                .put("adId", adId)
                .put("dspId", "dsp1")
                .put("dspName", "test dsp")
                .put("extraInfo", extra)
                .put("basicInfo", new JSONObject().put("iconUrl", icon == null ? "" : creative(icon)));
        AdData.AdInfo info = new AdData.AdInfo();
        info.parse(json);
        return info;
    }

    /**
     * Reads the creative straight from the server, to compare against the cached file.
     */
    private byte[] fetch(String name) throws Exception {
        InputStream in = new URL(creative(name)).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Keeps the names of the callbacks the host received, in order. */
    private static class Recorder implements DownloadCallback {
        /**
         * A synchronised list, because callbacks can come from download threads while the test
         * polls.
         */
        private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onDownloadStarted() {
            calls.add("started");
        }

        public void onDownloadProcess(double percent, long total) {
            calls.add("process");
        }

        public void onDownloadCompleted() {
            calls.add("completed");
        }

        public void onDownloadFailed(String msg) {
            calls.add("failed");
        }

        boolean has(String call) {
            return calls.contains(call);
        }

        List<String> calls() {
            // Iterating a synchronised list needs its lock, so the copy is taken while holding it.
            synchronized (calls) {
                return new ArrayList<>(calls);
            }
        }
    }
}
