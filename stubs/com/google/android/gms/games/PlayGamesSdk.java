package com.google.android.gms.games;

import android.content.Context;

/** Stand-in for the Play Games PlayGamesSdk: initialize must come before any client. */
public final class PlayGamesSdk {
    static boolean initialized;

    private PlayGamesSdk() {}

    public static void initialize(Context context) { initialized = true; }
}
