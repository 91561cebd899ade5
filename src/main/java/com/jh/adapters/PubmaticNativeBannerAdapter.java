/*
 * Loads a PubMatic small-template native ad and shows it as a banner inside rootView.
 * startRequestAd checks the comma-separated ids; if the SDK is not initialised it only starts init
 * and returns false, otherwise it creates a POBNativeAdLoader on the UI thread. When
 * adLoaderListener receives the ad it keeps it in nativeAd and calls renderBannerView on the UI
 * thread. That method builds the template view, lays it out through NativeBannerView, then calls
 * nativeAd.renderAd. The rendered ad view is stored in pobNativeAdView and only then is request
 * success reported. startShowAd later attaches pobNativeAdView to rootView, and onFinishClearCache
 * detaches it and destroys the loader and the ad.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.common.common.utils.CommonUtil;
import com.common.common.utils.Logger;
import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUBannerConfig;
import com.jh.listenser.DAUBannerCoreListener;
import com.jh.utils.DAULogger;
import com.jh.view.NativeBannerView;
import com.pubmatic.sdk.common.POBError;
import com.pubmatic.sdk.nativead.POBNativeAd;
import com.pubmatic.sdk.nativead.POBNativeAdListener;
import com.pubmatic.sdk.nativead.POBNativeAdLoader;
import com.pubmatic.sdk.nativead.POBNativeAdLoaderListener;
import com.pubmatic.sdk.nativead.POBNativeAdView;
import com.pubmatic.sdk.nativead.datatype.POBNativeTemplateType;
import com.pubmatic.sdk.nativead.views.POBNativeAdSmallTemplateView;

@Keep
public class PubmaticNativeBannerAdapter extends DAUBannerAdapter {
    public final static int ADPLAT_ID = 300;
    /**
     * Created per request on the UI thread; destroyed and nulled in onFinishClearCache.
     */
    private POBNativeAdLoader pobNativeAdLoader;
    /**
     * Set only in onNativeAdRendered; startShowAd shows nothing while it is null.
     */
    private POBNativeAdView pobNativeAdView;
    /**
     * Kept from onAdReceived so renderBannerView can render it later; null after clearing.
     */
    private POBNativeAd nativeAd;
    /**
     * Assigned only when the privacy drawable resource is found; the render callback reads it
     * again to size it to 16 by 15 dp.
     */
    ImageView ivPrivacy;
    public PubmaticNativeBannerAdapter(ViewGroup rootView ,Context context, DAUBannerConfig adsConfig, DAUAdPlatDistribConfig adPlatConfig, DAUBannerCoreListener adListener) {
        super(rootView ,context, adsConfig, adPlatConfig, adListener);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // The whole teardown is in one try block, so an exception in an early step skips the later
        // destroy calls and is only printed.
        try {
            if (adLoaderListener != null) {
                adLoaderListener = null;
            }
            // The ad view is removed from its parent, normally rootView, so the banner disappears
            // from the screen.
            if (pobNativeAdView != null) {
                if (pobNativeAdView.getParent() != null) {
                    ((ViewGroup) pobNativeAdView.getParent()).removeView(pobNativeAdView);
                }
            }
            if (pobNativeAdLoader != null) {
                pobNativeAdLoader.destroy();
                pobNativeAdLoader = null;
            }
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean startRequestAd() {
        // Same id format as the interstitial adapter: "appid,profileId,unitId", with at least
        // three non-trailing parts required.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if(ids.length < 3){
            return false;
        }
        String appid = ids[0];
        String mPid = ids[1];//profileId
        String unitId = ids[2];

        log(" unitId : " + unitId);

        if (TextUtils.isEmpty(appid)  || TextUtils.isEmpty(mPid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        if(!PubmaticInitManager.isNumeric(mPid)){
            return false;
        }
        // With the SDK not yet initialised the call starts init with no callback and returns
        // false, so the ad is loaded only by a later startRequestAd once isInit is true.
        if(!PubmaticInitManager.getInstance().isInit()){
            PubmaticInitManager.getInstance().initSDK(ctx ,adPlatConfig.adIdVals ,null);
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int profileId = 0;
                if(!TextUtils.isEmpty(mPid)){
                    profileId = Integer.parseInt(mPid);
                }
                log("loadAd");
                // SMALL matches the POBNativeAdSmallTemplateView built in renderBannerView.
                pobNativeAdLoader = new POBNativeAdLoader(ctx ,appid ,profileId ,unitId ,POBNativeTemplateType.SMALL);
                // The listener field is attached before loadAd so onAdReceived and onFailedToLoad
                // reach this adapter.
                pobNativeAdLoader.setAdLoaderListener(adLoaderListener);
                pobNativeAdLoader.loadAd();
            }
        });
        // True only means loading was scheduled; success is reported after rendering finishes.
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //开始展示
                if(rootView != null && pobNativeAdView != null){
                    // The white background and full-width, wrap-height, centred layout apply to
                    // each show.
                    pobNativeAdView.setBackgroundColor(Color.WHITE);
                    RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    // Clearing rootView first leaves only this banner in it, even if an earlier
                    // banner is still attached.
                    rootView.removeAllViews();
                    rootView.addView(pobNativeAdView, clp);
                }
            }
        });


    }

    /**
     * Must run on the UI thread because it creates views; the loader callback posts it there.
     */
    private void renderBannerView(){
        log("renderBannerView");
        POBNativeAdSmallTemplateView pobNativeAdSmallTemplateView = new POBNativeAdSmallTemplateView(ctx ,null);

        // These three child views are shared by the template view and the NativeBannerView
        // builder, so both lay out the same icon, title and description views.
        ImageView iv = new ImageView(ctx);
        pobNativeAdSmallTemplateView.setIconImage(iv);
        TextView titlev = new TextView(ctx);
        pobNativeAdSmallTemplateView.setTitle(titlev);
        TextView descv = new TextView(ctx);
        pobNativeAdSmallTemplateView.setDescription(descv);

        // getIdByName returns -1 when the resource is missing or lookup fails, and then no privacy
        // icon is added.
        int image_id = getIdByName("drawable","pob_privacy_icon");
        if(image_id != -1){
            ivPrivacy = new ImageView(ctx);
            Drawable drawable = ctx.getResources().getDrawable(image_id);
            if(drawable != null){
                ivPrivacy.setImageDrawable(drawable);
                pobNativeAdSmallTemplateView.setPrivacyIcon(ivPrivacy);
            }
        }
        log("renderBannerView ivPrivacy " + ivPrivacy);

        // Icon media is fixed at 50 by 50 dp, converted to pixels for the current screen density.
        new NativeBannerView.Builder()
                .setRenderType(1)
                .setNativeAdLayout(pobNativeAdSmallTemplateView)
                .setMediaView(iv)
                .setTitleView(titlev)
                .setDescView(descv)
                .setAdOptionsView(ivPrivacy)
                .setMediaLayoutType(1)
                .setMediaH(CommonUtil.dip2px(ctx,50))
                .setMediaW(CommonUtil.dip2px(ctx,50))
                .build(ctx)
                .render(new NativeBannerView.OnRenderCallback() {
                    @Override
                    public void onRenderSuccess(NativeBannerView bannerView) {
                        // The callback may come after the Activity finished; it then stops before
                        // touching views or the ad.
                        if (ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }
                        log("onRenderSuccess bannerView " + bannerView);
                        // The template view is detached from any parent it got during
                        // NativeBannerView rendering before it is handed to nativeAd.renderAd.
                        if(pobNativeAdSmallTemplateView != null && pobNativeAdSmallTemplateView.getParent() != null){
                            log("remove pobNativeAdSmallTemplateView parent ");
                            ((ViewGroup)pobNativeAdSmallTemplateView.getParent()).removeView(pobNativeAdSmallTemplateView);
                        }
                        ViewGroup.LayoutParams lp= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        pobNativeAdSmallTemplateView.setLayoutParams(lp);

                        if(ivPrivacy != null){
                            ViewGroup.LayoutParams privacylp = ivPrivacy.getLayoutParams();
                            privacylp.width = CommonUtil.dip2px(ctx ,16);
                            privacylp.height = CommonUtil.dip2px(ctx ,15);
                            ivPrivacy.setLayoutParams(privacylp);
                        }

                        // nativeAd can be nulled by onFinishClearCache between receipt and render;
                        // that case is reported as a failed request.
                        if(nativeAd == null){
                            notifyRequestAdFail("nativeAd null");
                            return;
                        }
                        nativeAd.renderAd(pobNativeAdSmallTemplateView, new POBNativeAdListener() {
                            @Override
                            public void onNativeAdClicked(@NonNull POBNativeAd pobNativeAd) {
                                log("onNativeAdClicked");
                                notifyClickAd();
                            }

                            @Override
                            public void onNativeAdClosed(@NonNull POBNativeAd pobNativeAd) {
                                log("onNativeAdClosed");
                            }

                            @Override
                            public void onNativeAdClicked(@NonNull POBNativeAd pobNativeAd, @NonNull String s) {
                                log("onNativeAdClicked assetId");
                                notifyClickAd();
                            }

                            @Override
                            public void onNativeAdImpression(@NonNull POBNativeAd pobNativeAd) {
                                log("onNativeAdImpression");
                                // The impression, not the open callback, reports the banner as
                                // shown.
                                notifyShowAd();
                            }


                            @Override
                            public void onNativeAdLeavingApplication(@NonNull POBNativeAd pobNativeAd) {
                                log("onNativeAdLeavingApplication");
                            }


                            @Override
                            public void onNativeAdOpened(@NonNull POBNativeAd pobNativeAd) {
                                log("onNativeAdOpened");
                            }

                            @Override
                            public void onNativeAdRendered(@NonNull POBNativeAd pobNativeAd) {
                                // A request counts as successful only when rendering yields an ad
                                // view, so startShowAd has something to attach; a missing view is
                                // reported as a request failure.
                                log("onNativeAdRendered");
                                if(pobNativeAd != null){
                                    POBNativeAdView adView = pobNativeAd.getAdView();
                                    if(adView != null){
                                        pobNativeAdView = adView;
                                        notifyRequestAdSuccess();
                                    }else{
                                        log("bannerView null");
                                        notifyRequestAdFail("bannerView null");
                                    }
                                }else{
                                    log("bannerView null");
                                    notifyRequestAdFail("bannerView null");
                                }
                                //缓冲成功
                            }

                            @Override
                            public void onNativeAdRenderingFailed(@NonNull POBNativeAd pobNativeAd, @NonNull POBError pobError) {
                                log("onNativeAdRenderingFailed");
                                // A rendering failure is reported as a failed request, because
                                // success is only reported after rendering.
                                notifyRequestAdFail("onNativeAdRenderingFailed");
                            }
                        });
                    }

                    @Override
                    public void onRenderFail(String msg) {
                        log("onRenderFail");
                        notifyRequestAdFail("onRenderFail");
                    }
                });
    }
    /**
     * Looks up a resource id by reflection on the nested classes of com.jh.pubmatic.R. A nested
     * class name such as "com.jh.pubmatic.R$drawable" split on "$" yields "drawable" to compare
     * with className; the field is static, so the object passed to getInt plays no part. Any
     * exception or no match leaves the result at -1.
     */
    public int getIdByName(String className, String name) {
        int ret = -1;
        try {
            String packageName = "com.jh.pubmatic";
            Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
            Class<?> desireClass = null;
            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }
            if (desireClass != null)
                ret = desireClass.getField(name).getInt(desireClass);
        } catch (Exception e) {
            Logger.LogD("COM-CtUrlHelper", "getIdByName error:" + e.getLocalizedMessage());
        }

        return ret;
    }
    private POBNativeAdLoaderListener adLoaderListener = new POBNativeAdLoaderListener() {
        @Override
        public void onAdReceived(@NonNull POBNativeAdLoader pobNativeAdLoader, @NonNull POBNativeAd pobNativeAd) {
            // Rendering is deferred to the UI thread, and success is reported only later from
            // onNativeAdRendered.
            log("onAdReceived nativeAd " + pobNativeAd);

            if (pobNativeAd == null) {
                String result = " onAdFailed 请求失败 ";
                log(result);
                notifyRequestAdFail(result);
                return;
            }

            // The ad is stored before the Activity check, so onFinishClearCache can still destroy
            // it if rendering is skipped.
            nativeAd = pobNativeAd;

            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderBannerView();
                }
            });
        }

        @Override
        public void onFailedToLoad(@NonNull POBNativeAdLoader pobNativeAdLoader, @NonNull POBError pobError) {
            // A null error produces no notification, so that request gets neither success nor
            // failure from here.
            if (pobError != null) {
                String result = " onAdFailed 请求失败";
                result += "  msg:" + pobError.getErrorMessage() + " code:" + pobError.getErrorCode();
                log(result);
                notifyRequestAdFail(result);
            }
        }
    };

    private void log(String msg){
        // Same platId-prefixed logging as the interstitial adapter, tagged Native Banner.
        DAULogger.LogDByDebug(adPlatConfig.platId + "------Pubmatic Native Banner " + msg);
    }

}
