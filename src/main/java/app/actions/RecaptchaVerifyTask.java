/*
 * Starts a SafetyNet reCAPTCHA check using the page's GoogleApiClient and site key. The outcome is
 * handed to a RegisterCallback bound to the same page.
 */
package app.actions;

import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;

import pro.medio.calend_common.Activities.SyncPage;

public final class RecaptchaVerifyTask implements Runnable {

    public final SyncPage page;

    public RecaptchaVerifyTask(SyncPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        SyncPage page = this.page;

        GoogleApiClient apiClient = page.apiClient;
        String recaptchaKey = page.recaptchaKey;

        // A null or empty key throws before any API call is made, so no callback runs.
        if (TextUtils.isEmpty(recaptchaKey)) {
            throw new IllegalArgumentException("Null or empty site key in verifyWithRecaptcha");
        }
        SafetyNet.SafetyNetApi.verifyWithRecaptcha(apiClient, recaptchaKey).setResultCallback(new RegisterCallback(page));
    }
}
