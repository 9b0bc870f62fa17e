package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Play Games PlayersClient: the current player, the player's friends in pages
 * (each later page answers all friends loaded so far plus the next page), and the intents of the
 * player search and compare profile screens.
 */
public final class PlayersClient {
    public static final String ACTION_PLAYER_SEARCH = "games.intent.PLAYER_SEARCH";
    public static final String ACTION_COMPARE_PROFILE = "games.intent.COMPARE_PROFILE";
    public static final String EXTRA_PLAYER_ID = "player_id";

    private final Context context;

    PlayersClient(Context context) { this.context = context; }

    public Task<Player> getCurrentPlayer() {
        Task<Player> refused = LocalGamesService.refusal(context, false);
        return refused != null ? refused : Tasks.forResult(LocalGamesService.signedInPlayer());
    }

    /**
     * forceReload is ignored here, while the library uses it to skip its cached data.
     */
    public Task<AnnotatedData<Player>> getCurrentPlayer(boolean forceReload) {
        return getCurrentPlayer().continueWith(task -> new AnnotatedData<>(task.getResult()));
    }

    /**
     * forceReload is ignored, as in getCurrentPlayer, while the library uses it to skip its cache.
     */
    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        LocalGamesService.friendsLoaded = 0;
        return loadMoreFriends(pageSize);
    }

    public Task<AnnotatedData<PlayerBuffer>> loadMoreFriends(int pageSize) {
        Task<AnnotatedData<PlayerBuffer>> refused = LocalGamesService.refusal(context, true);
        if (refused != null) return refused;
        int total = LocalGamesService.friends.size();
        int loaded = Math.min(total, LocalGamesService.friendsLoaded + pageSize);
        LocalGamesService.friendsLoaded = loaded;
        return Tasks.forResult(new AnnotatedData<>(
                new PlayerBuffer(LocalGamesService.friends.subList(0, loaded), loaded < total)));
    }

    public Task<Intent> getPlayerSearchIntent() { return Tasks.forResult(new Intent(ACTION_PLAYER_SEARCH)); }

    public Task<Intent> getCompareProfileIntent(String playerId) {
        return Tasks.forResult(new Intent(ACTION_COMPARE_PROFILE).putExtra(EXTRA_PLAYER_ID, playerId));
    }
}
