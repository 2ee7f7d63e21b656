/*
 * A full-screen activity that shows one splash ad and then hands control to SplashManager. It
 * reads the code, appid and adparam extras from its intent, initializes the SDK, and fetches the
 * splash into a full-size FrameLayout only after init succeeds. Missing extras, init failure, ad
 * failure, ad close and a return after a click all end in gotoMainActivity. That method records
 * open success or failure on the ADParam when one was passed.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.SplashManager;
import com.meizu.ads.api.AdListener;
import com.meizu.ads.api.AdSdk;
import com.meizu.ads.api.SplashAd;

public class MeizuSplashActivity extends Activity {

    private FrameLayout container;

    private ADParam mADParam = null;

    private String TAG = "MeizuSplashActivity";

    /**
     * Set only in onAdClick, and read in onResume to end the splash after a click.
     */
    private boolean clicked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Hides the navigation bar with the immersive flag. The window attributes are set before
        // super.onCreate.
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        lp.systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        window.setAttributes(lp);

        super.onCreate(savedInstanceState);
        String background = "bg_splash_vigame";
        // The background drawable is looked up by name at runtime. The same container later holds
        // the splash ad.
        int idx = getResources().getIdentifier(background, "drawable", getPackageName());
        container = new FrameLayout(this);
        container.setBackgroundResource(idx);
        setContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final String codeId = getIntent().getStringExtra("code");
        String appid = getIntent().getStringExtra("appid");
        mADParam = (ADParam) getIntent().getSerializableExtra("adparam");
        // Without both extras, no SDK call is made and the activity reports a failure right away.
        // The adparam extra may still be null, and later code checks for that.
        if(appid == null || codeId == null)
        {
            gotoMainActivity(false);
            return;
        }
        AdSdk.init(getApplication(), appid, new AdSdk.SdkInitCallback() {
            public void onSuccess() {
                Log.i(TAG,"SDK初始化成功");
                fetchSplashAd(codeId);
            }

            public void onError(String s) {
                Log.e(TAG,"SDK初始化失败");
                gotoMainActivity(false);
            }
        });


    }

    /**
     * Left empty so the back key does nothing while the splash is showing.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Returning to this activity after a click ends the splash with a success result.
        if(clicked) gotoMainActivity(true);
    }

    private void fetchSplashAd(String codeId) {
        // The SplashAd instance is not stored. Its listener drives everything that happens next.
        new SplashAd(this, container, null,codeId, new AdListener() {
            public void onAdLoaded() {
                Log.i(TAG,"Splash loaded");
            }

            public void onAdShow() {
                Log.i(TAG,"Splash shown");
                if(mADParam != null)
                {
                    // Marks the open as a success and reports two onADTJ calls, with (0, 1) and
                    // then (1, 1).
                    mADParam.openSuccess();

                    ADManager.getInstance().onADTJ(mADParam,0,1);
                    ADManager.getInstance().onADTJ(mADParam,1,1);
                }
            }

            public void onAdClick() {
                Log.i(TAG,"Splash clicked");
                if(mADParam != null)
                    mADParam.onClicked();
                clicked = true;
                ADManager.getInstance().onADTJ(mADParam,2,1);
            }

            public void onAdClose() {
                Log.i(TAG,"Splash closed");
                gotoMainActivity(true);
            }

            public void onAdFailed(int errCode, String errMsg) {
                Log.e(TAG,"Splash load fail,errCode=" + errCode + ",errMsg=" + errMsg);
                gotoMainActivity(false);
                ADManager.getInstance().onADTJ(mADParam,0,0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void gotoMainActivity(boolean result){
        if(mADParam != null)
        {
            if(result) mADParam.openSuccess();
            else mADParam.openFail();
            mADParam.setStatusClosed();
        }
        // Called whether or not an ADParam exists. Only the status updates above depend on it.
        SplashManager.getInstance().onEnterMainActivity(this);
    }
}
