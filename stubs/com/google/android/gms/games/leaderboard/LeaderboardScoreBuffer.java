package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/**
 * Stand-in for the Play Games LeaderboardScoreBuffer: rows of one leaderboard variant, which it
 * remembers so that more rows can be loaded after them.
 */
public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {
    public final String leaderboardId;
    public final int timeSpan;
    public final int collection;

    public LeaderboardScoreBuffer(List<LeaderboardScore> rows, boolean nextPage, String leaderboardId, int timeSpan, int collection) {
        super(rows, nextPage);
        this.leaderboardId = leaderboardId;
        this.timeSpan = timeSpan;
        this.collection = collection;
    }
}
