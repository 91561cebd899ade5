/*
 * Wraps a PubMatic OpenWrap interstitial so it fits the DAUInterstitialAdapter lifecycle of
 * request, load check, show and clear. startRequestAd splits adIdVals into app id, profile id and
 * unit id and checks them. It then asks PubmaticInitManager to initialise the SDK; only in that
 * init-success callback is a POBInterstitial built and loaded on the UI thread. The shared
 * listener field turns SDK callbacks into the base class notify calls, and load results are
 * dropped after a timeout or once the Activity is finishing. ctx is cast to Activity everywhere,
 * so the adapter needs an Activity context.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUInterstitialConfig;
import com.jh.listenser.DAUInterstitialCoreListener;
import com.jh.utils.DAULogger;
import com.pubmatic.sdk.common.POBError;
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial;

@Keep
public class PubmaticInterstitialAdapter extends DAUInterstitialAdapter {
    //广告平台id
 public final static int ADPLAT_ID = 116;
    /**
     * Null until SDK init succeeds and the UI-thread runnable builds it, which is why isLoaded,
     * startShowAd and onFinishClearCache all null-check it.
     */
    private POBInterstitial interstitial;

    public PubmaticInterstitialAdapter(Context ctx, DAUInterstitialConfig config, DAUAdPlatDistribConfig adPlatConfig, DAUInterstitialCoreListener adListener) {
        super(ctx, config, adPlatConfig, adListener);
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Destroy runs on the UI thread, the thread that creates and shows the ad, also while the
        // Activity is finishing.
        if (ctx != null) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (interstitial != null) {
                        interstitial.destroy();
                    }
                }
            });
        }
    }

    @Override
    public void requestTimeOut() {

    }

    @Override
    public boolean isLoaded() {
        return interstitial != null && interstitial.isReady();
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");
        // Expected form is "appid,profileId,unitId", e.g. "a,123,u" gives appid a, profile 123 and
        // unit u. String.split drops trailing empty parts, so "a,123," has length 2 and the
        // request is refused.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return false;
        }
        String appid = ids[0];
        String mPid = ids[1];//profileId
        String unitId = ids[2];

        log(" appid : " + appid);
        log(" mPid : " + mPid);
        log(" unitId : " + unitId);

        // The unit id is not checked for emptiness here; only app id and profile id are.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(mPid)) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Non-numeric profile ids are rejected here, before the runnable below calls
        // Integer.parseInt on them.
        if(!PubmaticInitManager.isNumeric(mPid)){
            return false;
        }
        // Loading waits for the init callback; onInitFail does nothing, so a failed init reports
        // no request failure from this adapter.
        PubmaticInitManager.getInstance().initSDK(ctx ,adPlatConfig.adIdVals ,new AppBaseInitManager.OnInitListener() {
            @Override
            public void onInitSucceed(Object pojo) {
                ((Activity) ctx).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The 0 default is only a fallback, since an empty mPid has already caused
                        // an early return.
                        int profileId = 0;
                        if(!TextUtils.isEmpty(mPid)){
                            profileId = Integer.parseInt(mPid);
                        }
                        log(" profileid : " + profileId);
                        interstitial = new POBInterstitial(ctx ,  appid , profileId , unitId);

                        // The listener is attached before loadAd so load callbacks reach this
                        // adapter.
                        interstitial.setListener(listener);

                        interstitial.loadAd();
                    }
                });
            }
            @Override
            public void onInitFail(Object errMsg) {
            }
        });
        // True means the request was started, not that an ad loaded; the outcome arrives through
        // the listener.
        return true;

    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the ad may be missing or not
                // yet ready when the runnable runs.
                if (interstitial != null && interstitial.isReady()) {
                    interstitial.show();
                }
            }
        });
    }

    private POBInterstitial.POBInterstitialListener listener = new POBInterstitial.POBInterstitialListener() {
        @Override
        public void onAdClicked(@NonNull POBInterstitial pobInterstitial) {
            log(" onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdClosed(@NonNull POBInterstitial pobInterstitial) {
            log(" onAdClosed ");
            notifyCloseAd();
        }

        @Override
        public void onAdExpired(@NonNull POBInterstitial pobInterstitial) {
            log(" onAdExpired ");

        }

        @Override
        public void onAdFailedToLoad(@NonNull POBInterstitial pobInterstitial, @NonNull POBError pobError) {
            // isTimeOut comes from the base class; a failure after the timeout or while the
            // Activity is finishing is only ignored, not reported.
            if (!isTimeOut && ctx != null && !(((Activity) ctx).isFinishing()) && pobError!= null ) {
                String result = " onAdFailedToLoad 请求失败";
                result += "  msg:" + pobError.getErrorMessage() + " code:" + pobError.getErrorCode();
                log(result);
                notifyRequestAdFail(result);
            }

        }

        @Override
        public void onAdFailedToShow(@NonNull POBInterstitial pobInterstitial, @NonNull POBError pobError) {
            if (pobError != null) {
                String result = " onAdFailedToShow 请求失败";
                result += "  msg:" + pobError.getErrorMessage() + " code:" + pobError.getErrorCode();
                log(result);
                notifyShowAdError(pobError.getErrorCode(),pobError.getErrorMessage());
            }

        }

        @Override
        public void onAdImpression(@NonNull POBInterstitial pobInterstitial) {
            log(" onAdImpression ");
        }

        @Override
        public void onAdOpened(@NonNull POBInterstitial pobInterstitial) {
            log(" onAdOpened ");
            // Opening, not impression, is what reports the ad as shown; onAdImpression only logs.
            notifyShowAd();
        }

        @Override
        public void onAdReceived(@NonNull POBInterstitial pobInterstitial) {
            // Same guards as a load failure: a late or post-finish success is not reported.
            if (!isTimeOut && ctx != null && !(((Activity) ctx).isFinishing())) {
                log("onAdReceived");
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onAppLeaving(@NonNull POBInterstitial pobInterstitial) {
            log(" onAppLeaving ");
        }
    };

    private void log(String msg) {
        // The platId prefix tells apart log lines from adapters sharing this logger.
        DAULogger.LogDByDebug(adPlatConfig.platId + "------Pubmatic Interstitial " + msg);
    }
}
