/*
 * Serves native express ads as interstitials and leaves every other ad type empty. loadAdSource
 * initializes the SDK with the app id. loadIntersitial requests one ad, renders it and stores it
 * in plaqueMap under the ADParam id. openIntersitial takes that stored ad out and shows its view
 * in a fresh dialog with two close controls. Load results are reported through ADManager.onADTJ
 * with 0 as the second argument and 0 or 1 as the third, and a successful open is reported with 1
 * and 1.
 */
package com.norneVio.ADAgents;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.R;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;
import com.meizu.ads.api.AdSdk;
import com.meizu.ads.api.AdSlotParams;
import com.meizu.ads.api.ExpressNativeAd;
import com.meizu.ads.api.ExpressNativeAdData;

import java.util.HashMap;
import java.util.List;

public class MeizuNativeMAgent extends BaseADAgent {

    private String TAG = "MeizuNativeMAgent";

    private Dialog mDialog;

    /**
     * Holds ads that are loaded and rendered, keyed by ADParam id, until openIntersitial removes
     * them. A second load for the same id replaces the earlier entry.
     */
    private HashMap<Integer,ExpressNativeAdData> plaqueMap;

    public MeizuNativeMAgent(){
        plaqueMap = new HashMap<Integer, ExpressNativeAdData>();
    }

    @Override
    public void loadSplash(ADParam adParam) {

    }

    @Override
    public void openSplash(ADParam adParam) {

    }

    @Override
    public void loadBanner(ADParam adParam) {

    }

    @Override
    public void openBanner(ADParam adParam) {

    }

    @Override
    public void loadIntersitial(final ADParam adParam) {
        // Requests a single ad at full width and auto height for the block id taken from
        // adParam.getCode().
        AdSlotParams adSlotParams =new AdSlotParams.Builder().setBlockId(adParam.getCode()).setAdCount(1).setAdSize(new AdSlotParams.ADSize(AdSlotParams.ADSize.FULL_WIDTH, AdSlotParams.ADSize.AUTO_HEIGHT)).build();

        ExpressNativeAd.NativeAdLoadListener listener = new ExpressNativeAd.NativeAdLoadListener() {
            @Override
            public void onAdLoaded(List<ExpressNativeAdData> data) {
                // A null list and an empty list both count as a load failure.
                int size = 0;
                if(data != null) size = data.size();

                if(size <= 0)
                {
                    adParam.setStatusLoadFail();
                    Log.e(TAG,"NativeM Plaque load fail,not data");
                    ADManager.getInstance().onADTJ(adParam,0,0);
                    return;
                }

                // Only the first ad is kept, and any others in the list are dropped. render runs
                // here, before storing, so opening later only needs the ad's view.
                ExpressNativeAdData ad = data.get(0);
                ad.render();
                plaqueMap.put(adParam.getId(),ad);
                adParam.setStatusLoadSuccess();
                ADManager.getInstance().onADTJ(adParam,0,1);
                Log.i(TAG,"NativeM plaque load success");
            }

            @Override
            public void onAdError(int i, String s) {
                adParam.setStatusLoadFail();
                ADManager.getInstance().onADTJ(adParam,0,0);
                Log.e(TAG,"NativeM plaque load fail.errCode="+i+",errMsg="+s);
            }
        };

        // The ExpressNativeAd object is not kept. The listener carries the result back through
        // adParam and plaqueMap.
        ExpressNativeAd expressNativeAd = new ExpressNativeAd(mActivity,adSlotParams);
        expressNativeAd.setLoadListener(listener);
        expressNativeAd.loadAd();
    }

    @Override
    public void openIntersitial(final ADParam adParam) {
        // The entry is removed before the null check, so each loaded ad can be opened only once.
        // An unknown id returns without reporting anything.
        ExpressNativeAdData ad = plaqueMap.get(adParam.getId());
        plaqueMap.remove(adParam.getId());

        if(ad == null) return;

        FrameLayout nativePlaqueLayout = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.meizu_native_m_plaque,null);

        //FrameLayout手动添加MeizuNativeM广告
        FrameLayout adContainer = nativePlaqueLayout.findViewById(R.id.ad_container);

        // getDialog assigns a new Dialog to mDialog on each open. The close listeners read mDialog
        // when clicked, so they cancel whichever dialog was created last.
        getDialog();
        mDialog.setContentView(nativePlaqueLayout);
        mDialog.show();

        // The ad view is added after the dialog is shown, into the container of the layout already
        // set as its content.
        View expressOutView = ad.getExpressNativeAdView();
        adContainer.addView(expressOutView);
        adParam.openSuccess();
        ADManager.getInstance().onADTJ(adParam,1,1);

        // 关闭按钮
        ImageView close = nativePlaqueLayout.findViewById(R.id.close);
        // Both close controls do the same thing: cancel the dialog and mark adParam closed.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
                adParam.setStatusClosed();
            }
        });

        //动态添加关闭按钮
        int idx = mActivity.getResources().getIdentifier("meizu_native_m_close", "drawable", mActivity.getPackageName());
        // The drawable is looked up by name at runtime, so it resolves only if a drawable with
        // that exact name is packaged.
        ImageView closeImage = new ImageView(mActivity);
        closeImage.setImageResource(idx);
        // Makes a 25dp square anchored bottom-right, with 12dp right and 19dp bottom margins, laid
        // over the ad view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dip2px(25),dip2px(25));
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.setMargins(0,0,dip2px(12),dip2px(19));
        adContainer.addView(closeImage, lp);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
                adParam.setStatusClosed();
            }
        });
    }

    /**
     * Back presses and outside touches cannot dismiss the dialog. In the code shown, the two close
     * controls are the only way to close it.
     */
    private void getDialog(){
        mDialog = new Dialog(mActivity, R.style.NativeExpressDialog);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.native_border);
            WindowManager.LayoutParams attr = window.getAttributes();
            if (attr != null) {
                attr.gravity = Gravity.CENTER;
                window.setAttributes(attr);
            }
        }
    }

    private int dip2px(float dipValue){
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 25dp gives
        // 37.5 + 0.5 = 38px. At density 2.0, 25dp gives 50.5, which truncates to 50px.
        return (int)(dipValue*scale + 0.5f);
    }

    @Override
    public void loadVideo(ADParam adParam) {

    }

    @Override
    public void openVideo(ADParam adParam) {

    }

    @Override
    public void closeBanner(ADParam adParam) {

    }

    @Override
    public void closeIntersitial(ADParam adParam) {

    }

    @Override
    public void closeVideo(ADParam adParam) {

    }

    @Override
    public void loadOfferWall(ADParam adParam) {

    }

    @Override
    public void openOfferWall(ADParam adParam) {

    }

    @Override
    public void loadAdSource(ADSourceParam adParam) {
        // The init result is only logged. loadIntersitial does not check whether this callback has
        // succeeded.
        AdSdk.init(mActivity.getApplication(), adParam.getAppId(), new AdSdk.SdkInitCallback() {
            public void onSuccess() {
                Log.i(TAG,"SDK初始化成功");
            }

            public void onError(String s) {
                Log.e(TAG,"SDK初始化失败");
            }
        });
    }

    @Override
    public String getAgentName() {
        return "meizuNativeM";
    }
}
