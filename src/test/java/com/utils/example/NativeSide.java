package com.utils.example;

import com.utils.GPlayService;

import org.cocos2dx.lib.HttpGet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's native (C++) side: Robolectric shadows of the helpers' native methods, registered
 * for every test in robolectric.properties. Each call is recorded with its arguments.
 */
public final class NativeSide {
    public static final class Call {
        public final String name;
        public final Object[] args;
        Call(String name, Object[] args) { this.name = name; this.args = args; }
        public Object arg(int i) { return args[i]; }
        @Override public String toString() { return name + Arrays.deepToString(args); }
    }

    private static final List<Call> calls = new ArrayList<>();

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
        NativeSide.class.notifyAll();
    }

    /** The recorded calls of that name, in order. */
    public static synchronized List<Call> calls(String name) {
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
        long end = System.currentTimeMillis() + 5000;
        while (calls(name).isEmpty() && System.currentTimeMillis() < end) {
            NativeSide.class.wait(50);
        }
        List<Call> named = calls(name);
        return named.isEmpty() ? null : named.get(0);
    }

    /** Forgets the calls, and the helpers' singletons, so each test starts as a new game. */
    public static synchronized void reset(Class<?>... singletons) throws Exception {
        calls.clear();
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Implements(HttpGet.class)
    public static class HttpGetNatives {
        @Implementation
        protected void onFileDownloadFinished(int id, byte[] datafile) {
            record("onFileDownloadFinished", id, datafile);
        }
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
