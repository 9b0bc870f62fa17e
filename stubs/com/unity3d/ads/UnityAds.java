// Stand-in for Unity Ads' entry point UnityAds: initialize completes for a game id; a load fills
// the placement once initialized; show plays a loaded placement (start, then COMPLETED, or SKIPPED
// when the test has the player skip it) and fails for one not loaded. Callbacks on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { NOT_INITIALIZED }

    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    public enum UnityAdsShowError { NOT_READY }

    private static boolean initialized;
    private static boolean skipNextView;
    private static final Set<String> loaded = new HashSet<>();

    private UnityAds() {}

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "No game id");
            } else {
                initialized = true;
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        post(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NOT_INITIALIZED, "Not initialized");
            } else {
                loaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        post(() -> {
            if (!loaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            UnityAdsShowCompletionState state = skipNextView ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED;
            skipNextView = false;
            listener.onUnityAdsShowComplete(placementId, state);
        });
    }

    /** For tests: the player skips the next view. */
    public static void skipNextView() { skipNextView = true; }

    /** For tests: a new SDK, not initialized, with nothing loaded. */
    public static void reset() {
        initialized = false;
        skipNextView = false;
        loaded.clear();
    }
}
