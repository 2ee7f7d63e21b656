package com.meizu.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.core.splash.InterstitialAdStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.Host;

/**
 * Interstitial: InterstitialAd → InterstitialController → InterstitialAdStrategy → the
 * "oneway" interstitial platform over the SDK stand-in, against the ad-server stand-in's
 * interstitial blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private static final String BLOCK = "interstitial_block";
    /** The data file's interstitial block with a show limit of 1. */
    private static final String LIMIT_BLOCK = "interstitial_limit_block";

    /** The strategy drops a show within 2 s of the previous one, whatever test made it. */
    private static long lastShow;

    private Activity activity;

    @Before
    public void setUp() {
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "interstitial_app", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadsShowsClicksClosesAndRefills() {
        InterstitialAd ad = new InterstitialAd(activity);
        assertTrue(waitReady(ad, BLOCK));

        List<String> calls = show(ad, BLOCK);
        assertTrue(Host.runUntil(2000, sizeIs(calls, 1)));
        View adView = findAdView();
        assertNotNull(adView);
        adView.performClick();
        findClose().performClick();
        assertEquals(Arrays.asList("show", "click", "close"), calls);
        // Not ready again until the refill started by the close has loaded.
        assertFalse(ad.isReady(BLOCK));
        assertTrue(waitReady(ad, BLOCK));
    }

    @Test
    public void isReadyFalseForAnEmptyBlockId() {
        InterstitialAd ad = new InterstitialAd(activity);
        assertFalse(ad.isReady(""));
        // Rejected by the facade's own check (-1), not by a strategy that knows no "" block.
        boolean rejected = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tag_valretix")) {
            rejected |= item.msg.startsWith("[-1]");
        }
        assertTrue(rejected);
    }

    @Test
    public void withoutActivityNothingIsShown() {
        InterstitialAd ad = new InterstitialAd(activity);
        assertTrue(waitReady(ad, BLOCK));
        // No activity for the show: only logged, the listener is not called and the ad is kept.
        List<String> calls = show(ad, null, BLOCK);
        Host.run(300);
        assertEquals(Collections.emptyList(), calls);
        assertTrue(ad.isReady(BLOCK));

        // Built without an activity: never ready, and a show answers -2.
        InterstitialAd noActivity = new InterstitialAd(null);
        assertFalse(noActivity.isReady(BLOCK));
        List<String> errors = show(noActivity, BLOCK);
        assertEquals(Collections.singletonList("error -2"), errors);
    }

    @Test
    public void showLimitReachedAnswersOnAdError() {
        InterstitialAd ad = new InterstitialAd(activity);
        assertTrue(waitReady(ad, LIMIT_BLOCK));
        List<String> calls = show(ad, LIMIT_BLOCK);
        assertTrue(Host.runUntil(2000, sizeIs(calls, 1)));
        findClose().performClick();
        assertEquals(Arrays.asList("show", "close"), calls);

        // Refilled, yet not ready: the block has had its one show.
        assertTrue(Host.runUntil(5000, new Host.Done() {
            public boolean done() {
                return InterstitialAdStrategy.getInstance().getReadyPlatformsJson(LIMIT_BLOCK)
                        .contains("true");
            }
        }));
        assertFalse(ad.isReady(LIMIT_BLOCK));
        List<String> second = show(ad, LIMIT_BLOCK);
        assertTrue(Host.runUntil(1000, sizeIs(second, 1)));
        assertEquals(Collections.singletonList("error 5003"), second);
        assertNull(findAdView());
    }

    private static boolean waitReady(final InterstitialAd ad, final String blockId) {
        return Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return ad.isReady(blockId);
            }
        });
    }

    private List<String> show(InterstitialAd ad, String blockId) {
        return show(ad, activity, blockId);
    }

    /** Shows through the facade, recording each callback; waits out the strategy's 2 s guard first. */
    private static List<String> show(InterstitialAd ad, Activity on, String blockId) {
        final long wait = lastShow + 2100 - System.currentTimeMillis();
        if (wait > 0) {
            Host.run(wait);
        }
        final List<String> calls = new ArrayList<>();
        ad.showAd(on, blockId, new InterstitialAd.AdInteractionListener() {
            public void onAdClick() {
                calls.add("click");
            }

            public void onAdClose() {
                calls.add("close");
            }

            public void onAdError(int code, String msg) {
                calls.add("error " + code);
            }

            public void onAdShow() {
                calls.add("show");
            }
        });
        if (on != null) {
            lastShow = System.currentTimeMillis();
        }
        return calls;
    }

    private static Host.Done sizeIs(final List<String> calls, final int size) {
        return new Host.Done() {
            public boolean done() {
                return calls.size() >= size;
            }
        };
    }

    /** The shown ad: the view titled with the ad's title, over the activity's content. */
    private View findAdView() {
        return find(activity.getWindow().getDecorView(), "Interstitial ad ", true);
    }

    /** The shown ad's close control. */
    private View findClose() {
        View close = find(activity.getWindow().getDecorView(), "X", false);
        assertNotNull(close);
        return close;
    }

    private static View find(View view, String text, boolean byDescription) {
        CharSequence label = byDescription ? view.getContentDescription()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        if (label != null && (byDescription ? label.toString().startsWith(text) : text.contentEquals(label))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, byDescription);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
