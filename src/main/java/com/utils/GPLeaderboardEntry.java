package com.utils;

/**
 * One leaderboard row as the native side reads it: the holder's id and name, rank, raw and
 * formatted score.
 */
class GPLeaderboardEntry {
    public String   mPlayerID = null;
    public String   mPlayerName = null;
    public int      mRank = 0;
    public int      mScore = 0;
    public String   mFormattedScore = null;
}
