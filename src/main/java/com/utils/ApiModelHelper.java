/*
 * Static pass-throughs that build a NotificationChannel and write the display-cutout mode into
 * window layout params; warmUp does nothing.
 */
package com.utils;

import android.app.NotificationChannel;
import android.view.WindowManager;

final public class ApiModelHelper {
    static public void warmUp() {
    }
    /**
     * Returns a new channel on each call, built from the given ID, name and importance.
     */
    static public NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static public void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int layoutInDisplayCutoutMode) {
        attributes.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
