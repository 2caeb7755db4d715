// Stand-in for SafetyNetApi of Google Play services (play-services-safetynet): verifyWithRecaptcha
// and its RecaptchaTokenResult. The answer comes from Play services, a host program that is not
// here: this stand-in answers success with a token made from the site key, delivered through the
// real library's PendingResults.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class SafetyNetApi {

    public PendingResult<RecaptchaTokenResult> verifyWithRecaptcha(GoogleApiClient client, String siteKey) {
        return PendingResults.immediatePendingResult(new RecaptchaTokenResult(Status.RESULT_SUCCESS, "recaptcha-token-" + siteKey));
    }

    public static class RecaptchaTokenResult implements Result {
        private final Status status;
        private final String tokenResult;

        public RecaptchaTokenResult(Status status, String tokenResult) {
            this.status = status;
            this.tokenResult = tokenResult;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
