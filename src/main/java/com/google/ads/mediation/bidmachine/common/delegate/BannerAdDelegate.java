/*
 * Loads a BidMachine banner into a BannerView and acts both as the MediationBannerAd given to the
 * mediation layer and as the view's listener. setAdConfiguration must be called before loadAd.
 * loadAd reads the union id from the mediation extras and builds the report pid from the server
 * parameters. Each view event is forwarded to the ad callback when one exists and is also sent to
 * ReportManager with the pid and union id. Clicks and impressions also carry the creative id.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.ads.mediation.bidmachine.BidMachineUtils;
import com.google.ads.mediation.bidmachine.common.auction.AuctionResultHandler;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.jh.report.ReportManager;
import com.jh.utils.DAULogger;

import io.bidmachine.banner.BannerListener;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerView;
import io.bidmachine.utils.BMError;

public class BannerAdDelegate extends AdDelegate<MediationBannerAd, MediationBannerAdCallback, BannerRequest>
        implements MediationBannerAd, BannerListener {

    /**
     * A new view is created on each loadAd call and is set back to null by destroy, so getView
     * returns null before loading and after destroy.
     */
    private BannerView bannerView;
    private MediationBannerAdConfiguration adConfiguration;

    private String bannerUnionId;
    private String bannerPid;
    /**
     * Neither destroy nor a new load resets this flag, so it covers every load made with this
     * delegate.
     */
    private boolean isReportBannerShowError = false;

    public BannerAdDelegate(
            String tag,
            MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> adLoadCallback,
            AuctionResultHandler auctionResultHandler) {
        super(tag, adLoadCallback, auctionResultHandler);
    }

    @Override
    public void destroy() {
        // The null check lets destroy run more than once, which happens when expiry or load
        // failure has already destroyed the view. The listener is detached so this delegate stops
        // getting the old view's events.
        if (bannerView != null) {
            bannerView.setListener(null);
            bannerView.destroy();
            bannerView = null;
        }
        // With adCallback cleared, later event handlers skip forwarding to the mediation callback
        // but still report to ReportManager.
        adCallback = null;
    }

    @NonNull
    @Override
    public View getView() {
        return bannerView;
    }

    public void setAdConfiguration(MediationBannerAdConfiguration adConfiguration) {
        this.adConfiguration = adConfiguration;
    }

    @Override
    public void loadAd(Context context, BannerRequest adRequest) {
        Log.d(tag, "Requesting banner ad with size: " + adRequest.getSize());
        // A null configuration throws here. If "admobUnionId" is missing, bannerUnionId is null
        // and is passed on as null in every report.
        Bundle extras = adConfiguration.getMediationExtras();
        bannerUnionId = extras.getString("admobUnionId");
        Bundle serverParameters = adConfiguration.getServerParameters();
        String pidStr = BidMachineUtils.getString(serverParameters, "parameter");
        // Server parameter is "first,second"; the report pid becomes "first00_second"
        if (!TextUtils.isEmpty(pidStr)) {
            // Only the first two parts are used, so "12,34,56" gives "1200_34". When the parameter
            // is empty or has no second part, bannerPid keeps its previous value, which is null on
            // the first load.
            String array[] = pidStr.split(",");
            if (array.length > 1) {
                bannerPid = array[0] + "00" + "_" + array[1];
            }
        }
        DAULogger.LogDByAdMobDebug("BannerAdDelegate loadAd bannerUnionId " + bannerUnionId + " bannerPid " + bannerPid);
        bannerView = new BannerView(context);
        bannerView.setListener(this);
        // The request is reported before load starts, so it comes before any success or failure
        // report that the listener sends.
        ReportManager.getInstance().reportRequestAd(bannerPid, bannerUnionId);
        bannerView.load(adRequest);
    }

    @Override
    public void onAdClicked(@NonNull BannerView bannerView) {
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdClicked");
        if (adCallback != null) {
            // One click is forwarded as three events in this order: click, ad opened, left
            // application.
            adCallback.reportAdClicked();
            adCallback.onAdOpened();
            adCallback.onAdLeftApplication();
        }
        // The creative id falls back to an empty string when the view has no auction result.
        String creativeId = "";
        if (bannerView.getAuctionResult() != null) {
            creativeId = bannerView.getAuctionResult().getCreativeId();
        }
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdClicked creativeId " + creativeId);
        ReportManager.getInstance().reportClickAd(bannerPid, creativeId, bannerUnionId);

    }

    @Override
    public void onAdExpired(@NonNull BannerView bannerView) {
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdExpired");
        super.onAdExpired();
    }

    @Override
    public void onAdImpression(@NonNull BannerView bannerView) {
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdImpression");
        if (adCallback != null) {
            adCallback.reportAdImpression();
        }
        String creativeId = "";
        if (bannerView.getAuctionResult() != null) {
            creativeId = bannerView.getAuctionResult().getCreativeId();
        }
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdImpression creativeId " + creativeId);
        ReportManager.getInstance().reportShowAd(bannerPid, creativeId, bannerUnionId);
    }

    @Override
    public void onAdLoadFailed(@NonNull BannerView bannerView, @NonNull BMError bmError) {
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdLoadFailed " + bmError.getCode() + "," + bmError.getMessage());
        // The base call tells the load callback and destroys the view before the failure is
        // reported. The report still works because it uses only the pid, the union id and the
        // error.
        super.onAdLoadFailed(bmError);
        ReportManager.getInstance().reportRequestAdError(bannerPid, bmError.getCode(), bmError.getMessage(), bannerUnionId);
    }

    @Override
    public void onAdLoaded(@NonNull BannerView bannerView) {
        // The delegate itself is the mediation ad handed to the auction handler. The success
        // report runs only when the handler accepts the result. A rejection goes through the base
        // onAdLoadFailed(BMError), which does not report to ReportManager.
        super.onAdLoaded(this, bannerView.getAuctionResult(), new OnAdLoadedCallback() {
            @Override
            public void onAdLoadedSuccess() {
                DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdLoaded");
                ReportManager.getInstance().reportRequestAdScucess(bannerPid, bannerUnionId);
            }
        });
    }

    @Override
    public void onAdShowFailed(@NonNull BannerView bannerView, @NonNull BMError bmError) {
        DAULogger.LogDByAdMobDebug("BannerAdDelegate onAdShowFailed");
        // The error is passed without a callback, so the base only hands it to the error delegate.
        // The view stays alive.
        super.onAdShowFailed(bmError);
        // The show error is reported only once per delegate
        if (isReportBannerShowError) {
            return;
        }
        isReportBannerShowError = true;
        ReportManager.getInstance().reportShowAdAdError(bannerPid, bmError.getCode(), bmError.getMessage(), bannerUnionId);

    }
}
