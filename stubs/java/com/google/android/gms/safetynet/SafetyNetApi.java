// Stand-in for com.google.android.gms.safetynet.SafetyNetApi (play-services-safetynet): NOT the
// real library; only the reCAPTCHA response type.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
