/*
 * Drives the rewarded-video strategy end to end and records each listener callback as a string in
 * calls, such as "displayed video_block" or "dismissed video_block true", so that tests can assert
 * exact sequences. Each test registers a listener on the strategy and waits until a block is
 * ready. It then shows the ad through show(), which keeps showAd calls apart using the static
 * lastShow across all tests. It finds and clicks the overlay's ad body and close control by their
 * text or content description. tearDown waits for BLOCK to be loaded, so the next test starts from
 * a loaded platform.
 */
package com.valretix.core.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meizu.ads.api.AdSdk;
import com.valretix.AdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.listener.VideoAdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.Host;

/**
 * Rewarded video: VideoAdStrategy → VideoAdProcessor → ConfigManager → VideoCacheKey →
 * the "oneway" video platform over the SDK stand-in, whose video is a placeholder overlay that
 * plays for a few seconds and has a close control.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdStrategyTest {

    private static final String BLOCK = "video_block";
    /** Data-file block with a show limit of 1 that shares video_block's platform slot. */
    private static final String LIMIT_BLOCK = "video_limit_block";
    /** showAd drops calls within 2 s of the last one; the tests keep their shows apart. */
    private static long lastShow;

    /**
     * Synchronized because callbacks may arrive on other threads while the test polls; waitFor
     * matches whole entries, so the strings built in Recorder and in the legacy listener must
     * match the expected text exactly.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every test instance takes the strategy from getInstance; any loaded ads and show counts it
     * keeps carry over from one test to the next.
     */
    private final VideoAdStrategy strategy = VideoAdStrategy.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        // Starts the local server on the first call only, and points BASE_URL at it on every call,
        // so config requests go to it.
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "video_app", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Robolectric drops the main looper's pending messages after each test, which would strand a
     * reload still under way; each test leaves the platform loaded again.
     */
    @After
    public void tearDown() {
        waitReady(BLOCK);
    }

    @Test
    public void videoWatchedToTheEndIsRewardedAndThePlatformReloads() {
        // The "loaded" entry carries no block id because onAdLoaded receives none.
        strategy.initWithVideoListener(activity, new Recorder());
        assertTrue(waitFor("loaded"));
        assertTrue(strategy.isReady(BLOCK));

        show(BLOCK);
        assertTrue(waitFor("displayed " + BLOCK));
        overlayView("Rewarded video").performClick();
        assertTrue(calls.contains("clicked " + BLOCK));
        // the placeholder video's 5 s, on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(findText(content(), "Reward earned"));
        // Clearing here makes calls.get(0) the first callback after the close, and makes the later
        // waitFor("loaded") wait for the reload that follows the dismiss rather than for the first
        // load.
        calls.clear();
        overlayView("X").performClick();
        assertEquals("dismissed " + BLOCK + " true", calls.get(0));
        assertTrue(waitFor("loaded"));
        assertTrue(strategy.isReady(BLOCK));
    }

    @Test
    public void videoClosedEarlyIsNotRewardedAndNotReadyUntilReloaded() {
        strategy.initWithVideoListener(activity, new Recorder());
        assertTrue(waitReady(BLOCK));

        show(BLOCK);
        assertTrue(waitFor("displayed " + BLOCK));
        calls.clear();
        overlayView("X").performClick();
        assertEquals("dismissed " + BLOCK + " false", calls.get(0));
        // Right after the close, the shown ad is used up and no reload has finished yet; the block
        // is ready again only after the next "loaded".
        assertFalse(strategy.isReady(BLOCK));
        assertTrue(waitFor("loaded"));
        assertTrue(strategy.isReady(BLOCK));
    }

    @Test
    public void showLimitReachedAnswersOnAdError() {
        strategy.initWithVideoListener(activity, new Recorder());
        assertTrue(waitReady(LIMIT_BLOCK));
        show(LIMIT_BLOCK);
        assertTrue(waitFor("displayed " + LIMIT_BLOCK));
        calls.clear();
        overlayView("X").performClick();
        assertTrue(waitFor("loaded"));

        // The limit block shares BLOCK's platform slot, so the reload makes BLOCK ready, but the
        // limit block, already shown once against a limit of 1, is not.
        assertTrue(strategy.isReady(BLOCK));
        assertFalse(strategy.isReady(LIMIT_BLOCK));
        calls.clear();
        show(LIMIT_BLOCK);
        // The second show produces only the error callback with code -1 and no "displayed"; the
        // List.toString form "[...]" checks that nothing else was recorded.
        assertEquals("[error " + LIMIT_BLOCK + " -1]", calls.toString());
    }

    @Test
    public void legacyListenerIsToldPresentClickAndSkipped() {
        strategy.initWithListener(activity, new AdsListener() {
            public void onAdsReady(String blockId) {
            }

            public void onAdsPresent(String blockId) {
                calls.add("present " + blockId);
            }

            public void onAdsClick(String blockId) {
                calls.add("click " + blockId);
            }

            public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
                calls.add("dismissed " + blockId + " " + state);
            }

            public void onAdsFailure(String blockId, ValretixAdsError error, String msg) {
                calls.add("failure " + blockId + " " + error);
            }
        });
        assertTrue(waitReady(BLOCK));

        show(BLOCK);
        assertTrue(waitFor("present " + BLOCK));
        overlayView("Rewarded video").performClick();
        overlayView("X").performClick();
        // Closing before the video ends gives SKIPPED; onAdsReady records nothing, so exactly
        // these three entries appear, in this order.
        assertEquals("[present " + BLOCK + ", click " + BLOCK + ", dismissed " + BLOCK + " SKIPPED]",
                calls.toString());
    }

    private void show(String blockId) {
        // Example: if the last show was 500 ms ago, wait = 2100 - 500 = 1600 ms, which is 100 ms
        // beyond the 2 s window. Host.run keeps the main looper turning during the wait instead of
        // blocking it.
        long wait = lastShow + 2100 - System.currentTimeMillis();
        if (wait > 0) {
            Host.run(wait);
        }
        // Stored before showAd so the next test measures its wait from this show, since lastShow
        // is static.
        lastShow = System.currentTimeMillis();
        strategy.showAd(activity, blockId);
    }

    /**
     * Returns false after 10 s so the assertTrue around it fails instead of hanging.
     */
    private boolean waitFor(final String call) {
        return Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return calls.contains(call);
            }
        });
    }

    private boolean waitReady(final String blockId) {
        return Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return strategy.isReady(blockId);
            }
        });
    }

    private ViewGroup content() {
        // The overlay is searched for under the activity's content view.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /** The overlay's close control ("X") or its ad body (described by the ad title). */
    private View overlayView(String text) {
        View view = findText(content(), text);
        assertNotNull(text, view);
        return view;
    }

    private static View findText(View view, String text) {
        // TextViews match on their text, other views on their content description. startsWith lets
        // a short prefix such as "Rewarded video" match a longer label. The search is depth-first
        // and returns a group itself before any of its children, taking the first match in child
        // order.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && label.toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Inner class so that each callback can append to the enclosing test's calls.
     */
    private class Recorder implements VideoAdListener {
        public void onAdLoaded() {
            calls.add("loaded");
        }

        public void onAdLoadFailed(int errorCode, String errorMsg) {
            calls.add("loadFailed " + errorCode);
        }

        public void onAdDisplayed(String blockId) {
            calls.add("displayed " + blockId);
        }

        public void onAdClicked(String blockId) {
            calls.add("clicked " + blockId);
        }

        public void onAdDismissed(String blockId, boolean rewarded) {
            calls.add("dismissed " + blockId + " " + rewarded);
        }

        public void onAdError(String blockId, int errorCode, String errorMsg) {
            calls.add("error " + blockId + " " + errorCode);
        }
    }
}
