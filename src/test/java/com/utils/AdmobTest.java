/*
 * Robolectric tests that drive Admob through ExampleHostActivity, the way the game starts it, and
 * read the results from the banner frame, the consent information and the callbacks NativeSide
 * records. Each test begins with a cleared NativeSide log. Most tests wait in start() for the
 * banner before calling Admob, while the low-memory and no-activity cases check that nothing gets
 * set up.
 */
package com.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.ump.UserMessagingPlatform;
import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVMRuntime;

import java.util.List;

/** The host starts AdMob; the native side gets the ads' results. */
@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    /**
     * Set by start() or directly by a test; banner() and bannerGravity() read its adFrame.
     */
    private ExampleHostActivity host;

    @Before
    public void newGame() throws Exception {
        NativeSide.reset();
    }

    /** Starts the host, then runs the main thread until the SDK (started on its own thread) has added the banner. */
    private Admob start() throws Exception {
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // The five-second deadline keeps a banner that never arrives from hanging the run; the
        // assertions that follow then fail on an empty frame instead.
        long end = System.currentTimeMillis() + 5000;
        while (host.adFrame.getChildCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle runs whatever the banner's arrival posted to the main thread.
        shadowOf(getMainLooper()).idle();
        return Admob.getInstance();
    }

    private View banner() {
        // The banner is expected to be the frame's only child.
        return host.adFrame.getChildAt(0);
    }

    private int bannerGravity() {
        return ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity;
    }

    /**
     * After start, consent allows requests and both full-screen ads are cached, yet the banner is
     * added as GONE until the game asks to show it.
     */
    @Test
    public void startGathersConsentThenCachesBothAdsAndAddsTheBannerHidden() throws Exception {
        Admob admob = start();
        assertTrue(UserMessagingPlatform.getConsentInformation(host).canRequestAds());
        assertTrue(Admob.mInitialized);
        assertTrue(admob.HasCachedRewarded());
        assertTrue(admob.ShowInterstitial());
        assertEquals(1, host.adFrame.getChildCount());
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void a32BitDeviceUnder1GbGetsNoAds() throws Exception {
        // A 32-bit runtime with 512 << 20 bytes (512 MiB) of total memory is set before the host
        // starts. The test then expects no consent request, no cached ads and an empty frame.
        ShadowVMRuntime.setIs64Bit(false);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 512L << 20;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Admob admob = Admob.getInstance();
        assertFalse(UserMessagingPlatform.getConsentInformation(host).canRequestAds());
        assertFalse(admob.NeedsConsent());
        assertFalse(admob.HasCachedRewarded());
        assertFalse(admob.ShowInterstitial());
        assertEquals(0, host.adFrame.getChildCount());
    }

    @Test
    public void noActivityGetsNoAds() throws Exception {
        Admob admob = Admob.getInstance();
        // With a null activity and context, Init is expected to return without initializing, and
        // later calls report nothing rather than throw.
        admob.Init(null, null, "banner", "interstitial", "rewarded");
        assertFalse(Admob.mInitialized);
        assertFalse(admob.NeedsConsent());
        assertFalse(admob.ShowInterstitial());
    }

    @Test
    public void anInterstitialEndsWithAdFinishedAndTheNextWaitsForItsLoad() throws Exception {
        Admob admob = start();
        // The first show uses the cached interstitial; an immediate second show finds none,
        // because the replacement has not loaded yet.
        assertTrue(admob.ShowInterstitial());
        assertFalse(admob.ShowInterstitial());
        // Idling lets the dismissal and the next load run, and these report only
        // adFinishedCallback to the native side.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("adFinishedCallback"), NativeSide.names());
        assertTrue(admob.ShowInterstitial());
    }

    @Test
    public void aRewardedShowGivesTheRewardThenAdFinishedAndLoadsTheNext() throws Exception {
        Admob admob = start();
        admob.ShowRewarded();
        assertFalse(admob.HasCachedRewarded());
        shadowOf(getMainLooper()).idle();
        // The reward is reported before adFinishedCallback, so the native side holds the reward
        // before it hears the ad has ended.
        assertEquals(List.of("rewardEarnedCallback", "adFinishedCallback"), NativeSide.names());
        assertTrue(admob.HasCachedRewarded());
    }

    /**
     * xhdpi is two pixels per dp, so a 640dp-high screen is 1280 px and a 50dp banner is 100 px.
     * The ratio is 100/1280 = 0.078125, small enough for the banner to show.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theBannerShowsUnderTheHeightRatioWherePositioned() throws Exception {
        // The position is set before start, so the banner is created at the top.
        Admob.getInstance().SetBannerPosition(1);
        Admob admob = start();
        assertEquals(Gravity.TOP, bannerGravity());
        admob.SetBannerVisible(true);
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(50f, Admob.getBannerHeight(), 0f);
        assertEquals(100f / 1280f, Admob.getBannerHeightRatio(), 1e-6f);
        // A position change made after the banner exists is posted to the main thread, hence the
        // idle before the gravity is read.
        admob.SetBannerPosition(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(Gravity.BOTTOM, bannerGravity());
        admob.SetBannerVisible(false);
        assertEquals(View.GONE, banner().getVisibility());
    }

    /**
     * At the default density a 240dp-high screen is 240 px, and the 32dp banner takes 32/240 ≈
     * 0.133 of it. SetBannerVisible(true) is therefore expected to leave the banner GONE.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void aBannerOverTheHeightRatioStaysHidden() throws Exception {
        Admob admob = start();
        admob.SetBannerVisible(true);
        assertEquals(32f, Admob.getBannerHeight(), 0f);
        assertEquals(View.GONE, banner().getVisibility());
    }

    /**
     * Before start nothing has gathered consent, so no options are needed. After start the privacy
     * options entry is required, and showing the form leaves that unchanged.
     */
    @Test
    public void privacyOptionsAreNeededOnceConsentIsGatheredAndTheFormKeepsIt() throws Exception {
        assertFalse(Admob.getInstance().NeedsConsent());
        Admob admob = start();
        assertTrue(admob.NeedsConsent());
        admob.ShowConsentOptionsWindow();
        shadowOf(getMainLooper()).idle();
        assertTrue(admob.NeedsConsent());
    }
}
