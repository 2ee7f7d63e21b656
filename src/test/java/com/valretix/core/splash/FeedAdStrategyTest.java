package com.valretix.core.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meizu.ads.api.AdSdk;
import com.valretix.ads.api.AdLoadListener;
import com.valretix.ads.api.AdSlotConfig;
import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.feed.InteractionCallback;
import com.valretix.core.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.Host;

/**
 * Feed ads (adType 8): FeedAdStrategy.init → loadAd → TTFeedAdAdapter ("toutiao") and
 * MintegralFeedAdapter ("mintegral") of block "feed_block" → FeedAd.registerView → show, click.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdStrategyTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        AdSdk.init(app, "feed_test_app", null);
        // The strategy is a process-wide singleton: each test starts, like a new process, from a
        // strategy that was never initialised and holds no cached results.
        Field instance = FeedAdStrategy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Load, bind the first ad (its tracker loads the ad's image), see it shown and
     * clicked; the next load uses the cache, the third goes back to the network. The app calls
     * init twice while the config is on its way; the config, once loaded, stays.
     */
    @Test
    public void loadShowClickThenCacheThenNetwork() {
        // No copy in memory from an earlier test: the config comes from the server.
        ConfigManager.getInstance().clearConfig(8);
        FeedAdStrategy.getInstance().init(app);
        FeedAdStrategy.getInstance().init(app);
        Result first = load("feed_block");
        assertTrue(first.error, first.ads != null && first.ads.size() == 2);
        FeedAd ad = first.ads.get(0);
        assertEquals("Ad 1 of toutiao_feed_slot", ad.getTitle());

        Bound bound = bind(ad);
        assertEquals(Collections.singletonList("show"), bound.events);
        ImageView image = (ImageView) ((ViewGroup) bound.tracker.getChildAt(0)).getChildAt(0);
        assertTrue("image loaded", Host.runUntil(5000, () -> image.getDrawable() != null));
        bound.click.performClick();
        Host.runUntil(2000, () -> bound.events.size() > 1);
        assertEquals(Arrays.asList("show", "click"), bound.events);

        // The second load is served from the results cached from the other platform.
        Result second = load("feed_block");
        assertTrue(second.error, second.ads != null && second.ads.size() == 2);
        assertEquals("Ad 1 of mintegral_feed_slot", second.ads.get(0).getTitle());

        // That cached result is used up: the third load, past the config timeout, asks the
        // platforms again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Result third = load("feed_block");
        assertTrue(third.error, third.ads != null && third.ads.size() == 2);
        assertEquals("Ad 1 of toutiao_feed_slot", third.ads.get(0).getTitle());
    }

    /** A block the server config gives no platforms for, or lists with none, fails with 2005. */
    @Test
    public void blockWithNoPlatformsFails() {
        FeedAdStrategy.getInstance().init(app);
        Result result = load("feed_block_unknown");
        assertEquals(2005, result.code);
        assertEquals(2005, load("feed_empty_block").code);
    }

    private static Result load(String blockId) {
        final Result result = new Result();
        AdSlotConfig slot = new AdSlotConfig.Builder().setBlockId(blockId).setAdNum(2)
                .setImageSize(640, 320).build();
        FeedAdStrategy.getInstance().loadAd(slot, new AdLoadListener() {
            @Override
            public void onSuccess(List<FeedAd> ads) {
                result.ads = ads;
                result.done = true;
            }

            @Override
            public void onError(int code, String msg) {
                result.code = code;
                result.error = msg;
                result.done = true;
            }
        });
        assertTrue("no load result", Host.runUntil(10000, () -> result.done));
        return result;
    }

    /** Binds the ad in a shown activity: container = [tracker, button]; waits for the show. */
    private static Bound bind(FeedAd ad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Bound bound = new Bound();
        FrameLayout container = new FrameLayout(activity);
        bound.tracker = new FrameLayout(activity);
        bound.click = new Button(activity);
        container.addView(bound.tracker);
        container.addView(bound.click);
        activity.setContentView(container);
        ad.registerView(container, bound.tracker, Collections.<View>singletonList(bound.click),
                new ArrayList<View>(), new InteractionCallback() {
                    @Override
                    public void onAdShow(FeedAd a) {
                        bound.events.add("show");
                    }

                    @Override
                    public void onAdClick(FeedAd a) {
                        bound.events.add("click");
                    }
                });
        assertTrue("not shown", Host.runUntil(3000, () -> !bound.events.isEmpty()));
        return bound;
    }

    private static class Result {
        volatile boolean done;
        List<FeedAd> ads;
        int code;
        String error;
    }

    private static class Bound {
        final List<String> events = new ArrayList<>();
        ViewGroup tracker;
        Button click;
    }
}
