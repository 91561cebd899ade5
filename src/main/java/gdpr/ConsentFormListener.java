/*
 * Runs when the consent form is dismissed, or right away when none is required. It records state
 * as scene 1, passes the EEA flag to UserGameHelper, and completes the delegate unless the timeout
 * already did. All request data is reached through the ConsentUpdateListener that created it.
 */
package gdpr;

import androidx.annotation.Nullable;

import com.common.game.UserGameHelper;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener {

    final ConsentUpdateListener updateListener;

    ConsentFormListener(ConsentUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public void onConsentFormDismissed(@Nullable FormError formError) {
        updateListener.helper.logDebug("onConsentFormDismissed ");
        updateListener.helper.updateConsentState(updateListener.information.isConsentFormAvailable(), updateListener.context, 1);
        UserGameHelper.isRequestLocationInEeaOrUnknownCallback(updateListener.helper.isLocationInEur(updateListener.context));
        if (!updateListener.helper.timedOut) {
            updateListener.delegate.onComplete(0, 0, "onConsentFormDismissed");
        }
    }
}
