/*
 * Records each call the helpers make to their native methods, as a name and its arguments, in one
 * static list that the tests read, wait on and clear. The nested classes are Robolectric shadows
 * whose @Implementation methods replace those native methods and pass their arguments to record.
 * All access to the list is synchronized on the NativeSide class, so callbacks from worker threads
 * and reads from the test thread see one order, and await waits on the same monitor. reset returns
 * the helpers, Store, the Unity Ads and games services and FileProvider to a first-launch state;
 * each test class shown calls it in its @Before method.
 */
package com.utils.example;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.Store;
import com.google.android.gms.games.LocalGamesService;
import com.utils.Admob;
import com.utils.AppRater;
import com.utils.DeviceAndSystem;
import com.utils.GPlayService;
import com.utils.InappPurchase;
import com.utils.ShareInterface;
import com.utils.UnityAds;

import org.cocos2dx.lib.HttpGet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The game's native (C++) side: Robolectric shadows of the helpers' native methods, registered
 * for every test in robolectric.properties. Each call is recorded with its arguments.
 */
public final class NativeSide {
    /**
     * One recorded call; args holds the arguments as passed, with primitives boxed.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;
        Call(String name, Object[] args) { this.name = name; this.args = args; }
        public Object arg(int i) { return args[i]; }
        /**
         * deepToString prints nested arrays such as byte[] by content.
         */
        @Override public String toString() { return name + Arrays.deepToString(args); }
    }

    private static final List<Call> calls = new ArrayList<>();

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
        // Wakes any thread blocked in await so it can look for the new call.
        NativeSide.class.notifyAll();
    }

    /** The recorded calls of that name, in order. */
    public static synchronized List<Call> calls(String name) {
        // A new list each time, so a caller can keep it while later calls are recorded.
        List<Call> named = new ArrayList<>();
        for (Call c : calls) if (c.name.equals(name)) named.add(c);
        return named;
    }

    /** Every recorded call's name, in order. */
    public static synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Call c : calls) names.add(c.name);
        return names;
    }

    /** Waits up to five seconds for the first call of that name (calls from worker threads). */
    public static synchronized Call await(String name) throws InterruptedException {
        // Deadline five seconds from now; on timeout the result is null, so callers that use it
        // without a check fail there.
        long end = System.currentTimeMillis() + 5000;
        while (calls(name).isEmpty() && System.currentTimeMillis() < end) {
            // wait releases the monitor, letting record run on another thread; it wakes on
            // notifyAll or after 50 ms and checks the deadline again.
            NativeSide.class.wait(50);
        }
        List<Call> named = calls(name);
        return named.isEmpty() ? null : named.get(0);
    }

    /**
     * Starts each test as a new game process: no recorded calls, no helper singletons or static
     * flags, the stand-ins' services as new, and FileProvider's roots (kept per process) forgotten.
     */
    public static synchronized void reset() throws Exception {
        calls.clear();
        for (Class<?> c : new Class<?>[]{HttpGet.class, DeviceAndSystem.class, AppRater.class, ShareInterface.class,
                Admob.class, UnityAds.class, InappPurchase.class, GPlayService.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields typed as the declaring class are cleared; other static state
                // is reset by name below.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    // setAccessible lets private fields be written; a static final field would
                    // still make set throw.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Admob.mInitialized = false;
        staticField(InappPurchase.class, "sNativeInitialized").set(null, false);
        staticField(GPlayService.class, "sNativeInitialized").set(null, false);
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        Store.clear();
        com.unity3d.ads.UnityAds.reset();
        LocalGamesService.reset();
    }

    /** A private static field, made accessible. */
    public static Field staticField(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones, and throws
        // NoSuchFieldException for a missing name.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Implements(HttpGet.class)
    public static class HttpGetNatives {
        @Implementation
        protected void onFileDownloadFinished(int id, byte[] datafile) {
            record("onFileDownloadFinished", id, datafile);
        }
    }

    @Implements(InappPurchase.class)
    public static class InappPurchaseNatives {
        @Implementation
        protected void purchaseCompleteCallback(String productID) { record("purchaseCompleteCallback", productID); }
        @Implementation
        protected void purchaseFailedCallback(int reason, int param) { record("purchaseFailedCallback", reason, param); }
        @Implementation
        protected void requestProductPurchasesCompleteCallback(boolean success) {
            record("requestProductPurchasesCompleteCallback", success);
        }
        @Implementation
        protected void restoreCompleteCallback() { record("restoreCompleteCallback"); }
        @Implementation
        protected void requestProductPricesCompleteCallback() { record("requestProductPricesCompleteCallback"); }
    }

    @Implements(Admob.class)
    public static class AdmobNatives {
        @Implementation
        protected void rewardEarnedCallback() { record("rewardEarnedCallback"); }

        @Implementation
        protected void adFinishedCallback() { record("adFinishedCallback"); }
    }

    @Implements(UnityAds.class)
    public static class UnityAdsNatives {
        @Implementation
        protected void onRewardEarned() { record("onRewardEarned"); }

        @Implementation
        protected void onAdFinished() { record("onAdFinished"); }
    }

    @Implements(GPlayService.class)
    public static class GPlayServiceNatives {
        @Implementation
        protected static void onCloudDataSavedCallback(int id, boolean success) {
            record("onCloudDataSavedCallback", id, success);
        }

        @Implementation
        protected static void onCloudDataLoadedCallback(int id, boolean success, byte[] data, int errorCode, String deviceName) {
            record("onCloudDataLoadedCallback", id, success, data, errorCode, deviceName);
        }

        @Implementation
        protected void onSignedInCallback() {
            record("onSignedInCallback");
        }

        @Implementation
        protected static void onLoadAchievementProgressListFinished(int errorCode, Object[] list) {
            record("onLoadAchievementProgressListFinished", errorCode, list);
        }

        @Implementation
        protected static void onLoadFriendsFinished(int errorCode, Object[] friends) {
            record("onLoadFriendsFinished", errorCode, friends);
        }

        @Implementation
        protected static void onGetLeaderboardScoresFinished(String leaderboardId, int errorCode, Object[] rows) {
            record("onGetLeaderboardScoresFinished", leaderboardId, errorCode, rows);
        }
    }
}
