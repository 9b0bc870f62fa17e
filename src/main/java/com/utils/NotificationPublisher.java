/*
 * Turns a fired alarm broadcast back into a visible notification. onReceive reads the Notification
 * parcelable and the tag string from the intent extras and passes both to the system
 * NotificationManager.
 */
package com.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm that DeviceAndSystem.addLocalNotification sets and posts the notification it
 * carries, under the tag given as NOTIFICATION_ID.
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            String id = intent.getStringExtra(NOTIFICATION_ID);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The numeric id is always 0, so the string tag alone tells notifications apart, and a
            // later alarm with the same tag replaces the earlier one.
            manager.notify(id, 0, notification);
        } catch (Throwable e) {
            // Any exception or error is logged under the xgame tag and swallowed, so a malformed
            // intent does not crash the receiver.
            Log.e("xgame", "NotificationPublisher e:" + e);
        }
    }
}
