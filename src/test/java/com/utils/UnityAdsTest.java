/*
 * Checks com.utils.UnityAds against the Unity Ads SDK class of the same simple name. The host's
 * init and the native side's nativeInit, in either order, must leave a rewarded ad cached and an
 * interstitial ready. Ad results must then reach the native callbacks recorded by NativeSide, in
 * the right order.
 */
package com.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The host inits Unity Ads, the native side names the placements and gets the results. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdsTest {
    private static final String REWARDED = "rewarded-placement", INTERSTITIAL = "interstitial-placement";

    @Before
    public void newGame() throws Exception {
        NativeSide.reset();
    }

    /**
     * Calls nativeInit before or after the host activity's onCreate, then runs the main looper so
     * posted loads finish.
     */
    private UnityAds start(boolean nativeInitFirst) {
        if (nativeInitFirst) UnityAds.getInstance().nativeInit(REWARDED, INTERSTITIAL);
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        if (!nativeInitFirst) UnityAds.getInstance().nativeInit(REWARDED, INTERSTITIAL);
        shadowOf(getMainLooper()).idle();
        return UnityAds.getInstance();
    }

    @Test
    public void nativeInitAfterInitLoadsBothAds() {
        UnityAds unity = start(false);
        assertTrue(unity.hasCachedRewardedAd());
        assertTrue(unity.showInterstitial());
    }

    @Test
    public void nativeInitBeforeInitLoadsBothAds() {
        UnityAds unity = start(true);
        assertTrue(unity.hasCachedRewardedAd());
        assertTrue(unity.showInterstitial());
    }

    @Test
    public void anInterstitialEndsWithOnAdFinishedAndNoReward() {
        UnityAds unity = start(false);
        assertTrue(unity.showInterstitial());
        // Right after a show no interstitial is ready, until the looper runs again.
        assertFalse(unity.showInterstitial());
        shadowOf(getMainLooper()).idle();
        // An interstitial gives only onAdFinished, never onRewardEarned.
        assertEquals(List.of("onAdFinished"), NativeSide.names());
    }

    @Test
    public void aCompletedRewardedViewRewardsBeforeOnAdFinished() {
        UnityAds unity = start(false);
        assertTrue(unity.hasCachedRewardedAd());
        unity.showRewardedAd();
        shadowOf(getMainLooper()).idle();
        // The reward is reported before the finish, and a rewarded ad is cached again afterwards.
        assertEquals(List.of("onRewardEarned", "onAdFinished"), NativeSide.names());
        assertTrue(unity.hasCachedRewardedAd());
    }

    @Test
    public void aSkippedViewGivesNoReward() {
        UnityAds unity = start(false);
        // Fully qualified because com.utils.UnityAds shares the simple name; the SDK class is told
        // to skip the next view.
        com.unity3d.ads.UnityAds.skipNextView();
        unity.showRewardedAd();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("onAdFinished"), NativeSide.names());
    }
}
