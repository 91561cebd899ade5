/*
 * Wraps one preloaded MAX interstitial, rewarded or app-open ad, with a deadline on how long it
 * may wait for a load result. Each constructor stores the registry key, starts a 50-second timer
 * on the main looper, and attaches the listener that matches the ad type. A successful load
 * cancels the timer, keeps the MaxAd and sets isLoadAds. A failed load, or the timer firing first,
 * removes this wrapper's key from MaxAdsInstance. Once the timer has fired, isDeadLine makes every
 * later load callback a no-op. Creative ids reported by the review callback are stored and passed
 * to an optional listener.
 */
package com.jh.adapters;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

public class MaxAds implements MaxAdReviewListener {
    private final String TAG = "MaxTimeOutAds ";
    /**
     * In milliseconds, so the deadline is 50 seconds after the wrapper is created.
     */
    private final int DEADLINE_TIMEOUT = 50000;
    private String adsKey = "";
    private MaxAdReviewListener maxAdReviewListener;

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAppOpenAd maxAppOpenAd;
    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable deadLineTimeOutRunnable;
    /**
     * Set only by the timeout. After that, late load callbacks are ignored, so a result cannot
     * change a wrapper that is already out of the registry.
     */
    private boolean isDeadLine;
    /**
     * False until a load succeeds; a failed load sets it back to false.
     */
    private boolean isLoadAds = false;

    protected MaxAd getAdInfo() {
        return adInfo;
    }

    private MaxAd adInfo;
    private String creativeId;

    protected boolean isLoadAds() {
        return isLoadAds;
    }

    public MaxInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public MaxRewardedAd getRewardedAd() {
        return rewardedAd;
    }

    public MaxAppOpenAd getMaxAppOpenAd() {
        return maxAppOpenAd;
    }

