/*
 * Runs the ad checker end to end on check JSON and reads what comes back. A Result listener keeps
 * whichever of the report text or the error message arrives, and check() starts a run on the test
 * application and waits until one of them is set. The tests cover four cases: a task with present
 * and missing items, JSON that is not JSON or lacks task keys, a class whose static setup throws,
 * and TextInfoView filling its TextView from a run.
 */
package com.valretix.ads.checker.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.valretix.ads.checker.view.TextInfoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Host;

/**
 * The integration self-check: a check JSON through task.AdChecker (and TextInfoView,
 * which the checker panel shows it in) to the report text or the error.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCheckerTest {

    /** Interstitial (2) task: every check has one present and one missing item. */
    static final String CHECK_JSON = "{\"checkTask\":["
            + "{\"taskName\":\"interstitial-sdk\",\"adType\":[\"2\"],\"checkConfig\":{"
            + "\"classCheck\":[\"com.meizu.ads.api.InterstitialAd\",\"com.example.sdk.MissingAd\"],"
            + "\"manifestCheck\":[\"com.norneVio.ADAgents.MeizuSplashActivity\",\"com.example.sdk.MissingActivity\"],"
            + "\"metaDataCheck\":[\"missing_meta\"],"
            + "\"assetsCheck\":[\"fonts\\\\missing.ttf\"],"
            + "\"resourceCheck\":[{\"resourceName\":\"meizu_native_msg\",\"type\":\"layout\"},"
            + "{\"resourceName\":\"missing_layout\",\"type\":\"layout\"}]}},"
            + "{\"taskName\":\"splash-sdk\",\"adType\":[\"4\"],\"checkConfig\":{"
            + "\"classCheck\":[\"com.meizu.ads.api.SplashAd\"],"
            + "\"manifestCheck\":[\"com.norneVio.ADAgents.MeizuSplashActivity\"],"
            + "\"metaDataCheck\":[],\"assetsCheck\":[],"
            + "\"resourceCheck\":[{\"resourceName\":\"meizu_native_banner\",\"type\":\"layout\"}]}}]}";

    /**
     * Keeps the last report or error. Both fields stay null until the matching callback fires, so
     * a null checks that a callback did not come.
     */
    private static class Result implements CheckListener {
        String result;
        String error;

        @Override
        public void onResult(String result) {
            this.result = result;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }
    }

    /**
     * Starts a check and waits, with a 5000 limit, until either callback has fired. It returns the
     * holder even if the limit runs out, so callers test both fields rather than taking a value as
     * given.
     */
    private static Result check(String json) {
        final Result got = new Result();
        new AdChecker().checkJsonConfig(RuntimeEnvironment.getApplication(), json, got);
        Host.runUntil(5000, new Host.Done() {
            public boolean done() {
                return got.result != null || got.error != null;
            }
        });
        return got;
    }

    @Test
    public void reportNamesEachMissingItemAndGroupsPassedAndFailedByAdType() {
        // CHECK_JSON passes the splash-sdk task (type 4) and fails interstitial-sdk (type 2) on
        // one missing item in each of its five checks.
        Result got = check(CHECK_JSON);
        assertNull(got.error);
        String report = got.result;
        assertNotNull(report);
        // the passed task, under its ad type
        assertTrue(report, report.contains("——————通过验证的广告商——————\n4 : splash-sdk"));
        // the failed task, under its ad type, with one line per missing item
        int failed = report.indexOf("——————未通过验证的广告商—————");
        // The search for the type-2 group starts at the failed heading, so it only passes if the
        // interstitial task is listed below that heading and not under the passed one.
        assertTrue(report, failed >= 0 && report.indexOf("————————2————————\ninterstitial-sdk", failed) > failed);
        // Each missing item gets its own line, made of its check kind, the marker and the
        // configured name.
        assertTrue(report, report.contains("Class缺失：com.example.sdk.MissingAd"));
        assertTrue(report, report.contains("Manifest缺失：com.example.sdk.MissingActivity"));
        assertTrue(report, report.contains("MetaData缺失：missing_meta"));
        // The Java literal in CHECK_JSON holds four backslashes, which is two in the JSON text and
        // one after parsing, so the report shows fonts\missing.ttf, which this two-backslash
        // literal also spells.
        assertTrue(report, report.contains("Assets缺失：fonts\\missing.ttf"));
        assertTrue(report, report.contains("Resource缺失：missing_layout"));
        // present items are not named
        assertTrue(report, !report.contains("InterstitialAd") && !report.contains("MeizuSplashActivity")
                && !report.contains("meizu_native_msg"));
    }

    @Test
    public void malformedJsonAnswersOnError() {
        // not JSON at all: answered at once, before any check
        Result got = new Result();
        // Text that is not JSON is rejected before the run starts, so the error is asserted at
        // once, with no wait.
        new AdChecker().checkJsonConfig(RuntimeEnvironment.getApplication(), "{checkTask:[", got);
        assertNotNull(got.error);
        assertNull(got.result);
        // JSON without the required task keys: answered from the check run
        got = check("{\"checkTask\":[{\"taskName\":\"no-config\",\"adType\":[\"2\"]}]}");
        assertNull(got.result);
        assertTrue(got.error, got.error.startsWith("JSON解析异常 : "));
    }

    /** A class that is there but whose static setup fails. */
    static class BrokenSetup {
        /**
         * Loading this class with initialisation throws, because parseInt fails in its static
         * initialiser.
         */
        static final int VALUE = Integer.parseInt("not a number");
    }

    @Test
    public void classThatCannotBeSetUpFailsItsTask() {
        // A class literal does not run static initialisers, so reading the name here does not
        // trigger the failure. Only the checker's own load does.
        String broken = BrokenSetup.class.getName();
        Result got = check("{\"checkTask\":[{\"taskName\":\"broken-sdk\",\"adType\":[\"2\"],\"checkConfig\":{"
                + "\"classCheck\":[\"" + broken + "\"],\"manifestCheck\":[],\"metaDataCheck\":[],"
                + "\"assetsCheck\":[],\"resourceCheck\":[]}}]}");
        assertNull(got.error);
        assertNotNull("no report", got.result);
        // A class that exists but fails in setup is reported as missing, on the line after the
        // task name, under its ad-type banner.
        assertTrue(got.result, got.result.contains("————————2————————\nbroken-sdk\nClass缺失：" + broken));
    }

    @Test
    public void textInfoViewShowsTheReportOrTheError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final TextInfoView report = new TextInfoView(context);
        // One view gets the parsed check JSON and the other gets text that is not JSON, so both
        // paths are run together.
        report.loadJson(context, new JSONObject(CHECK_JSON));
        final TextInfoView error = new TextInfoView(context);
        error.loadText(context, "not json");
        // Only the report view is waited on. The error view's text is checked after that wait, and
        // it only has to be non-empty.
        assertTrue(Host.runUntil(5000, new Host.Done() {
            public boolean done() {
                return text(report).length() > 0;
            }
        }));
        assertTrue(text(report), text(report).contains("Class缺失：com.example.sdk.MissingAd"));
        assertTrue(text(error).length() > 0);
    }

    private static String text(TextInfoView view) {
        // The text is read from the view that getView returns, cast to TextView.
        return ((TextView) view.getView()).getText().toString();
    }
}
