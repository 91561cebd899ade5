/*
 * Singleton that drives the User Messaging Platform consent flow and caches its outcome.
 * requestConsent starts a consent-info update on an Activity and may arm a 3-second main-thread
 * timeout. Success is handed to ConsentUpdateListener, and from there to ConsentFormListener;
 * failure is handled inline. Every path ends in updateConsentState, which reads the TCF
 * purpose-consent string, reports it, and stores an EEA flag and a consent flag in memory and
 * under "module_gdpr_ump". isUserConsent and isLocationInEur read memory first, then the stored
 * value, then a default. The shared timedOut flag stops a second onComplete after the timeout has
 * fired.
 */
package gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.common.act.v2.ActHelper;
import com.common.common.utils.Logger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.game.UserGameHelper;
import com.common.route.privacy.NewGDPRDelegate;
import com.common.route.privacy.UmpResultListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.HashMap;

import stat.StatReporter;

public class GdprUmpHelper {

    private static GdprUmpHelper instance;
    private UmpResultListener listener;
    /**
     * Null means not yet known in this process, so the getters fall back to the stored value.
     */
    private Boolean locationInEur = null;
    private Boolean userConsent = null;
    /**
     * Set only by the timeout runnable and read by both failure and form-dismiss paths. Nothing
     * shown resets it, so after one timeout, later completions in this process skip onComplete.
     */
    boolean timedOut;
    /**
     * The last purpose-consent string read. It stays empty until the first update, and
     * ConsentUpdateListener checks it to decide whether to report a form show.
     */
    String purposeConsents;

    private GdprUmpHelper() {
    }

    final void logDebug(String msg) {
        Logger.LogD("UmpHelper", msg);
    }


    /**
     * Scene 1 marks the form shown in the request flow, and scene 2 marks the privacy-options
     * form.
     */
    final void reportShow(int scene) {
        HashMap properties = new HashMap(2);
        properties.put("ump_show", scene);
        logDebug("properties: "+properties);

        StatReporter.reportEvent("gdpr_ump_result", properties, 1);
    }

    final void reportRequestDuration(double duration, boolean result) {
        HashMap properties = new HashMap(4);
        properties.put("result", result ? "success" : "fail");
        properties.put("_duration", duration);
        logDebug("properties: "+properties);
        StatReporter.reportEvent("gdpr_ump_request_duration", properties, 1);
    }

    /**
     * Scene 1 is labelled "launcher", and any other scene is labelled "game".
     */
    private void reportResult(int scene, String purposeConsents) {

        HashMap properties = new HashMap(4);
        if (scene == 1) {
            properties.put("name", "launcher");
        } else {
            properties.put("name", "game");
        }
        properties.put("result", purposeConsents);
        logDebug("properties: "+properties);


        StatReporter.reportEvent("gdpr_ump_result", properties, 1);
    }

    /**
     * Scene 0 comes after a consent-info update and reports nothing. Scene 1 comes after the
     * consent form closes, and scene 2 after the privacy-options form closes. The EEA flag passed
     * in comes from isConsentFormAvailable, and null means keep the earlier value.
     */
    final void updateConsentState(Boolean isLocationEur, Context context, int scene) {
        String purposeConsents = "";
        if (context == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A missing key gives "", and a read that throws also leaves "".
            purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        } catch (Exception e) {

        }
        // This checks the previous cached string before it is overwritten below, so the scene-1
        // report and listener call happen only while no string has been cached yet in this
        // process.
        if ((scene == 1) && TextUtils.isEmpty(this.purposeConsents)) {
            reportResult(scene, purposeConsents);
            if (listener != null && isLocationEur) {
                listener.onResult();
            }
        } else if (scene == 2) {
            reportResult(scene, purposeConsents);
        }

        this.purposeConsents = purposeConsents;
        // Only the exact string "0" counts as no consent. For example, "0" gives false, while ""
        // or "10" give true.
        userConsent = !"0".equals(purposeConsents);

        if (isLocationEur != null) {
            locationInEur = isLocationEur;
        }
        logDebug("mLocationInEUR: "+locationInEur+" mUserConsent: "+userConsent);
        if (locationInEur != null) {
            SharedPreferencesUtil.getInstance().setBooleanWithTag("module_gdpr_ump", "ump_is_eur", locationInEur);
        }
        if (userConsent != null) {
            SharedPreferencesUtil.getInstance().setBooleanWithTag("module_gdpr_ump", "ump_user_consent", userConsent);
        }
    }

