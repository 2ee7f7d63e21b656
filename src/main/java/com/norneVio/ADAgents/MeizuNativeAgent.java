/*
 * Shows native ads from an ad SDK inside the host activity in three forms: a centered interstitial
 * dialog, a freely placed message view and a bottom banner. Interstitial and message ads are
 * loaded first and opened later. A load fetches one ad and downloads its main image, and only then
 * stores the inflated view in a map keyed by the ADParam id, beside the ad data; open takes both
 * out and binds them for impression and click tracking. Each such load also posts a ten-second
 * timer that repeats the load while its no-callback flag is still set. The banner has no real load
 * step: each open fetches a fresh ad and replaces the shown one, and it reschedules itself every
 * thirty seconds until closeBanner.
 */
package com.norneVio.ADAgents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.R;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;
import com.norneVio.utils.NormalLoadPictrue;
import com.meizu.ads.api.AdSdk;
import com.meizu.ads.api.AdSlotParams;
import com.meizu.ads.api.NativeAd;
import com.meizu.ads.api.NativeAdData;
import com.meizu.ads.api.view.NativeAdContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MeizuNativeAgent extends BaseADAgent{
    private  String TAG="MeizuNativeAgent";

    @Override
    public String getAgentName() {
        return "meizuNative";
    }

    /**
     * Dialog width in pixels, set by loadAdSource to 80% of the shorter screen side; it stays 0
     * until then, which would give the interstitial a zero-width dialog.
     */
    private int width=0;
    /**
     * Built with no arguments while the agent is constructed, so it binds to that thread's Looper,
     * and every delayed retry and banner refresh runs on that thread.
     */
    private Handler handler=new Handler();
    /**
     * Interstitial views that are ready to show, keyed by ADParam id; a view is added only after
     * its main image has loaded and is removed when it is opened.
     */
    private HashMap<Integer, NativeAdContainer> plaqueMap=new HashMap<>();
    /**
     * SDK ad data for each interstitial id, stored as soon as an ad arrives, which can be before
     * its image has loaded; openIntersitial takes it out and binds it.
     */
    private HashMap<Integer, NativeAdData> plaqueData=new HashMap<>();
    /**
     * Starts SDK initialisation, whose callbacks only log, so the outcome is not waited for, and
     * then derives the interstitial width from the screen size.
     */
    @Override
    public void loadAdSource(ADSourceParam param) {

        AdSdk.init(mActivity.getApplication(), param.getAppId(), new AdSdk.SdkInitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG,"SDK初始化成功");
            }

            @Override
            public void onError(String message) {
                Log.e(TAG,"SDK初始化失败");
            }
        });

        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int px = outMetrics.widthPixels;
        int py = outMetrics.heightPixels;
        // The shorter side is used so the dialog fits in either orientation; a 1080x2340 portrait
        // screen gives 1080*8/10 = 864 px.
        if(py>px){
            width=px*8/10;
        }else{
            width=py*8/10;
        }
    }


    /**
     * Splash, video and offer-wall calls are empty here, so they neither fetch anything nor set
     * any status on the param.
     */
    @Override
    public void loadSplash(ADParam adParam) {

    }

    @Override
    public void openSplash(ADParam adParam) {

    }

    /**
     * Stays true from the start of an interstitial load until the SDK answers; the shared runnable
     * reads it ten seconds later to decide whether to load again.
     */
    private boolean notPlaqueCallBack=false;
    private ADParam plaqueParam;
    /**
     * Reloads with the last param passed to loadIntersitial, which by then may belong to a later
     * call than the one that posted this timer.
     */
    private Runnable plaqueRunable=new Runnable() {
        @Override
        public void run() {
            if(notPlaqueCallBack){
                loadIntersitial(plaqueParam);
            }
        }
    };

    @Override
    public void loadIntersitial(ADParam adParam) {
        notPlaqueCallBack=true;
        plaqueParam=adParam;
        // The posted timer is not removed when the load answers; it fires anyway and does nothing
        // once the flag has been cleared.
        handler.postDelayed(plaqueRunable,10000);

        final ADParam _adParam=adParam;
        String slotId = adParam.getCode();
        // Asks the SDK for one ad for the slot code carried by the param.
        AdSlotParams slotParams = new AdSlotParams.Builder()
                .setBlockId(slotId)
                .setAdCount(1)
                .build();
        NativeAd.NativeAdLoadListener nativeAdListener = new NativeAd.NativeAdLoadListener(){
            @Override
            public void onAdLoaded(List<NativeAdData> ads) {
                int length = ads != null?ads.size() : 0;
                // An empty or null list returns before the flag is cleared, so the pending timer
                // still starts another load after ten seconds.
                if(length<=0){
                    _adParam.setStatusLoadFail();
                    Log.e(TAG,"Plaque load fail,not data");
                    ADManager.getInstance().onADTJ(_adParam,0,0);
                    return;
                }

                // Cleared only after an ad is actually received, which stops the ten-second retry
                // for this load.
                notPlaqueCallBack=false;
                //展示获取到的广告
                NativeAdData nativeAdData = ads.get(0);
                plaqueData.put(_adParam.getId(),nativeAdData);

                // The layout's root is cast to the SDK container type, because bindAdToView is
                // later called on this container.
                NativeAdContainer nativeAdContainer = (NativeAdContainer)mActivity.getLayoutInflater().inflate(R.layout.meizu_native_plaque_layout, null);
                final ImageView icon = (ImageView)nativeAdContainer.findViewById(R.id.img_icon);
                final ImageView imgBig = (ImageView)nativeAdContainer.findViewById(R.id.img_big);
                ImageView imgLogo = (ImageView)nativeAdContainer.findViewById(R.id.img_logo);
                if(nativeAdData.getAdLogo() != null) {
                    imgLogo.setImageBitmap(nativeAdData.getAdLogo());
                }
                /*
                关闭事件
                 */
                final ImageView closeView = (ImageView)nativeAdContainer.findViewById(R.id.close);

                TextView tvTitle = (TextView)nativeAdContainer.findViewById(R.id.tv_tittle);
                TextView tvDesc = (TextView)nativeAdContainer.findViewById(R.id.tv_desc);

                // Icon download is cosmetic: a failure leaves the icon empty and does not affect
                // load status.
                NormalLoadPictrue normalLoadPictrue_icon=new NormalLoadPictrue();
                normalLoadPictrue_icon.getPicture(nativeAdData.getIconUrl(), new NormalLoadPictrue.PicLoadListener() {
                    @Override
                    public void onLoaded(Bitmap pBitmap) {
                        icon.setImageBitmap(pBitmap);
                    }

                    @Override
                    public void onFail() {

                    }
                });

                // Falls back when the main image URL is null or under 4 characters, first to the
                // first entry of the image list and then to the icon URL. For example, an empty
                // imageUrl with a two-item list uses item 0.
                String url=nativeAdData.getImageUrl();
                if(url==null||url.length()<4){
                    if(nativeAdData.getImageUrlList()!=null&&nativeAdData.getImageUrlList().size()>0){
                        url=nativeAdData.getImageUrlList().get(0);
                    }else{
                        url=nativeAdData.getIconUrl();
                    }
                }
                // Load success hinges on this image: only its callback marks the param loaded and
                // publishes the view, so a failed download leaves the id without a view and a
                // later open fails.
                NormalLoadPictrue normalLoadPictrue_big=new NormalLoadPictrue();
                normalLoadPictrue_big.getPicture(url, new NormalLoadPictrue.PicLoadListener() {
                    @Override
                    public void onLoaded(Bitmap pBitmap) {
                        imgBig.setImageBitmap(pBitmap);
                        // Stored in one shared field, so the height used at open time is that of
                        // the most recently loaded interstitial image, whatever id it belonged to.
                        pictureHeight=pBitmap.getHeight();
                        _adParam.setStatusLoadSuccess();
                        plaqueMap.put(_adParam.getId(),nativeAdContainer);
                        ADManager.getInstance().onADTJ(_adParam,0,1);
                        Log.i(TAG,"Native plaque load success");
                    }

                    @Override
                    public void onFail() {
                        _adParam.setStatusLoadFail();
                        ADManager.getInstance().onADTJ(_adParam,0,0);
                        Log.e(TAG,"Native plaque load fail.Image load fail,404");
                    }
                });

                tvTitle.setText(nativeAdData.getTitle() != null ? nativeAdData.getTitle() : "");
                tvDesc.setText(nativeAdData.getDescription() != null ? nativeAdData.getDescription() : "");


                // The listener reads mDialog when clicked rather than capturing a dialog, so it
                // closes whichever dialog is current at that moment.
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mDialog!=null) {
                            mDialog.cancel();
                        }
                        _adParam.setStatusClosed();
                    }
                });
            }

            // A load error clears the flag too, so the ten-second timer does not retry after an
            // explicit failure.
            @Override
            public void onAdError(int errorCode, String errorMsg) {
                notPlaqueCallBack=false;
                Log.e(TAG,"Native plaque load fail.errCode="+errorCode+",errMsg="+errorMsg);
                ADManager.getInstance().onADTJ(_adParam,0,0);
                _adParam.setStatusLoadFail();
            }
        };
        // Loading is asynchronous: this method returns at once, and the outcome comes back only
        // through the listener above.
        NativeAd nativeAd = new NativeAd(mActivity, slotParams);
        nativeAd.setLoadListener(nativeAdListener);
        // 加载广告
        nativeAd.loadAd();
    }

    /**
     * Pixel height of the last loaded interstitial image, set in the image callback and read by
     * openIntersitial.
     */
    private int pictureHeight=0;
    @Override
    public void openIntersitial(ADParam adparam) {
        NativeAdContainer NativeAdContainer=plaqueMap.get(adparam.getId());
        // The entry is removed before the null check, so each loaded ad can be opened at most
        // once. An id with no loaded view ends in openFail and leaves a shown dialog alone.
        plaqueMap.remove(adparam.getId());
        if(NativeAdContainer!=null){
            // A new dialog is built on every open of a loaded ad, and the close button cancels
            // whichever dialog was built most recently.
            getDialog();

            // The dialog is 54dp taller than the image and never taller than it is wide. At
            // density 3 with a 600 px image this gives 162+600 = 762, under a width of 864; an 800
            // px image gives 962, which is capped to 864.
            int height=dip2px(54)+pictureHeight;
            if(height>width){
                height=width;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);
            mDialog.setContentView(NativeAdContainer,params);
            mDialog.show();

            // The ad data is removed as well, so both maps forget the id after a single open.
            NativeAdData nativeAdData=plaqueData.get(adparam.getId());
            plaqueData.remove(adparam.getId());
            if(nativeAdData!=null){
                // The whole container is passed as both click-view lists, so a tap anywhere on the
                // ad, the close button included, can count as an ad click.
                List<View> clickViews = new ArrayList<>();
                clickViews.add(NativeAdContainer);
                // 注册并管理广告交互行为
                nativeAdData.bindAdToView(NativeAdContainer, clickViews, clickViews, new NativeAd.NativeAdInteractionListener(){
                    @Override
                    public void onAdShow() {
                        Log.i(TAG,"Plaque opened");
                        // Success is reported when the SDK signals the impression, not when the
                        // dialog is shown.
                        ADManager.getInstance().onADTJ(adparam,1,1);
                        adparam.openSuccess();
                    }

                    @Override
                    public void onAdClick() {
                        Log.i(TAG,"Plaque clicked");
                        adparam.onClicked();
                        ADManager.getInstance().onADTJ(adparam,2,1);
                    }

                    @Override
                    public void onAdError(int errorCode, String errorMsg) {
                        // A bind error marks the open failed but leaves the dialog on screen; only
                        // the close button dismisses it.
                        adparam.openFail();
                        Log.e(TAG,"Plaque open failed,errorCode="+errorCode+",errorMsg="+errorMsg);
                    }
                });
            }
        }else{
            adparam.openFail();
        }
    }
    private Dialog mDialog;
    /**
     * Replaces mDialog with a new dialog each time; openIntersitial calls it before setting
     * content, so mDialog is never null when it is used there.
     */
    private void getDialog(){
        // 使用自定义Theme
        mDialog = new Dialog(mActivity, R.style.NativeExpressDialog);
        // 背景不可取消
        mDialog.setCancelable(false);
        // Neither back nor an outside tap can dismiss the dialog, so the close button in the
        // layout is its only exit.
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        if (dialogWindow != null) {
            // The border drawable replaces the window background, and centered gravity is written
            // back through setAttributes so it takes effect.
            dialogWindow.setBackgroundDrawableResource(R.drawable.native_border);
            WindowManager.LayoutParams dlgParams = dialogWindow.getAttributes();
            if (dlgParams != null) {
                // 居中
                dlgParams.gravity = Gravity.CENTER;
            }
            dialogWindow.setAttributes(dlgParams);
        }
    }

    @Override
    public void closeIntersitial(ADParam adParam) {

    }

    /**
     * Loads one message ad, following the same load-then-open order as the interstitial, with its
     * own retry timer and maps.
     */
    @Override
    public void loadMsg(ADParam adParam) {
        Log.i(TAG,"load msg,id="+adParam.getId());
        notmsgNoCallBack=true;
        msgParam=adParam;
        handler.postDelayed(msgRunable,10000);

        final ADParam _adParam=adParam;
        // The full-screen overlay is created and added to the activity only once and then reused
        // by every message ad; closeMsg needs it, so loadMsg must have run before closeMsg.
        if(msgContainer==null){
            msgContainer=new FrameLayout(mActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
            mActivity.addContentView(msgContainer,params);
        }

        String slotId = adParam.getCode();
        AdSlotParams slotParams = new AdSlotParams.Builder()
                .setBlockId(slotId)
                .setAdCount(1)
                .build();
        // 加载广告回调接口定义
        NativeAd.NativeAdLoadListener nativeAdListener = new NativeAd.NativeAdLoadListener(){
            @Override
            public void onAdLoaded(List<NativeAdData> ads) {
                // Unlike the interstitial, the flag is cleared before the list is checked, so an
                // empty answer ends the load with no ten-second retry.
                notmsgNoCallBack=false;
                // 有广告数据 展示广告
                int length = ads != null?ads.size() : 0;
                if(length<=0){
                    _adParam.setStatusLoadFail();
                    Log.e(TAG,"Msg load fail,not data");
                    ADManager.getInstance().onADTJ(_adParam,0,0);
                    return;
                }

                //展示获取到的广告
                NativeAdData nativeAdData = ads.get(0);
                // The ad data is stored before the image downloads, while the view goes into
                // msgMap only after the image has loaded, so openMsg can only succeed once the
                // image is ready.
                msgData.put(_adParam.getId(),nativeAdData);
                NativeAdContainer nativeAdContainer = (NativeAdContainer) mActivity.getLayoutInflater().inflate(R.layout.meizu_native_msg,null);
                final ImageView imgBig=nativeAdContainer.findViewById(R.id.img_big);
                ImageView imgLogo = nativeAdContainer.findViewById(R.id.img_logo);
                if (nativeAdData.getAdLogo() != null) {
                    imgLogo.setImageBitmap(nativeAdData.getAdLogo());
                }
                final ImageView closeView=nativeAdContainer.findViewById(R.id.close);

                // The same image URL fallback as the interstitial: image list first, then the
                // icon.
                String url=nativeAdData.getImageUrl();
                if(url==null||url.length()<4){
                    if(nativeAdData.getImageUrlList()!=null&&nativeAdData.getImageUrlList().size()>0){
                        url=nativeAdData.getImageUrlList().get(0);
                    }else{
                        url=nativeAdData.getIconUrl();
                    }
                }
                NormalLoadPictrue normalLoadPictrue_big=new NormalLoadPictrue();
                normalLoadPictrue_big.getPicture(url, new NormalLoadPictrue.PicLoadListener() {
                    @Override
                    public void onLoaded(Bitmap pBitmap) {
                        imgBig.setImageBitmap(pBitmap);
                        _adParam.setStatusLoadSuccess();
                        Log.i(TAG,"Msg load success");
                        msgMap.put(_adParam.getId(),nativeAdContainer);
                        ADManager.getInstance().onADTJ(_adParam,0,1);
                    }

                    @Override
                    public void onFail() {
                        _adParam.setStatusLoadFail();
                        Log.e(TAG,"Msg load fail.image load fail,404");
                        ADManager.getInstance().onADTJ(_adParam,0,0);
                    }
                });


                // Closing clears the shared overlay, which removes whichever message is currently
                // shown.
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _adParam.setStatusClosed();
                        msgContainer.removeAllViews();
                    }
                });
            }
            @Override
            public void onAdError(int errorCode, String errorMsg) {
                notmsgNoCallBack=false;
                Log.e(TAG,"Msg load fail.errCode="+errorCode+",errMsg="+errorMsg);
                ADManager.getInstance().onADTJ(_adParam,0,0);
                _adParam.setStatusLoadFail();
            }
        };
        NativeAd nativeAd = new NativeAd(mActivity, slotParams);
        nativeAd.setLoadListener(nativeAdListener);
        // 加载广告
        nativeAd.loadAd();
    }

    /**
     * Message counterpart of notPlaqueCallBack: true from the start of loadMsg until the SDK
     * answers.
     */
    private boolean notmsgNoCallBack=false;
    private ADParam msgParam;
    private Runnable msgRunable=new Runnable() {
        @Override
        public void run() {
            if(notmsgNoCallBack){
                loadMsg(msgParam);
            }
        }
    };


    /**
     * Message views ready to open and their ad data, keyed by ADParam id; openMsg removes both
     * entries for an id.
     */
    private HashMap<Integer, NativeAdContainer> msgMap=new HashMap<>();
    private HashMap<Integer, NativeAdData> msgData=new HashMap<>();
    private FrameLayout msgContainer;
    @Override
    public void openMsg(ADParam adparam) {
        NativeAdContainer NativeAdContainer=msgMap.get(adparam.getId());
        msgMap.remove(adparam.getId());
        if(NativeAdContainer!=null){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
            // An empty width or height string becomes MATCH_PARENT (-1); any other value must be
            // an integer pixel count, or parseInt throws.
            String s = adparam.getValue("width");
            params.width=s.length()>0?Integer.parseInt(s):ViewGroup.LayoutParams.MATCH_PARENT;
            s = adparam.getValue("height");
            params.height=s.length()>0?Integer.parseInt(s):ViewGroup.LayoutParams.MATCH_PARENT;

            // x and y have no empty-string fallback and must hold integers when openMsg runs.
            int x=Integer.parseInt(adparam.getValue("x"));
            int y=Integer.parseInt(adparam.getValue("y"));
            int width=params.width;
            int height=params.height;
            Log.i(TAG,"x="+x+" y="+y+" width"+width+" height="+height);
            // When all four values are -1 the view wraps its content. For example, x "-1", y "-1"
            // and empty width and height strings give -1 for all four, and the margins are then
            // set to -1 as well.
            if(x==-1&&y==-1&&width==-1&&height==-1){
                Log.e(TAG,"No param of x,y,width,height");
                params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Position comes only from the left and top margins, inside the full-screen overlay.
            params.setMargins(x, y, 0, 0);

            if(msgContainer!=null){
                // The overlay is emptied before the new view is added, so at most one message ad
                // is visible at a time.
                msgContainer.removeAllViews();
                msgContainer.setVisibility(View.VISIBLE);
                msgContainer.addView(NativeAdContainer,params);

                NativeAdData nativeAdData=msgData.get(adparam.getId());
                msgData.remove(adparam.getId());
                if(nativeAdData!=null){
                    List<View> clickViews = new ArrayList<>();
                    clickViews.add(NativeAdContainer);
                    // 注册并管理广告交互行为
                    nativeAdData.bindAdToView(NativeAdContainer, clickViews, clickViews, new NativeAd.NativeAdInteractionListener(){
                        @Override
                        public void onAdShow() {
                            adparam.openSuccess();
                            Log.i(TAG,"Msg opened");
                            ADManager.getInstance().onADTJ(adparam,1,1);
                        }

                        // A message click updates only the param; unlike the interstitial and
                        // banner clicks, no onADTJ report is made.
                        @Override
                        public void onAdClick() {
                            adparam.onClicked();
                            Log.i(TAG,"Msg clicked");
                        }

                        @Override
                        public void onAdError(int errorCode, String errorMsg) {
                            adparam.openFail();
                            Log.e(TAG,"Msg open failed,errorCode="+errorCode+",msg="+errorMsg);
                        }
                    });
                }
            }
        }else{
            adparam.openFail();
        }
    }

    /**
     * The banner refresh timer reopens with the last param given to openBanner.
     */
    private ADParam bannerParam;
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            openBanner(bannerParam);
        }
    };

    /**
     * Full-screen overlay that holds the banner; loadBanner creates it, and openBanner and
     * closeBanner depend on it existing.
     */
    private FrameLayout bannerContainer;
    @Override
    public void loadBanner(ADParam adParam) {
        if(bannerContainer==null){
            bannerContainer=new FrameLayout(mActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
            mActivity.addContentView(bannerContainer,params);
        }
        // Marked loaded at once, with no request made; the ad itself is fetched by openBanner.
        adParam.setStatusLoadSuccess();
    }

    @Override
    public void openBanner(ADParam adParam) {
        bannerParam=adParam;
        // A refresh still pending is dropped first, so an open while the banner shows keeps one chain.
        handler.removeCallbacks(runnable);
        // Every open schedules the next open 30 seconds later, so the banner keeps fetching new
        // ads until closeBanner removes the callback.
        handler.postDelayed(runnable,30000);

        final ADParam _adParam=adParam;

        String slotId = adParam.getCode();
        AdSlotParams slotParams = new AdSlotParams.Builder()
                .setBlockId(slotId)
                .setAdCount(1)
                .build();
        // 加载广告回调接口定义
        NativeAd.NativeAdLoadListener nativeAdListener = new NativeAd.NativeAdLoadListener(){
            @Override
            public void onAdLoaded(List<NativeAdData> ads) {
                // 有广告数据 展示广告
                int length = ads != null?ads.size() : 0;
                // An empty answer is dropped silently, with no status change; the already
                // scheduled refresh tries again.
                if(length<=0){
                    return;
                }
                Log.i(TAG,"Native banner load success");
                // The load is reported before the closed check below, so it is counted even if the
                // banner is then not shown.
                ADManager.getInstance().onADTJ(_adParam,0,1);
                //展示获取到的广告
                NativeAdData nativeAdData = ads.get(0);
                NativeAdContainer nativeAdContainer = (NativeAdContainer) mActivity.getLayoutInflater().inflate(R.layout.meizu_native_banner,null);
                final ImageView icon=nativeAdContainer.findViewById(R.id.img_icon);
                ImageView img_logo=nativeAdContainer.findViewById(R.id.img_logo);
                TextView tv_tittle=nativeAdContainer.findViewById(R.id.tv_tittle);
                TextView tv_desc=nativeAdContainer.findViewById(R.id.tv_desc);
                if (nativeAdData.getAdLogo() != null) {
                    img_logo.setImageBitmap(nativeAdData.getAdLogo());
                }
                final ImageView closeView=nativeAdContainer.findViewById(R.id.close);

                NormalLoadPictrue normalLoadPictrue_icon=new NormalLoadPictrue();
                normalLoadPictrue_icon.getPicture(nativeAdData.getIconUrl(), new NormalLoadPictrue.PicLoadListener() {
                    @Override
                    public void onLoaded(Bitmap pBitmap) {
                        icon.setImageBitmap(pBitmap);
                    }

                    @Override
                    public void onFail() {

                    }
                });

                tv_tittle.setText(nativeAdData.getTitle()!=null?nativeAdData.getTitle():"");
                tv_desc.setText(nativeAdData.getDescription()!=null?nativeAdData.getDescription():"");

                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _adParam.setStatusClosed();
                        closeBanner(_adParam);
                    }
                });
                // A banner closed while its ad was loading is not attached, so an answer arriving
                // after closeBanner stays off screen.
                if(_adParam.getStatus()==ADParam.ADItemStaus_Closed||_adParam.getStatus()==ADParam.ADItemStaus_Closing){
                    return;
                }
                // The banner is 50dp high across the full width at the bottom; at density 3 that
                // is 150 px.
                FrameLayout.LayoutParams formatParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dip2px(50));
                formatParam.gravity = Gravity.BOTTOM | Gravity.CENTER;
                // Each refresh replaces the previous banner view instead of stacking a new one on
                // it.
                bannerContainer.removeAllViews();
                bannerContainer.addView(nativeAdContainer,formatParam);

                List<View> clickViews = new ArrayList<>();
                clickViews.add(nativeAdContainer);
                // 注册并管理广告交互行为
                nativeAdData.bindAdToView(nativeAdContainer, clickViews, clickViews, new NativeAd.NativeAdInteractionListener(){
                    @Override
                    public void onAdShow() {
                        _adParam.openSuccess();
                        ADManager.getInstance().onADTJ(_adParam,1,1);
                        Log.i(TAG,"banner opened");
                    }

                    @Override
                    public void onAdClick() {
                        _adParam.onClicked();
                        ADManager.getInstance().onADTJ(_adParam,2,1);
                        Log.i(TAG,"banner clicked");
                    }

                    @Override
                    public void onAdError(int errorCode, String errorMsg) {
                        Log.e(TAG,"banner,errorCode="+errorCode+",msg="+errorMsg);
                    }
                });

            }

            // A failed fetch marks the param failed, but the refresh posted above still runs, so
            // the next open tries again.
            @Override
            public void onAdError(int errorCode, String errorMsg) {
                Log.e(TAG,"Native banner load fail.errCode="+errorCode+",errMsg="+errorMsg);
                _adParam.setStatusLoadFail();
                ADManager.getInstance().onADTJ(_adParam,0,0);
            }
        };

        NativeAd nativeAd = new NativeAd(mActivity, slotParams);
        // 注册广告加载回调
        nativeAd.setLoadListener(nativeAdListener);
        // 加载广告
        nativeAd.loadAd();
    }

    @Override
    public void closeBanner(ADParam param) {
        // The closed status is set before the timer is removed so that a load still in flight sees
        // it and does not attach its view.
        param.setStatusClosed();
        handler.removeCallbacks(runnable);
        bannerContainer.removeAllViews();
    }

    /**
     * Only removes the message view; unlike closeBanner, it leaves the param's status unchanged.
     */
    @Override
    public void closeMsg(ADParam param) {
        msgContainer.removeAllViews();
    }

    @Override
    public void loadVideo(ADParam param) {

    }

    @Override
    public void openVideo(ADParam param) {

    }

    @Override
    public void closeVideo(ADParam param) {

    }

    @Override
    public void loadOfferWall(ADParam param) {

    }

    @Override
    public void openOfferWall(ADParam param) {

    }
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    private int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 54dp at density 2.75 gives
        // 148.5+0.5 = 149.
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
