/*
 * Loads template native ads through ExpressNativeAd and checks what its load listener receives. It
 * checks the ad count, the rendered view's pixel size derived from the slot's dp size, and the
 * show counted in BlockRegistry once the view is on screen. It also checks error 2005 for a block
 * that has no platforms. load builds the slot params, registers a listener that fills a Result,
 * starts the load and waits for done, so each test reads a finished Result. setUp creates the
 * server, inits the SDK with its own app key and builds a fresh activity.
 */
package com.meizu.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valretix.core.timer.BlockRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import support.Host;

/**
 * Template native ads: ExpressNativeAd → ExpressNativeAdStrategy → config type 11 → PlatformGroups
 * → the "gdt" express platform over the SDK stand-in → ExpressNativeAdProcessor →
 * ExpressNativeAdData, against the ad-server stand-in's "express_block".
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressNativeAdTest {

    private static final String BLOCK = "express_block";

    private Activity activity;

    @Before
    public void setUp() {
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "express_app", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadsRendersAndShowsTheTemplateView() {
        // Asks for two ads at 300 x 200 dp; a successful answer sets ads and leaves error null.
        Result result = load(BLOCK, new AdSlotParams.ADSize(300, 200), 2);
        assertNull(result.error);
        assertEquals(2, result.ads.size());
        ExpressNativeAdData ad = result.ads.get(0);
        ad.render();
        View view = ad.getExpressNativeAdView();
        assertNotNull(view);
        // sized from the slot: 300 x 200 dp
        float density = activity.getResources().getDisplayMetrics().density;
        // The view's layout params hold the slot size converted to pixels, e.g. 300 dp at density
        // 2 gives 600.
        assertEquals(Math.round(300 * density), view.getLayoutParams().width);
        assertEquals(Math.round(200 * density), view.getLayoutParams().height);
        // once on screen, its exposure counts as a show of the block
        final int shows = BlockRegistry.getShowLimit(BLOCK).getCount();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        // isShown needs the view attached under a visible window, which is why the root is set as
        // the content view first.
        assertTrue(view.isShown());
        assertTrue(Host.runUntil(2000, new Host.Done() {
            public boolean done() {
                // The check uses == rather than >=, so a second counted exposure would also make
                // the wait fail.
                return BlockRegistry.getShowLimit(BLOCK).getCount() == shows + 1;
            }
        }));
        // The template view's first child is a TextView whose text names the platform's slot.
        TextView content = (TextView) ((ViewGroup) view).getChildAt(0);
        assertTrue(content.getText().toString(), content.getText().toString().contains("gdt_express_slot"));
        // destroy is checked by the view losing all of its children.
        ad.destroy();
        assertEquals(0, ((ViewGroup) view).getChildCount());
    }

    @Test
    public void aBlockSharingAnEarlierBlocksPlatformLoadsIt() {
        // "express_shared_block" lists the platform "express_block" has already made.
        Result result = load("express_shared_block", null, 1);
        assertNull(result.error);
        assertEquals(1, result.ads.size());
    }

    @Test
    public void aBlockWithoutPlatformsFails() {
        // The data file holds no such express block, so the processor finds no platform for it.
        Result result = load("express_unknown_block", null, 1);
        assertNull(result.ads);
        // error is built as code, a space, then the message, so "2005 " means code 2005 with an
        // empty message.
        assertEquals("2005 ", result.error);
    }

    /** The result of one load, waited for. */
    private Result load(String block, AdSlotParams.ADSize size, int count) {
        final Result result = new Result();
        AdSlotParams.Builder params = new AdSlotParams.Builder().setBlockId(block).setAdCount(count);
        // The builder gets a size only when one is passed; a null size leaves whatever the builder
        // holds by default.
        if (size != null) {
            params.setAdSize(size);
        }
        ExpressNativeAd expressAd = new ExpressNativeAd(activity, params.build());
        expressAd.setLoadListener(new ExpressNativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<ExpressNativeAdData> ads) {
                result.ads = ads;
                result.done = true;
            }

            public void onAdError(int code, String msg) {
                result.error = code + " " + msg;
                result.done = true;
            }
        });
        expressAd.loadAd();
        // A load that never answers fails here with "no answer", rather than returning an empty
        // Result.
        assertTrue("no answer", Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return result.done;
            }
        }));
        return result;
    }

    /**
     * The fields are volatile because the listener may write them on a different thread from the
     * one polling done.
     */
    private static class Result {
        volatile boolean done;
        volatile List<ExpressNativeAdData> ads;
        volatile String error;
    }
}