    public void setResultListener(UmpResultListener listener) {
        this.listener = listener;
    }

    public void requestConsent(Context context, NewGDPRDelegate delegate) {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        Handler handler = new Handler(Looper.getMainLooper());
        // The timeout is armed only while ActHelper is not started. If it fires after 3000 ms, it
        // completes the delegate with "Timeout" and marks timedOut.
        if (!ActHelper.getInstance().isStarted()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logDebug("requestTimeOut ");
                    timedOut = true;
                    delegate.onComplete(0, 0, "Timeout");
                }
            }, 3000L);
        }

        if (context instanceof Activity) {
            final long startTime = System.currentTimeMillis();
            consentInformation.requestConsentInfoUpdate(
                    (Activity) context,
                    params,
                    new ConsentUpdateListener(this, handler, startTime, consentInformation, context, delegate),
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(@NonNull FormError formError) {
                            logDebug("onConsentInfoUpdateFailure ");
                            // Each call creates its own Handler, so this cancels only this
                            // request's pending timeout.
                            handler.removeCallbacksAndMessages(null);
                            // Elapsed wall-clock milliseconds. For example, a start at 1000 and a
                            // failure at 1450 reports 450.0.
                            double duration = System.currentTimeMillis() - startTime;
                            reportRequestDuration(duration, false);
                            updateConsentState(consentInformation.isConsentFormAvailable(), context, 0);
                            UserGameHelper.isRequestLocationInEeaOrUnknownCallback(isLocationInEur(context));
                            if (!timedOut) {
                                delegate.onComplete(0, 0, "onConsentInfoUpdateFailure");
                            }
                        }
                    }
            );
        } else {
            // A non-Activity context cannot start the request, so the timeout is cancelled and the
            // delegate completes at once.
            handler.removeCallbacksAndMessages(null);
            delegate.onComplete(0, 0, "Activity 为空");
        }
    }

    /**
     * A null context returns true, and so does a missing stored value.
     */
    public boolean isUserConsent(Context context) {
        // 无缓存结果时默认返回 true
        if (context != null) {
            if (userConsent == null) {
                return SharedPreferencesUtil.getInstance().getBooleanWithTag("module_gdpr_ump", "ump_user_consent", true);
            } else {
                return userConsent;
            }
        }
        return true;
    }

    public void showPrivacyOptions(Context context) {
        if (context instanceof Activity) {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    (Activity) context,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(@Nullable FormError formError) {
                            // A dismissal with an error leaves the cached state untouched.
                            if (formError == null) {
                                reportShow(2);
                                updateConsentState(null, context, 2);
                            }
                        }
                    });
        }
    }

    /**
     * A null context returns false, and so does a missing stored value.
     */
    public boolean isLocationInEur(Context context) {
        // 无缓存结果时默认返回 false
        if (context != null) {
            if (locationInEur == null) {
                return SharedPreferencesUtil.getInstance().getBooleanWithTag("module_gdpr_ump", "ump_is_eur", false);
            } else {
                return locationInEur;
            }
        }
        return false;
    }

    /**
     * Creates the single instance lazily on first call. The method is already synchronized, so the
     * inner block adds no further locking.
     */
    public static synchronized GdprUmpHelper getInstance() {
        if (instance == null) {
            synchronized (GdprUmpHelper.class) {
                if (instance == null) {
                    instance = new GdprUmpHelper();
                }
            }
        }
        return instance;
    }
}
