package com.eldadex.oppa.money.utils;

import android.content.Context;

import com.vungle.warren.InitCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleHelper {
    public static void initVungle(Context context) {
        // The callbacks are empty, so the init result and any errors go unreported.
        Vungle.init("YOUR_VUNGLE_APP_ID", context, new InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onAutoCacheAdAvailable(String s) {
            }
        });
    }

    public static void playVungleAd(String USER_ID, final PlayAdCallback playAdCallback) {
        // Must match the ID that canPlayAd() checks.
        final String PLACEMENT_ID = "DEFAULT-1058860";

        // If no ad is ready, nothing plays and playAdCallback is never called.
        if (Vungle.canPlayAd(PLACEMENT_ID)) {
            // The user ID is attached to incentivized views. The other fields are left empty.
            Vungle.setIncentivizedFields(USER_ID, "", "", "", "");
            // Each ad event is forwarded unchanged to the caller's callback.
            Vungle.playAd(PLACEMENT_ID, null, new PlayAdCallback() {
                @Override
                public void onAdStart(String placementId) {
                    playAdCallback.onAdStart(placementId);
                }

                @Override
                public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean isCloseClicked) {
                    playAdCallback.onAdEnd(placementId, wasSuccessfulView, isCloseClicked);
                }

                @Override
                public void onError(String placementId, Throwable throwable) {
                    playAdCallback.onError(placementId, throwable);
                }
            });
        }
    }

    public static boolean canPlayAd() {
        return Vungle.canPlayAd("DEFAULT-1058860");
    }
}