    /**
     * Set to the epoch milliseconds at construction and kept as a double; the setter can replace
     * it.
     */
    private double startRotaRequestTime = System.currentTimeMillis();
    /**
     * Listener for the app-open ad. Only the load callbacks change state; display, hide, click and
     * display-failure callbacks just log.
     */
    private MaxAdListener hotSplashListener = new MaxAdListener() {

        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            log("onAdLoaded hotSplashListener isDeadLine " + isDeadLine + maxAd);
            if (isDeadLine) {
                return;
            }
            onAdCache(maxAd);
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            log("onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            log("onAdHidden");
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            log("onAdClicked");
        }

        @Override
        public void onAdLoadFailed(@NonNull String s, @NonNull MaxError maxError) {
            log("onAdLoadFailed hotSplashListener maxError " + maxError + " isDeadLine " + isDeadLine);
            if (isDeadLine) {
                return;
            }
            onAdCacheFail();
        }


        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError error) {
            log("onAdDisplayFailed");
        }
    };

    /**
     * Listener for the interstitial ad, handling loads exactly as hotSplashListener does.
     */
    private MaxAdListener intListener = new MaxAdListener() {

        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            log("onAdLoaded intListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
            if (isDeadLine) {
                return;
            }
            onAdCache(maxAd);
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            log("onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            log("onAdHidden");
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            log("onAdClicked");
        }

        @Override
        public void onAdLoadFailed(@NonNull String s, @NonNull MaxError maxError) {
            log("onAdLoadFailed intListener isDeadLine " + isDeadLine);
            if (isDeadLine) {
                return;
            }
            onAdCacheFail();
        }


        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError error) {
            log("onAdDisplayFailed");
        }
    };

    /**
     * Listener for the rewarded ad, handling loads the same way; onUserRewarded only logs and
     * grants nothing here.
     */
    private MaxRewardedAdListener videoListener = new MaxRewardedAdListener() {

        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            log("onAdLoaded videoListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
            if (isDeadLine) {
                return;
            }
            onAdCache(maxAd);
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            log("onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            log("onAdHidden");
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            log("onAdClicked");
        }

        @Override
        public void onAdLoadFailed(@NonNull String s, @NonNull MaxError maxError) {
            log("onAdLoadFailed videoListener isDeadLine " + isDeadLine);
            if (isDeadLine) {
                return;
            }
            onAdCacheFail();
        }


        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError error) {
            log("onAdDisplayFailed");
        }

        @Override
        public void onUserRewarded(@NonNull MaxAd maxAd, @NonNull MaxReward maxReward) {
            log("onUserRewarded");
        }
    };

    private void log(String msg) {
    }

    /**
     * The timer starts here, before any load result, so the 50-second window is counted from
     * creation. The ad must be non-null because its listener is set right away.
     */
    public MaxAds(@NonNull String adsKey, MaxInterstitialAd interstitialAd) {
        log(" create timeOut MaxAds  adsKey " + adsKey + " interstitialAd：" + interstitialAd);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();
        this.interstitialAd = interstitialAd;
        this.interstitialAd.setListener(intListener);
    }

    /**
     * Rewarded-ad version of the constructor, with the same timer start and non-null requirement.
     */
    public MaxAds(@NonNull String adsKey, MaxRewardedAd rewardedAd) {
        log(" create timeOut MaxAds  adsKey " + adsKey + " rewardedAd：" + rewardedAd);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();
        this.rewardedAd = rewardedAd;
        this.rewardedAd.setListener(videoListener);
    }

    /**
     * App-open version of the constructor, with the same timer start and non-null requirement.
     */
    public MaxAds(@NonNull String adsKey, MaxAppOpenAd maxAppOpenAd) {
        log(" create timeOut MaxAds  adsKey " + adsKey + " mMaxAppOpenAd：" + maxAppOpenAd);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();
        this.maxAppOpenAd = maxAppOpenAd;
        this.maxAppOpenAd.setListener(hotSplashListener);
    }

    /**
     * Cancels the timer first, so a cached ad can no longer be removed by the timeout. A null ad
     * is dropped from the registry like a failure, but isLoadAds keeps its current value.
     */
    private void onAdCache(MaxAd maxAd) {
        log("onAdCache adInfo " + maxAd);
        removeDeadLineTimeOutRunnable();
        if (maxAd == null) {
            removeCacheInstance();
        } else {
            adInfo = maxAd;
            isLoadAds = true;
        }
    }

    private void onAdCacheFail() {
        log("onAdCacheFail");
        removeDeadLineTimeOutRunnable();
        // Cleared before removal, so a caller still holding this wrapper sees it as not loaded.
        isLoadAds = false;
        removeCacheInstance();
    }

    /**
     * 缓存移除
     */
    private void removeCacheInstance() {
        log("removeCacheInstance ");
        // Only the registry entry under adsKey goes away; code that already holds this object
        // keeps its reference and state.
        MaxAdsInstance.removeMaxAds(adsKey);
    }

    /**
     * 超时
     */
    private void putDeadLineTimeOutRunnable() {
        // Marks the deadline before removal, so load callbacks arriving after this point return
        // early.
        deadLineTimeOutRunnable = () -> {
            log("deadLineTimeOutRunnable");
            isDeadLine = true;
            removeCacheInstance();
        };
        handler.postDelayed(deadLineTimeOutRunnable, DEADLINE_TIMEOUT);
    }


    private void removeDeadLineTimeOutRunnable() {
        log("removeDeadLineTimeOutRunnable");
        // Cancels only this instance's runnable; if it has already run, this does nothing.
        handler.removeCallbacks(deadLineTimeOutRunnable);
    }

    /**
     * Keeps the latest creative id and forwards the callback when a review listener has been set.
     */
    @Override
    public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
        setCreativeId(s);
        if (maxAdReviewListener != null) {
            maxAdReviewListener.onCreativeIdGenerated(s, maxAd);
        }
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setMaxAdReviewListener(MaxAdReviewListener adReviewListener) {
        this.maxAdReviewListener = adReviewListener;
    }
    public double getStartRotaRequestTime() {
        return startRotaRequestTime;
    }

    public void setStartRotaRequestTime(double startRotaRequestTime) {
        this.startRotaRequestTime = startRotaRequestTime;
    }
}
