/*
 * Wraps the Mobile Ads SDK and the User Messaging Platform consent flow behind one shared instance
 * that native code drives. Init stores the ad unit IDs and starts GetConsent. Once consent allows
 * ads, InitMobileAdsSdk starts the SDK once on a background thread, and its completion callback
 * preloads an interstitial, a rewarded ad and the banner. Each Show method takes the cached ad,
 * clears its field, shows it on the UI thread and starts loading the next one. The results go back
 * through the native rewardEarnedCallback and adFinishedCallback. Most state lives in static or
 * volatile fields, because SDK callbacks, the UI thread and the caller's thread all touch it.
 */
package com.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Admob {
    /**
     * Shared by every method and callback: each UI post, load and show goes through this activity,
     * so Init must set it before any other call.
     */
    public static Activity mActivity;
    private FrameLayout mBannerParentView;
    private String mInterstitialID;
    private String mRewardedID;
    private String mBannerID;
    private AdView mBannerView = null;
    /**
     * Holds at most one preloaded interstitial; volatile because load callbacks set it while
     * callers on other threads read and clear it.
     */
    private volatile InterstitialAd mInterstitialAd = null;
    /**
     * Set before a load is posted and cleared on success, failure or a thrown exception or error,
     * so CacheInterstitial cannot start a second load while one is in flight.
     */
    private volatile boolean mInterstitialLoading = false;
    private volatile RewardedAd mRewardedAd = null;
    private volatile boolean mRewardedLoading = false;
    private volatile boolean mHasReward = false;
    /**
     * Position codes taken by SetBannerPosition; only PosTop is checked, so any other value means
     * bottom.
     */
    private final int PosBottom = 0;
    private final int PosTop = 1;
    /**
     * Kept apart from the banner so a position set before the banner exists is applied when
     * InitBanner builds its layout params.
     */
    private volatile int mBannerGravity = Gravity.BOTTOM;

    /**
     * Singleton made lazily by getInstance; the static banner-size helpers read the banner through
     * it.
     */
    private static Admob instance = null;

    /**
     * Set only in the SDK initialization callback; the cache and banner methods do nothing until
     * it is true.
     */
    public static boolean mInitialized = false;
    private static boolean mDisabled = false;
    private static boolean mDebug = false;
    private static boolean mTestDevices = false;
    /**
     * When true, loads use fixed test ad unit IDs in place of the stored ones, and GetConsent
     * resets stored consent first.
     */
    private static boolean mTestAds = false;
    /**
     * Largest share of screen height the banner may take: SetBannerVisible shows it only below
     * this, and InitBanner compares against it when choosing a size.
     */
    private static float maxBannerRatio = 0.125f;



    /**
     * Converts the banner's pixel height for this activity into dp, for example 150 px at density
     * 3.0 gives 50 dp; returns 0 when there is no activity or banner.
     */
    public static float getBannerHeight()
    {
        if (mActivity != null && instance.mBannerView != null) {
            int px =instance.mBannerView.getAdSize().getHeightInPixels(mActivity);
            return dpFromPx(mActivity, px);
        }
        return 0;
    }

    /**
     * Divides by the display density, so on a density 2.0 screen 100 px becomes 50 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }


    /**
     * Banner height as a fraction of screen height in pixels, for example 150 / 2400 = 0.0625;
     * returns 1.0 with no banner, so a SetBannerVisible check against maxBannerRatio fails then.
     */
    public static float getBannerHeightRatio()
    {
        if (mActivity != null && instance.mBannerView != null) {
            int px =instance.mBannerView.getAdSize().getHeightInPixels(mActivity);
            return (float)px / mActivity.getResources().getDisplayMetrics().heightPixels;
        }
        //if nothing, assume full screen banner
        return 1.0f;
    }



    /**
     * Lazy creation with no locking, so the first call is expected to come from a single thread.
     */
    public static Admob getInstance() {
            if (instance == null) {
                instance = new Admob();
            }
        return instance;
    }

    /**
     * Output appears only when mDebug is set.
     */
    private static void _log(String msg) {
        if (mDebug) {
            Log.i("xgame", "AdMob Java - " + msg);
        }
    }

    /**
     * Reads total device RAM through ActivityManager and divides by 0x100000 (1,048,576 bytes), so
     * 2,147,483,648 bytes gives 2048 MB; needs mActivity to be set.
     */
    public static int getTotalMemMB() {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return (int) (mi.totalMem / 0x100000L);
    }

    public static boolean is64Bit() {
        return android.os.Process.is64Bit();
    }

    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private ConsentInformation mConsentInformation;

    /**
     * Entry point: sets the shared activity, decides whether ads stay off, and only then stores
     * the IDs and starts consent, so a disabled run leaves every ID null and the cache methods
     * return early.
     */
    public void Init(Activity activity, FrameLayout bannerParentView, String bannerID, String interstitialID, String rewardedID) {
        Admob.mActivity = activity;
        _log("init bannerID:" + bannerID + "  _interstitialID:" + interstitialID + "  _rewardedID:" + rewardedID);

        // Local copy, so turning ads off for this device does not change the static flag.
        boolean disabled = mDisabled;

        if (activity == null) {
            disabled = true;
        }

        _log("is64Bit:" + is64Bit());
        // With no activity there is no memory to read, and ads are off already.
        int m = activity == null ? 0 : getTotalMemMB();
        _log("totalMemMB:" + m);

        //too little memory on a 32-bit device, disable ads
        if (!is64Bit() && m < 1024) {
            _log("disabled because: !is64Bit() && totalMemMB < 1024");
            disabled = true;
        }

        // Ads are off when the static flag is set, when the activity is null, or on a 32-bit
        // process with less than 1024 MB, for example 768 MB.
        if(disabled)
        {
            Log.i("xgame", "AdMob Java - DISABLED");
            return;
        }

        mBannerID = bannerID;
        mBannerParentView = bannerParentView;
        mInterstitialID = interstitialID;
        mRewardedID = rewardedID;


        // The SDK is not started here; it starts only from GetConsent once consent allows ad
        // requests.
        GetConsent();

    }

    /**
     * May be reached from both the consent callback and GetConsent's direct check, so the
     * AtomicBoolean lets only the first call through.
     */
    public void InitMobileAdsSdk() {

        _log("InitMobileAdsSdk");

        // getAndSet returns the previous value, so every call after the first returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // The test device list must be set before initialize so it applies to every later request.
        if(mTestDevices) {
            List<String> testDeviceIds = Arrays.asList("1374A3481B1B3861657D2371865A16E2", "116564C92E7FCB2DB8528411AD47819D", "11C9E0A72ED7A3299CA7E24D3A3EBBE9", "7A3911DC8BE2E086CFD9DC29D8A9B31A", "FD054643BB7DA66A4E5B1B3738689127", "43E7984ED2578448F7C26A002E77D3A6", "3C65C39187387B23C036DF15F8A7D56A", "48D18A4418B5D05DF079791AF17120BC", "BF5C6A277F9FA66B196C079240638101", "3F0F05C6E6F1D229B0186D2B213F508A", "723CC541DB41D296AB847BA4A3860AEF");
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        // initialize runs on a new thread so the caller is not blocked; exceptions thrown there
        // are logged and leave mInitialized false.
        new Thread() {
            @Override
            public void run() {

                try {
                    _log("MobileAds.initialize");
                    MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            _log("init complete");
                            // Must be set before the cache calls below, since each of them returns
                            // early while it is false.
                            mInitialized = true;

                            // An ID that Init did not store (because ads were disabled, or null
                            // was passed) skips that ad type.
                            if(mInterstitialID != null)
                            {
                                CacheInterstitial();
                            }

                            if (mRewardedID != null)
                            {
                                CacheRewarded();
                            }

                            if (mBannerID != null && mBannerParentView != null)
                            {
                                InitBanner();
                            }
                        }
                    });
                } catch (Exception e) {
                    _log("init exc:" + e);
                }
            }
        }.start();
    }

    /**
     * Starts a consent update whose callbacks may show the consent form and then start the SDK;
     * failures are only logged, and the SDK is not started from the error path.
     */
    public void GetConsent() {
        _log("GetConsent");
        // Set tag for under age of consent. Here, false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();



        // Kept in a field so NeedsConsent and the privacy options form can read the same consent
        // state later.
        mConsentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        if(mTestAds) {
            mConsentInformation.reset();
        }
        // Runs asynchronously: the success lambda loads and shows the form only when one is
        // required, then checks canRequestAds again.
        mConsentInformation.requestConsentInfoUpdate(
                mActivity,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired( mActivity, (FormError loadAndShowError)-> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    _log(String.format(
                                      "loadAndShowConsentFormIfRequired %s: %s",
                                      loadAndShowError.getErrorCode(),
                                      loadAndShowError.getMessage()));
                                }

                                _log("canRequestAds: " + mConsentInformation.canRequestAds());

                                // Covers users who had to see the form first, since the direct
                                // check after the request may have found no consent yet.
                                if(mConsentInformation.canRequestAds())
                                {
                                    InitMobileAdsSdk();
                                }

            });
        },
        (FormError requestConsentError)-> {
            // Consent gathering failed.
            _log(String.format("requestConsentInfoUpdate %s: %s",
                    requestConsentError.getErrorCode(),
                    requestConsentError.getMessage()));
        });

        // Checked at once as well, so consent stored from an earlier session can start the SDK
        // without waiting for the update.
        _log("canRequestAds: " + mConsentInformation.canRequestAds());

        if (mConsentInformation.canRequestAds()) {
            InitMobileAdsSdk();
        }
    }

    /**
     * True only when consent info exists, ads may be requested, and the privacy options
     * requirement status is REQUIRED; false before GetConsent has run.
     */
    public boolean NeedsConsent() {
        boolean res = false;
        if(mConsentInformation != null && mConsentInformation.canRequestAds())
        {
            _log("consentReqStatus:" + mConsentInformation.getPrivacyOptionsRequirementStatus());
            if(mConsentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            {
                res = true;
            }
        }
        return res;
    }

    /**
     * Opens the privacy options form on the UI thread; the result is only logged, and the SDK is
     * not started or restarted here.
     */
    public void ShowConsentOptionsWindow() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    UserMessagingPlatform.showPrivacyOptionsForm(
                            mActivity,
                            (FormError formError)-> {
                                // Consent gathering failed.
                                if(formError != null) {
                                    _log(String.format(
                                            "%s: %s",
                                            formError.getErrorCode(),
                                            formError.getMessage()));
                                }

                                _log("canRequestAds: " + mConsentInformation.canRequestAds());
                            }
                    );
                } catch (Exception e) {
                    _log("ShowConsentOptionsWindow exception" + e);
                }
            }
        });
    }

    /**
     * Preloads one interstitial and does nothing while the SDK is not initialized, an ad is
     * already cached, no ID is set, or a load is running.
     */
    public void CacheInterstitial() {

        _log("CacheInterstitial 0");
        // Request a new ad if one isn't already loaded.
        if (!mInitialized || mInterstitialAd != null || mInterstitialID == null || mInterstitialLoading) {
            return;
        }

        // Set on the calling thread before the UI post, so a second call arriving before the post
        // runs still sees a load in progress.
        mInterstitialLoading = true;
        _log("CacheInterstitial 1 activity:  " + mActivity);

        // Chosen before the post so the posted runnable reads a final local value.
        final String adID = mTestAds ? "ca-app-pub-3940256099942544/1033173712" : mInterstitialID;

        // The load is posted to the UI thread, so callers on any thread can use this method.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    _log("CacheInterstitial 2 : load");
                    InterstitialAd.load(
                            mActivity,
                            adID,
                            adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    // The mInterstitialAd reference will be null until
                                    // an ad is loaded.
                                    mInterstitialLoading = false;
                                    // The flag is cleared before the ad is stored, so for a moment
                                    // neither marks an ad as present or loading.
                                    mInterstitialAd = interstitialAd;
                                    _log("interstitial onAdLoaded");
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    _log("interstitial failed to load ad: " + loadAdError.getMessage());
                                    mInterstitialLoading = false;
                                }
                            });
                } catch (java.lang.Exception e) {
                    // Both Exception and Error clear the flag, so a load that throws can be
                    // retried later.
                    mInterstitialLoading = false;
                    _log("loadAd" + e);
                }
                   catch (java.lang.Error e) {
                    mInterstitialLoading = false;
                    _log("loadAd" + e);
                }
            }
        });


    }

    /**
     * Same guard and flag rules as CacheInterstitial, using the rewarded ID and rewarded fields.
     */
    public void CacheRewarded() {

        _log("CacheRewarded 0");
        // Request a new ad if one isn't already loaded.
        if (!mInitialized || mRewardedAd != null || mRewardedID == null || mRewardedLoading) {
            return;
        }

        mRewardedLoading = true;
        _log("CacheRewarded 1");

        // Uses the fixed test rewarded unit when test ads are on, otherwise the stored ID.
        final String adID = mTestAds ? "ca-app-pub-3940256099942544/5224354917" : mRewardedID;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(mActivity, adID,
                            adRequest, new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    _log("rewarded failed to load ad: " + loadAdError.getMessage());
                                    mRewardedLoading = false;
                                }

                                @Override
                                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                    mRewardedLoading = false;
                                    mRewardedAd = rewardedAd;
                                    _log("rewarded onAdLoaded");
                                }
                            });
                } catch (java.lang.Exception e) {
                    mRewardedLoading = false;
                    _log("loadAd" + e);
                }
                   catch (java.lang.Error e) {
                    mRewardedLoading = false;
                    _log("loadAd" + e);
                }
            }
        });
    }

    public void SetBannerPosition(int position) {
        // Only 1 maps to top; any other value, including PosBottom, maps to bottom.
        mBannerGravity = position == PosTop ? Gravity.TOP : Gravity.BOTTOM;
        if (mBannerView != null) {
            // Layout changes must happen on the UI thread; the gravity is read inside the
            // runnable, so the latest value wins if several calls queue up.
            mActivity.runOnUiThread(() -> {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBannerView.getLayoutParams();
                params.gravity = mBannerGravity;
                mBannerView.setLayoutParams(params);
            });
        }
    }

    /**
     * onPause, onResume and onDestroy forward the activity lifecycle to the banner and do nothing
     * before InitBanner has made one.
     */
    public void onPause() {
        _log("onPause()");
        if (mBannerView != null) {
            mBannerView.pause();
        }
    }

    public void onResume() {

        _log("onResume()");
        if (mBannerView != null) {
            mBannerView.resume();
        }

    }

    public void onDestroy() {

        _log("onDestroy()");
        // Destroy the AdView.
        if (mBannerView != null) {
            mBannerView.destroy();
        }
    }

    /**
     * Builds the banner, attaches it to the parent frame hidden, and requests its first ad; any
     * exception is logged and leaves the banner unshown.
     */
    public void InitBanner() {

        // Called from the SDK initialization callback, which sets mInitialized first.
        if (!mInitialized) {
            return;
        }
        try {

            // Assigned before sizing, so the static height helpers can see this view once its size
            // is set.
            mBannerView = new AdView(mActivity);

            AdSize adSize = AdSize.SMART_BANNER;

            float density = mActivity.getResources().getDisplayMetrics().density;
            int screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;

            _log("density = " + density + " screen width = " + screenWidth + " height = " + screenHeight);

            float screenWidthDp = screenWidth / density;
            float screenHeightDp= screenHeight /density;
            _log(" screen width = " + screenWidthDp + "dp height = " +screenHeightDp + "dp");


            // For 2400 px at density 3.0, the height is 800 dp and 90 / 800 = 0.1125, not above
            // 0.125, so SMART_BANNER stays.
            if(screenHeightDp > 720 && 90 / screenHeightDp > maxBannerRatio)
            {
                _log("AdSize is BANNER");
                adSize = AdSize.BANNER;
            } else
            {
                _log("AdSize is SMART_BANNER");
            }

            mBannerView.setAdSize(adSize);

            if(mTestAds)
            {
                mBannerView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else {
                mBannerView.setAdUnitId(mBannerID);
            }

            // Full width, height of its own content, anchored where SetBannerPosition last put it.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, mBannerGravity);

            // Layout params carry the current mBannerGravity, so an earlier SetBannerPosition call
            // is honored here.
            mBannerParentView.addView(mBannerView, layoutParams);


            // Starts hidden; only SetBannerVisible(true) can show it, and only when its height
            // ratio is small enough.
            mBannerView.setVisibility(View.GONE);
            mBannerView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    _log("banner failed to load ad:  " + adError);
                }

                public void onAdLoaded() {

                    _log("banner onAdLoaded height= " +Admob.getBannerHeight() + "dp" +  " ratio= " +Admob.getBannerHeightRatio());
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            _log("banner ad request");

            // The first request is made here; refreshes after that are left to the AdView.
            mBannerView.loadAd(adRequest);

        } catch (Exception e) {
            _log("banner ad request exception" + e);
        }
    }

    /**
     * Reports whether a rewarded ad is ready and, if not, starts a load, so polling it later can
     * turn true.
     */
    public boolean HasCachedRewarded() {

        boolean res = (mRewardedAd != null);

        //try cache one if we don't have
        if(!res) {
            CacheRewarded();
        }

        return res;
    }

    /**
     * Takes the cached rewarded ad, if any, and shows it on the UI thread; reward and close events
     * go to native code through callRewardEarned and callAdFinished.
     */
    public void ShowRewarded() {
        _log("ShowRewarded - @1");
        if (mRewardedAd != null) {
            _log("ShowRewarded - has cached ad");
            final RewardedAd _rewardedAd = mRewardedAd;
            // Cleared before the UI post, so a second call cannot show the same ad twice.
            mRewardedAd = null;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _log("ShowRewarded - show on UI thread");
                    try {
                        _rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                _log("ShowRewarded - onAdFailedToShowFullScreenContent");
                                // Both failure and dismissal end in callAdFinished, so native code
                                // gets one finish signal for each shown ad.
                                callAdFinished();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                _log("ShowRewarded - onAdDismissedFullScreenContent");
                                callAdFinished();
                            }
                        });
                        _rewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                _log("ShowRewarded - onUserEarnedReward");

                                // Earning a reward is sent apart from the finish signal, so native
                                // code may get a reward and then a finish for the same ad.
                                callRewardEarned();

                            }
                        });
                    } catch (Exception e) {
                        _log("ShowRewarded - ex:" + e);
                    }
                }
            });


        }

        //if there is no cached we need to cache
        //but if we have the cached we will load it after it was shown
        if(mRewardedAd == null) {
            // The field was cleared above, so this runs after a show as well, and the next load
            // starts right away.
            CacheRewarded();
        }
    }

    public void callRewardEarned() {
        _log("call RewardedEarnedCallback");
        rewardEarnedCallback();
    }

    /**
     * Implemented in native code linked at runtime; calling these before that library is loaded
     * throws UnsatisfiedLinkError.
     */
    public native void rewardEarnedCallback();

    public void callAdFinished() {
        _log("call adFinishedCallback");
        adFinishedCallback();
    }

    public native void adFinishedCallback();

    /**
     * Returns true only if a cached interstitial was taken for showing; the show itself happens
     * later on the UI thread.
     */
    public boolean ShowInterstitial() {
        _log("ShowInterstitial - @1");
        boolean res = false;
        if (mInterstitialAd != null) {
            _log("ShowInterstitial - has cached ad");
            res = true;
            final InterstitialAd _interstitial = mInterstitialAd;
            // Cleared before posting, so the cached ad is shown at most once.
            mInterstitialAd = null;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _log("ShowInterstitial - show on UI thread");
                    try {
                        _interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                callAdFinished();
                                _log("The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                callAdFinished();
                                _log("The ad failed to show.");
                            }

                        });

                        // Exceptions from setup or show are dropped without a callback, so native
                        // code gets no finish signal for that ad.
                        _interstitial.show(mActivity);


                    } catch (java.lang.Exception e) {
                    }
                }
            });
        }

        //if there is no cached we need to cache
        //but if we have the cached we will load it after it was shown
        if(mInterstitialAd == null) {
            // The field was cleared above when an ad was taken, so a new load begins at once in
            // both cases.
            CacheInterstitial();
        }

        return res;

    }

    /**
     * Does nothing until InitBanner has made the banner; work runs on the UI thread, where the
     * banner is checked again.
     */
    public void SetBannerVisible(boolean fVisible) {
        _log("SetVisible:  " + fVisible);

        if (mBannerView != null) {

            try {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            if (mBannerView != null) {
                                if (!fVisible) {

                                    mBannerView.setVisibility(View.GONE);
                                } else {

                                    float bannerHeight = getBannerHeight();
                                    float bannerHeightRatio =  getBannerHeightRatio();

                                    _log("admob banner height " + bannerHeight + "dp");
                                    // With maxBannerRatio 0.125, a ratio of 150 / 2400 = 0.0625
                                    // shows the banner, while 150 / 1000 = 0.15 leaves it as it
                                    // was.
                                    if(bannerHeightRatio < maxBannerRatio) {
                                        mBannerView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        } catch (Exception e1) {
                            _log("Ad::SetVisible ex: " + e1);
                        }
                    }
                });


            } catch (Exception e) {
                _log("Ad::SetVisible ex: " + e);
            }

        }
    }
}
