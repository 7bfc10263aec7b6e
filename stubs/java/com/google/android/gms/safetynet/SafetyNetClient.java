// Stand-in for com.google.android.gms.safetynet.SafetyNetClient (play-services-safetynet): NOT the
// real library. No captcha is shown: verification succeeds with a fresh random token.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(
                UUID.randomUUID().toString().replace("-", "")));
    }
}
