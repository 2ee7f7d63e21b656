/*
 * Loads self-render native ads through NativeAd and checks each ad's title, description, icon and
 * image URLs. It then binds one ad to an on-screen NativeAdContainer and expects a show followed
 * by a click. Two loads in a row of the same block must together give ads from both platforms'
 * slots. Other tests cover a block sharing a platform made by an earlier block, a block with no
 * platforms (error 2005), and the clamping of AdSlotParams' ad count. load holds the listener's
 * answer in a Result, and bindAndClick returns the interaction callbacks in order.
 */
package com.meizu.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valretix.ValretixAdsConfig;
import com.valretix.ads.widget.NativeAdContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import support.Host;

/**
 * Self-render native ads: NativeAd → FixedNativeAdStrategy → FixedNativeAdProcessor → the
 * "toutiao" and "gdt" self-render platforms over the SDK stand-ins → NativeAdData, against the
 * ad-server stand-in's "selfrender_block".
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private static final String BLOCK = "selfrender_block";

    private Activity activity;

    @Before
    public void setUp() {
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "native_app", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadsBindsShowsAndClicks() {
        // One load hands out the first platform's ads and keeps the other's, which the next load
        // gets: two loads give the asked-for two ads of each platform.
        Set<String> slots = new HashSet<>();
        // Two loads of two ads each; the slot of each load's first ad goes into a set, which must
        // end up holding both slots, so the two loads cannot draw from the same platform.
        for (int i = 0; i < 2; i++) {
            Result result = load(BLOCK, 2);
            // result.error is the failure message, so a missing answer shows the code and text.
            assertTrue(result.error, result.ads != null && result.ads.size() == 2);
            NativeAdData ad = result.ads.get(0);
            // The slot is the title's last space-separated word, e.g. a title ending in "
            // gdt_selfrender_slot" gives gdt_selfrender_slot.
            String slot = ad.getTitle().substring(ad.getTitle().lastIndexOf(' ') + 1);
            slots.add(slot);
            // The platform loads with its app key from the config's thirdPartyAppInfo.
            String platform = slot.substring(0, slot.indexOf('_'));
            // The platform is the text before the first underscore (gdt from gdt_selfrender_slot),
            // and the description must end with that platform's app key name.
            assertTrue(ad.getDescription(), ad.getDescription().endsWith(" of app " + platform + "_app_key"));
            // Icon and image URLs sit under BASE_URL's creative/ path, built from the slot and the
            // ad's index 0; the image list holds just the image URL.
            assertEquals(ValretixAdsConfig.BASE_URL + "creative/" + slot + "_0_icon.png", ad.getIconUrl());
            assertEquals(ValretixAdsConfig.BASE_URL + "creative/" + slot + "_0.png", ad.getImageUrl());
            assertEquals(Collections.singletonList(ad.getImageUrl()), ad.getImageUrlList());
            assertEquals(Arrays.asList("show", "click"), bindAndClick(ad));
        }
        assertEquals(new HashSet<>(Arrays.asList("toutiao_selfrender_slot", "gdt_selfrender_slot")), slots);
    }

    @Test
    public void aBlockSharingAnEarlierBlocksPlatformLoadsIt() {
        // "selfrender_shared_block" lists the general platform "selfrender_block" has already made.
        Result result = load("selfrender_shared_block", 1);
        assertTrue(result.error, result.ads != null && result.ads.size() == 1);
        // The one ad asked for must come from the gdt slot.
        assertTrue(result.ads.get(0).getTitle(), result.ads.get(0).getTitle().endsWith(" gdt_selfrender_slot"));
    }

    @Test
    public void aBlockWithoutPlatformsFails() {
        // The data file holds no such self-render block, so the processor finds no platform.
        Result result = load("selfrender_unknown_block", 1);
        // A failed load leaves ads null and gives code 2005 with an empty message.
        assertEquals(null, result.ads);
        assertEquals("2005 ", result.error);
    }

    @Test
    public void adCountIsClampedToOneToThreeButZeroStays() {
        // Counts below one become 1 and counts above three become 3, but a builder never given a
        // count keeps 0.
        assertEquals(1, new AdSlotParams.Builder().setAdCount(-4).build().getAdCount());
        assertEquals(3, new AdSlotParams.Builder().setAdCount(5).build().getAdCount());
        assertEquals(0, new AdSlotParams.Builder().build().getAdCount());
    }

    /** Binds the ad to a container on screen, clicks its title and gives the listener's calls. */
    private List<String> bindAndClick(NativeAdData ad) {
        NativeAdContainer container = new NativeAdContainer(activity);
        TextView title = new TextView(activity);
        title.setText(ad.getTitle());
        container.addView(title);
        // The container is set as the content view so that it is on screen before binding.
        activity.setContentView(container);
        final List<String> calls = new ArrayList<>();
        List<View> views = new ArrayList<View>(Collections.<View>singletonList(title));
        ad.bindAdToView(container, views, views, new NativeAd.NativeAdInteractionListener() {
            public void onAdShow() {
                calls.add("show");
            }

            public void onAdClick() {
                calls.add("click");
            }

            public void onAdError(int code, String msg) {
                calls.add("error " + code);
            }
        });
        // The show must come first, within the wait; the title is then clicked, and it was passed
        // in both view lists.
        assertTrue(Host.runUntil(2000, sizeIs(calls, 1)));
        title.performClick();
        // This wait is not asserted; the caller compares the returned list with show, click.
        Host.runUntil(1000, sizeIs(calls, 2));
        return calls;
    }

    /** The result of one load, waited for. */
    private Result load(String block, int count) {
        final Result result = new Result();
        NativeAd nativeAd = new NativeAd(activity, new AdSlotParams.Builder().setBlockId(block).setAdCount(count).build());
        nativeAd.setLoadListener(new NativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<NativeAdData> ads) {
                result.ads = ads;
                result.done = true;
            }

            public void onAdError(int code, String msg) {
                result.error = code + " " + msg;
                result.done = true;
            }
        });
        nativeAd.loadAd();
        // The wait's result is not asserted: with no answer, Result stays empty and the caller's
        // assertions fail instead, with a null message.
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return result.done;
            }
        });
        return result;
    }

    private static Host.Done sizeIs(final List<?> list, final int n) {
        return new Host.Done() {
            public boolean done() {
                return list.size() >= n;
            }
        };
    }

    private static class Result {
        /**
         * The fields are volatile because the listener may write them on a different thread from
         * the one polling done.
         */
        volatile boolean done;
        volatile List<NativeAdData> ads;
        volatile String error;
    }
}
