package com.google.android.gms.games;

import static com.google.android.gms.games.leaderboard.LeaderboardVariant.COLLECTION_FRIENDS;
import static com.google.android.gms.games.leaderboard.LeaderboardVariant.TIME_SPAN_DAILY;
import static com.google.android.gms.games.leaderboard.LeaderboardVariant.TIME_SPAN_WEEKLY;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games LeaderboardsClient: keeps each player's scores and ranks their best
 * (rank 1 the highest). The FRIENDS collection holds only the player and the friends and needs
 * friends access; DAILY and WEEKLY hold only scores submitted in the last day or week.
 */
public final class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "games.intent.SHOW_LEADERBOARDS";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Stand-in for the answer of a scores load: one buffer of rows. */
    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) { this.scores = scores; }

        public LeaderboardScoreBuffer getScores() { return scores; }
        public void release() { scores.release(); }
    }

    private final Context context;

    LeaderboardsClient(Context context) { this.context = context; }

    public void submitScore(String leaderboardId, long score) {
        Player me = LocalGamesService.signedInPlayer();
        if (me != null) LocalGamesService.submitScore(me, leaderboardId, score, System.currentTimeMillis());
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        return page(leaderboardId, timeSpan, collection, false, maxResults);
    }

    /** The rows of the buffer and the next page after them (the only direction the code asks for). */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        // pageDirection is ignored, so each call reloads the rows from the top with maxResults
        // more added. The library's loadMoreScores can page in either direction, previous or next.
        return page(buffer.leaderboardId, buffer.timeSpan, buffer.collection, false, buffer.getCount() + maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        return page(leaderboardId, timeSpan, collection, true, maxResults);
    }

    /** The player's row, or no row when the player has no score there. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        Task<AnnotatedData<LeaderboardScore>> refused = LocalGamesService.refusal(context, collection == COLLECTION_FRIENDS);
        if (refused != null) return refused;
        List<LeaderboardScore> rows = ranked(leaderboardId, timeSpan, collection);
        int at = indexOfPlayer(rows);
        return Tasks.forResult(new AnnotatedData<>(at < 0 ? null : rows.get(at)));
    }

    public Task<Intent> getAllLeaderboardsIntent() { return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS)); }

    private Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int timeSpan, int collection, boolean centered, int count) {
        Task<AnnotatedData<LeaderboardScores>> refused = LocalGamesService.refusal(context, collection == COLLECTION_FRIENDS);
        if (refused != null) return refused;
        List<LeaderboardScore> rows = ranked(leaderboardId, timeSpan, collection);
        int from = centered ? Math.max(0, Math.min(indexOfPlayer(rows) - count / 2, rows.size() - count)) : 0;
        int to = Math.min(rows.size(), from + count);
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(
                rows.subList(from, to), to < rows.size(), leaderboardId, timeSpan, collection))));
    }

    private static int indexOfPlayer(List<LeaderboardScore> rows) {
        String me = LocalGamesService.signedInPlayer().getPlayerId();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getScoreHolder().getPlayerId().equals(me)) return i;
        }
        return -1;
    }

    private static boolean inCollection(String playerId, int collection) {
        if (collection != COLLECTION_FRIENDS || playerId.equals(LocalGamesService.signedInPlayer().getPlayerId())) return true;
        for (Player friend : LocalGamesService.friends) {
            if (friend.getPlayerId().equals(playerId)) return true;
        }
        return false;
    }

    private static List<LeaderboardScore> ranked(String leaderboardId, int timeSpan, int collection) {
        long now = System.currentTimeMillis();
        long since = timeSpan == TIME_SPAN_DAILY ? now - DAY_MILLIS : timeSpan == TIME_SPAN_WEEKLY ? now - 7 * DAY_MILLIS : Long.MIN_VALUE;
        Map<String, LocalGamesService.Submission> best = new LinkedHashMap<>();
        for (LocalGamesService.Submission s : LocalGamesService.submissions) {
            String holder = s.player.getPlayerId();
            if (!s.leaderboardId.equals(leaderboardId) || s.timeMillis < since || !inCollection(holder, collection)) continue;
            LocalGamesService.Submission old = best.get(holder);
            if (old == null || s.score > old.score) best.put(holder, s);
        }
        List<LocalGamesService.Submission> order = new ArrayList<>(best.values());
        order.sort((a, b) -> Long.compare(b.score, a.score));
        List<LeaderboardScore> rows = new ArrayList<>();
        for (LocalGamesService.Submission s : order) rows.add(new LeaderboardScore(s.player, rows.size() + 1, s.score));
        return rows;
    }
}
