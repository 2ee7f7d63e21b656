/*
 * Checks that ad events reach the local server's reportAdx endpoint with their fields filled. Each
 * test makes its ad ids unique with System.nanoTime and picks its own events out of the shared
 * server log with awaitEvents. The first test loads the feed (8) config and then the reward-video
 * (1) config, and checks that each event takes bidId and configId from the config in memory. The
 * second sends raw events through sendEvent and checks that only "06" events are numbered, one
 * after another.
 */
package com.valretix.adutil.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meizu.ads.api.AdSdk;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.config.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;
import support.Host;

/**
 * Event reporting: the report methods and sendEvent POST to adx/v1/reportAdx with the
 * shared fields filled; StatsReporter and the checker's call log get their trace.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventReporter2Test {

    /**
     * The local server from Host. Its events() list holds every reported event, including those
     * from other tests.
     */
    private AdServer server;

    @Before
    public void setUp() {
        server = Host.server();
        // The app key given here is the one each event must carry as appKey.
        AdSdk.init(RuntimeEnvironment.getApplication(), "events_app", null);
    }

    @Test
    public void reportPostsTheEventWithItsFields() {
        // The callback is left empty. Readiness is polled through getRealConfig instead, because
        // the reporter fills the config fields from the config in memory.
        ConfigManager.getInstance().loadConfig(8, new ConfigCallback() {
            public void onSuccess(Object... data) {
            }

            public void onFailure(int code, String msg) {
            }
        });
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return ConfigManager.getInstance().getRealConfig(8) != null;
            }
        }));
        // The nanoTime suffix keeps this id apart from events left by earlier tests on the same
        // server.
        String adId = "report-" + System.nanoTime();
        AdEventReporter2.getInstance().reportDrawAd(new AdEventReporter2.AdEvent()
                .setBlockId("feed_block").setDspId("toutiao").setAdId(adId).setEventType("03"));

        JSONObject event = awaitEvents(adId, 1).get(0);
        assertEquals("events_app", event.optString("appKey"));
        assertEquals(AdType.DEFAULT_SESSION_ID, event.optString("sessionId"));
        assertEquals(8, event.optInt("adType"));
        assertEquals("feed_block", event.optString("blockId"));
        assertEquals("03", event.optString("eventType"));
        // bidId and configId match the values in the config just loaded.
        assertEquals("bid_local_0001", event.optString("bidId"));
        assertEquals("config_local_0001", event.optString("configId"));
        assertEquals(1, event.optInt("userType"));

        // A reward video event takes the video config's fields, with no feed config in memory.
        ConfigManager.getInstance().clearConfig(8);
        ConfigManager.getInstance().loadConfig(1, new ConfigCallback() {
            public void onSuccess(Object... data) {
            }

            public void onFailure(int code, String msg) {
            }
        });
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return ConfigManager.getInstance().getRealConfig(1) != null;
            }
        }));
        String videoId = "reward-" + System.nanoTime();
        AdEventReporter2.getInstance().reportRewardVideo(new AdEventReporter2.AdEvent()
                .setBlockId("video_block").setDspId("oneway").setAdId(videoId).setEventType("03"));

        JSONObject video = awaitEvents(videoId, 1).get(0);
        assertEquals(1, video.optInt("adType"));
        assertEquals("bid_local_0001", video.optString("bidId"));
        assertEquals("config_local_0001", video.optString("configId"));
    }

    @Test
    public void showsAndClicksAreNumberedPerType() throws JSONException {
        String adId = "sort-" + System.nanoTime();
        AdEventReporter2 reporter = AdEventReporter2.getInstance();
        // Two "06" events and one "03" event share one ad id under type 11. Only the "06" events
        // may carry eventSort.
        reporter.sendEvent(new AdEventReporter2.AdEvent().setAdType(11).setAdId(adId).setEventType("06"));
        reporter.sendEvent(new AdEventReporter2.AdEvent().setAdType(11).setAdId(adId).setEventType("06"));
        reporter.sendEvent(new AdEventReporter2.AdEvent().setAdType(11).setAdId(adId).setEventType("03"));

        List<Integer> sorts = new ArrayList<>();
        for (JSONObject event : awaitEvents(adId, 3)) {
            if ("06".equals(event.optString("eventType"))) {
                sorts.add(event.getInt("eventSort"));
            } else {
                assertFalse(event.has("eventSort"));
            }
        }
        // Events can arrive in any order, so the numbers are sorted first. For example, received
        // as 5 then 4, they sort to 4 and 5: 4 is above zero and 5 equals 4 + 1.
        Collections.sort(sorts);
        assertTrue(sorts.get(0) > 0);
        assertEquals(sorts.get(0) + 1, (int) sorts.get(1));
    }

    /** The events the server kept for adId, in arrival order, once there are count of them. */
    private List<JSONObject> awaitEvents(final String adId, final int count) {
        // The list is cleared on every poll, so events counted in an earlier pass are not counted
        // twice.
        final List<JSONObject> found = new ArrayList<>();
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                found.clear();
                for (JSONObject event : server.events()) {
                    if (adId.equals(event.optString("adId"))) {
                        found.add(event);
                    }
                }
                return found.size() >= count;
            }
        });
        // The count must match exactly, so an extra event with the same id also fails the test.
        assertEquals(count, found.size());
        return found;
    }
}
