/*
 * Exercises MeizuNativeAgent only through ADManager. Each test builds an ADParam for the
 * meizuNative agent with a plaque, message or banner type, then loads and opens it. It checks the
 * ADParam's status changes, the views placed on screen, and the results that ADManager.onADTJ
 * writes to the log. Results are read back from Robolectric's ShadowLog under the ADManager tag by
 * matching a line prefix that holds the result and the param's id; this is why setUp sets the
 * Logger level. Banner refreshes are driven by advancing the main looper's clock with idleFor and
 * then waiting for new log lines or a new view.
 */
package com.norneVio.ADAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.R;
import com.meizu.ads.api.view.NativeAdContainer;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.valretix.common.utils.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import support.Host;

/**
 * ADManager routes plaque, message and banner ADParams to MeizuNativeAgent, which loads
 * self-render ads of the ad-server stand-in's "selfrender_block" and shows them in its own
 * layouts, reporting through ADManager.onADTJ.
 */
@RunWith(RobolectricTestRunner.class)
public class MeizuNativeAgentTest {

    private static final String AGENT = "meizuNative";
    private static final String BLOCK = "selfrender_block";

    private Activity activity;

    @Before
    public void setUp() {
        Host.server();
        // onADTJ reports are info logs.
        Logger.setLevel(2);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init is called on the shared ADManager instance in every test, with that test's fresh
        // activity, so ads open over the current one.
        ADManager.getInstance().init(activity, new ADSourceParam("agent_app"));
    }

    @Test
    public void plaqueLoadsOpensClicksAndCloses() {
        ADParam param = new ADParam(AGENT, ADParam.TYPE_PLAQUE, BLOCK);
        ADManager.getInstance().loadAD(param);
        // The load answers asynchronously: the status must reach LoadSuccess, and the log must
        // hold a "load success" line for this param.
        assertTrue(waitStatus(param, ADParam.ADItemStaus_LoadSuccess));
        assertTrue(reported(param, "load success"));

        ADManager.getInstance().openAD(param);
        // The plaque is shown as a dialog, taken to be the latest dialog created.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(waitStatus(param, ADParam.ADItemStaus_Opened));
        assertTrue(reported(param, "show success"));
        TextView title = dialog.findViewById(R.id.tv_tittle);
        // The title text itself is the failure message, so a mismatch shows what was displayed.
        assertTrue(String.valueOf(title.getText()), title.getText().toString().startsWith("Ad 1 of "));

        // The ad is bound to a NativeAdContainer inside the dialog, and clicking it must be logged
        // as a click result for this param.
        NativeAdContainer plaque = findAd(dialog.getWindow().getDecorView());
        assertNotNull(plaque);
        plaque.performClick();
        assertTrue(Host.runUntil(1000, reportedDone(param, "click success")));

        // An open of a plaque that was never loaded fails and leaves the shown one to its close button.
        ADParam notLoaded = new ADParam(AGENT, ADParam.TYPE_PLAQUE, BLOCK);
        ADManager.getInstance().openAD(notLoaded);
        // OpenFail is checked with no wait, so the failure is decided before openAD returns.
        assertEquals(ADParam.ADItemStaus_OpenFail, notLoaded.getStatus());
        // The dialog's own close control dismisses it and moves the first param to Closed.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
    }

    @Test
    public void messageOpensAtItsPlaceAndCloses() {
        // x, y, width and height are used as given, not scaled by density: x=10 and y=20 become
        // leftMargin 10 and topMargin 20, the size becomes 300 by 200, and the right and bottom
        // margins stay 0.
        ADParam param = new ADParam(AGENT, ADParam.TYPE_MSG, BLOCK).setValue("x", "10").setValue("y", "20")
                .setValue("width", "300").setValue("height", "200");
        ADManager.getInstance().loadAD(param);
        assertTrue(waitStatus(param, ADParam.ADItemStaus_LoadSuccess));
        assertTrue(reported(param, "load success"));

        ADManager.getInstance().openAD(param);
        assertTrue(waitStatus(param, ADParam.ADItemStaus_Opened));
        assertTrue(reported(param, "show success"));
        NativeAdContainer msg = findAd(activity.getWindow().getDecorView());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) msg.getLayoutParams();
        assertEquals("10,20,0,0,300,200", params.leftMargin + "," + params.topMargin + "," + params.rightMargin + ","
                + params.bottomMargin + "," + params.width + "," + params.height);

