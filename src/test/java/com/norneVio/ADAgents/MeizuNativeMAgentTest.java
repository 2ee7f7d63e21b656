/*
 * Robolectric tests that drive MeizuNativeMAgent as a plaque through the ADManager singleton,
 * which setUp initialises before every test. Each test builds a param for the agent, loads it and
 * waits for its status to leave Idle, then opens it and checks the dialog, the express view inside
 * its ad_container and the statuses the param moves through. The loaded and open helpers assert
 * every step as they go, so a failure points at the step that went wrong. reports counts ADManager
 * log lines for one param, which is how the tests check that each report was made exactly once.
 */
package com.norneVio.ADAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.R;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.valretix.common.utils.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import support.Host;

/**
 * Express plaque: ADManager with MeizuNativeMAgent loads the "express_block" template ad
 * (rendered at load), opens it in the plaque dialog and closes it with either close control.
 */
@RunWith(RobolectricTestRunner.class)
public class MeizuNativeMAgentTest {

    /**
     * Agent key passed as the first ADParam argument in every test, so all params here target the
     * same agent.
     */
    private static final String AGENT = "meizuNativeM";

    private Activity activity;

    @Before
    public void setUp() {
        Host.server();
        // onADTJ reports are info logs.
        Logger.setLevel(2);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init takes the activity built just above, so it has to come after the build; loadAD and
        // openAD below go through this singleton.
        ADManager.getInstance().init(activity, new ADSourceParam("plaque_app"));
    }

    @Test
    public void plaqueLoadedOpenedAndClosedWithEitherControl() {
        // the close image added beside the ad view
        ADParam param = loaded("express_block");
        Dialog dialog = open(param);
        ViewGroup container = dialog.findViewById(R.id.ad_container);
        // Child 0 is the express view, checked in open, so the added close image is expected at
        // index 1.
        View closeImage = container.getChildAt(1);
        assertTrue(closeImage instanceof ImageView);
        closeImage.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());

        // the layout's own close control
        param = loaded("express_block");
        dialog = open(param);
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
    }

    @Test
    public void aSecondOpenOfTheSameParamDoesNothing() {
        ADParam param = loaded("express_block");
        Dialog dialog = open(param);
        dialog.findViewById(R.id.close).performClick();
        // Reopening a param that is already closed: the latest dialog is still the same object,
        // its status stays Closed and the show report count stays at 1, so no second show took
        // place.
        ADManager.getInstance().openAD(param);
        Host.run(100);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        assertEquals(ADParam.ADItemStaus_Closed, param.getStatus());
        assertEquals(1, reports(param, "onADTJ show success"));
    }

    @Test
    public void aFailedLoadIsReportedAndCannotBeOpened() {
        // A block the agent cannot load; the wait targets LoadFail directly, unlike loaded, which
        // waits for any status other than Idle.
        final ADParam param = new ADParam(AGENT, ADParam.TYPE_PLAQUE, "express_unknown_block");
        ADManager.getInstance().loadAD(param);
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return param.getStatus() == ADParam.ADItemStaus_LoadFail;
            }
        }));
        assertEquals(1, reports(param, "onADTJ load fail"));
        // Compared by identity before and after openAD, so a failed param must not create any
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        ADManager.getInstance().openAD(param);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(ADParam.ADItemStaus_LoadFail, param.getStatus());
    }

    /** A plaque param of the agent for the block, loaded through ADManager. */
    private ADParam loaded(String block) {
        final ADParam param = new ADParam(AGENT, ADParam.TYPE_PLAQUE, block);
        ADManager.getInstance().loadAD(param);
        // Waiting for any change from Idle means a failure is caught by the LoadSuccess check
        // below, not by a timeout.
        assertTrue(Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return param.getStatus() != ADParam.ADItemStaus_Idle;
            }
        }));
        assertEquals(ADParam.ADItemStaus_LoadSuccess, param.getStatus());
        assertEquals(1, reports(param, "onADTJ load success"));
        return param;
    }

    /** Opens the loaded param and checks the dialog that shows its express view. */
    private Dialog open(ADParam param) {
        // Taken before opening so the identity check below proves openAD created a new dialog
        // instead of reusing one from an earlier open in the same test.
        Dialog before = ShadowDialog.getLatestDialog();
        ADManager.getInstance().openAD(param);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog != before && dialog.isShowing());
        ViewGroup container = dialog.findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof NativeExpressADView);
        NativeExpressADView adView = (NativeExpressADView) container.getChildAt(0);
        // rendered at load time: its placeholder is there and shows
        assertTrue(adView.getChildCount() > 0);
        assertTrue(adView.isShown());
        assertEquals(ADParam.ADItemStaus_Opened, param.getStatus());
        // The count is per param id, so params opened earlier in the same test do not add to it.
        assertEquals(1, reports(param, "onADTJ show success"));
        return dialog;
    }

    /** How many times ADManager logged this report for the param. */
    private static int reports(ADParam param, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADManager")) {
            // The comma after the id keeps, for example, id 1 from matching the log lines of id
            // 12.
            if (item.msg.contains(text) && item.msg.contains("ADParam{id=" + param.getId() + ",")) {
                n++;
            }
        }
        return n;
    }
}
