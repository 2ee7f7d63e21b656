/*
 * Drives an ad SDK from a Robolectric test the way a host app would, running one scenario per run
 * and printing every callback and result with an "[example]" prefix. run reads the job name, gets
 * the ad server from Host and dispatches to one scenario method. Most scenarios build a resumed
 * activity, call the SDK, and then pause in waitFor, which keeps Host.runUntil going until enough
 * callback lines have reached the shared calls list. Listeners report through call, which prints a
 * line and also records it so that waitFor can see it. Scenarios that go through ADManager use
 * agentAd and wait on ADParam status instead, and printLogs and printEvents report log lines and
 * server events afterwards. Only the scenarios themselves clear calls, so a wait for a callback
 * name that is already recorded returns at once unless the list was cleared first.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.R;
import com.meizu.ads.api.AdListener;
import com.meizu.ads.api.AdSdk;
import com.meizu.ads.api.AdSlotParams;
import com.meizu.ads.api.BannerAd;
import com.meizu.ads.api.ExpressNativeAd;
import com.meizu.ads.api.ExpressNativeAdData;
import com.meizu.ads.api.InterstitialAd;
import com.meizu.ads.api.NativeAd;
import com.meizu.ads.api.NativeAdData;
import com.meizu.ads.api.view.NativeAdContainer;
import com.norneVio.ADAgents.MeizuSplashActivity;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.http.DownloadCallback;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.ads.api.AdLoadListener;
import com.valretix.ads.api.AdSlotConfig;
import com.valretix.ads.checker.task.AdChecker;
import com.valretix.ads.checker.task.CheckListener;
import com.valretix.ads.feed.FeedAd;
import com.valretix.ads.feed.InteractionCallback;
import com.valretix.adx.cache.AdCacheManager;
import com.valretix.callback.NativeAdCallback;
import com.valretix.core.AdType;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser.AppBlockConfig;
import com.valretix.core.bean.AggregationConfigParser.BlockConfig;
import com.valretix.core.bean.AggregationConfigParser.RealConfig;
import com.valretix.core.bean.AggregationConfigParser.ThirdPartyAppInfo;
import com.valretix.core.color.ColorSampler;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.splash.FeedAdStrategy;
import com.valretix.core.splash.NativeAdStrategy;
import com.valretix.core.splash.VideoAdStrategy;
import com.valretix.listener.VideoAdListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import support.Host;

/**
 * The example: Robolectric plays the host app. It starts the ad-server stand-in, points the SDK
 * at it and runs one job, named by -Djob=..., from its start, printing each callback and result.
 * Run: mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false -Djob=splash
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The callback lines printed so far; a job clears it before it waits for a callback again. */
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    /** How many lines of the Robolectric log have been looked at. */
    private static int logsSeen;

    /**
     * The method has no assertions, so the test fails only when a job throws; a job that times out
     * just prints less.
     */
    @Test
    public void run() throws Exception {
        // Without -Djob the splash scenario runs.
        String job = System.getProperty("job", "splash");
        AdServer server = Host.server();
        print("job " + job + " against the ad server at " + server.url());
        // Only the jobs that print reported events take the server as an argument; every other job
        // ignores it.
        switch (job) {
            case "native": nativeAd(); break;
            case "plaque": plaque(); break;
            case "msg": msg(); break;
            case "agent-banner": agentBanner(); break;
            case "express": express(server); break;
            case "express-plaque": expressPlaque(); break;
            case "native10": native10(server); break;
            case "video": video(server); break;
            case "splash": splash(); break;
            case "banner": banner(server); break;
            case "init": init(); break;
            case "config": config(); break;
            case "feed": feed(server); break;
            case "checker": checker(); break;
            case "interstitial": interstitial(server); break;
            case "cache": cache(server); break;
            case "color": color(); break;
            default:
                print("unknown job: " + job);
        }
    }

    /** The host loads two self-render ads, draws the first in its own container and the user taps it. */
    static void nativeAd() {
        // The SDK is initialised with example_app before the activity exists.
        Activity activity = initSdkAndActivity();
        final List<NativeAdData> ads = new ArrayList<>();
        // Asks for two ads of selfrender_block. The list is final so that the anonymous listener
        // can append the loaded ads to it.
        NativeAd loader = new NativeAd(activity,
                new AdSlotParams.Builder().setBlockId("selfrender_block").setAdCount(2).build());
        loader.setLoadListener(new NativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<NativeAdData> loaded) {
                ads.addAll(loaded);
                call("onAdLoaded " + loaded.size() + " ad(s)");
            }

            public void onAdError(int code, String msg) {
                call("onAdError " + code + " " + msg);
            }
        });
        loader.loadAd();
        // Waits up to 10 s for one line holding either name. On an error or a timeout, ads stays
        // empty and the job stops at the next check.
        waitFor(10000, 1, "onAdLoaded", "onAdError");
        if (ads.isEmpty()) {
            return;
        }
        for (NativeAdData loaded : ads) {
            print("title \"" + loaded.getTitle() + "\", description \"" + loaded.getDescription() + "\"");
        }
        NativeAdData ad = ads.get(0);
        print("icon " + ad.getIconUrl() + ", image " + ad.getImageUrl() + ", images " + ad.getImageUrlList());
        // Only the title view goes into the container, and the same one-element list is passed as
        // both view lists, so the tap on that title below is the only way the job can cause a
        // click.
        NativeAdContainer container = new NativeAdContainer(activity);
        TextView title = new TextView(activity);
        title.setText(ad.getTitle());
        container.addView(title);
        // The container becomes the content of the resumed activity, so the bound views are
        // attached and on screen when binding happens.
        activity.setContentView(container);
        List<View> views = new ArrayList<View>(Collections.singletonList(title));
        ad.bindAdToView(container, views, views, new NativeAd.NativeAdInteractionListener() {
            public void onAdShow() {
                call("onAdShow");
            }

            public void onAdClick() {
                call("onAdClick");
            }

            public void onAdError(int code, String msg) {
                call("onAdError " + code + " " + msg);
            }
        });
        // The result of this wait is not checked, so the tap happens even if onAdShow never came.
        waitFor(2000, 1, "onAdShow", "onAdError");
        print("the user taps the ad");
        title.performClick();
        // The host keeps running a little longer so that a click callback can still be printed
        // before the job returns.
        Host.run(200);
    }

    /** A plaque through ADManager: loaded, opened in a dialog, tapped, closed with its close control. */
    static void plaque() {
        // The agent tag handed to agentAd must be the tag the agent logs under, because printLogs
        // prints only lines with that tag, ADManager or SplashManager.
        ADParam param = new ADParam("meizuNative", ADParam.TYPE_PLAQUE, "selfrender_block");
        agentAd("MeizuNativeAgent", param);
        // The latest dialog is taken to be the plaque opened by openAD; if there is none, nothing
        // was shown and the job ends.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return;
        }
        print("dialog showing " + dialog.isShowing() + ": \"" + text(dialog.findViewById(R.id.tv_tittle))
                + "\"; the user taps the ad");
        // agentAdView finds the container nearest the root of the dialog window, searching breadth
        // first, and a click on it stands for the user tapping the ad.
        agentAdView(dialog.getWindow().getDecorView()).performClick();
        Host.run(200);
        printLogs("MeizuNativeAgent");
        print("the user taps the close control");
        dialog.findViewById(R.id.close).performClick();
        // param is printed again so that its state after the close can be set beside the lines
        // printed at loadAD and openAD.
        print("dialog showing " + dialog.isShowing() + ", " + param);
    }

    /** A message ad through ADManager at x 10, y 20, 300 x 200 px, then closed. */
    static void msg() {
        // The position and size are passed as strings. The printout below reads them back from the
        // view's FrameLayout margins and size, so a line showing x 10, y 20, 300 x 200 px means
        // the agent applied them.
        ADParam param = new ADParam("meizuNative", ADParam.TYPE_MSG, "selfrender_block")
                .setValue("x", "10").setValue("y", "20").setValue("width", "300").setValue("height", "200");
        // agentAd returns the activity, and the message view is looked for under its window's
        // decor view.
        View root = agentAd("MeizuNativeAgent", param).getWindow().getDecorView();
        NativeAdContainer view = agentAdView(root);
        // A null view means the agent put no container into the window, so there is nothing to
        // measure.
        if (view != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            print("message on screen " + view.isShown() + " at x " + lp.leftMargin + ", y " + lp.topMargin + ", "
                    + lp.width + " x " + lp.height + " px");
        }
        print("closeAD " + param);
        ADManager.getInstance().closeAD(param);
        // The same search over root after closeAD tells whether the container was taken out of the
        // window.
        print("message on screen " + (agentAdView(root) != null) + ", " + param);
    }

    /** A banner through ADManager at the bottom, reloaded after 30 s (main looper clock), then closed. */
    static void agentBanner() {
        ADParam param = new ADParam("meizuNative", ADParam.TYPE_BANNER, "selfrender_block");
        final View root = agentAd("MeizuNativeAgent", param).getWindow().getDecorView();
        // first is kept so that the reload below can be detected by object identity.
        final NativeAdContainer first = agentAdView(root);
        if (first != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) first.getLayoutParams();
            print("banner on screen " + first.isShown() + ": \"" + text(first.findViewById(R.id.tv_tittle)) + "\", "
                    + lp.height + " px high, at the bottom " + ((lp.gravity & Gravity.BOTTOM) == Gravity.BOTTOM));
        }
        print("30 s pass on the main looper");
        // idleFor moves the main looper's clock forward by 30 s and runs the tasks that fall due,
        // so a 30 s reload timer can fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                // The poll ends once the container under root is a different object from first, or
                // null if the banner went away. If first was already null, it ends only when a
                // container appears or after 10 s.
                return agentAdView(root) != first;
            }
        });
        printLogs("MeizuNativeAgent");
        NativeAdContainer second = agentAdView(root);
        if (second != null) {
            // The comparison is true unless the 10 s ran out with the old container still in
            // place.
            print("banner replaced " + (second != first) + ": \"" + text(second.findViewById(R.id.tv_tittle)) + "\"");
        }
        print("closeAD " + param);
        ADManager.getInstance().closeAD(param);
        print("banner on screen " + (agentAdView(root) != null) + ", " + param);
    }

    /** The host loads two template ads of express_block, renders the first, shows it, destroys it. */
    static void express(AdServer server) {
        Activity activity = initSdkAndActivity();
        final List<ExpressNativeAdData> ads = new ArrayList<>();
        // Two ads of 300 x 200 are asked for; the message printed below calls those units dp.
        ExpressNativeAd ad = new ExpressNativeAd(activity, new AdSlotParams.Builder().setBlockId("express_block")
                .setAdCount(2).setAdSize(new AdSlotParams.ADSize(300, 200)).build());
        ad.setLoadListener(new ExpressNativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<ExpressNativeAdData> loaded) {
                ads.addAll(loaded);
                call("onAdLoaded " + loaded.size() + " ads");
            }

            public void onAdError(int code, String msg) {
                call("onAdError " + code + " " + msg);
            }
        });
        print("loadAd(express_block, 2 ads of 300x200 dp)");
        ad.loadAd();
        waitFor(10000, 1, "onAdLoaded", "onAdError");
        if (ads.isEmpty()) {
            return;
        }
        ExpressNativeAdData first = ads.get(0);
        // render is called before getExpressNativeAdView, and the view is then put into a fresh
        // root that becomes the content, so isShown reflects a real attachment.
        first.render();
        ViewGroup view = (ViewGroup) first.getExpressNativeAdView();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        // The layout params are read after addView. text() requires the view's first child to be a
        // TextView.
        print("render(); getExpressNativeAdView() " + view.getClass().getSimpleName() + " "
                + view.getLayoutParams().width + "x" + view.getLayoutParams().height + " px, shows \""
                + text(view.getChildAt(0)) + "\", isShown " + view.isShown() + "; getAdPatternType() "
                + first.getAdPatternType());
        Host.run(500);
        first.destroy();
        // The child count after destroy shows whether destroy emptied the ad view.
        print("destroy(): children left in the ad view " + view.getChildCount());
        Host.run(300);
        // Prints the reported events whose adType is 11, with no extra fields.
        printEvents(server, 11);
    }

    /** The game loads an express plaque through ADManager, opens it, closes it, opens it again. */
    static void expressPlaque() {
        ADParam param = new ADParam("meizuNativeM", ADParam.TYPE_PLAQUE, "express_block");
        agentAd("MeizuNativeMAgent", param);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return;
        }
        // In the plaque dialog, child 0 of ad_container is the ad view and child 1 is the close
        // image that gets tapped.
        ViewGroup container = dialog.findViewById(R.id.ad_container);
        ViewGroup adView = (ViewGroup) container.getChildAt(0);
        print("dialog showing " + dialog.isShowing() + ": " + adView.getClass().getSimpleName() + " \""
                + text(adView.getChildAt(0)) + "\" isShown " + adView.isShown() + ", then "
                + container.getChildAt(1).getClass().getSimpleName() + " (close image)");
        print("tap the close image");
        container.getChildAt(1).performClick();
        print("dialog showing " + dialog.isShowing() + ", " + param);
        print("openAD again");
        // The same param, already closed, is opened a second time.
        ADManager.getInstance().openAD(param);
        printLogs("MeizuNativeMAgent");
        // Comparing the latest dialog by identity tells whether the second openAD built a new
        // dialog instead of reopening the closed one.
        print("new dialog " + (ShadowDialog.getLatestDialog() != dialog) + ", " + param);
    }

    /**
     * The host loads native 1.0 ads, takes the block's ad, shows it in its own view, taps it,
     * closes it and is told of the next ad.
     */
    static void native10(AdServer server) {
        Activity activity = initSdkAndActivity();
        String block = "native_block";
        // The strategy is a singleton; initialize hands it the activity and the callback, and
        // loading starts without any further call here.
        NativeAdStrategy strategy = NativeAdStrategy.getInstance();
        strategy.initialize(activity, new NativeAdCallback() {
            public void onAdLoaded(String blockId) {
                call("onAdLoaded " + blockId);
            }

            public void onAdLoadFailed(String blockId, int errCode, String errMsg) {
                call("onAdLoadFailed " + blockId + " " + errCode + " " + errMsg);
            }

            public void onAdClicked(String blockId) {
                call("onAdClicked " + blockId);
            }

            public void onAdDisplayed(String blockId) {
                call("onAdDisplayed " + blockId);
            }
        });
        // The block id is part of the expected line, so a load of some other block does not end
        // the wait.
        waitFor(10000, 1, "onAdLoaded " + block);
        NativeAdBean bean = strategy.getNativeAdBean(block);
        print("bean: " + bean);
        FrameLayout view = new FrameLayout(activity);
        activity.setContentView(view);
        // Clearing the list here is needed because the wait after closeAd looks for the same
        // onAdLoaded line, which would otherwise still be present from the first load and end that
        // wait at once.
        calls.clear();
        strategy.showAd(view, bean);
        waitFor(3000, 1, "onAdDisplayed " + block);
        // The tap point goes to clickAd as a map with keys x and y, here 10 and 20.
        Map<String, Float> position = new HashMap<>();
        position.put("x", 10f);
        position.put("y", 20f);
        strategy.clickAd(view, position, bean);
        strategy.closeAd(view, bean);
        print("closed " + bean.adId);
        waitFor(10000, 1, "onAdLoaded " + block);
        print("next bean: " + strategy.getNativeAdBean(block));
        // Prints the events whose adType is 5, each with its blockId.
        printEvents(server, 5, "blockId");
    }

    /**
     * The host loads a rewarded video, shows it, taps it, watches it to the end (reward),
     * closes it and sees it reload.
     */
    static void video(AdServer server) {
        Activity activity = initSdkAndActivity();
        String block = "video_block";
        VideoAdStrategy strategy = VideoAdStrategy.getInstance();
        // An empty prefix keeps the callback lines bare, which matches the unprefixed names waited
        // for below.
        strategy.initWithVideoListener(activity, videoListener(""));
        waitFor(10000, 1, "onAdLoaded");
        print("isReady after the load: " + strategy.isReady(block));
        // Cleared so that the onAdLoaded wait after the close needs a fresh load line and is not
        // satisfied by the first one.
        calls.clear();
        strategy.showAd(activity, block);
        waitFor(3000, 1, "onAdDisplayed");
        // The user taps the video, watches it to its end, then taps its close control.
        ViewGroup overlay = overlay(activity);
        // The overlay's first child is the video view, which is tapped; its second child is the
        // close control.
        final ViewGroup video = (ViewGroup) overlay.getChildAt(0);
        print("on screen: " + video.getContentDescription());
        video.performClick();
        // Polls for up to 8 s until the video's second child, which must be a TextView, reads
        // "Reward earned".
        Host.runUntil(8000, new Host.Done() {
            public boolean done() {
                return "Reward earned".equals(text(video.getChildAt(1)));
            }
        });
        overlay.getChildAt(1).performClick();
        waitFor(10000, 1, "onAdLoaded");
        print("isReady after the reload: " + strategy.isReady(block));
        // Only events of the video ad type are printed.
        printEvents(server, AdType.VIDEO);
    }

    /**
     * The host (whose launch activity is the game's) starts the splash screen with its
     * extras, prints what reaches the activity (its log, ADManager's reports, the ADParam) and
     * the hand-over.
     */
    static void splash() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app.getPackageName(), app.getPackageName() + ".GameActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The game activity is registered with a MAIN/LAUNCHER filter, so a lookup of the app's
        // launcher activity during the hand-over finds it.
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        final ADParam param = new ADParam("meizuSplash", ADParam.TYPE_SPLASH, "splash_block");
        // The splash block, app id and ADParam reach the activity as intent extras under the keys
        // code, appid and adparam.
        Intent intent = new Intent(app, MeizuSplashActivity.class)
                .putExtra("code", "splash_block").putExtra("appid", "example_app").putExtra("adparam", param);
        print("start MeizuSplashActivity: code=splash_block, appid=example_app, adparam=" + param);
        final ActivityController<MeizuSplashActivity> splash =
                Robolectric.buildActivity(MeizuSplashActivity.class, intent).setup();
        // A one-element array lets the anonymous Done update the last seen status. Starting at -1
        // means the first poll prints the status unless that status is itself -1.
        final int[] status = {-1};
        // Waits up to 60 s. Each poll prints new log lines and any status change, and the wait
        // ends when the splash activity is finishing.
        boolean left = Host.runUntil(60000, new Host.Done() {
            public boolean done() {
                printLogs("MeizuSplashActivity");
                if (param.getStatus() != status[0]) {
                    status[0] = param.getStatus();
                    print("ADParam status " + status[0] + ": " + param);
                }
                return splash.get().isFinishing();
            }
        });
        // The next started intent is the one the splash activity launched, or null if it launched
        // none.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        print("hand-over: splash activity finishing=" + left + ", next activity "
                + (next == null ? "none" : next.getComponent().getClassName()));
        // The rest of the lifecycle is driven so that the splash activity is torn down before the
        // job ends.
        splash.pause().stop().destroy();
    }

    /**
     * The host loads the block's banner, shows it in its container, clicks it and closes it;
     * then a block with a show limit of 1 is loaded and shown twice.
     */
    static void banner(AdServer server) {
        Activity activity = initSdkAndActivity();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // One listener serves both banners in this job, so lines from each of them land in calls.
        AdListener listener = new AdListener() {
            public void onAdLoaded() {
                call("onAdLoaded");
            }

            public void onAdShow() {
                call("onAdShow");
            }

            public void onAdClick() {
                call("onAdClick");
            }

            public void onAdClose() {
                call("onAdClose");
            }

            public void onAdFailed(int code, String msg) {
                call("onAdFailed " + code + " " + msg);
            }
        };
        BannerAd ad = new BannerAd(activity, "banner_block", listener);
        ad.loadAd();
        waitFor(10000, 1, "onAdLoaded", "onAdFailed");
        // isReady is printed whatever the load reported, including after a timeout.
        print("isReady " + ad.isReady());
        ad.showAd(container);
        // The job stops if no onAdShow arrives within 3 s, because the view lookups below need a
        // shown banner.
        if (!waitFor(3000, 1, "onAdShow")) {
            return;
        }
        // The banner is the container's first child. Within it, child 0 is the ad view that is
        // read and tapped, and child 1 is tapped as the close control.
        ViewGroup banner = (ViewGroup) container.getChildAt(0);
        View adView = banner.getChildAt(0);
        print("banner in the container: \"" + text(adView) + "\"");
        adView.performClick();
        banner.getChildAt(1).performClick();
        Host.run(200);
        // The number of views left and isReady after the close show whether the banner was removed
        // and whether another ad is waiting.
        print("views left in the container " + container.getChildCount() + ", isReady " + ad.isReady());
        BannerAd limited = new BannerAd(activity, "banner_limit_block", listener);
        for (int i = 1; i <= 2; i++) {
            print("banner_limit_block (show limit 1): load and show " + i);
            // Cleared in each round so that the two waits need lines from this round, not from the
            // last one or from banner_block.
            calls.clear();
            limited.loadAd();
            waitFor(10000, 1, "onAdLoaded", "onAdFailed");
            limited.showAd(container);
            // onAdFailed is accepted here too, so a refused second show ends the wait as soon as
            // it is reported rather than after 3 s.
            waitFor(3000, 1, "onAdShow", "onAdFailed");
        }
        Host.run(500);
        // Prints the banner-type events with their blockId.
        printEvents(server, AdType.BANNER, "blockId");
    }

    /** The host inits the SDK with -Dappid (default example_app), then with an empty app id. */
    static void init() {
        Application app = RuntimeEnvironment.getApplication();
        // This callback only prints and never records, so nothing in this job waits for it.
        AdSdk.SdkInitCallback callback = new AdSdk.SdkInitCallback() {
            public void onSuccess() {
                print("onSuccess");
            }

            public void onError(String message) {
                print("onError " + message);
            }
        };
        String appId = System.getProperty("appid", "example_app");
        print("init(app, \"" + appId + "\")");
        AdSdk.init(app, appId, callback);
        // Initialisation state and app key are read straight after init, before the looper has
        // run.
        print("initialized " + ValretixAds.isInitialized() + ", app key " + AdType.appKey);
        // Polls for up to 3 s until the server clock offset is no longer 0. If it stays 0, or the
        // offset really is 0, the wait uses the full 3 s.
        Host.runUntil(3000, new Host.Done() {
            public boolean done() {
                return AdType.TIME_OFFSET != 0;
            }
        });
        print("server clock offset " + AdType.TIME_OFFSET + " ms");
        print("init(app, \"\")");
        // The second init uses an empty app id, and its outcome is reported through the same
        // callback.
        AdSdk.init(app, "", callback);
    }

    /**
     * The host, as app -Dappid (default example_app), loads the config of -Dtype (default
     * 10); type 4 asks for -Dblock's splash config.
     */
    static void config() {
        AdSdk.init(RuntimeEnvironment.getApplication(), System.getProperty("appid", "example_app"), null);
        // Integer.getInteger returns 10 when the property is missing or is not a number.
        int type = Integer.getInteger("type", 10);
        // An empty block means every block of the config is printed.
        final String block = System.getProperty("block", "");
        ConfigCallback callback = new ConfigCallback() {
            public void onSuccess(Object... data) {
                // The first data item is cast to RealConfig; any other type throws here.
                RealConfig config = (RealConfig) data[0];
                print("onSuccess, bidId " + config.serverInfo.bidId + ", configId " + config.serverInfo.configId);
                for (AppBlockConfig b : config.thirdBlockList) {
                    if (block.isEmpty() || block.equals(b.blockId)) {
                        print("block " + b.blockId + " (" + b.blockIdName + ")");
                        for (BlockConfig p : b.prioritConfig) {
                            print("  prior   " + p.thirdPartyName + " slot " + p.thirdPartyBlockId + " index " + p.index);
                        }
                        for (BlockConfig p : b.generalConfigs) {
                            print("  general " + p.thirdPartyName + " slot " + p.thirdPartyBlockId + " index " + p.index);
                        }
                    }
                }
                for (ThirdPartyAppInfo app : config.thirdPartyAppInfo) {
                    print("platform app " + app.thirdPartyName + " key " + app.thirdPartyAppkey);
                }
                // The detailed lines were already printed above, so only the bare marker is
                // recorded for waitFor.
                calls.add("onSuccess");
            }

            public void onFailure(int code, String msg) {
                call("onFailure " + code + " " + msg);
            }
        };
        // Type 4 goes to loadSplashConfig with the block; every other type goes to loadConfig.
        if (type == 4) {
            print("loadSplashConfig(\"" + block + "\")");
            ConfigManager.getInstance().loadSplashConfig(block, callback);
        } else {
            print("loadConfig(" + type + ")");
            ConfigManager.getInstance().loadConfig(type, callback);
        }
        waitFor(10000, 1, "onSuccess", "onFailure");
    }

    /** The host loads feed ads, binds the first one on screen, taps it, then loads again. */
    static void feed(AdServer server) {
        Application app = RuntimeEnvironment.getApplication();
        AdSdk.init(app, "example_app", null);
        FeedAdStrategy feed = FeedAdStrategy.getInstance();
        feed.init(app);
        // Each successful load appends its batch, so results.get(0) is always the first batch.
        final List<List<FeedAd>> results = new ArrayList<>();
        AdLoadListener listener = new AdLoadListener() {
            public void onSuccess(List<FeedAd> ads) {
                print("onSuccess " + ads.size() + " ads");
                for (FeedAd ad : ads) {
                    print("  " + ad.getTitle() + " | " + ad.getDescription() + " | icon " + ad.getIconUrl()
                            + " | image " + ad.getImageUrl() + " | " + ad.getCallToAction() + " | rating " + ad.getRating());
                }
                results.add(ads);
                calls.add("onSuccess");
            }

            public void onError(int code, String msg) {
                call("onError " + code + " " + msg);
            }
        };
        // The slot asks feed_block for two ads at an image size of 640 x 320.
        AdSlotConfig slot = new AdSlotConfig.Builder().setBlockId("feed_block").setAdNum(2).setImageSize(640, 320).build();
        feed.loadAd(slot, listener);
        waitFor(10000, 1, "onSuccess", "onError");
        if (results.isEmpty()) {
            return;
        }
        // The app's list item: the ad's view goes into the tracker; the button is its click view.
        Activity activity = activity();
        FrameLayout item = new FrameLayout(activity);
        FrameLayout tracker = new FrameLayout(activity);
        Button button = new Button(activity);
        item.addView(tracker);
        item.addView(button);
        activity.setContentView(item);
        // The first ad of the first batch is registered. The button is the only click view and the
        // extra view list is empty.
        results.get(0).get(0).registerView(item, tracker, Collections.<View>singletonList(button),
                new ArrayList<View>(), new InteractionCallback() {
                    public void onAdShow(FeedAd ad) {
                        call("onAdShow " + ad.getTitle());
                    }

                    public void onAdClick(FeedAd ad) {
                        call("onAdClick " + ad.getTitle());
                    }
                });
        waitFor(3000, 1, "onAdShow");
        // The tracker's first child shows which view the ad placed inside it.
        print("tracker shows " + tracker.getChildAt(0).getClass().getSimpleName());
        button.performClick();
        waitFor(3000, 1, "onAdClick");
        print("second loadAd (from the cached results):");
        feed.loadAd(slot, listener);
        // The count is 2 because the first onSuccess line was never cleared. That line plus the
        // new one's makes two, so only the second load's answer, or an error, ends the wait.
        waitFor(10000, 2, "onSuccess", "onError");
        Host.run(300);
        // Prints the events whose adType is 8, with dspId and blockId.
        printEvents(server, 8, "dspId", "blockId");
    }

    /**
     * The self-check on the host's check JSON; then the dev app's interstitial,
     * whose config answer switches dev mode on: the next resumed activity shows the checker bubble,
     * and a tap shows its panel with the interstitial's cache state and call log.
     */
    static void checker() {
        Application app = RuntimeEnvironment.getApplication();
        // Two check tasks, with adType values 2 and 8, each listing classes, manifest activities,
        // metadata keys, assets and resources to look for. The first task names classes this test
        // itself uses.
        String json = "{checkTask:[{taskName:'interstitial', adType:['2'], checkConfig:{"
                + "classCheck:['com.meizu.ads.api.InterstitialAd'], manifestCheck:['com.norneVio.ADAgents.MeizuSplashActivity'],"
                + " metaDataCheck:[], assetsCheck:[], resourceCheck:[{resourceName:'meizu_native_plaque_layout', type:'layout'}]}},"
                + " {taskName:'feed', adType:['8'], checkConfig:{classCheck:['com.example.feed.FeedSdk'],"
                + " manifestCheck:['com.example.feed.FeedActivity'], metaDataCheck:['FEED_APP_ID'], assetsCheck:['feed\\\\ad.html'],"
                + " resourceCheck:[{resourceName:'feed_layout', type:'layout'}]}}]}";
        // Both outcomes are recorded with the prefix "self-check", which is what the wait below
        // matches.
        new AdChecker().checkJsonConfig(app, json, new CheckListener() {
            public void onResult(String result) {
                call("self-check onResult:\n" + result);
            }

            public void onError(String error) {
                call("self-check onError: " + error);
            }
        });
        waitFor(5000, 1, "self-check");

        // The config answer for dev_app is what turns dev mode on, and the devMode value printed
        // below shows whether it did.
        AdSdk.init(app, "dev_app", null);
        Activity game = activity();
        final InterstitialAd ad = new InterstitialAd(game);
        // Readiness is polled for up to 10 s, and that result is printed together with the dev
        // mode flag.
        print("ready: " + Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return ad.isReady("interstitial_block");
            }
        }) + ", dev mode: " + ValretixAdsConfig.devMode);
        ad.showAd(game, "interstitial_block", interstitialListener("interstitial "));
        waitFor(5000, 1, "interstitial onAdShow");
        // The "video " prefix keeps these lines apart from the interstitial's, and the wait
        // matches only prefixed lines.
        VideoAdStrategy.getInstance().initWithVideoListener(game, videoListener("video "));
        waitFor(10000, 1, "video onAdLoaded", "video onAdLoadFailed");

        // the player comes back to a screen: the bubble shows; a tap on it opens the panel
        activity();
        Host.run(300);
        // The shadow window manager lists every view added as a window, which is where the bubble
        // and the panel live.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View bubble : windows.getViews()) {
            // Any ImageView among the windows is taken as the bubble and tapped.
            if (bubble instanceof ImageView) {
                print("checker bubble shown: " + bubble.isShown() + "; tap");
                bubble.performClick();
            }
        }
        // The window list is copied first so that windows added or removed by the clicks below
        // cannot disturb the loop.
        for (View panel : new ArrayList<>(windows.getViews())) {
            // For each of the three tab labels, the Button showing that label is clicked, and the
            // panel's text is then collected.
            for (String tab : new String[] {"接入验证", "缓存检测", "调用详情"}) {
                // views(panel) is taken before the click, so the search covers the panel as it was
                // at that moment.
                for (View view : views(panel)) {
                    if (view instanceof Button && tab.contentEquals(((Button) view).getText())) {
                        view.performClick();
                        Host.run(300);
                        StringBuilder text = new StringBuilder();
                        for (View v : views(panel)) {
                            // Button is a subclass of TextView, so it is excluded explicitly to
                            // print only the panel's plain texts.
                            if (v instanceof TextView && !(v instanceof Button)) {
                                text.append('\n').append(text(v));
                            }
                        }
                        print("panel tab " + tab + ":" + text);
                    }
                }
            }
        }
    }

    /** The host loads an interstitial, shows it, taps it, closes it and sees it refill. */
    static void interstitial(AdServer server) {
        Activity activity = initSdkAndActivity();
        final String block = "interstitial_block";
        final InterstitialAd ad = new InterstitialAd(activity);
        // One Done is used for both readiness waits, before the show and after the close.
        Host.Done ready = new Host.Done() {
            public boolean done() {
                return ad.isReady(block);
            }
        };
        print("isReady after the load: " + Host.runUntil(10000, ready));
        ad.showAd(activity, block, interstitialListener(""));
        waitFor(2000, 1, "onAdShow");
        // The user taps the ad on screen, then its close control.
        ViewGroup overlay = overlay(activity);
        print("on screen: " + overlay.getChildAt(0).getContentDescription());
        overlay.getChildAt(0).performClick();
        overlay.getChildAt(1).performClick();
        // Read straight after the close, before the looper runs, so it shows whether the close
        // used up the ad.
        print("isReady right after the close: " + ad.isReady(block));
        print("isReady after the refill: " + Host.runUntil(10000, ready));
        // Every reported event is printed, with no filter.
        for (JSONObject event : server.events()) {
            print("event reported: " + event);
        }
    }

    /** The host hands two DSP ads to the creative cache and waits for their files. */
    static void cache(AdServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdSdk.init(app, "example_app", null);
        // All creative URLs point below the server's creative/ path.
        String creative = server.url() + "creative/";
        // An ad of type 1 with a video and a zipped page, and an ad of type 2 with a poster image
        // and an icon.
        String[] dsp = {
                "{adType:1, adId:'video_ad', dspId:'dsp1', dspName:'demo', extraInfo:{videoUrl:'" + creative
                        + "clip.mp4', htmlUrl:'" + creative + "page.zip'}}",
                "{adType:2, adId:'image_ad', dspId:'dsp1', dspName:'demo', extraInfo:{imageUrls:['" + creative
                        + "poster.png']}, basicInfo:{iconUrl:'" + creative + "icon.png'}}"};
        AdCacheManager manager = AdCacheManager.getInstance();
        for (String json : dsp) {
            // A new AdInfo is made for each ad, and it is final so that the callback can print its
            // id.
            final AdData.AdInfo info = new AdData.AdInfo();
            info.parse(new JSONObject(json));
            manager.startDownload(app, info, new DownloadCallback() {
                public void onDownloadStarted() {
                    print(info.getAdId() + ": onDownloadStarted");
                }

                public void onDownloadProcess(double percent, long total) {
                    print(info.getAdId() + ": onDownloadProcess " + percent + "% of " + total);
                }

                public void onDownloadCompleted() {
                    call(info.getAdId() + ": onDownloadCompleted");
                }

                public void onDownloadFailed(String msg) {
                    call(info.getAdId() + ": onDownloadFailed " + msg);
                }
            });
        }
        // One line per ad is needed, whatever its outcome, so two lines end the wait. Each line
        // starts with the ad id, hence the leading colon in the parts.
        waitFor(10000, 2, ": onDownloadCompleted", ": onDownloadFailed");
        Host.run(500);
        print("current video ad " + manager.getCurrentVideoAd().getAdId() + ", interstitial ad "
                + manager.getCurrentInterstitialAd().getAdId());
        // Each expected path is a cache directory constant plus the file name taken from the
        // creative's URL.
        for (String path : new String[] {ValretixAdsConfig.VIDEO_CACHE_PATH + "clip.mp4",
                ValretixAdsConfig.HTML_CACHE_PATH + "page.zip", ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH + "poster.png"}) {
            File file = new File(path);
            // File.length() gives 0 and isFile() gives false for a file that was never written.
            print("cached " + path + " (" + file.length() + " bytes, exists " + file.isFile() + ")");
        }
        // adType 0 prints events of every type, each with its adId.
        printEvents(server, 0, "adId");
    }

    /** The host samples the average colour of a bitmap, half one colour, half another. */
    static void color() {
        // The top row gets rgb(200, 100, 50) twice and the bottom row gets rgb(100, 50, 10) twice,
        // all opaque. A plain mean of the four pixels would be r 150, g 75, b 30 with a 255.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(200, 100, 50));
        bitmap.setPixel(1, 0, Color.rgb(200, 100, 50));
        bitmap.setPixel(0, 1, Color.rgb(100, 50, 10));
        bitmap.setPixel(1, 1, Color.rgb(100, 50, 10));
        // run() is called directly on this thread, without any thread or executor.
        new ColorSampler(bitmap, new ColorSampler.Callback() {
            public void onSuccess(int r, int g, int b, int a) {
                print("onSuccess r=" + r + " g=" + g + " b=" + b + " a=" + a);
            }

            public void onFailure(String msg) {
                print("onFailure " + msg);
            }
        }).run();
    }

    // The host's helpers.

    /** The game hands ADManager its activity, then loads and opens param's ad through the agent. */
    private static Activity agentAd(String agentTag, ADParam param) {
        // Each call builds a new activity, so ADManager is initialised with a fresh, resumed one.
        Activity activity = activity();
        ADManager manager = ADManager.getInstance();
        manager.init(activity, new ADSourceParam("example_app"));
        print("loadAD " + param);
        manager.loadAD(param);
        // The open below happens even if this wait ran out without a successful load.
        waitForStatus(param, ADParam.ADItemStaus_LoadSuccess);
        // Log lines are printed after each stage, so they appear grouped under loadAD and then
        // under openAD.
        printLogs(agentTag);
        print("openAD " + param);
        manager.openAD(param);
        waitForStatus(param, ADParam.ADItemStaus_Opened);
        printLogs(agentTag);
        return activity;
    }

    /** The agent's ad view (the root of its layout) under root, or null. */
    private static NativeAdContainer agentAdView(View root) {
        // The breadth-first order returns the container nearest to root.
        for (View view : views(root)) {
            if (view instanceof NativeAdContainer) {
                return (NativeAdContainer) view;
            }
        }
        return null;
    }

    /**
     * Initialises the SDK with example_app and no callback, then returns a new resumed activity.
     */
    private static Activity initSdkAndActivity() {
        AdSdk.init(RuntimeEnvironment.getApplication(), "example_app", null);
        return activity();
    }

    /** A new activity of the host, created, started and resumed. */
    private static Activity activity() {
        // setup() runs create, start and resume, so the returned activity is in the foreground.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The overlay an ad put over the activity's content. */
    private static ViewGroup overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content frame is the one added most recently. With no children the
        // index is -1, and getChildAt returns null.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** root and every view under it, breadth first. */
    private static List<View> views(View root) {
        // The list starts as a mutable copy holding only root, because children are appended to it
        // as the walk goes on.
        List<View> all = new ArrayList<>(Collections.singletonList(root));
        // all.size() is read again on each pass, so appended children get visited. For a root with
        // children A and B, where A has child C, the result is root, A, B, C.
        for (int i = 0; i < all.size(); i++) {
            // The instanceof test sits in the loop condition, so a plain View adds nothing.
            for (int j = 0; all.get(i) instanceof ViewGroup && j < ((ViewGroup) all.get(i)).getChildCount(); j++) {
                all.add(((ViewGroup) all.get(i)).getChildAt(j));
            }
        }
        return all;
    }

    /**
     * Returns the text of a view that must be a TextView; a null or any other view throws.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static InterstitialAd.AdInteractionListener interstitialListener(final String prefix) {
        // The prefix keeps lines from different interstitial listeners apart in calls.
        return new InterstitialAd.AdInteractionListener() {
            public void onAdShow() {
                call(prefix + "onAdShow");
            }

            public void onAdClick() {
                call(prefix + "onAdClick");
            }

            public void onAdClose() {
                call(prefix + "onAdClose");
            }

            public void onAdError(int code, String msg) {
                call(prefix + "onAdError " + code + " " + msg);
            }
        };
    }

    private static VideoAdListener videoListener(final String prefix) {
        // Every callback is recorded through call, so waitFor can match any of them by prefix and
        // name.
        return new VideoAdListener() {
            public void onAdLoaded() {
                call(prefix + "onAdLoaded");
            }

            public void onAdLoadFailed(int errorCode, String errorMsg) {
                call(prefix + "onAdLoadFailed " + errorCode + " " + errorMsg);
            }

            public void onAdDisplayed(String blockId) {
                call(prefix + "onAdDisplayed " + blockId);
            }

            public void onAdClicked(String blockId) {
                call(prefix + "onAdClicked " + blockId);
            }

            public void onAdDismissed(String blockId, boolean rewarded) {
                call(prefix + "onAdDismissed " + blockId + " rewarded=" + rewarded);
            }

            public void onAdError(String blockId, int errorCode, String errorMsg) {
                call(prefix + "onAdError " + blockId + " " + errorCode + " " + errorMsg);
            }
        };
    }

    /** Runs the main looper until count callback lines hold one of parts, or until the time is up. */
    private static boolean waitFor(long millis, final int count, final String... parts) {
        // Runs the main looper until enough lines match or the time is up, and returns whether the
        // lines were seen.
        return Host.runUntil(millis, new Host.Done() {
            public boolean done() {
                // Lines are counted, not matches. With parts onAdLoaded and onAdError and a count
                // of 1, a single line holding both names counts once.
                int seen = 0;
                for (String line : calls) {
                    for (String part : parts) {
                        if (line.contains(part)) {
                            seen++;
                            // Stops at the first matching part, so a line is never counted twice.
                            break;
                        }
                    }
                }
                return seen >= count;
            }
        });
    }

    /** Runs the main looper until param's status has reached status (10 s at most). */
    private static void waitForStatus(final ADParam param, final int status) {
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                // The test is >=, so it relies on later stages having larger numbers, and a status
                // that jumps past the target also ends the wait.
                return param.getStatus() >= status;
            }
        });
    }

    /** Prints the log lines of ADManager, SplashManager and tag not printed yet. */
    private static void printLogs(String tag) {
        // The list holds every log line captured so far in this run.
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        // logsSeen is static and moves past every line, whether printed or not. A line skipped for
        // one tag is therefore never printed by a later call with another tag.
        for (; logsSeen < items.size(); logsSeen++) {
            ShadowLog.LogItem item = items.get(logsSeen);
            if (item.tag.equals(tag) || item.tag.equals("ADManager") || item.tag.equals("SplashManager")) {
                print(item.tag + ": " + item.msg);
            }
        }
    }

    /** Prints the events of adType (0: of every type) the server was sent, with the given fields. */
    private static void printEvents(AdServer server, int adType, String... fields) {
        for (JSONObject event : server.events()) {
            // optInt gives 0 when adType is missing, so such events show adType 0.
            if (adType == 0 || event.optInt("adType") == adType) {
                StringBuilder line = new StringBuilder("event reported: adType " + event.optInt("adType")
                        + ", eventType " + event.optString("eventType"));
                for (String field : fields) {
                    // A missing field is printed as an empty string.
                    line.append(", ").append(field).append(' ').append(event.optString(field));
                }
                print(line.toString());
            }
        }
    }

    /** Prints a callback line and keeps it for waitFor. */
    private static void call(String line) {
        print(line);
        // The line is printed before it is recorded. calls is a copy-on-write list, so a callback
        // on another thread can append while waitFor is iterating it.
        calls.add(line);
    }

    private static void print(String line) {
        // Every output line carries this prefix so that it stands out among the test runner's
        // output.
        System.out.println("[example] " + line);
    }
}
