// Stand-in for com.vungle.warren.Vungle (Vungle publisher SDK): NOT the real library, which no
// registry serves here. No ad network is reached: init succeeds at once, and after it every
// placement can play a stand-in ad that starts and ends as a completed view, synchronously.
package com.vungle.warren;

import android.content.Context;
import android.util.Log;

public class Vungle {
    private static final String TAG = "Vungle";
    private static volatile boolean initialized;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        Log.i(TAG, "init " + appId);
        initialized = true;
        callback.onSuccess();
    }

    public static boolean canPlayAd(String placementId) {
        return initialized;
    }

    public static void setIncentivizedFields(String userId, String title, String body,
                                             String keepWatching, String close) {
        Log.i(TAG, "incentivized user " + userId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!initialized) {
            callback.onError(placementId, new IllegalStateException("Vungle is not initialized"));
            return;
        }
        Log.i(TAG, "play stand-in ad " + placementId);
        callback.onAdStart(placementId);
        callback.onAdEnd(placementId, true, false);
    }
}
