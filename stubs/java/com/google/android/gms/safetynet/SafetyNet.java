// Stand-in for com.google.android.gms.safetynet.SafetyNet (play-services-safetynet): NOT the real
// library, which no registry serves here. Its client passes every reCAPTCHA check at once.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
