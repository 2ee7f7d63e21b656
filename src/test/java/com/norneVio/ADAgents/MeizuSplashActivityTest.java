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

import com.norneVio.ADParam;
import com.valretix.common.utils.Logger;
import com.valretix.core.config.ConfigManager;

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

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class MeizuSplashActivityTest {

    /** The host app's own launch activity, the one SplashManager hands over to. */
    public static class HostMainActivity extends Activity {
    }

    private ActivityController<MeizuSplashActivity> controller;

    @Before
    public void setUp() {
        Host.server();
        // onADTJ reports are info logs; the splash config and a closed state are kept per ad type
        // across the tests of this sandbox.
        Logger.setLevel(2);
        ConfigManager.getInstance().clearConfig(4);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(app.getPackageName(), HostMainActivity.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withoutExtrasHandsOverAtOnce() {
        MeizuSplashActivity activity = Robolectric.buildActivity(MeizuSplashActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertHandedOver(activity);

        // An empty appid gets through to the SDK, whose init error hands over as well.
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_block");
        activity = start("splash_block", "", param);
        assertTrue(activity.isFinishing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertHandedOver(activity);
    }

    @Test
    public void shownThenClosedHandsOverWithTheOpenMarkedSuccessful() {
        final ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_block");
        final MeizuSplashActivity activity = start("splash_block", "splash_app", param);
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
        adView(activity).performClick();
        assertTrue(logged("ADManager", "onADTJ click success"));
        assertTrue(param.toString().contains("clicks=1"));
        // The landing page covers the splash for a while; coming back to it hands over.
        controller.pause();
        assertFalse(activity.isFinishing());
        controller.resume();
        assertTrue(activity.isFinishing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertHandedOver(activity);
    }

    @Test
    public void blockWithoutSplashFailsAndHandsOver() {
        ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "interstitial_block");
        final MeizuSplashActivity activity = start("interstitial_block", "splash_app", param);
        assertTrue(Host.runUntil(15000, new Host.Done() {
            public boolean done() {
                return activity.isFinishing();
            }
        }));
        assertTrue(logged("MeizuSplashActivity", "Splash load fail"));
        assertTrue(logged("ADManager", "onADTJ load fail"));
        assertFalse(logged("ADManager", "onADTJ show"));
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertHandedOver(activity);
    }

    private MeizuSplashActivity start(String code, String appId, ADParam param) {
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
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        ViewGroup adContainer = (ViewGroup) container.getChildAt(0);
        return adContainer.getChildAt(0);
    }

    private static void assertHandedOver(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HostMainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
