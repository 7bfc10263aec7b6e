// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics): NOT
// the real library, whose implementation artifacts no registry serves here.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * Ignores the context here; the real library initialises from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configuration resource is not read by the stand-in. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
