// Stand-in for the Mobile Ads SDK's AdLoadCallback, base of the interstitial and rewarded load
// callbacks. answer() is the stand-in's own: every request with a unit id is filled.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}

    /** Answers a load on the main thread: the ad for a unit id, a failure for an empty one. */
    public static <T> void answer(String adUnitId, T ad, AdLoadCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("Missing ad unit id"));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }
}
