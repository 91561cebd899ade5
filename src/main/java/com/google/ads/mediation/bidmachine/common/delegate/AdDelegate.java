/*
 * Connects BidMachine ad events to the Google mediation load callback, as a base class for
 * specific ad formats. A loaded ad first goes through the AuctionResultHandler, and the load
 * callback hears of it only when the handler reports success. The ad callback that the load
 * callback returns is kept in adCallback so subclasses can forward later events. Expiry and load
 * failure go to an AdErrorDelegate built with the same tag and then call destroy, so destroy must
 * cope with a view that is already gone or was never made.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.content.Context;

import com.google.ads.mediation.bidmachine.common.auction.AuctionResultHandler;
import com.google.ads.mediation.bidmachine.common.error.AdErrorDelegate;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.jh.utils.DAULogger;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public abstract class AdDelegate<MediationAdT, AdCallbackT extends MediationAdCallback, AdRequestT> {

    protected final String tag;
    private final AdErrorDelegate adErrorDelegate;
    private final MediationAdLoadCallback<MediationAdT, AdCallbackT> adLoadCallback;
    private final AuctionResultHandler auctionResultHandler;

    /**
     * Stays null until the load callback's onSuccess returns; after that it is reassigned only by
     * subclasses.
     */
    protected AdCallbackT adCallback;

    public AdDelegate(
            String tag,
            MediationAdLoadCallback<MediationAdT, AdCallbackT> adLoadCallback,
            AuctionResultHandler auctionResultHandler
    ) {
        this.tag = tag;
        this.adLoadCallback = adLoadCallback;
        this.auctionResultHandler = auctionResultHandler;
        this.adErrorDelegate = new AdErrorDelegate(tag);
    }

    public abstract void loadAd(Context context, AdRequestT adRequest);

    public abstract void destroy();

    protected void onAdExpired() {
        adErrorDelegate.onAdExpired(adLoadCallback);
        destroy();
    }

    protected void onAdLoadFailed(BMError error) {
        adErrorDelegate.onAdLoadFailed(error, adLoadCallback);
        destroy();
    }

    /**
     * The auction handler decides whether the load counts. On success the load callback is told
     * before the optional callback runs. On failure the ad is treated as a failed load, which also
     * calls destroy.
     */
    protected void onAdLoaded(MediationAdT mediationAd, AuctionResult auctionResult, final OnAdLoadedCallback callback) {
        auctionResultHandler.onHandle(mediationAd, auctionResult, new AuctionResultHandler.SuccessCallback<MediationAdT>() {
            @Override
            public void onSuccess(MediationAdT mediationAd) {
                AdDelegate.this.onAdLoaded(mediationAd);
                if (callback != null) {
                    callback.onAdLoadedSuccess();
                }
            }
        }, new AuctionResultHandler.FailureCallback() {
            @Override
            public void onFailure(BMError error) {
                AdDelegate.this.onAdLoadFailed(error);
            }
        });
    }

    /**
     * Unlike expiry and load failure, a show failure does not call destroy.
     */
    protected void onAdShowFailed(BMError error, OnAdFailedToShowCallback callback) {
        adErrorDelegate.onAdShowFailed(error, callback);
    }

    protected void onAdLoaded(MediationAdT mediationAd) {
        // Every later forwarding of clicks and impressions relies on the callback returned here.
        adCallback = adLoadCallback.onSuccess(mediationAd);
        DAULogger.LogDByAdMobDebug(tag + " AdDelegate onAdLoaded ");
    }

    protected void onAdShowFailed(BMError error) {
        onAdShowFailed(error, null);
    }

    public interface OnAdLoadedCallback {

        void onAdLoadedSuccess();

    }

    public interface OnAdFailedToShowCallback {

        void onAdFailedToShow(AdError adError);

    }

}
