/*
 * Shows the checker's overlay panel: a scrollable window with a tab bar of three buttons, the
 * adList view, and below them the view of the selected tab. The views come from the FloatConfig.
 * The access tab reloads config.jsonConfig or config.textConfig into resultPanel each time it is
 * selected; the other two tabs show detailPanel and cachePanel. CheckCallback methods may be
 * called from any thread and post their updates to the main looper before touching these views.
 * The window is added on the first show, only made invisible by hide, and removed by dismiss.
 */
package com.valretix.ads.checker.window;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valretix.ads.checker.model.CacheEvent;
import com.valretix.ads.checker.model.CacheResult;
import com.valretix.ads.checker.model.CallEvent;
import com.valretix.ads.checker.view.AdInfoView;
import com.valretix.ads.checker.view.CacheView;
import com.valretix.ads.checker.view.DetailView;
import com.valretix.ads.checker.view.TextInfoView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FloatPanel extends BaseFloatWindow implements CheckCallback {

    /**
     * Used only inside runnables posted to the main looper, since SimpleDateFormat keeps mutable
     * state.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    private boolean detached = true;

    /**
     * Keys into tabButtons and the cases of selectTab.
     */
    private static final int TAB_ACCESS = -1;
    private static final int TAB_CALL_DETAIL = -2;
    private static final int TAB_CACHE_CHECK = -3;
    private int selectedTab = TAB_ACCESS;
    private SparseArray<Button> tabButtons = new SparseArray<>();

    private TextInfoView resultPanel;
    private DetailView detailPanel;
    private CacheView cachePanel;
    private AdInfoView adList;
    /**
     * The view currently shown below adList; showContent replaces only this one.
     */
    private View currentView;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout rootFrame;
    private ScrollView scrollView;
    private LinearLayout contentLayout;

    private FloatConfig config;
    /**
     * Stays true if the permission query throws; it is only written to the log in show.
     */
    private boolean hasPermission = true;

    @MainThread
    FloatPanel(FloatConfig config) {
        this.config = config;

        Context context = config.context;
        try {
            // Any Throwable is swallowed, so the panel is still built.
            hasPermission = hasPermission(context,
                    "android.permission.SYSTEM_ALERT_WINDOW",
                    context.getPackageName());
        } catch (Throwable t) {
            // ignore
        }

        resultPanel = config.resultPanel;
        detailPanel = config.detailPanel;
        cachePanel = config.cachePanel;
        adList = config.adList;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 窗口布局参数
        layoutParams = new WindowManager.LayoutParams();
        // Window size comes straight from config.
        layoutParams.width = config.width;
        layoutParams.height = config.height;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // 创建根布局对象
        rootFrame = new FrameLayout(context);
        // Kept invisible until show adds it to the WindowManager and makes it visible.
        rootFrame.setVisibility(View.INVISIBLE);

        scrollView = new ScrollView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            scrollView.setScrollBarSize(3);
        }
        scrollView.setBackgroundColor(config.backgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView.setElevation(3);
        }
        scrollView.setPadding(4, 4, 4, 4);

        FrameLayout.LayoutParams frameParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(8, 8, 8, 8);
        contentLayout.setLayoutParams(frameParams);
        scrollView.addView(contentLayout, frameParams);
        rootFrame.addView(scrollView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Must run before selectTab, which reads the buttons that buildTabBar registers in
        // tabButtons.
        buildLayout(contentLayout, context);

        // selectedTab already equals TAB_ACCESS here, so the reset step recolours the access
        // button and then highlights it again.
        selectTab(TAB_ACCESS);
    }

    /**
     * Restores the previous button to white with black text, highlights the new one, then swaps
     * the content; the index must be a key registered in tabButtons.
     */
    private void selectTab(int index) {
        tabButtons.get(selectedTab).setBackgroundColor(Color.WHITE);
        tabButtons.get(selectedTab).setTextColor(Color.BLACK);

        selectedTab = index;
        tabButtons.get(selectedTab).setBackgroundColor(Color.parseColor("#2095F2"));
        tabButtons.get(selectedTab).setTextColor(Color.WHITE);

        View view;
        switch (index) {
            case TAB_ACCESS:
                showCheckResult();
                // The access tab shows its content through showCheckResult, which reloads the
                // config first.
                return;

            case TAB_CALL_DETAIL:
                view = detailPanel.getView();
                break;

            case TAB_CACHE_CHECK:
                view = cachePanel.getView();
                break;

            default:
                return;
        }
        showContent(view);
    }

    /**
     * Removes only the previous content view, so the tab bar and adList added by buildLayout stay
     * in place; the new view is appended after them.
     */
    private void showContent(View view) {
        // remove current view
        if (currentView != null) {
            contentLayout.removeView(currentView);
        }

        // replace
        currentView = view;
        contentLayout.addView(view);
    }

    private void buildLayout(ViewGroup parent, Context context) {
        buildTabBar(parent, context);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // adList sits right under the tab bar and above every tab's content.
        parent.addView(adList.setLayoutParams(layoutParams).getView());
    }

    private void addAccessButton(LinearLayout tabBar, Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 8;
        layoutParams.rightMargin = 8;

        // resultPanel is shown inside contentLayout, a LinearLayout, so it takes LinearLayout
        // params with 8 px side margins.
        resultPanel.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All three buttons use MATCH_PARENT width with weight 1, so each ends up a third of the
        // bar. With a bar width W, the surplus W - 3W is split equally, giving W + (-2W)/3 = W/3.
        layoutParams.weight = 1;

        Button accessButton = new Button(context);
        accessButton.setText("接入验证");
        accessButton.setTextColor(config.textColor);
        accessButton.setBackgroundColor(config.backgroundColor);
        accessButton.setTextSize(config.textSize);
        accessButton.setLayoutParams(layoutParams);
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_ACCESS);
            }
        });
        tabButtons.put(TAB_ACCESS, accessButton);
        tabBar.addView(accessButton);
    }

    private static boolean hasPermission(Context context, String permission, String packageName) {
        PackageManager pkgManager = context.getPackageManager();
        // Asks the PackageManager whether the named package holds the permission; only
        // PERMISSION_GRANTED counts as held.
        int result = pkgManager.checkPermission(permission, packageName);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void buildTabBar(ViewGroup parent, Context context) {
        LinearLayout tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Button order in the bar is access, cache, detail, while their tab keys are -1, -3 and
        // -2.
        addAccessButton(tabBar, context);
        addCacheButton(tabBar, context);
        addDetailButton(tabBar, context);

        parent.addView(tabBar);
    }

    private void addCacheButton(LinearLayout tabBar, Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;

        Button cacheButton = new Button(context);
        cacheButton.setText("缓存检测");
        cacheButton.setTextColor(config.textColor);
        cacheButton.setBackgroundColor(config.backgroundColor);
        cacheButton.setTextSize(config.textSize);
        cacheButton.setLayoutParams(layoutParams);
        cacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_CACHE_CHECK);
            }
        });
        tabButtons.put(TAB_CACHE_CHECK, cacheButton);
        tabBar.addView(cacheButton);
    }

    private void addDetailButton(LinearLayout tabBar, Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;

        Button detailButton = new Button(context);
        detailButton.setText("调用详情");
        detailButton.setTextColor(config.textColor);
        detailButton.setBackgroundColor(config.backgroundColor);
        detailButton.setTextSize(config.textSize);
        detailButton.setLayoutParams(layoutParams);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_CALL_DETAIL);
            }
        });
        tabButtons.put(TAB_CALL_DETAIL, detailButton);
        tabBar.addView(detailButton);
    }

    private void showCheckResult() {
        // The context comes from the selected button's view, since the panel keeps no context
        // field.
        Context context = tabButtons.get(selectedTab).getContext();
        // jsonConfig wins when both are set; with neither, whatever resultPanel last held is
        // shown.
        if (config.jsonConfig != null) {
            resultPanel.loadJson(context, config.jsonConfig);
        } else if (config.textConfig != null) {
            resultPanel.loadText(context, config.textConfig);
        }

        showContent(resultPanel.getView());
    }

    @Override
    public void postPassedAd(final CacheEvent event) {
        // Callbacks can arrive off the main thread, so each update is posted to the main looper
        // before it touches a view.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cachePanel.addEvent(event);
            }
        });
    }

    @Override
    public void postFailedAd(final CacheResult event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cachePanel.addResult(event);
            }
        });
    }

    @Override
    public void postLog(final CallEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the runnable runs on the main thread, not when
                // postLog is called.
                event.setTime(TIME_FORMAT.format(System.currentTimeMillis()));
                detailPanel.addEvent(event);
            }
        });
    }

    @Override
    public void postMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The message is passed to adList as its config id.
                adList.setConfigId(message);
            }
        });
    }

    @Override
    public boolean isShowing() {
        // isShown also needs every parent to be visible, so an invisible rootFrame reads as not
        // showing.
        return !detached && rootFrame.isShown();
    }

    @Override
    public void show() {
        super.show();
        Log.d("ValretixAds", "has permission : " + hasPermission);
        if (detached) {
            windowManager.addView(rootFrame, layoutParams);
            detached = false;
        }
        rootFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // Only hides the content; the window stays added, so the next show skips addView.
        super.hide();
        rootFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes the window only if it is attached, so a repeated dismiss does nothing further.
        if (!detached) {
            detached = true;
            windowManager.removeView(rootFrame);
        }
    }

    @Override
    public boolean canDrag() {
        return true;
    }
}
