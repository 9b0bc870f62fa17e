package com.utils.example;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Store;
import com.utils.Admob;
import com.utils.AppRater;
import com.utils.DeviceAndSystem;
import com.utils.GPlayService;
import com.utils.InappPurchase;
import com.utils.R;
import com.utils.ShareInterface;
import com.utils.UnityAds;

import org.cocos2dx.lib.CrashHandlerInterface;

/**
 * The example host: what the game's activity does. It hands each helper the activity, the
 * provider string id, a notification icon and a crash handler that logs, and forwards its
 * lifecycle to the helpers that take it. The game's native side is played by {@link NativeSide}.
 */
public class ExampleHostActivity extends ComponentActivity {
    public static final String APP_LINK = "market://details?id=com.utils.example";
    /** The example's products in the store's catalogue: one-time coins and a subscription. */
    public static final String COINS = "com.utils.example.coins", VIP = "com.utils.example.vip";
    public static final String BANNER_ID = "example-banner", INTERSTITIAL_ID = "example-interstitial",
            REWARDED_ID = "example-rewarded", UNITY_GAME_ID = "1234567";
    /** The game's frame for the ad banner, over its own view. */
    public FrameLayout adFrame;

    public final CrashHandlerInterface crashHandler = new CrashHandlerInterface() {
        @Override public void crashLog(String msg) { Log.i("example", msg); }
        @Override public void crashRecordException(Throwable t) { Log.e("example", "exception", t); }
        @Override public void crashSetCustomKey(String key, String value) { Log.i("example", key + "=" + value); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceAndSystem.getInstance().Init(this, ExampleHostActivity.class, android.R.drawable.star_on);
        ShareInterface.getInstance().Init(this, R.string.file_provider_authority);
        AppRater.getInstance().init(this, "Example");
        AppRater.getInstance().appLaunched(APP_LINK);
        Store.addProduct(COINS, BillingClient.ProductType.INAPP, "$0.99");
        Store.addProduct(VIP, BillingClient.ProductType.SUBS, "$4.99");
        InappPurchase.getInstance().init(this, crashHandler, false);
        adFrame = new FrameLayout(this);
        ((ViewGroup) findViewById(android.R.id.content)).addView(adFrame);
        Admob.getInstance().Init(this, adFrame, BANNER_ID, INTERSTITIAL_ID, REWARDED_ID);
        UnityAds.getInstance().init(this, UNITY_GAME_ID);
        GPlayService.getInstance().init(this, crashHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Admob.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        Admob.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Admob.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceAndSystem.getInstance().onStart();
        GPlayService.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        DeviceAndSystem.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GPlayService.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
