/*
 * Drives the Unity Ads SDK for one rewarded placement and one interstitial placement, keeping an
 * initialized flag and one ready flag per placement. init starts the SDK, and nativeInit supplies
 * the placement ids; these two can complete in either order, and both orders end with both ads
 * loading. The load listener sets a ready flag when its placement has loaded, and each show
 * request clears that flag. When a show completes, the listener calls the native reward and close
 * callbacks and then reloads that placement.
 */
package com.utils;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityAds{
    private String mRewardedAdUnitID;
    private String mInterstitialAdUnitID;
    public Activity mActivity = null;
    boolean mTestMode = false;
    boolean mDebugMode = false;
    /**
     * When true, init stores the activity but never starts the SDK, so mInitialized stays false
     * and every load and show call returns early.
     */
    boolean mDisabled = false;

    boolean mInitialized = false;
    /**
     * The ready flags become true only in loadListener and false when a show is requested; they
     * block duplicate loads and gate shows.
     */
    boolean mRewardedAdReady = false;
    boolean mInterstitialAdReady = false;
    
    private void _log(final String log) {
		if(mDebugMode) {
			Log.i("xgame", "UnityAds - " + log);
		}
    }

    private static UnityAds mInstance = null;
    public static UnityAds getInstance() {
        if (mInstance == null) {
            mInstance = new UnityAds();
        }
        return mInstance;
    }

    /**
     * Calls the reward first and then the close, on whatever thread the SDK uses for show
     * callbacks. If the native methods are not linked, the error is logged and swallowed.
     */
    private void onVideoAdFinishedCb(boolean reward) {
		try {
			//trigger reward
			if(reward)
				onRewardEarned();
			//trigger on close
			onAdFinished();
		} catch (UnsatisfiedLinkError e) {
			_log("onVideoAdFinished not found "+e);
		}
    }

    /**
     * When the flag is false this starts a load and still returns false, because the flag only
     * turns true later, in loadListener.
     */
    public boolean hasCachedRewardedAd() {
    	_log("hasCachedRewardedAd - mInitialized:"+mInitialized);

        if(mInitialized == false)
            return false;

        if(mRewardedAdReady == false) {
            loadRewardedAd();
        }
        return mRewardedAdReady;
    }

    /**
     * Both loads return early if nativeInit has not yet stored the placement ids; in that case
     * nativeInit starts them.
     */
    private IUnityAdsInitializationListener initializationListener = new IUnityAdsInitializationListener() {
        @Override
        public void onInitializationComplete() {
            _log("initialization complete");
            mInitialized = true;
            loadInterstitial();
            loadRewardedAd();
        }

        @Override
        public void onInitializationFailed(com.unity3d.ads.UnityAds.UnityAdsInitializationError error, String message) {
            // mInitialized stays false, so every later load and show call returns early.
            _log("initialization failed with error: [" + error + "] " + message);
        }
    };

    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            _log("onUnityAdsAdLoaded: " + placementId);
            // The placement id selects which flag to set; an id that matches neither placement is
            // ignored.
            if(mRewardedAdUnitID != null && mRewardedAdUnitID.equals(placementId)) {
                mRewardedAdReady = true;
            } else if(mInterstitialAdUnitID != null && mInterstitialAdUnitID.equals(placementId)) {
                mInterstitialAdReady = true;
            }
        }
        @Override
        public void onUnityAdsFailedToLoad(String placementId, com.unity3d.ads.UnityAds.UnityAdsLoadError error, String message) {
            // Only logged; the ready flag stays false, so the next load call retries.
            _log("Unity Ads failed to load ad for " + placementId
                    + " with error: [" + error + "] " + message);
        }
    };

    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowClick(String placementId) {
            _log("onUnityAdsShowClick: " + placementId);
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, com.unity3d.ads.UnityAds.UnityAdsShowCompletionState state) {
            _log("onUnityAdsShowComplete: " + placementId + "state: " + state);

            // A reward is given only for a COMPLETED show of the rewarded placement. For example,
            // a finished interstitial or a SKIPPED rewarded ad passes false, so only onAdFinished
            // fires.
            onVideoAdFinishedCb(state.equals(com.unity3d.ads.UnityAds.UnityAdsShowCompletionState.COMPLETED) && placementId.equals(mRewardedAdUnitID));
            //load unseen ads
            com.unity3d.ads.UnityAds.load(placementId, new UnityAdsLoadOptions(), loadListener);
        }

        @Override
        public void onUnityAdsShowFailure(String placementId, com.unity3d.ads.UnityAds.UnityAdsShowError error, String message) {
            _log("failed to show ad for " + placementId + " with error: [" + error + "] " + message);
            // A failed show still closes the ad for the native side, with no reward. No reload
            // starts here, but the cleared flag lets the next hasCachedRewardedAd or
            // showInterstitial start one.
            onVideoAdFinishedCb(false);
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            _log("onUnityAdsShowStart: " + placementId);
        }
    };

    /**
     * Stores the activity that later shows use, even when disabled; success is reported through
     * initializationListener, not by this call.
     */
    public void init(final Activity activity, final String id) {
        _log("init - " + id + " testMode : " + mTestMode);
        mActivity = activity;

        if(mDisabled) {
            Log.i("xgame", "UnityAds Java - DISABLED");
            return;
        }
        try {
            com.unity3d.ads.UnityAds.initialize(activity, id, mTestMode, initializationListener);
        } catch (Exception e) {
            _log("init - exception - " + e.toString());
        }
    }

    public void loadInterstitial() {
        _log("loadInterstitial - mInitialized:"+mInitialized);

        if(mInitialized == false)
            return;

        if(mInterstitialAdUnitID == null) {
            return;
        }
        if(mInterstitialAdReady) {
            return;
        }
        _log("loadInterstitial");
        com.unity3d.ads.UnityAds.load(mInterstitialAdUnitID, new UnityAdsLoadOptions(), loadListener);
    }

    public void loadRewardedAd() {
    	_log("loadRewardedAd - mInitialized:"+mInitialized);

        if(mInitialized == false)
            return;

        if(mRewardedAdUnitID == null) {
            return;
        }
        if(mRewardedAdReady) {
            return;
        }
        _log("loadRewardedAd");
        com.unity3d.ads.UnityAds.load(mRewardedAdUnitID, new UnityAdsLoadOptions(), loadListener);
    }

    /**
     * If the SDK is already initialized, loading starts now; otherwise initializationListener
     * starts it once initialization completes.
     */
    public void nativeInit(final String rewardedAdUnitID, final String interstitialAdUnitID) {
    	_log("nativeInit: rewardedAdUnitID:"+rewardedAdUnitID+"   interstitialAdUnitID:"+interstitialAdUnitID);
        mRewardedAdUnitID = rewardedAdUnitID;
        mInterstitialAdUnitID = interstitialAdUnitID;

        if(mInitialized) {
            loadInterstitial();
            loadRewardedAd();
        }
    }

    public native void onAdFinished();
    public native void onRewardEarned();

    /**
     * Returns true when a show is requested, not when it finishes. The flag is cleared at once, so
     * a second call cannot show the same loaded ad. When no ad is ready, this starts a load and
     * returns false.
     */
    public boolean showInterstitial() {
    	_log("showInterstitial - mInitialized:"+mInitialized);
        if(!mInitialized)
            return false;

        if(mInterstitialAdReady) {
            com.unity3d.ads.UnityAds.show(mActivity, mInterstitialAdUnitID, new UnityAdsShowOptions(), showListener);
            mInterstitialAdReady = false;
            return true;
        }

        loadInterstitial();
        return false;
    }

    /**
     * When no ad is ready this returns with no callback at all; hasCachedRewardedAd reports
     * readiness and starts a load.
     */
    public void showRewardedAd() {
    	_log("showRewardedAd - mInitialized:"+mInitialized);

        if(mInitialized && mRewardedAdReady) {
            com.unity3d.ads.UnityAds.show(mActivity, mRewardedAdUnitID, new UnityAdsShowOptions(), showListener);
            mRewardedAdReady = false;
        }
    }
}
