/*
 * Checks AdSdk.init against the server that Host.server() provides. A valid call must answer
 * onSuccess once, set AdType's context and app key, and mark ValretixAds initialized. It must also
 * bring AdType.TIME_OFFSET near zero and make later reported events carry the app key. A second
 * test follows a good init with a null application and with an empty key, and expects two onError
 * answers while the first app key stays. recorder turns each callback into a string in a list, so
 * one equality checks both order and count.
 */
package com.meizu.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valretix.ValretixAds;
import com.valretix.adutil.http.AdEventReporter2;
import com.valretix.core.AdType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import support.Host;

/**
 * SDK init: AdSdk.init sets up the core and answers onSuccess, or onError for bad input.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    @Test
    public void initSetsUpTheCoreAndAnswersSuccess() {
        final AdServer server = Host.server();
        Application app = RuntimeEnvironment.getApplication();
        // The offset is set a full day away before init, so the later wait for a magnitude under
        // 5000 can pass only once something after init resets it, not because it started at zero.
        AdType.TIME_OFFSET = 86400000L;
        List<String> calls = new ArrayList<>();
        // The assertion right below does not wait, so init must answer its callback before it
        // returns.
        AdSdk.init(app, "init_app", recorder(calls));

        assertEquals("[success]", calls.toString());
        assertSame(app, AdType.context);
        assertEquals("init_app", AdType.appKey);
        assertTrue(ValretixAds.isInitialized());
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return Math.abs(AdType.TIME_OFFSET) < 5000;
            }
        }));
        // nanoTime makes the ad id unique, so the search below matches only this test's event.
        final String adId = "init-" + System.nanoTime();
        AdEventReporter2.getInstance().sendEvent(new AdEventReporter2.AdEvent().setAdId(adId).setEventType("15"));
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                for (JSONObject event : server.events()) {
                    if (adId.equals(event.optString("adId"))) {
                        // The first event with this id decides the check: a wrong app key returns
                        // false, and the wait keeps polling until its limit instead of looking for
                        // another match.
                        return "init_app".equals(event.optString("appKey"));
                    }
                }
                return false;
            }
        }));
    }

    @Test
    public void badInputAnswersErrorAndKeepsTheCore() {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        // A valid init with no callback sets up the core first; the bad calls below must not
        // replace its app key.
        AdSdk.init(app, "init_app", null);
        List<String> calls = new ArrayList<>();

        // Both bad calls answer onError with the same message, recorded in call order, so the
        // expected string holds two identical entries.
        AdSdk.init(null, "other_app", recorder(calls));
        AdSdk.init(app, "", recorder(calls));

        assertEquals("[error Advertisement parameter error., error Advertisement parameter error.]",
                calls.toString());
        assertEquals("init_app", AdType.appKey);
    }

    /**
     * Builds a callback that appends "success", or "error " plus the message, to calls; the list's
     * toString then shows the sequence, e.g. [success].
     */
    private static AdSdk.SdkInitCallback recorder(final List<String> calls) {
        return new AdSdk.SdkInitCallback() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onError(String message) {
                calls.add("error " + message);
            }
        };
    }
}
