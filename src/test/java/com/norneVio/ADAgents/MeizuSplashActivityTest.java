/*
 * Robolectric tests of MeizuSplashActivity and of the SplashAdStrategy singleton behind it. The
 * activity is started with code, appid and adparam extras, and the activity tests check that it
 * finishes and starts the host's launch activity whether the splash is shown and closed, clicked,
 * fails or never starts. setUp registers HostMainActivity as the package's MAIN/LAUNCHER activity
 * so that hand-over has a target, and tearDown winds down the controller and ends the strategy,
 * both of which would otherwise outlive the test. Progress is observed through the param's status,
 * the activity's finishing flag and ShadowLog lines under fixed tags, while passDisplayTime moves
 * the main looper clock so a timed splash can end without real waiting.
 */
package com.norneVio.ADAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.ads.api.AdSdk;
import com.norneVio.ADParam;
import com.valretix.AdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.common.utils.Logger;
import com.valretix.core.cache.DiskCache;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.splash.SplashAdStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class MeizuSplashActivityTest {

    /** The host app's own launch activity, the one SplashManager hands over to. */
    public static class HostMainActivity extends Activity {
    }

    /**
     * Kept so tearDown can pause, stop and destroy the last activity built by start; it stays null
     * in tests that never call start.
     */
    private ActivityController<MeizuSplashActivity> controller;

    @Before
    public void setUp() {
        Host.server();
        // onADTJ reports are info logs; the splash config and a closed state are kept per ad type
        // across the tests of this sandbox.
        Logger.setLevel(2);
        // The same clear that showSplash repeats, so each test fetches the splash config again
        // instead of reusing one kept from an earlier test.
        ConfigManager.getInstance().clearConfig(4);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(app.getPackageName(), HostMainActivity.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // With MAIN/LAUNCHER registered for HostMainActivity, assertHandedOver has a launch
        // activity to find in the started intent.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @After
    public void tearDown() {
        // Null when the test built its activities without start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The strategy is a process-wide singleton; the tests that drive it directly end it here.
        SplashAdStrategy.getInstance().onDestroy();
    }

    @Test
    public void withoutExtrasHandsOverAtOnce() {
        // No extras at all: the activity is already finishing once setup returns.
        MeizuSplashActivity activity = Robolectric.buildActivity(MeizuSplashActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertHandedOver(activity);

        // An empty appid gets through to the SDK, whose init error hands over as well.
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_block");
        activity = start("splash_block", "", param);
        assertTrue(activity.isFinishing());
        // Closed even though no ad was ever shown.
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertHandedOver(activity);
    }

    @Test
    public void shownThenClosedHandsOverWithTheOpenMarkedSuccessful() {
        final ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_block");
        final MeizuSplashActivity activity = start("splash_block", "splash_app", param);
        // Waits for Opened and then checks the splash is still up, so the close below comes from
        // its display time running out.
        assertTrue(Host.runUntil(15000, opened(param)));
        assertFalse(activity.isFinishing());
        assertTrue(passDisplayTime(new Host.Done() {
            public boolean done() {
                return activity.isFinishing();
            }
        }));
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertTrue(logged("ADManager", "onADTJ load success"));
        assertTrue(logged("ADManager", "onADTJ show success"));
        assertTrue(logged("MeizuSplashActivity", "Splash closed"));
        assertHandedOver(activity);
    }

    @Test
    public void clickedThenResumedHandsOver() {
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_block");
        MeizuSplashActivity activity = start("splash_block", "splash_app", param);
        assertTrue(Host.runUntil(15000, opened(param)));
        // The click is counted on the param and is visible through its toString.
        adView(activity).performClick();
        assertTrue(logged("ADManager", "onADTJ click success"));
        assertTrue(param.toString().contains("clicks=1"));
        // The landing page covers the splash for a while; coming back to it hands over.
        controller.pause();
        assertFalse(activity.isFinishing());
        // The pause alone leaves the activity running; only the resume after it hands over.
        controller.resume();
        assertTrue(activity.isFinishing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertHandedOver(activity);
    }

    @Test
    public void blockWithoutSplashFailsAndHandsOver() {
        // A block with no splash set up: the load fails, is logged by both tags, and no show
        // report of any kind may follow.
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "interstitial_block");
        final MeizuSplashActivity activity = start("interstitial_block", "splash_app", param);
        assertTrue(Host.runUntil(15000, new Host.Done() {
            public boolean done() {
                return activity.isFinishing();
            }
        }));
        assertTrue(logged("MeizuSplashActivity", "Splash load fail"));
        assertTrue(logged("ADManager", "onADTJ load fail"));
        // Substring match, so this prefix rules out every show report.
        assertFalse(logged("ADManager", "onADTJ show"));
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertHandedOver(activity);
    }

    @Test
    public void aPriorPlatformAtItsCapLeavesTheBlockToItsGeneralPlatform() {
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "splash_app", null);
        // Sets the sigmob splash show count to 1 before loading, so the shown ad has to come from
        // the general slot, which is read from the view's content description.
        DiskCache.getInstance().setPlatformShowCount("splash", "sigmob", true, 1);
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_capped_block");
        MeizuSplashActivity activity = start("splash_capped_block", "splash_app", param);
        assertTrue(Host.runUntil(15000, opened(param)));
        assertEquals("Splash ad sigmob_general_slot", adView(activity).getContentDescription());
    }

    @Test
    public void generalPlatformsWhoseRatesAreAllZeroFailTheLoad() {
        // Every general platform of this block has a zero rate, so no platform is selected and the
        // activity still hands over.
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_zero_block");
        final MeizuSplashActivity activity = start("splash_zero_block", "splash_app", param);
        assertTrue(Host.runUntil(15000, new Host.Done() {
            public boolean done() {
                return activity.isFinishing();
            }
        }));
        assertTrue(logged("MeizuSplashActivity", "The selected platform of the splash AD is null."));
        assertHandedOver(activity);
    }

    /**
     * The strategy's listener hears of one dismissal, with its state, whatever the pauses and
     * resumes around it (the notification shade pulled down and up again).
     */
    @Test
    public void aDismissalIsToldOnceWithItsState() {
        // The host activity only supplies the splash container; the strategy's lifecycle methods
        // are called by hand in each round.
        ActivityController<HostMainActivity> host = Robolectric.buildActivity(HostMainActivity.class).setup();
        SplashAdStrategy strategy = SplashAdStrategy.getInstance();
        // Completed while paused: told on resume, as completed.
        final List<String> calls = showSplash(host.get());
        assertTrue(Host.runUntil(15000, new Host.Done() {
            public boolean done() {
                return !calls.isEmpty();
            }
        }));
        strategy.onPause();
        // With a condition that never holds, passDisplayTime runs all 20 steps, about 20 seconds
        // of clock, while the strategy is paused, so only present has been recorded.
        passDisplayTime(new Host.Done() {
            public boolean done() {
                return false;
            }
        });
        assertEquals(Collections.singletonList("present"), calls);
        // The first resume delivers the held dismissal; the pause and resume after it must add
        // nothing.
        strategy.onResume();
        strategy.onPause();
        strategy.onResume();
        assertEquals(Arrays.asList("present", "dismissed COMPLETED"), calls);
        // Each round ends the strategy before the next showSplash starts a new one.
        strategy.onDestroy();

        // Completed while on screen: told at once, and no more on a later pause and resume.
        strategy = SplashAdStrategy.getInstance();
        final List<String> again = showSplash(host.get());
        assertTrue(passDisplayTime(new Host.Done() {
            public boolean done() {
                return again.size() == 2;
            }
        }));
        strategy.onPause();
        strategy.onResume();
        assertEquals(Arrays.asList("present", "dismissed COMPLETED"), again);
        strategy.onDestroy();

        // Left for another screen and back: told as skipped, and once.
        strategy = SplashAdStrategy.getInstance();
        final List<String> left = showSplash(host.get());
        assertTrue(Host.runUntil(15000, new Host.Done() {
            public boolean done() {
                return !left.isEmpty();
            }
        }));
        strategy.onPause();
        // The stop between pause and resume is what makes this round SKIPPED; the first round
        // paused without stopping and got COMPLETED.
        strategy.onStop();
        strategy.onResume();
        strategy.onPause();
        strategy.onResume();
        assertEquals(Arrays.asList("present", "dismissed SKIPPED"), left);
        host.pause().stop().destroy();
    }

    @Test
    public void destroyedWhileTheConfigLoadsShowsNoAd() {
        ActivityController<HostMainActivity> host = Robolectric.buildActivity(HostMainActivity.class).setup();
        List<String> calls = showSplash(host.get());
        // The activity goes away and its destroy reaches the strategy, as SplashAd forwards it.
        host.pause().stop().destroy();
        // The destroy is forwarded by hand while the config is still loading.
        SplashAdStrategy.getInstance().onDestroy();
        // Waits until the config load has been logged, then runs 500 ms more: no preloading
        // countdown may start and the listener must hear nothing, not even a failure.
        assertTrue(Host.runUntil(5000, new Host.Done() {
            public boolean done() {
                return logged("tag_valretix", "Load splash ad config");
            }
        }));
        Host.run(500);
        assertFalse(logged("ValretixAds_SplashAdDispatcher", "Start preloading countdown"));
        assertEquals(Collections.emptyList(), calls);
    }

    /** Shows "splash_block" through the strategy in the activity; gives its listener's calls. */
    private static List<String> showSplash(Activity activity) {
        // Each call repeats the server setup, SDK init and config clear, so every round loads
        // afresh.
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "splash_app", null);
        ConfigManager.getInstance().clearConfig(4);
        final List<String> calls = new ArrayList<>();
        // The container becomes the activity's content, so the strategy draws into a view that is
        // attached to the window.
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        SplashAdStrategy.getInstance().showSplash(activity, container, null, "splash_block", new AdsListener() {
            public void onAdsReady(String blockId) {
            }

            public void onAdsPresent(String blockId) {
                calls.add("present");
            }

            public void onAdsClick(String blockId) {
            }

            public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
                calls.add("dismissed " + state);
            }

            // Failures are recorded too, so an unexpected one shows up in the list comparisons of
            // the tests.
            public void onAdsFailure(String blockId, ValretixAdsError error, String msg) {
                calls.add("failure " + msg);
            }
        });
        return calls;
    }

    private MeizuSplashActivity start(String code, String appId, ADParam param) {
        // The three extras the activity reads; setup runs create, start and resume before the
        // activity is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeizuSplashActivity.class)
                .putExtra("code", code).putExtra("appid", appId).putExtra("adparam", param);
        controller = Robolectric.buildActivity(MeizuSplashActivity.class, intent).setup();
        return controller.get();
    }

    private static Host.Done opened(final ADParam param) {
        return new Host.Done() {
            public boolean done() {
                return param.getStatus() == ADParam.ADItemStaus_Opened;
            }
        };
    }

    /**
     * Lets the shown splash's display time pass: the clock moves one second a step (at most 20)
     * and the main looper runs between steps, until done.
     */
    private static boolean passDisplayTime(Host.Done done) {
        // Each step first gives the host 200 ms to meet the condition and then moves the main
        // looper clock by one second; after 20 steps the condition is checked one last time, so
        // display times of up to about 20 seconds can pass.
        for (int i = 0; i < 20; i++) {
            if (Host.runUntil(200, done)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return done.done();
    }

    /** The ad view the platform put in the activity's splash container. */
    private static View adView(Activity activity) {
        // Takes the first child at each level: content view, the activity's container, the ad
        // container and finally the ad view. This depends on that exact nesting.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        ViewGroup adContainer = (ViewGroup) container.getChildAt(0);
        return adContainer.getChildAt(0);
    }

    private static void assertHandedOver(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks one start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HostMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Substring match within one tag, so a prefix such as onADTJ show matches every show report.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
