package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** Stand-in for the Play Games LeaderboardScore: one ranked row of a leaderboard. */
public final class LeaderboardScore {
    private final Player holder;
    private final long rank;
    private final long rawScore;

    public LeaderboardScore(Player holder, long rank, long rawScore) {
        this.holder = holder;
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public Player getScoreHolder() { return holder; }
    public String getScoreHolderDisplayName() { return holder.getDisplayName(); }
    public long getRank() { return rank; }
    public long getRawScore() { return rawScore; }
    /**
     * This gives the plain digits of the raw score, unlike the library, which formats it by the
     * leaderboard's score format.
     */
    public String getDisplayScore() { return String.valueOf(rawScore); }
}
