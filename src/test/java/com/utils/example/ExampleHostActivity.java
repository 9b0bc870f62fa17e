package com.utils.example;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import com.utils.AppRater;
import com.utils.DeviceAndSystem;
import com.utils.GPlayService;
import com.utils.R;
import com.utils.ShareInterface;

import org.cocos2dx.lib.CrashHandlerInterface;

/**
 * The example host: what the game's activity does. It hands each helper the activity, the
 * provider string id, a notification icon and a crash handler that logs, and forwards its
 * lifecycle to the helpers that take it. The game's native side is played by {@link NativeSide}.
 */
public class ExampleHostActivity extends ComponentActivity {
    public static final String APP_LINK = "market://details?id=com.utils.example";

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
        GPlayService.getInstance().init(this, crashHandler);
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
