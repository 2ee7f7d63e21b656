import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import support.Host;

/**
 * The example: Robolectric plays the host app. It starts the ad-server stand-in, points the SDK
 * at it and runs one job, named by -Djob=..., from its start, printing each callback and result.
 * Run: mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false -Djob=splash
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        String job = System.getProperty("job", "splash");
        AdServer server = Host.server();
        print("job " + job + " against the ad server at " + server.url());
        switch (job) {
            // jobs: one case each
            case "native": nativeAd(); break;
            case "plaque": plaque(); break;
            case "msg": msg(); break;
            case "agent-banner": agentBanner(); break;
            case "express": express(server); break;
            case "express-plaque": expressPlaque(); break;
            case "native10": native10(server); break;
            case "video": video(server); break;
            case "splash": splash(); break;
            case "banner": banner(); break;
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

    /** Job 18: the host hands two DSP ads to the creative cache and waits for their files. */
    static void cache(final AdServer server) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.meizu.ads.api.AdSdk.init(app, "example_app", null);
        String creative = server.url() + "creative/";
        String[] dsp = {
                "{adType:1, adId:'video_ad', dspId:'dsp1', dspName:'demo', extraInfo:{videoUrl:'" + creative
                        + "clip.mp4', htmlUrl:'" + creative + "page.zip'}}",
                "{adType:2, adId:'image_ad', dspId:'dsp1', dspName:'demo', extraInfo:{imageUrls:['" + creative
                        + "poster.png']}, basicInfo:{iconUrl:'" + creative + "icon.png'}}"};
        final int[] ended = new int[1];
        for (String json : dsp) {
            final com.valretix.adutil.parser.AdData.AdInfo info = new com.valretix.adutil.parser.AdData.AdInfo();
            info.parse(new org.json.JSONObject(json));
            com.valretix.adx.cache.AdCacheManager.getInstance().startDownload(app, info,
                    new com.valretix.adutil.http.DownloadCallback() {
                        public void onDownloadStarted() {
                            print(info.getAdId() + ": onDownloadStarted");
                        }

                        public void onDownloadProcess(double percent, long total) {
                            print(info.getAdId() + ": onDownloadProcess " + percent + "% of " + total);
                        }

                        public void onDownloadCompleted() {
                            print(info.getAdId() + ": onDownloadCompleted");
                            ended[0]++;
                        }

                        public void onDownloadFailed(String msg) {
                            print(info.getAdId() + ": onDownloadFailed " + msg);
                            ended[0]++;
                        }
                    });
        }
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return ended[0] >= 2;
            }
        });
        Host.run(500);
        com.valretix.adx.cache.AdCacheManager manager = com.valretix.adx.cache.AdCacheManager.getInstance();
        print("current video ad " + manager.getCurrentVideoAd().getAdId() + ", interstitial ad "
                + manager.getCurrentInterstitialAd().getAdId());
        for (String path : new String[]{com.valretix.ValretixAdsConfig.VIDEO_CACHE_PATH + "clip.mp4",
                com.valretix.ValretixAdsConfig.HTML_CACHE_PATH + "page.zip",
                com.valretix.ValretixAdsConfig.INTERSTITIAL_IMAGE_PATH + "poster.png"}) {
            java.io.File file = new java.io.File(path);
            print("cached " + path + " (" + file.length() + " bytes, exists " + file.isFile() + ")");
        }
        for (org.json.JSONObject event : server.events()) {
            print("event reported: " + event.optString("eventType") + " ad " + event.optString("adId"));
        }
    }

    /**
     * Job 14: the host loads native 1.0 ads, takes the block's ad, shows it in its own view, taps it,
     * closes it and is told of the next ad.
     */
    static void native10(AdServer server) {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class)
                .setup().get();
        final String block = "native_block";
        com.valretix.core.splash.NativeAdStrategy strategy = com.valretix.core.splash.NativeAdStrategy.getInstance();
        final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        print("bean before the load: " + strategy.getNativeAdBean(block));
        strategy.initialize(activity, new com.valretix.callback.NativeAdCallback() {
            public void onAdLoaded(String blockId) {
                print("onAdLoaded " + blockId);
                calls.add("loaded " + blockId);
            }

            public void onAdLoadFailed(String blockId, int errCode, String errMsg) {
                print("onAdLoadFailed " + blockId + " " + errCode + " " + errMsg);
            }

            public void onAdClicked(String blockId) {
                print("onAdClicked " + blockId);
            }

            public void onAdDisplayed(String blockId) {
                print("onAdDisplayed " + blockId);
                calls.add("displayed " + blockId);
            }
        });
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return calls.contains("loaded " + block);
            }
        });
        print("platforms ready: " + strategy.getPlatformsJson(block));
        com.valretix.adutil.parser.NativeAdBean bean = strategy.getNativeAdBean(block);
        print("bean: " + bean);
        android.widget.FrameLayout view = new android.widget.FrameLayout(activity);
        activity.setContentView(view);
        calls.clear();
        strategy.showAd(view, bean);
        Host.runUntil(3000, new Host.Done() {
            public boolean done() {
                return calls.contains("displayed " + block);
            }
        });
        java.util.Map<String, Float> position = new java.util.HashMap<>();
        position.put("x", 10f);
        position.put("y", 20f);
        strategy.clickAd(view, position, bean);
        strategy.closeAd(view, bean);
        print("closed " + bean.adId);
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return calls.contains("loaded " + block);
            }
        });
        print("next bean: " + strategy.getNativeAdBean(block));
        for (org.json.JSONObject event : server.events()) {
            if (event.optInt("adType") == 5) {
                print("event reported: adType 5, eventType " + event.optString("eventType") + " block "
                        + event.optString("blockId"));
            }
        }
    }

    /** Job 19: the host samples the average colour of a bitmap, half one colour, half another. */
    static void color() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, android.graphics.Color.rgb(200, 100, 50));
        bitmap.setPixel(1, 0, android.graphics.Color.rgb(200, 100, 50));
        bitmap.setPixel(0, 1, android.graphics.Color.rgb(100, 50, 10));
        bitmap.setPixel(1, 1, android.graphics.Color.rgb(100, 50, 10));
        new com.valretix.core.color.ColorSampler(bitmap, new com.valretix.core.color.ColorSampler.Callback() {
            public void onSuccess(int r, int g, int b, int a) {
                print("onSuccess r=" + r + " g=" + g + " b=" + b + " a=" + a);
            }

            public void onFailure(String msg) {
                print("onFailure " + msg);
            }
        }).run();
    }

    /**
     * Job 13: the host loads a rewarded video, shows it, taps it, watches it to the end (reward),
     * closes it and sees it reload.
     */
    static void video(AdServer server) {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        final android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class)
                .setup().get();
        final String block = "video_block";
        final com.valretix.core.splash.VideoAdStrategy strategy = com.valretix.core.splash.VideoAdStrategy.getInstance();
        final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        print("isReady before the load: " + strategy.isReady(block));
        strategy.initWithVideoListener(activity, new com.valretix.listener.VideoAdListener() {
            public void onAdLoaded() {
                print("onAdLoaded");
                calls.add("loaded");
            }

            public void onAdLoadFailed(int errorCode, String errorMsg) {
                print("onAdLoadFailed " + errorCode + " " + errorMsg);
            }

            public void onAdDisplayed(String blockId) {
                print("onAdDisplayed " + blockId);
                calls.add("displayed");
            }

            public void onAdClicked(String blockId) {
                print("onAdClicked " + blockId);
            }

            public void onAdDismissed(String blockId, boolean rewarded) {
                print("onAdDismissed " + blockId + " rewarded=" + rewarded);
            }

            public void onAdError(String blockId, int errorCode, String errorMsg) {
                print("onAdError " + blockId + " " + errorCode + " " + errorMsg);
            }
        });
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return calls.contains("loaded");
            }
        });
        print("isReady after the load: " + strategy.isReady(block));
        calls.clear();
        strategy.showAd(activity, block);
        Host.runUntil(3000, new Host.Done() {
            public boolean done() {
                return calls.contains("displayed");
            }
        });
        // The user taps the video, watches it to its end, then taps its close control.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        final android.view.ViewGroup overlay = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
        final android.view.ViewGroup video = (android.view.ViewGroup) overlay.getChildAt(0);
        print("on screen: " + video.getContentDescription());
        video.performClick();
        Host.runUntil(8000, new Host.Done() {
            public boolean done() {
                return "Reward earned".equals(((android.widget.TextView) video.getChildAt(1)).getText().toString());
            }
        });
        print("video status: " + ((android.widget.TextView) video.getChildAt(1)).getText());
        overlay.getChildAt(1).performClick();
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return calls.contains("loaded");
            }
        });
        print("isReady after the reload: " + strategy.isReady(block));
        for (org.json.JSONObject event : server.events()) {
            if (event.optInt("adType") == 1) {
                print("event reported: adType 1, eventType " + event.optString("eventType"));
            }
        }
    }

    /** Job 5: the host loads an interstitial, shows it, taps it, closes it and sees it refill. */
    static void interstitial(AdServer server) {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        final android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class)
                .setup().get();
        final String block = "interstitial_block";
        final com.meizu.ads.api.InterstitialAd ad = new com.meizu.ads.api.InterstitialAd(activity);
        print("isReady right after new InterstitialAd: " + ad.isReady(block));
        Host.Done ready = new Host.Done() {
            public boolean done() {
                return ad.isReady(block);
            }
        };
        print("isReady after the load: " + Host.runUntil(10000, ready));
        final int[] shown = new int[1];
        ad.showAd(activity, block, new com.meizu.ads.api.InterstitialAd.AdInteractionListener() {
            public void onAdShow() {
                print("onAdShow");
                shown[0]++;
            }

            public void onAdClick() {
                print("onAdClick");
            }

            public void onAdClose() {
                print("onAdClose");
            }

            public void onAdError(int code, String msg) {
                print("onAdError " + code + " " + msg);
            }
        });
        Host.runUntil(2000, new Host.Done() {
            public boolean done() {
                return shown[0] > 0;
            }
        });
        // The user taps the ad on screen, then its close control.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        android.view.ViewGroup overlay = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
        print("on screen: " + overlay.getChildAt(0).getContentDescription());
        overlay.getChildAt(0).performClick();
        overlay.getChildAt(1).performClick();
        print("isReady right after the close: " + ad.isReady(block));
        print("isReady after the refill: " + Host.runUntil(10000, ready));
        for (org.json.JSONObject event : server.events()) {
            print("event reported: " + event);
        }
    }

    /**
     * Jobs 16 and 17: the self-check on the host's check JSON; then the dev app's interstitial,
     * whose config answer switches dev mode on: the next resumed activity shows the checker bubble,
     * and a tap shows its panel with the interstitial's cache state and call log.
     */
    static void checker() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        String json = "{checkTask:[{taskName:'interstitial', adType:['2'], checkConfig:{"
                + "classCheck:['com.meizu.ads.api.InterstitialAd'], manifestCheck:['com.norneVio.ADAgents.MeizuSplashActivity'],"
                + " metaDataCheck:[], assetsCheck:[], resourceCheck:[{resourceName:'meizu_native_plaque_layout', type:'layout'}]}},"
                + " {taskName:'feed', adType:['8'], checkConfig:{classCheck:['com.example.feed.FeedSdk'],"
                + " manifestCheck:['com.example.feed.FeedActivity'], metaDataCheck:['FEED_APP_ID'], assetsCheck:['feed\\\\ad.html'],"
                + " resourceCheck:[{resourceName:'feed_layout', type:'layout'}]}}]}";
        final String[] checked = new String[1];
        new com.valretix.ads.checker.task.AdChecker().checkJsonConfig(app, json, new com.valretix.ads.checker.task.CheckListener() {
            public void onResult(String result) {
                checked[0] = result;
                print("self-check onResult:\n" + result);
            }

            public void onError(String error) {
                checked[0] = error;
                print("self-check onError: " + error);
            }
        });
        Host.runUntil(5000, () -> checked[0] != null);

        com.meizu.ads.api.AdSdk.init(app, "dev_app", null);
        android.app.Activity game = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final com.meizu.ads.api.InterstitialAd ad = new com.meizu.ads.api.InterstitialAd(game);
        print("ready: " + Host.runUntil(10000, () -> ad.isReady("interstitial_block")) + ", dev mode: "
                + com.valretix.ValretixAdsConfig.devMode);
        final boolean[] shown = new boolean[1];
        ad.showAd(game, "interstitial_block", new com.meizu.ads.api.InterstitialAd.AdInteractionListener() {
            public void onAdClick() {
                print("interstitial onAdClick");
            }

            public void onAdClose() {
                print("interstitial onAdClose");
            }

            public void onAdError(int code, String msg) {
                print("interstitial onAdError " + code + " " + msg);
            }

            public void onAdShow() {
                print("interstitial onAdShow");
                shown[0] = true;
            }
        });
        Host.runUntil(5000, () -> shown[0]);
        final boolean[] video = new boolean[1];
        com.valretix.core.splash.VideoAdStrategy.getInstance().initWithVideoListener(game, new com.valretix.listener.VideoAdListener() {
            public void onAdLoaded() {
                print("video onAdLoaded");
                video[0] = true;
            }

            public void onAdLoadFailed(int code, String msg) {
                print("video onAdLoadFailed " + code + " " + msg);
                video[0] = true;
            }

            public void onAdDisplayed(String blockId) {
                print("video onAdDisplayed " + blockId);
            }

            public void onAdClicked(String blockId) {
                print("video onAdClicked " + blockId);
            }

            public void onAdDismissed(String blockId, boolean rewarded) {
                print("video onAdDismissed " + blockId + " rewarded " + rewarded);
            }

            public void onAdError(String blockId, int code, String msg) {
                print("video onAdError " + blockId + " " + code + " " + msg);
            }
        });
        Host.runUntil(10000, () -> video[0]);

        // the player comes back to a screen: the bubble shows; a tap on it opens the panel
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        Host.run(300);
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.content.Context.WINDOW_SERVICE));
        java.util.function.Function<android.view.View, java.util.List<android.view.View>> tree = root -> {
            java.util.List<android.view.View> all = new java.util.ArrayList<>(java.util.Collections.singletonList(root));
            for (int i = 0; i < all.size(); i++) {
                for (int j = 0; all.get(i) instanceof android.view.ViewGroup && j < ((android.view.ViewGroup) all.get(i)).getChildCount(); j++) {
                    all.add(((android.view.ViewGroup) all.get(i)).getChildAt(j));
                }
            }
            return all;
        };
        for (android.view.View bubble : windows.getViews()) {
            if (bubble instanceof android.widget.ImageView) {
                print("checker bubble shown: " + bubble.isShown() + "; tap");
                bubble.performClick();
            }
        }
        for (android.view.View panel : new java.util.ArrayList<>(windows.getViews())) {
            for (String tab : new String[] {"接入验证", "缓存检测", "调用详情"}) {
                for (android.view.View view : tree.apply(panel)) {
                    if (view instanceof android.widget.Button && tab.contentEquals(((android.widget.Button) view).getText())) {
                        view.performClick();
                        StringBuilder text = new StringBuilder();
                        for (android.view.View v : tree.apply(panel)) {
                            if (v instanceof android.widget.TextView && !(v instanceof android.widget.Button)) {
                                text.append('\n').append(((android.widget.TextView) v).getText());
                            }
                        }
                        print("panel tab " + tab + ":" + text);
                    }
                }
            }
        }
    }

    /** Job 15: the host loads feed ads, binds the first one on screen, taps it, then loads again. */
    static void feed(AdServer server) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.meizu.ads.api.AdSdk.init(app, "example_app", null);
        com.valretix.core.splash.FeedAdStrategy feed = com.valretix.core.splash.FeedAdStrategy.getInstance();
        feed.init(app);
        final java.util.List<java.util.List<com.valretix.ads.feed.AdData2>> results = new java.util.ArrayList<>();
        com.valretix.ads.api.AdLoadListener listener = new com.valretix.ads.api.AdLoadListener() {
            public void onSuccess(java.util.List<com.valretix.ads.feed.AdData2> ads) {
                print("onSuccess " + ads.size() + " ads");
                for (com.valretix.ads.feed.AdData2 ad : ads) {
                    print("  " + ad.getTitle() + " | " + ad.getDescription() + " | icon " + ad.getIconUrl()
                            + " | image " + ad.getImageUrl() + " | " + ad.getCallToAction() + " | rating " + ad.getRating());
                }
                results.add(ads);
            }

            public void onError(int code, String msg) {
                print("onError " + code + " " + msg);
                results.add(null);
            }
        };
        com.valretix.ads.api.AdSlotConfig slot = new com.valretix.ads.api.AdSlotConfig.Builder()
                .setBlockId("feed_block").setAdNum(2).setImageSize(640, 320).build();
        feed.loadAd(slot, listener);
        Host.runUntil(10000, () -> results.size() > 0);
        if (results.get(0) == null) {
            return;
        }
        // The app's list item: the ad's view goes into the tracker; the button is its click view.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout item = new android.widget.FrameLayout(activity);
        android.widget.FrameLayout tracker = new android.widget.FrameLayout(activity);
        android.widget.Button button = new android.widget.Button(activity);
        item.addView(tracker);
        item.addView(button);
        activity.setContentView(item);
        final int[] events = new int[1];
        results.get(0).get(0).registerView(item, tracker, java.util.Collections.<android.view.View>singletonList(button),
                new java.util.ArrayList<android.view.View>(), new com.valretix.ads.feed.InteractionCallback() {
                    public void onAdShow(com.valretix.ads.feed.AdData2 ad) {
                        print("onAdShow " + ad.getTitle());
                        events[0]++;
                    }

                    public void onAdClick(com.valretix.ads.feed.AdData2 ad) {
                        print("onAdClick " + ad.getTitle());
                        events[0]++;
                    }
                });
        Host.runUntil(3000, () -> events[0] > 0);
        print("tracker shows " + tracker.getChildAt(0).getClass().getSimpleName());
        button.performClick();
        Host.runUntil(3000, () -> events[0] > 1);
        print("second loadAd (from the cached results):");
        feed.loadAd(slot, listener);
        Host.runUntil(10000, () -> results.size() > 1);
        Host.run(300);
        for (org.json.JSONObject event : server.events()) {
            if (event.optInt("adType") == 8) {
                print("event reported: " + event.optString("eventType") + " dsp " + event.optString("dspId")
                        + " block " + event.optString("blockId"));
            }
        }
    }

    /** Job 1: the host inits the SDK with -Dappid (default example_app), then with an empty app id. */
    static void init() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.meizu.ads.api.AdSdk.SdkInitCallback callback = new com.meizu.ads.api.AdSdk.SdkInitCallback() {
            public void onSuccess() {
                print("onSuccess");
            }

            public void onError(String message) {
                print("onError " + message);
            }
        };
        String appId = System.getProperty("appid", "example_app");
        print("init(app, \"" + appId + "\")");
        com.meizu.ads.api.AdSdk.init(app, appId, callback);
        print("initialized " + com.valretix.ValretixAds.isInitialized() + ", app key " + com.valretix.core.AdType.appKey);
        Host.runUntil(3000, () -> com.valretix.core.AdType.TIME_OFFSET != 0);
        print("server clock offset " + com.valretix.core.AdType.TIME_OFFSET + " ms");
        print("init(app, \"\")");
        com.meizu.ads.api.AdSdk.init(app, "", callback);
    }

    /** Job 2: the host loads the config of -Dtype (default 10); type 4 asks for -Dblock's splash config. */
    static void config() {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        int type = Integer.getInteger("type", 10);
        final String block = System.getProperty("block", "");
        final boolean[] done = new boolean[1];
        com.valretix.core.ConfigCallback callback = new com.valretix.core.ConfigCallback() {
            public void onSuccess(Object... data) {
                com.valretix.core.bean.AggregationConfigParser.RealConfig config =
                        (com.valretix.core.bean.AggregationConfigParser.RealConfig) data[0];
                print("onSuccess, bidId " + config.serverInfo.bidId + ", configId " + config.serverInfo.configId);
                for (com.valretix.core.bean.AggregationConfigParser.AppBlockConfig b : config.thirdBlockList) {
                    if (block.isEmpty() || block.equals(b.blockId)) {
                        print("block " + b.blockId + " (" + b.blockIdName + ")");
                        for (com.valretix.core.bean.AggregationConfigParser.BlockConfig p : b.prioritConfig) {
                            print("  prior   " + p.thirdPartyName + " slot " + p.thirdPartyBlockId + " index " + p.index);
                        }
                        for (com.valretix.core.bean.AggregationConfigParser.BlockConfig p : b.generalConfigs) {
                            print("  general " + p.thirdPartyName + " slot " + p.thirdPartyBlockId + " index " + p.index);
                        }
                    }
                }
                for (com.valretix.core.bean.AggregationConfigParser.ThirdPartyAppInfo app : config.thirdPartyAppInfo) {
                    print("platform app " + app.thirdPartyName + " key " + app.thirdPartyAppkey);
                }
                done[0] = true;
            }

            public void onFailure(int code, String msg) {
                print("onFailure " + code + " " + msg);
                done[0] = true;
            }
        };
        print(type == 4 ? "loadSplashConfig(\"" + block + "\")" : "loadConfig(" + type + ")");
        if (type == 4) {
            com.valretix.core.config.ConfigManager.getInstance().loadSplashConfig(block, callback);
        } else {
            com.valretix.core.config.ConfigManager.getInstance().loadConfig(type, callback);
        }
        Host.runUntil(10000, () -> done[0]);
    }

    /** Job 6: the host loads the block's banner, shows it in its container, clicks it and closes it. */
    static void banner() {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        activity.setContentView(container);
        final java.util.List<String> calls = new java.util.ArrayList<>();
        com.meizu.ads.api.BannerAd ad = new com.meizu.ads.api.BannerAd(activity, "banner_block",
                new com.meizu.ads.api.AdListener() {
                    public void onAdLoaded() {
                        print("onAdLoaded");
                        calls.add("loaded");
                    }

                    public void onAdShow() {
                        print("onAdShow");
                        calls.add("show");
                    }

                    public void onAdClick() {
                        print("onAdClick");
                    }

                    public void onAdClose() {
                        print("onAdClose");
                        calls.add("close");
                    }

                    public void onAdFailed(int code, String msg) {
                        print("onAdFailed " + code + " " + msg);
                        calls.add("failed");
                    }
                });
        ad.loadAd();
        Host.runUntil(10000, new Host.Done() {
            public boolean done() {
                return !calls.isEmpty();
            }
        });
        print("isReady " + ad.isReady());
        ad.showAd(container);
        Host.runUntil(3000, new Host.Done() {
            public boolean done() {
                return calls.contains("show") || calls.contains("failed");
            }
        });
        if (!calls.contains("show")) {
            return;
        }
        android.view.ViewGroup banner = (android.view.ViewGroup) container.getChildAt(0);
        android.widget.TextView adView = (android.widget.TextView) banner.getChildAt(0);
        print("banner in the container: \"" + adView.getText() + "\"");
        adView.performClick();
        banner.getChildAt(1).performClick();
        Host.run(200);
        print("views left in the container " + container.getChildCount() + ", isReady " + ad.isReady());
    }

    /**
     * Job 4: the host (whose launch activity is the game's) starts the splash screen with its
     * extras, prints what reaches the activity (its log, ADManager's reports, the ADParam) and
     * the hand-over.
     */
    static void splash() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ComponentName game = new android.content.ComponentName(app.getPackageName(),
                app.getPackageName() + ".GameActivity");
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(game);
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);
        final com.norneVio.ADParam param = new com.norneVio.ADParam("meizuSplash",
                com.norneVio.ADParam.TYPE_SPLASH, "splash_block");
        android.content.Intent intent = new android.content.Intent(app, com.norneVio.ADAgents.MeizuSplashActivity.class)
                .putExtra("code", "splash_block").putExtra("appid", "example_app").putExtra("adparam", param);
        print("start MeizuSplashActivity: code=splash_block, appid=example_app, adparam=" + param);
        final org.robolectric.android.controller.ActivityController<com.norneVio.ADAgents.MeizuSplashActivity> splash =
                org.robolectric.Robolectric.buildActivity(com.norneVio.ADAgents.MeizuSplashActivity.class, intent).setup();
        final int[] seen = {0, -1};
        boolean left = Host.runUntil(60000, new Host.Done() {
            public boolean done() {
                java.util.List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
                for (; seen[0] < logs.size(); seen[0]++) {
                    org.robolectric.shadows.ShadowLog.LogItem item = logs.get(seen[0]);
                    if (item.tag.equals("MeizuSplashActivity") || item.tag.equals("ADManager")
                            || item.tag.equals("SplashManager")) {
                        print(item.tag + ": " + item.msg);
                    }
                }
                if (param.getStatus() != seen[1]) {
                    seen[1] = param.getStatus();
                    print("ADParam status " + seen[1] + ": " + param);
                }
                return splash.get().isFinishing();
            }
        });
        android.content.Intent next = org.robolectric.Shadows.shadowOf(splash.get()).getNextStartedActivity();
        print("hand-over: splash activity finishing=" + left + ", next activity "
                + (next == null ? "none" : next.getComponent().getClassName()));
        splash.pause().stop().destroy();
    }

    /** Job 8: the host loads two template ads of express_block, renders the first, shows it, destroys it. */
    static void express(AdServer server) {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final java.util.List<java.util.List<com.meizu.ads.api.ExpressNativeAdData>> loaded = new java.util.ArrayList<>();
        com.meizu.ads.api.ExpressNativeAd ad = new com.meizu.ads.api.ExpressNativeAd(activity,
                new com.meizu.ads.api.AdSlotParams.Builder().setBlockId("express_block").setAdCount(2)
                        .setAdSize(new com.meizu.ads.api.AdSlotParams.ADSize(300, 200)).build());
        ad.setLoadListener(new com.meizu.ads.api.ExpressNativeAd.NativeAdLoadListener() {
            public void onAdLoaded(java.util.List<com.meizu.ads.api.ExpressNativeAdData> ads) {
                print("onAdLoaded " + ads.size() + " ads");
                loaded.add(ads);
            }

            public void onAdError(int code, String msg) {
                print("onAdError " + code + " " + msg);
                loaded.add(null);
            }
        });
        print("loadAd(express_block, 2 ads of 300x200 dp)");
        ad.loadAd();
        Host.runUntil(10000, () -> !loaded.isEmpty());
        if (loaded.get(0) == null) {
            return;
        }
        com.meizu.ads.api.ExpressNativeAdData first = loaded.get(0).get(0);
        first.render();
        android.view.ViewGroup view = (android.view.ViewGroup) first.getExpressNativeAdView();
        android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        print("render(); getExpressNativeAdView() " + view.getClass().getSimpleName() + " " + view.getLayoutParams().width
                + "x" + view.getLayoutParams().height + " px, shows \"" + ((android.widget.TextView) view.getChildAt(0)).getText()
                + "\", isShown " + view.isShown() + "; getAdPatternType() " + first.getAdPatternType());
        Host.runUntil(2000, () -> com.valretix.core.timer.BlockRegistry.getShowLimit("express_block").getCount() > 0);
        print("shows of express_block counted: " + com.valretix.core.timer.BlockRegistry.getShowLimit("express_block").getCount());
        first.destroy();
        print("destroy(): children left in the ad view " + view.getChildCount());
        Host.run(300);
        for (org.json.JSONObject event : server.events()) {
            if (event.optInt("adType") == 11) {
                print("event reported: " + event.optString("eventType") + " adType 11");
            }
        }
    }

    /** Job 12: the game loads an express plaque through ADManager, opens it, closes it, opens it again. */
    static void expressPlaque() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.norneVio.ADManager manager = com.norneVio.ADManager.getInstance();
        manager.init(activity, new com.norneVio.ADSourceParam("example_app"));
        final com.norneVio.ADParam param = new com.norneVio.ADParam("meizuNativeM", com.norneVio.ADParam.TYPE_PLAQUE, "express_block");
        final int[] seen = {0};
        Host.Done logs = () -> {
            java.util.List<org.robolectric.shadows.ShadowLog.LogItem> items = org.robolectric.shadows.ShadowLog.getLogs();
            for (; seen[0] < items.size(); seen[0]++) {
                if (items.get(seen[0]).tag.equals("ADManager") || items.get(seen[0]).tag.equals("MeizuNativeMAgent")) {
                    print(items.get(seen[0]).tag + ": " + items.get(seen[0]).msg);
                }
            }
            return false;
        };
        print("loadAD " + param);
        manager.loadAD(param);
        Host.runUntil(10000, () -> logs.done() || param.getStatus() != com.norneVio.ADParam.ADItemStaus_Idle);
        logs.done();
        print("openAD " + param);
        manager.openAD(param);
        logs.done();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return;
        }
        android.view.ViewGroup container = dialog.findViewById(com.bytedance.sdk.openadsdk.R.id.ad_container);
        android.view.ViewGroup adView = (android.view.ViewGroup) container.getChildAt(0);
        print("dialog showing " + dialog.isShowing() + ": " + adView.getClass().getSimpleName() + " \""
                + ((android.widget.TextView) adView.getChildAt(0)).getText() + "\" isShown " + adView.isShown()
                + ", then " + container.getChildAt(1).getClass().getSimpleName() + " (close image)");
        print("tap the close image");
        container.getChildAt(1).performClick();
        print("dialog showing " + dialog.isShowing() + ", " + param);
        print("openAD again");
        manager.openAD(param);
        logs.done();
        print("new dialog " + (org.robolectric.shadows.ShadowDialog.getLatestDialog() != dialog) + ", " + param);
    }

    /** Job 7: the host loads self-render ads, draws the first in its own container and the user taps it. */
    static void nativeAd() {
        com.meizu.ads.api.AdSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), "example_app", null);
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final java.util.List<com.meizu.ads.api.NativeAdData> ads = new java.util.ArrayList<>();
        final boolean[] done = new boolean[1];
        com.meizu.ads.api.NativeAd loader = new com.meizu.ads.api.NativeAd(activity,
                new com.meizu.ads.api.AdSlotParams.Builder().setBlockId("selfrender_block").setAdCount(1).build());
        loader.setLoadListener(new com.meizu.ads.api.NativeAd.NativeAdLoadListener() {
            public void onAdLoaded(java.util.List<com.meizu.ads.api.NativeAdData> loaded) {
                print("onAdLoaded " + loaded.size() + " ad(s)");
                ads.addAll(loaded);
                done[0] = true;
            }

            public void onAdError(int code, String msg) {
                print("onAdError " + code + " " + msg);
                done[0] = true;
            }
        });
        loader.loadAd();
        Host.runUntil(10000, () -> done[0]);
        if (ads.isEmpty()) {
            return;
        }
        com.meizu.ads.api.NativeAdData ad = ads.get(0);
        print("title \"" + ad.getTitle() + "\", description \"" + ad.getDescription() + "\"");
        print("icon " + ad.getIconUrl() + ", image " + ad.getImageUrl() + ", images " + ad.getImageUrlList());
        com.valretix.ads.widget.NativeAdContainer container = new com.valretix.ads.widget.NativeAdContainer(activity);
        android.widget.TextView title = new android.widget.TextView(activity);
        title.setText(ad.getTitle());
        container.addView(title);
        activity.setContentView(container);
        final boolean[] shown = new boolean[1];
        java.util.List<android.view.View> views = new java.util.ArrayList<>(java.util.Collections.singletonList(title));
        ad.bindAdToView(container, views, views, new com.meizu.ads.api.NativeAd.NativeAdInteractionListener() {
            public void onAdShow() {
                print("onAdShow");
                shown[0] = true;
            }

            public void onAdClick() {
                print("onAdClick");
            }

            public void onAdError(int code, String msg) {
                print("onAdError " + code + " " + msg);
                shown[0] = true;
            }
        });
        Host.runUntil(2000, () -> shown[0]);
        print("the user taps the ad");
        title.performClick();
        Host.run(200);
    }

    /**
     * Jobs 9 to 11: the game hands ADManager the activity, then loads and opens one self-render
     * ad of the given kind through MeizuNativeAgent; the agent's and ADManager's reports are printed.
     */
    static com.norneVio.ADParam agentAd(android.app.Activity activity, String type, String... values) {
        com.norneVio.ADManager.getInstance().init(activity, new com.norneVio.ADSourceParam("example_app"));
        final com.norneVio.ADParam param = new com.norneVio.ADParam("meizuNative", type, "selfrender_block");
        for (int i = 0; i + 1 < values.length; i += 2) {
            param.setValue(values[i], values[i + 1]);
        }
        print("loadAD " + param);
        com.norneVio.ADManager.getInstance().loadAD(param);
        Host.runUntil(10000, () -> agentLogs() && param.getStatus() != com.norneVio.ADParam.ADItemStaus_Idle);
        print("openAD " + param);
        com.norneVio.ADManager.getInstance().openAD(param);
        Host.runUntil(10000, () -> agentLogs() && param.getStatus() == com.norneVio.ADParam.ADItemStaus_Opened);
        agentLogs();
        return param;
    }

    private static int agentLogsSeen;

    /** Prints the agent's and ADManager's log lines not printed yet; always true. */
    static boolean agentLogs() {
        java.util.List<org.robolectric.shadows.ShadowLog.LogItem> items = org.robolectric.shadows.ShadowLog.getLogs();
        for (; agentLogsSeen < items.size(); agentLogsSeen++) {
            org.robolectric.shadows.ShadowLog.LogItem item = items.get(agentLogsSeen);
            if (item.tag.equals("ADManager") || item.tag.equals("MeizuNativeAgent")) {
                print(item.tag + ": " + item.msg);
            }
        }
        return true;
    }

    /** The ad view (root of the agent's layout) under root, or null. */
    static com.meizu.ads.api.view.NativeAdContainer agentAdView(android.view.View root) {
        if (root instanceof com.meizu.ads.api.view.NativeAdContainer) {
            return (com.meizu.ads.api.view.NativeAdContainer) root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            com.meizu.ads.api.view.NativeAdContainer found = agentAdView(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Job 9: a plaque through ADManager: loaded, opened in a dialog, tapped, closed with its close control. */
    static void plaque() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.norneVio.ADParam param = agentAd(activity, com.norneVio.ADParam.TYPE_PLAQUE);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return;
        }
        android.widget.TextView title = dialog.findViewById(com.bytedance.sdk.openadsdk.R.id.tv_tittle);
        print("dialog showing " + dialog.isShowing() + ": \"" + title.getText() + "\"; the user taps the ad");
        agentAdView(dialog.getWindow().getDecorView()).performClick();
        Host.run(200);
        agentLogs();
        print("the user taps the close control");
        dialog.findViewById(com.bytedance.sdk.openadsdk.R.id.close).performClick();
        print("dialog showing " + dialog.isShowing() + ", " + param);
    }

    /** Job 10: a message ad through ADManager at x 10, y 20, 300 x 200 px, then closed. */
    static void msg() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.norneVio.ADParam param = agentAd(activity, com.norneVio.ADParam.TYPE_MSG, "x", "10", "y", "20", "width", "300", "height", "200");
        android.view.View root = activity.getWindow().getDecorView();
        com.meizu.ads.api.view.NativeAdContainer view = agentAdView(root);
        if (view != null) {
            android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
            print("message on screen " + view.isShown() + " at x " + lp.leftMargin + ", y " + lp.topMargin + ", "
                    + lp.width + " x " + lp.height + " px");
        }
        print("closeAD " + param);
        com.norneVio.ADManager.getInstance().closeAD(param);
        print("message on screen " + (agentAdView(root) != null) + ", " + param);
    }

    /** Job 11: a banner through ADManager at the bottom, reloaded after 30 s (main looper clock), then closed. */
    static void agentBanner() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.norneVio.ADParam param = agentAd(activity, com.norneVio.ADParam.TYPE_BANNER);
        final android.view.View root = activity.getWindow().getDecorView();
        final com.meizu.ads.api.view.NativeAdContainer first = agentAdView(root);
        if (first != null) {
            android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) first.getLayoutParams();
            print("banner on screen " + first.isShown() + ": \"" + ((android.widget.TextView) first.findViewById(
                    com.bytedance.sdk.openadsdk.R.id.tv_tittle)).getText() + "\", " + lp.height + " px high, at the bottom "
                    + ((lp.gravity & android.view.Gravity.BOTTOM) == android.view.Gravity.BOTTOM));
        }
        print("30 s pass on the main looper");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        Host.runUntil(10000, () -> agentLogs() && agentAdView(root) != first);
        com.meizu.ads.api.view.NativeAdContainer second = agentAdView(root);
        if (second != null) {
            print("banner replaced " + (second != first) + ": \"" + ((android.widget.TextView) second.findViewById(
                    com.bytedance.sdk.openadsdk.R.id.tv_tittle)).getText() + "\"");
        }
        print("closeAD " + param);
        com.norneVio.ADManager.getInstance().closeAD(param);
        print("banner on screen " + (agentAdView(root) != null) + ", " + param);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        Host.run(500);
        agentLogs();
        print("30 s later, banner on screen " + (agentAdView(root) != null));
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
