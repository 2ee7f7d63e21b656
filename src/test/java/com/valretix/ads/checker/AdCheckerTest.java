package com.valretix.ads.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.ads.api.AdSdk;
import com.norneVio.ADAgents.MeizuSplashActivity;
import com.valretix.ads.checker.log.LimitedLogCache;
import com.valretix.ads.checker.window.BaseFloatWindow;
import com.valretix.ads.checker.window.FloatWindow;
import com.valretix.ValretixAdsConfig;
import com.valretix.core.ConfigCallback;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.factory.InterstitialCacheKey;
import com.valretix.platform.events.AdPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import support.Host;

/**
 * The checker overlay: the server's dev-mode answer opens it, the next resumed activity
 * shows the bubble, a tap shows the panel, and the runtime collector feeds its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCheckerTest {

    /**
     * The overlay opens once per process, and only in the app of the test that opens it, so the
     * whole chain is one test.
     */
    @Test
    public void devModeOpensTheBubbleAndItsPanelShowsTheCollectorsReports() {
        AdServer server = Host.server();
        Context app = RuntimeEnvironment.getApplication();
        AdSdk.init(RuntimeEnvironment.getApplication(), "dev_app", null);

        // a config load of the dev app: the server's answer switches dev mode on
        final boolean[] answered = {false};
        String adList = InterstitialCacheKey.getInstance().getPlatformNames();
        AdConfigManager.getInstance().loadConfig(2, adList, new ConfigCallback() {
            @Override
            public void onSuccess(Object... data) {
                answered[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
                answered[0] = true;
            }
        });
        assertTrue(Host.runUntil(10000, () -> answered[0]));
        Host.run(200);
        assertTrue(ValretixAdsConfig.devMode);
        assertNull("the bubble waits for a resumed activity", bubble(app));

        // the next resumed activity shows the bubble; a tap shows the panel
        Robolectric.buildActivity(Activity.class).create().start().resume();
        View bubble = bubble(app);
        assertNotNull(bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        bubble.performClick();
        View panel = panel(app);
        assertNotNull(panel);
        assertTrue(panel.isShown());
        String text = text(panel);
        assertTrue(text, text.contains("接入验证") && text.contains("缓存检测") && text.contains("调用详情"));
        assertTrue(text, text.contains("——————广告检测——————") && text.contains("ConfigID : " + server.url()));

        // the integration-check tab shows the shipped check config's report: every ad type passes
        assertTrue(Host.runUntil(5000, () -> text(panel).contains("——————通过验证的广告商——————")));
        text = text(panel);
        for (String passed : new String[] {"1 : oneway rewarded video", "4 : sigmob splash", "8 : toutiao and mintegral feed",
                "10 : toutiao and gdt self-render", "11 : gdt template"}) {
            assertTrue(text, text.contains(passed));
        }
        assertFalse(text, text.contains("未通过验证"));

        // a ready and a failed platform reach the cache tab
        AdPlatform platform = InterstitialCacheKey.getInstance().createPlatform(
                InterstitialCacheKey.getInstance().getPlatformNames(), "app", "secret", "unit", 0);
        AdChecker.getInstance().report(platform, "就绪");
        AdChecker.getInstance().report(null, "失败", "No fill.");
        Host.run(100);
        tab(panel, "缓存检测").performClick();
        text = text(panel);
        String name = platform.getClass().getSimpleName();
        int failed = text.indexOf("——————缓存失败的广告平台——————");
        assertTrue(text, text.indexOf(name + " : 就绪") > text.indexOf("——————缓存就绪的广告平台——————"));
        assertTrue(text, failed > 0 && text.indexOf(name + " : 就绪") < failed);
        assertTrue(text, text.indexOf("- : 失败 , No fill.") > failed);
        assertTrue(text, text.contains("广告平台 : -") && text.contains("状态 : 失败 , No fill."));

        // a log line reaches the call tab
        AdChecker.getInstance().log("加载：test block 开始加载");
        Host.run(100);
        tab(panel, "调用详情").performClick();
        assertTrue(text(panel), text(panel).matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  加载：test block 开始加载.*"));

        // a second tap hides the panel
        bubble.performClick();
        assertFalse(panel.isShown());

        // a draggable window that excludes one activity shows in the others
        final boolean[] shown = {false};
        FloatWindow.create(app).setView(new BaseFloatWindow() {
            public boolean isShowing() {
                return shown[0];
            }

            public void show() {
                shown[0] = true;
            }

            public void hide() {
                shown[0] = false;
            }
        }).setDraggable(true, MeizuSplashActivity.class).show();
        Robolectric.buildActivity(Activity.class).create().start().resume();
        assertTrue(shown[0]);
    }

    /** The call log keeps to its cap however many times it is trimmed. */
    @Test
    public void logCacheStaysWithinItsCap() {
        LimitedLogCache cache = new LimitedLogCache();
        String line = String.format("%100s", "line");
        for (int i = 0; i < 20000; i++) {
            cache.append(line);
        }
        int chars = 0;
        for (String kept : cache.getLines()) {
            chars += kept.length();
        }
        assertTrue(String.valueOf(chars), chars <= 16 * 1024 + line.length());
    }

    private static List<View> windowViews(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        return shadow.getViews();
    }

    /** The bubble: a window that is one image. */
    private static View bubble(Context context) {
        for (View view : windowViews(context)) {
            if (view instanceof ImageView) {
                return view;
            }
        }
        return null;
    }

    /** The panel: the window whose tree holds the tab buttons. */
    private static View panel(Context context) {
        for (View view : windowViews(context)) {
            if (find(Button.class, view) != null) {
                return view;
            }
        }
        return null;
    }

    private static Button tab(View panel, String label) {
        for (View view : all(panel)) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private static <T extends View> T find(Class<T> type, View root) {
        for (View view : all(root)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    private static String text(View root) {
        StringBuilder text = new StringBuilder();
        for (View view : all(root)) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }
}
