package com.google.android.gms.games;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Games service itself: the in-memory state of one device's games service
 * for one local player. The clients keep what the code sends here and answer from it; the host or
 * a test sets the player, friends, other players' scores and the achievements.
 */
public final class LocalGamesService {
    /** One submitted score: who, on which leaderboard, how much and when. */
    static final class Submission {
        final Player player;
        final String leaderboardId;
        final long score;
        final long timeMillis;

        Submission(Player player, String leaderboardId, long score, long timeMillis) {
            this.player = player;
            this.leaderboardId = leaderboardId;
            this.score = score;
            this.timeMillis = timeMillis;
        }
    }

    static Player player;
    static boolean signInRefused;
    static boolean friendsAccess;
    static int friendsLoaded;
    static final List<Player> friends = new ArrayList<>();
    static final List<Submission> submissions = new ArrayList<>();
    static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    static final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    static final Set<String> conflicted = new HashSet<>();
    /** The snapshots opened and not yet committed or discarded. */
    static final Set<String> opened = new HashSet<>();

    private LocalGamesService() {}

    /** Forgets everything: no player, nothing stored. */
    public static void reset() {
        player = null;
        signInRefused = false;
        friendsAccess = false;
        friendsLoaded = 0;
        friends.clear();
        submissions.clear();
        achievements.clear();
        snapshots.clear();
        conflicted.clear();
        opened.clear();
    }

    /** The device's account: this player is signed in unless sign-in is refused. */
    public static void setLocalPlayer(String id, String displayName) {
        player = new Player(id, displayName, null);
    }

    public static void refuseSignIn(boolean refused) { signInRefused = refused; }

    /** What the friends consent screen grants or takes back. */
    public static void grantFriendsAccess(boolean granted) { friendsAccess = granted; }

    public static void addFriend(Player friend) { friends.add(friend); }

    /** Another player's score (or the local player's) submitted at that time. */
    public static void submitScore(Player holder, String leaderboardId, long score, long timeMillis) {
        submissions.add(new Submission(holder, leaderboardId, score, timeMillis));
    }

    /** An achievement of the game: standard when totalSteps is 0, else incremental. */
    public static void defineAchievement(String id, int totalSteps) {
        achievements.put(id, new Achievement(id, totalSteps));
    }

    /** The next open of that snapshot under policy -1 answers a conflict. */
    public static void markConflicted(String snapshotName) { conflicted.add(snapshotName); }

    static Player signedInPlayer() { return signInRefused ? null : player; }

    /** The intent action of the friends consent screen. */
    public static final String ACTION_FRIENDS_CONSENT = "games.intent.FRIENDS_CONSENT";

    /**
     * Null when a call may be answered; else the failed task: not signed in, or (when the call
     * needs the friends) friends access not granted, with the consent screen to ask for it.
     */
    static <T> Task<T> refusal(Context context, boolean needsFriends) {
        if (signedInPlayer() == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        if (needsFriends && !friendsAccess) {
            Intent consent = new Intent(ACTION_FRIENDS_CONSENT).setPackage(context.getPackageName());
            return Tasks.forException(new FriendsResolutionRequiredException(
                    PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE)));
        }
        return null;
    }
}
