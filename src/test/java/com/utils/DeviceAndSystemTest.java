/*
 * Robolectric tests that call DeviceAndSystem once ExampleHostActivity is set up, then inspect
 * Robolectric shadows of the system services it uses: telephony, connectivity, vibrator, power and
 * wifi locks, alarms, notifications and clipboard. The host controller is kept so that lifecycle
 * steps can be replayed. Notification permission answers are fed back through the host's
 * onRequestPermissionsResult, as the platform would deliver them.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.Locale;

/** Device and system jobs, started through the example host as the game starts them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndSystemTest {
    /**
     * Kept so tests can stop and start the activity and watch the wake lock follow.
     */
    private ActivityController<ExampleHostActivity> host;
    private ExampleHostActivity activity;
    private DeviceAndSystem device;

    @Before
    public void startHost() throws Exception {
        NativeSide.reset();
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        activity = host.get();
        device = DeviceAndSystem.getInstance();
    }

    /**
     * Looks up a service through the activity so that its shadow can be set up or inspected.
     */
    private <T> T service(Class<T> type) {
        return activity.getSystemService(type);
    }

    @Test
    public void deviceAndSystemFacts() {
        assertEquals(Build.DEVICE + " " + Build.MODEL, device.GetDeviceType());
        assertEquals("android " + Build.VERSION.SDK_INT, device.getOS());
        // The country code follows the default locale at call time, here France.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", device.getCountryCode());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(service(TelephonyManager.class)).setDeviceId("35AB0000000001");
        // With READ_PHONE_STATE granted, a telephony id gives imei followed by the id in lower
        // case.
        assertEquals("imei35ab0000000001", device.GetDeviceID());
        shadowOf(service(TelephonyManager.class)).setDeviceId("000000000000000");
        // For this second id the expected result is the build serial with a ser prefix,
        // lower-cased, or invalid id when the serial reads unknown.
        assertEquals(Build.SERIAL.equals("unknown") ? "invalid id" : ("ser" + Build.SERIAL).toLowerCase(), device.GetDeviceID());

        String ip4 = device.getLocalIp4Address();
        // The address may be empty when no interface has one; otherwise it must be a dotted IPv4
        // address that is not loopback.
        assertTrue(ip4, ip4.isEmpty() || ip4.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip4.startsWith("127."));
        String ip6 = device.getLocalIp6Address();
        // An IPv6 result must carry no %scope suffix and be in upper case.
        assertTrue(ip6, ip6.isEmpty() || ip6.contains(":") && !ip6.contains("%") && ip6.equals(ip6.toUpperCase()));
    }

    @Test
    public void openUrlNeedsTheNetwork() {
        assertTrue(device.isActiveNetworkConnection());
        // With a network, the URL opens as an ACTION_VIEW intent that carries it as data.
        assertTrue(device.OpenURL("https://example.com/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());

        // Without an active network, OpenURL returns false, starts nothing and shows a toast
        // asking the player to check the connection.
        shadowOf(service(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(device.OpenURL("https://example.com/other"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("check your internet connection"));
    }

    @Test
    public void vibration() {
        device.Vibrate();
        // Vibrate is expected to run for 250 ms.
        assertEquals(250, shadowOf(service(Vibrator.class)).getMilliseconds());
        assertTrue(device.HasVibrator());
        shadowOf(service(Vibrator.class)).setHasVibrator(false);
        assertFalse(device.HasVibrator());
    }

    @Test
    public void screenAndWifiStayAwake() {
        // Turning auto power save off acquires a wake lock that follows the activity: it is
        // released on stop and taken again on start.
        device.SetAutoPowerSave(false);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        host.stop();
        assertFalse(wakeLock.isHeld());
        host.start();
        assertTrue(wakeLock.isHeld());

        device.SetAutoPowerSave(true);
        // Turning power save back on releases the lock after a delay: it is still held at 14 s of
        // main-looper time and released by 15 s.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(wakeLock.isHeld());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(wakeLock.isHeld());

        device.SetHighPerformanceWifiMode(true);
        // A second request while high-performance mode is already on adds no second wifi lock, so
        // one release brings the count to zero.
        device.SetHighPerformanceWifiMode(true);
        assertEquals(1, shadowOf(service(WifiManager.class)).getActiveLockCount());
        device.SetHighPerformanceWifiMode(false);
        assertEquals(0, shadowOf(service(WifiManager.class)).getActiveLockCount());
    }

    private void grantNotificationPermission(boolean granted) {
        // Grants first, then revokes on refusal, so the application's permission state matches the
        // answer passed to the host. The request code comes from the last permission request so
        // that the host recognises the answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (!granted) shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void localNotificationWaitsForPermissionThenPostsWhenTheAlarmFires() throws Exception {
        ShadowAlarmManager alarms = shadowOf(service(AlarmManager.class));
        // The notification is due 3600 seconds ahead. Until permission is answered no alarm is
        // set, and POST_NOTIFICATIONS is requested instead.
        device.addLocalNotification("daily", 3600, "Come back", "Your crops are ready");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grantNotificationPermission(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is expected within a minute of now plus 3600 × 1000 ms.
        long inAnHour = System.currentTimeMillis() + 3600_000;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inAnHour) < 60_000);

        // Firing the PendingIntent delivers the broadcast to NotificationPublisher, which posts
        // the notification under the tag with id 0.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager manager = service(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification("daily", 0);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        // A channel named Default Category is created to carry the notification.
        assertEquals("Default Category", manager.getNotificationChannel("DEFAULT_CHANNEL_ID").getName());

        // Permission is already granted, so this notification is scheduled at once; cancelling by
        // tag then removes each alarm.
        device.addLocalNotification("weekly", 60, "Title", "Message");
        assertEquals(2, alarms.getScheduledAlarms().size());
        device.cancelLocalNotifications("weekly");
        device.cancelLocalNotifications("daily");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void refusedPermissionPostsNothingAndIsAskedOnce() {
        // Asking ahead of time and refusing means a later notification schedules nothing and asks
        // nothing again: the last request is still the same object.
        device.askPermissionForNotifications();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantNotificationPermission(false);
        device.addLocalNotification("daily", 60, "Title", "Message");
        assertTrue(shadowOf(service(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void clipboardText() {
        // An empty clipboard gives null, not an empty string.
        assertNull(device.getClipBoardText());
        service(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "GIFT-2026"));
        assertEquals("GIFT-2026", device.getClipBoardText());
    }

    @Test
    public void anUpdateClearsPostedNotifications() {
        NotificationManager manager = service(NotificationManager.class);
        manager.notify(7, new Notification());
        // A package-replaced broadcast aimed at this package clears every posted notification.
        activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void newerPlatformCallWrappers() {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // ApiModelHelper wraps calls from newer platform levels: it sets the display cutout mode
        // and builds a notification channel with the given importance.
        ApiModelHelper.setLayoutInDisplayCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                ApiModelHelper.newNotificationChannel("id", "name", NotificationManager.IMPORTANCE_LOW).getImportance());
    }
}
