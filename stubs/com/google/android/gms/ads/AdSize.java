// Stand-in for the Mobile Ads SDK's AdSize: BANNER is 50 dp high; SMART_BANNER's height follows
// the screen height in dp (32 up to 400 dp, 50 up to 720 dp, 90 above).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    private static final int FOLLOWS_SCREEN = -1;
    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize SMART_BANNER = new AdSize(FOLLOWS_SCREEN);

    private final int heightDp;

    private AdSize(int heightDp) { this.heightDp = heightDp; }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = heightDp;
        if (dp == FOLLOWS_SCREEN) {
            float screenDp = metrics.heightPixels / metrics.density;
            dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return Math.round(dp * metrics.density);
    }
}
