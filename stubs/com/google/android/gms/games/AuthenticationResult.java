package com.google.android.gms.games;

/** Stand-in for the Play Games AuthenticationResult: whether the player is signed in. */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) { this.authenticated = authenticated; }

    public boolean isAuthenticated() { return authenticated; }
}
