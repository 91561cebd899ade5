/*
 * Handles a successful consent-info update. It cancels the request's timeout, reports the elapsed
 * milliseconds as a success, and records state as scene 0. If no purpose-consent string is cached
 * yet, it reports a form show, then asks UMP to show the form if required. The final fields keep
 * the request's handler, timing, context and delegate so ConsentFormListener can finish the flow.
 */
package gdpr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.common.route.privacy.NewGDPRDelegate;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    final GdprUmpHelper helper;
    final Handler handler;
    final long startTime;
    final ConsentInformation information;
    final Context context;
    final NewGDPRDelegate delegate;


    ConsentUpdateListener(GdprUmpHelper helper, Handler handler, long startTime, ConsentInformation information, Context context, NewGDPRDelegate delegate) {
        this.helper = helper;
        this.handler = handler;
        this.startTime = startTime;
        this.information = information;
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        helper.logDebug("onConsentInfoUpdateSuccess ");
        handler.removeCallbacksAndMessages(null);
        double duration = System.currentTimeMillis() - startTime;
        helper.reportRequestDuration(duration, true);
        helper.updateConsentState(information.isConsentFormAvailable(), context, 0);

        // 尚无同意记录且表单可用时上报表单展示
        if (TextUtils.isEmpty(helper.purposeConsents)) {
            // The Activity cast holds because requestConsent registers this listener only for
            // Activity contexts. The show is reported before the form is loaded.
            if (information.isConsentFormAvailable() && context != null && !((Activity) context).isFinishing())
                helper.reportShow(1);
        }
        UserMessagingPlatform.loadAndShowConsentFormIfRequired((Activity) context, new ConsentFormListener(this));
    }
}
