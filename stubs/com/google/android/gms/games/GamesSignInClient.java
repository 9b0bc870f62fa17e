package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Play Games GamesSignInClient: the local player is signed in, silently or when
 * asked, unless sign-in is refused.
 */
public final class GamesSignInClient {
    GamesSignInClient() {}

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(LocalGamesService.signedInPlayer() != null));
    }

    public Task<AuthenticationResult> signIn() { return isAuthenticated(); }
}
