/*
 * Drives BannerAd through its load, show, click, close and failure paths against the blocks served
 * by Host.server(). Each AdListener callback is recorded as a string in calls. setUp creates the
 * server, inits the SDK with a banner app key, and gives every test a fresh activity whose content
 * view is an empty FrameLayout, the container that banners are shown in. Tests wait on the list's
 * size with Host.runUntil and then compare its exact contents. Views are located by the text they
 * display through a recursive search.
 */
package com.meizu.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.Host;

/**
 * Banner: BannerAd → BannerController → BannerAdStrategy → the "toutiao" banner platform over
 * the SDK stand-in → EventDispatcher → BannerListenerReceiver, against the ad-server stand-in's
 * banner blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    private static final String BLOCK = "banner_block";

    private Activity activity;
    private FrameLayout container;
    /**
     * listener() and sizeIs both use this list; JUnit makes a new test instance per test method,
     * so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "banner_app", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void loadsShowsInTheContainerClicksAndCloses() {
        BannerAd ad = new BannerAd(activity, BLOCK, listener());
        ad.loadAd();
        // Loading answers asynchronously: the test waits for the first callback, then requires it
        // to be exactly "loaded".
        assertTrue(Host.runUntil(10000, sizeIs(1)));
        assertEquals(Collections.singletonList("loaded"), calls);
        assertTrue(ad.isReady());

        ad.showAd(container);
        assertTrue(Host.runUntil(2000, sizeIs(2)));
        // The platform's view displays its ad text and is found by an exact text match anywhere
        // under the container.
        View adView = find(container, "Ad 1 of toutiao_banner_slot");
        assertNotNull(adView);
        // Showing uses up the loaded ad, so isReady is already false right after the show.
        assertFalse(ad.isReady());

        // Clicking the ad and then the view labelled X must give click then close, and the close
        // leaves the container with no children.
        adView.performClick();
        find(container, "X").performClick();
        // The result of this wait is not asserted; the list comparison below fails instead if
        // fewer than four calls came.
        Host.runUntil(1000, sizeIs(4));
        assertEquals(Arrays.asList("loaded", "show", "click", "close"), calls);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void showPicksThePriorPlatformWithTheSmallestIndex() {
        // The block's prior units have indexes 2 and 1 (in that order), then one generic unit.
        BannerAd ad = new BannerAd(activity, "banner_prior_block", listener());
        ad.loadAd();
        assertTrue(Host.runUntil(10000, sizeIs(1)));
        // Extra time passes after the first callback and before the show; the choice is checked
        // only through which view appears.
        Host.run(300);
        ad.showAd(container);
        assertTrue(Host.runUntil(2000, sizeIs(2)));
        assertEquals(Arrays.asList("loaded", "show"), calls);
        assertNotNull(find(container, "Ad 1 of toutiao_banner_first"));
    }

    @Test
    public void limitedBlockShowsOnceThenFailsAndReports1704() {
        BannerAd ad = new BannerAd(activity, "banner_limit_block", listener());
        // size takes the values 1 and then 3. Each pass waits for a load callback and then a show
        // callback, so the two passes expect four calls in total.
        for (int size = 1; size <= 3; size += 2) {
            ad.loadAd();
            assertTrue(Host.runUntil(10000, sizeIs(size)));
            ad.showAd(container);
            assertTrue(Host.runUntil(2000, sizeIs(size + 1)));
        }
        // The second load still answers loaded, but its show answers failed 5003 instead of show,
        // because this block allows one show.
        assertEquals(Arrays.asList("loaded", "show", "loaded", "failed 5003"), calls);
        // The limit failure must also reach the server as an event of type 1704, searched among
        // every event the server has received.
        assertTrue(Host.runUntil(3000, new Host.Done() {
            public boolean done() {
                for (JSONObject event : Host.server().events()) {
                    if ("1704".equals(event.optString("eventType"))) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    @Test
    public void nullContainerAnswersMinusOne() {
        BannerAd ad = new BannerAd(activity, BLOCK, listener());
        // A null container is rejected at once with code -1, with no load made beforehand.
        ad.showAd(null);
        assertEquals(Collections.singletonList("failed -1"), calls);
    }

    @Test
    public void emptyBlockIdAnswersMinusOneFromTheConstructor() {
        // An empty block id fails in the constructor, before any loadAd, and leaves the ad not
        // ready.
        BannerAd ad = new BannerAd(activity, "", listener());
        assertEquals(Collections.singletonList("failed -1"), calls);
        assertFalse(ad.isReady());
    }

    @Test
    public void blockWithoutBannerConfigFails() {
        // A block without banner settings fails its load with code 2004 and stays not ready.
        BannerAd ad = new BannerAd(activity, "interstitial_block", listener());
        ad.loadAd();
        assertTrue(Host.runUntil(10000, sizeIs(1)));
        assertEquals(Collections.singletonList("failed 2004"), calls);
        assertFalse(ad.isReady());
    }

    private AdListener listener() {
        return new AdListener() {
            public void onAdLoaded() {
                calls.add("loaded");
            }

            public void onAdShow() {
                calls.add("show");
            }

            public void onAdClick() {
                calls.add("click");
            }

            public void onAdClose() {
                calls.add("close");
            }

            // Only the code is recorded, so the tests compare codes and ignore messages.
            public void onAdFailed(int code, String msg) {
                calls.add("failed " + code);
            }
        };
    }

    private Host.Done sizeIs(final int size) {
        return new Host.Done() {
            public boolean done() {
                // The check is at least, not exactly, the size: a wait passes even if more calls
                // arrived, and the equality that follows catches any extras.
                return calls.size() >= size;
            }
        };
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text, or null if none
     * does; contentEquals compares the CharSequence, so styled text matches as well.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
