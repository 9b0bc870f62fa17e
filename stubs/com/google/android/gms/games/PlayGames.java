/*
 * Hands out local clients, each only after PlayGamesSdk.initialize has run; otherwise it throws
 * IllegalStateException.
 */
package com.google.android.gms.games;

import android.app.Activity;

/** Stand-in for the Play Games PlayGames: the clients of the local games service. */
public final class PlayGames {
    private PlayGames() {}

    private static Activity check(Activity activity) {
        if (!PlayGamesSdk.initialized) throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        return activity;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) { check(activity); return new GamesSignInClient(); }
    public static PlayersClient getPlayersClient(Activity activity) { return new PlayersClient(check(activity)); }
    public static LeaderboardsClient getLeaderboardsClient(Activity activity) { return new LeaderboardsClient(check(activity)); }
    public static AchievementsClient getAchievementsClient(Activity activity) { check(activity); return new AchievementsClient(); }
    public static SnapshotsClient getSnapshotsClient(Activity activity) { check(activity); return new SnapshotsClient(); }
}