        ADManager.getInstance().closeAD(param);
        // closeAD removes the view at once, so findAd finds nothing right afterwards.
        assertEquals(null, findAd(activity.getWindow().getDecorView()));
    }

    @Test
    public void bannerOpensAtTheBottomRefreshesEvery30sAndCloses() {
        ADParam param = new ADParam(AGENT, ADParam.TYPE_BANNER, BLOCK);
        ADManager.getInstance().loadAD(param);
        // Unlike plaque and message, the banner's LoadSuccess is checked straight after loadAD
        // with no wait.
        assertEquals(ADParam.ADItemStaus_LoadSuccess, param.getStatus());

        ADManager.getInstance().openAD(param);
        assertTrue(waitStatus(param, ADParam.ADItemStaus_Opened));
        final NativeAdContainer first = findAd(activity.getWindow().getDecorView());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
        // The banner sits at the bottom centre, full width and 50 dp high, e.g. 100 px at density
        // 2.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), params.height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);

        // 30 s on the main looper's clock: the banner reloads and its new view replaces the old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The reload finishes asynchronously, so the test waits for a container other than the
        // first; the old one must also be detached, not kept beside the new one.
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                NativeAdContainer now = findAd(activity.getWindow().getDecorView());
                return now != null && now != first;
            }
        }));
        assertFalse(first.isAttachedToWindow());

        ADManager.getInstance().closeAD(param);
        assertEquals(null, findAd(activity.getWindow().getDecorView()));
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        // Closed: no reload comes after another 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Extra time lets any reload triggered by the idle period appear before the test checks
        // that none did.
        Host.run(1000);
        assertEquals(null, findAd(activity.getWindow().getDecorView()));
    }

    @Test
    public void bannerOpenedAgainRefreshesOncePerPeriod() {
        ADParam param = new ADParam(AGENT, ADParam.TYPE_BANNER, BLOCK);
        ADManager.getInstance().loadAD(param);
        ADManager.getInstance().openAD(param);
        assertTrue(Host.runUntil(10000, loadsDone(param, 1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ADManager.getInstance().openAD(param);
        // The second open, 15 s after the first, brings the logged loads to at least two.
        assertTrue(Host.runUntil(10000, loadsDone(param, 2)));

        // Each 30 s after the second open bring one refresh, not one per open.
        for (int step = 1; step <= 4; step++) {
            // Four 15 s steps span 60 s after the second open. One refresh per 30 s adds two loads
            // to the two already logged, giving 4, while a separate timer per open would give
            // more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Host.runUntil(2000, loadsDone(param, 2 + step));
        }
        // The waits above are not asserted and accept larger counts, so this exact equality is
        // what catches an extra refresh.
        assertEquals(4, loads(param));
        ADManager.getInstance().closeAD(param);
    }

    private static Host.Done loadsDone(final ADParam param, final int count) {
        return new Host.Done() {
            public boolean done() {
                return loads(param) >= count;
            }
        };
    }

    /** How many banner loads ADManager.onADTJ logged for this param. */
    private static int loads(ADParam param) {
        // The prefix ends with the id and a comma, so that, e.g., id 1 does not also match id 12.
        String line = "onADTJ load success ADParam{id=" + param.getId() + ",";
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADManager")) {
            if (item.msg.startsWith(line)) {
                count++;
            }
        }
        return count;
    }

    /** The NativeAdContainer an ad is bound to, somewhere under root. */
    private static NativeAdContainer findAd(View root) {
        // Depth-first search that returns the first NativeAdContainer it meets, so an outer
        // container is found before any nested one; returns null if there is none.
        if (root instanceof NativeAdContainer) {
            return (NativeAdContainer) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                NativeAdContainer found = findAd(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean waitStatus(final ADParam param, final int status) {
        return Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                // True once the param's status equals the given status; the runUntil result is
                // false if that never happens within the limit.
                return param.getStatus() == status;
            }
        });
    }

    private static Host.Done reportedDone(final ADParam param, final String what) {
        return new Host.Done() {
            public boolean done() {
                return reported(param, what);
            }
        };
    }

    /** Whether ADManager.onADTJ logged this result for this param. */
    private static boolean reported(ADParam param, String what) {
        // Uses the same id-and-comma prefix as loads, and returns as soon as one matching line is
        // found.
        String line = "onADTJ " + what + " ADParam{id=" + param.getId() + ",";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADManager")) {
            if (item.msg.startsWith(line)) {
                return true;
            }
        }
        return false;
    }
}
