/*
 * When the app's own package is replaced by an update, this receiver cancels all of the app's
 * notifications. Any throwable is caught and logged, so a failure never escapes the receiver.
 */
package com.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		try {
			if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
				Log.i("xgame", "UpdateReceiver got ACTION_MY_PACKAGE_REPLACED. Cancelling notifications");
				NotificationManager manager = context.getSystemService(NotificationManager.class);
				manager.cancelAll();
			}
		}catch (Throwable e){
			Log.e("xgame", "UpdateReceiver e:"+e);
		}

    }
}
