// Stand-in for com.vungle.warren.PlayAdCallback (Vungle publisher SDK): NOT the real library,
// which no registry serves here.
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
