// Stand-in for com.vungle.warren.InitCallback (Vungle publisher SDK): NOT the real library, which
// no registry serves here.
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
