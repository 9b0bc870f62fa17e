// Stand-in for the Mobile Ads SDK's FullScreenContentCallback: a full-screen ad closing or not
// showing.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
