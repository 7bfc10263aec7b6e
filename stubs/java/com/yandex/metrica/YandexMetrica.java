// Stand-in for com.yandex.metrica.YandexMetrica (AppMetrica SDK): NOT the real library, which no
// registry serves here. Nothing is sent: each call logs what it would do (tag "AppMetrica").
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {
    private static final String TAG = "AppMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate with API key " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking enabled for " + application.getPackageName());
    }
}
