package com.valretix.core.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.meizu.ads.api.AdSdk;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.callback.NativeAdCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import adserver.AdServer;
import support.Host;

/**
 * Native 1.0: NativeAdStrategy.initialize → AdConfigManager (type 5) → NativeConfigManager →
 * NativeCacheKey "toutiao" → TTNativePlatform over the SDK stand-in → onAdLoaded →
 * getNativeAdBean → showAd / clickAd / closeAd, against the data file's native blocks.
 * The strategy is a process-wide singleton: each test takes it as earlier tests left it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdStrategyTest {

    private static final String BLOCK = "native_block";
    /** The data file's native block with a show limit of 1. */
    private static final String LIMIT_BLOCK = "native_limit_block";

    private final NativeAdStrategy strategy = NativeAdStrategy.getInstance();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private AdServer server;
    private Activity activity;
    private FrameLayout adView;

    @Before
    public void setUp() {
        server = Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "native_app", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = new FrameLayout(activity);
        activity.setContentView(adView);
    }

    /**
     * Lets the loads a test started finish: Robolectric drops the main looper's queue between
     * tests, which would leave a platform loading for good.
     */
    @After
    public void tearDown() {
        Host.runUntil(5000, new Host.Done() {
            public boolean done() {
                return hasAd(BLOCK) && hasAd(LIMIT_BLOCK);
            }
        });
    }

    /**
     * A bean for the loaded block, shown, clicked, closed; the next ad is announced and is
     * a new ad.
     */
    @Test
    public void loadShowClickClose() {
        initialize();
        assertTrue(waitFor(BLOCK + " ready"));
        assertEquals("{\"toutiao\":true}", strategy.getPlatformsJson(BLOCK));
        NativeAdBean bean = strategy.getNativeAdBean(BLOCK);
        assertEquals(BLOCK, bean.blockId);
        assertNotNull(bean.adId);
        final int loaded = count("loaded " + BLOCK);

        strategy.showAd(adView, bean);
        assertTrue(waitFor("displayed " + BLOCK));
        strategy.clickAd(adView, new HashMap<String, Float>(), bean);
        assertTrue(calls.contains("clicked " + BLOCK));
        strategy.closeAd(adView, bean);

        // A closed ad takes no more clicks; the next ad is announced and handed out.
        strategy.clickAd(adView, new HashMap<String, Float>(), bean);
        assertEquals(1, count("clicked " + BLOCK));
        assertTrue(Host.runUntil(8000, new Host.Done() {
            public boolean done() {
                return count("loaded " + BLOCK) > loaded;
            }
        }));
        assertTrue(waitFor(BLOCK + " ready"));
        NativeAdBean next = strategy.getNativeAdBean(BLOCK);
        assertNotEquals(bean.adId, next.adId);
    }

    /** A block shown as often as its limit gets no bean although an ad is loaded; 1704 is reported. */
    @Test
    public void showLimitReached() {
        initialize();
        assertTrue(waitFor(LIMIT_BLOCK + " ready"));
        NativeAdBean bean = strategy.getNativeAdBean(LIMIT_BLOCK);
        strategy.showAd(adView, bean);
        assertTrue(waitFor("displayed " + LIMIT_BLOCK));
        strategy.closeAd(adView, bean);
        assertTrue(waitFor(LIMIT_BLOCK + " ready"));
        assertNull(strategy.getNativeAdBean(LIMIT_BLOCK));
        assertTrue(Host.runUntil(5000, new Host.Done() {
            public boolean done() {
                return reported("1704", LIMIT_BLOCK);
            }
        }));
    }

    private void initialize() {
        strategy.initialize(activity, new NativeAdCallback() {
            public void onAdLoaded(String blockId) {
                calls.add("loaded " + blockId);
            }

            public void onAdLoadFailed(String blockId, int errCode, String errMsg) {
                calls.add("failed " + blockId + " " + errCode);
            }

            public void onAdClicked(String blockId) {
                calls.add("clicked " + blockId);
            }

            public void onAdDisplayed(String blockId) {
                calls.add("displayed " + blockId);
            }
        });
    }

    /** Whether the strategy holds a ready ad for the block (getPlatformsJson names a platform). */
    private boolean hasAd(String blockId) {
        return !"{}".equals(strategy.getPlatformsJson(blockId));
    }

    /** Waits for a callback ("loaded b", ...) or for "b ready": the block holds a ready ad. */
    private boolean waitFor(final String what) {
        return Host.runUntil(8000, new Host.Done() {
            public boolean done() {
                return what.endsWith(" ready") ? hasAd(what.substring(0, what.length() - 6))
                        : calls.contains(what);
            }
        });
    }

    private int count(String call) {
        return Collections.frequency(new ArrayList<>(calls), call);
    }

    private boolean reported(String eventType, String blockId) {
        for (JSONObject event : new ArrayList<>(server.events())) {
            if (eventType.equals(event.optString("eventType")) && blockId.equals(event.optString("blockId"))) {
                return true;
            }
        }
        return false;
    }
}
