package com.valretix.ads.checker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valretix.ads.checker.model.AdCheckInfo;
import com.valretix.ads.checker.model.CacheEvent;
import com.valretix.ads.checker.model.CacheResult;
import com.valretix.ads.checker.model.CallEvent;
import com.valretix.ads.checker.window.CheckCallback;
import com.valretix.ads.checker.window.FloatButton;
import com.valretix.ads.checker.window.FloatConfig;
import com.valretix.ads.checker.window.FloatPanel;
import com.valretix.ads.checker.window.FloatWindow;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;
import com.valretix.platform.events.AdPlatform;

import java.io.IOException;
import java.util.Scanner;

import unnamed.OverlayPermission;

/**
 * Runtime collector of the ad checker. The SDK reports config errors, call-log lines and the
 * cache state of its platforms here; once the checker overlay is open (dev mode), they are
 * forwarded to its panel: log lines to the call log, ready and failed platforms to the cache
 * tab, the config id and the latest report to the header. Until then they are only logged.
 */
public class AdChecker {

    private static final String TAG = "AdChecker";
    private static final String STATE_READY = "就绪";
    private static final String STATE_FAILED = "失败";
    /** The asset the overlay's integration-check tab runs: what an app needs for each ad type. */
    private static final String CHECK_CONFIG = "ad_check.json";

    private static volatile AdChecker instance;

    private volatile CheckCallback callback;
    private volatile AdCheckInfo info;
    private volatile String serverPath = "";
    private volatile boolean overlayStarted;

    private AdChecker() {
    }

    public static AdChecker getInstance() {
        if (instance == null) {
            synchronized (AdChecker.class) {
                if (instance == null) {
                    instance = new AdChecker();
                }
            }
        }
        return instance;
    }

    /**
     * A config error: the code is the server's ret or a request error code.
     */
    public void report(String label, int code, int adType) {
        AdCheckInfo info = this.info;
        if (info != null) {
            info.setAdType(adType);
            info.setState(label + " : " + code);
        }
        log(label + "：adType " + adType + " , code " + code);
        refreshHeader();
    }

    /**
     * The server path is what the panel shows as the config id.
     */
    public void setServerPath(String serverPath) {
        this.serverPath = serverPath == null ? "" : serverPath;
        refreshHeader();
    }

    public void log(String message) {
        Logger.debug(TAG, message);
        CheckCallback callback = this.callback;
        if (callback != null) {
            callback.postLog(new CallEvent(message));
        }
    }

    public void report(AdPlatform platform, String state) {
        report(platform, state, null);
    }

    /**
     * A platform's cache state: "加载" (loading), "就绪" (ready) or "失败" (failed). The platform
     * may be null when the failure has none.
     */
    public void report(AdPlatform platform, String state, String msg) {
        String name = platform == null ? "-" : platform.getClass().getSimpleName();
        Logger.debug(TAG, name + " : " + state + (msg == null ? "" : " , " + msg));
        AdCheckInfo info = this.info;
        if (info != null) {
            info.setPlatform(name);
            info.setState(msg == null ? state : state + " , " + msg);
        }
        CheckCallback callback = this.callback;
        if (callback != null) {
            if (STATE_READY.equals(state)) {
                callback.postPassedAd(new CacheEvent(name, state));
            } else if (STATE_FAILED.equals(state)) {
                callback.postFailedAd(new CacheResult(name, state, msg));
            }
        }
        refreshHeader();
    }

    /**
     * Opens the checker overlay (the "验" button, which toggles the panel) once per process; later
     * calls do nothing. Used when the server switches dev mode on. Needs the SDK's context
     * (AdType.context); the views are built on the main thread, and ActivityLifecycleChecker shows
     * the button when the next activity resumes.
     */
    public synchronized void openOverlay() {
        final Context context = AdType.context;
        if (overlayStarted) {
            return;
        }
        if (context == null) {
            Logger.error(TAG, "Failed to open the checker, the SDK has no context.");
            return;
        }
        overlayStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without the user's overlay grant the window manager refuses the button; a later
                // dev-mode answer tries again.
                if (!OverlayPermission.canShowOverlay(context)) {
                    Logger.error(TAG, "Failed to open the checker, overlays are not allowed.");
                    overlayStarted = false;
                    return;
                }
                AdCheckInfo checkInfo = new AdCheckInfo(context.getPackageName());
                checkInfo.setConfigId(serverPath);
                String checkConfig = null;
                try (Scanner scanner = new Scanner(context.getAssets().open(CHECK_CONFIG), "UTF-8")) {
                    checkConfig = scanner.useDelimiter("\\A").next();
                } catch (IOException e) {
                    Logger.error(TAG, "No integration check config: " + e);
                }
                FloatPanel panel = new FloatConfig.Builder(context, checkInfo)
                        .setTextConfig(checkConfig).build();
                FloatButton button = new FloatButton(context, panel);
                FloatWindow.create(context).setView(button).setDraggable(false).show();
                info = checkInfo;
                callback = panel;
            }
        });
    }

    /**
     * Posting the config id makes the panel redraw its header with the latest report.
     */
    private void refreshHeader() {
        CheckCallback callback = this.callback;
        if (callback != null) {
            callback.postMessage(serverPath);
        }
    }
}
