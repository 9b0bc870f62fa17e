// Stand-in for the Mobile Ads SDK's LoadAdError: why an ad request was not filled.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) { super(message); }
}
