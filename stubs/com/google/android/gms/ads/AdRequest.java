// Stand-in for the Mobile Ads SDK's AdRequest: a plain request, built with no options.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
