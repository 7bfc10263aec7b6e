// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics): NOT the real
// library. Nothing is sent: each hit is logged with tag "GAv4" as "send " + hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, "advertising id collection " + enabled);
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }
}
