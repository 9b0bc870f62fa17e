/*
 * Singleton that gathers device helpers for a host ComponentActivity: network state, URL opening,
 * vibration, IP addresses and device IDs, the clipboard, wake and Wi-Fi locks, and local
 * notifications scheduled through AlarmManager. Init must run first. It stores the activity in a
 * static field that many methods use, the small icon, and the class opened when a notification is
 * tapped, and on API 33+ it registers the notification-permission launcher. addLocalNotification
 * wraps a built notification in a broadcast to NotificationPublisher with the identifier's
 * hashCode as request code, and cancelLocalNotifications rebuilds the same PendingIntent to cancel
 * it. Without permission on API 33+, the request is parked in pending fields and replayed from the
 * permission callback.
 */
package com.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class DeviceAndSystem {
	private final static String TAG = "xgame";
	/**
	 * Being final and false, this keeps every _log call silent; the direct Log.i calls still
	 * write.
	 */
	private final boolean mDebugMode = false;
	private static DeviceAndSystem instance = null;
	/**
	 * Static, so every instance and the static getInstance path share one activity, and Init
	 * assigns it through this.
	 */
	public static  ComponentActivity activity = null;

	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;
	/**
	 * While true, this class holds no wake lock; SetAutoPowerSave(false) switches to holding a
	 * screen-bright lock.
	 */
	private boolean mAutoPowerSave = true;

	private ActivityResultLauncher<String> mRequestPermissionLauncher;
	/**
	 * Cleared before the first launch, so the system permission prompt is requested at most once
	 * per instance.
	 */
	private boolean mAskNotificationPermission = true;

	private int icon = 0;

	private boolean createdNotificationChannel = false;
	private String NOTIFICATION_CHANNEL_ID = "DEFAULT_CHANNEL_ID";
	private String NOTIFICATION_CHANNEL_NAME = "Default Category";
	/**
	 * The flag is set before the API check, so this body runs only once per instance, and on pre-O
	 * devices it simply does nothing afterwards.
	 */
	private void createNotificationChannel() {
		if (!createdNotificationChannel) {
			createdNotificationChannel = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ApiModelHelper.warmUp();
				NotificationChannel channel = ApiModelHelper.newNotificationChannel(
						NOTIFICATION_CHANNEL_ID,
						NOTIFICATION_CHANNEL_NAME,
						NotificationManager.IMPORTANCE_DEFAULT);

				// Register the channel with the system. You can't change the importance
				// or other notification behaviors after this.
				NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	private static Class<?> mainClass;

	public static DeviceAndSystem getInstance(){
		if(instance==null){
			instance = new DeviceAndSystem();
		}
		return instance;
	}
	
	private void _log(String str) {
		if(mDebugMode) {
			Log.i(TAG, "DeviceAndroid: "+str);
		}
	}
	
	/**
	 * On API 31+ FLAG_IMMUTABLE is ORed in, so FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
	 * FLAG_IMMUTABLE; older versions get the flags unchanged.
	 */
	private int modifyPendingIntentFlag(int flags) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
		    return flags | PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}
	
	/**
	 * Returns true whenever a connection exists, even if startActivity throws, because that
	 * exception is swallowed. When offline, it shows a toast on the UI thread and returns false.
	 */
	public boolean OpenURL(final String url) {		
		if(isActiveNetworkConnection()) {
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);		
			}catch(Exception ex){}		
			return true;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, "Unfortunately, the requested url is not available. Please, check your internet connection!", Toast.LENGTH_LONG).show();
			}
		});
		
		return false;
	}

	public boolean isActiveNetworkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Vibrates for a fixed 250 ms.
	 */
	public void Vibrate() {
		((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
	}
	
	// @return IP Address
	public String getLocalIpAddress(boolean checkIfIsIpV4) {
        // Returns null with no activity. It returns "" when no address matches or the enumeration
        // throws.
        if (activity==null) return null;
        try{
            for(NetworkInterface ni:Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String sAddr = address.getHostAddress();
                        // Any address text containing ':' is treated as IPv6, anything else as
                        // IPv4.
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (checkIfIsIpV4){
                            // The first non-loopback IPv4 address is returned, in the order the
                            // interfaces and their addresses are enumerated.
                            if (isIPv4) return sAddr;
                        }else{
                            // Only global IPv6 addresses qualify. The zone suffix after '%' is cut
                            // and the result is uppercased, so "2001:db8::1%wlan0" becomes
                            // "2001:DB8::1".
                            if(!isIPv4 && !address.isLinkLocalAddress() && !address.isSiteLocalAddress() && !address.isMulticastAddress()){
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                if(delim<0) return sAddr.toUpperCase();
                                else return sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
		}
		catch (Exception ex) {}
        return "";
    }

	public String getLocalIp4Address() {
		return getLocalIpAddress(true);
	}

	public String getLocalIp6Address() {
		return getLocalIpAddress(false);
	}
	
	public String GetDeviceType(){
		return Build.DEVICE + " " +Build.MODEL;
	}
	
	/**
	 * Prefers the telephony ID with an "IMEI" prefix and falls back to the hardware serial with
	 * "SER". If neither works it uses "invalid id", and whatever it picks is lowercased. A
	 * telephony exception is logged and treated like a missing ID.
	 */
	public String GetDeviceID() {
		TelephonyManager telephonyManager;
		String phoneID = null;

		try{
			telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null) {
				phoneID = telephonyManager.getDeviceId();

				// Empty values, "0" and fifteen zeros are rejected, so the serial fallback is
				// tried.
				if((phoneID == null) || (phoneID.length() == 0) || phoneID.equals("000000000000000") || phoneID.equals("0")){
					phoneID = null;
				} else {
					phoneID= "IMEI" + phoneID;
				}
			}
		}
		catch (Exception ex) {
			Log.i(TAG, "TelephonyManager error ex: " + ex);
		}

		if(phoneID == null){
			// no telephony id, fall back to the hardware serial
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				phoneID = Build.SERIAL;

				// The serial also rejects "unknown" on top of the same placeholder values.
				if((phoneID == null) || (phoneID.length() == 0) || phoneID.equals("000000000000000") || phoneID.equals("0") || phoneID.equals ("unknown")){
					phoneID = null;
				} else {
					phoneID = "SER" + phoneID;
				}
			}
		}

		if(phoneID == null){
			phoneID = "invalid id";
		}

		// Lowercasing affects the prefixes too, so an IMEI result starts with "imei" and a serial
		// result with "ser".
		return phoneID.toLowerCase();
	}

	public String getOS() {
		return "android "+Build.VERSION.SDK_INT;
	}

	public boolean HasVibrator(){
		// Below Honeycomb, the device is assumed to have a vibrator without asking.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {		
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			return vibrator.hasVibrator();
		}else return true;
	}
	
	/**
	 * Matches onStart: the lock is let go only while auto power save is off and a lock has been
	 * created.
	 */
	public void onStop(){
		if(mWakeLock!=null && !mAutoPowerSave) {
			mWakeLock.release();
		}
	}
	
	/**
	 * Re-takes the wake lock dropped in onStop under the same conditions.
	 */
	public void onStart(){
		if(mWakeLock!=null && !mAutoPowerSave) {
			mWakeLock.acquire();
		}
	}

	/**
	 * One slot only: a later request made without permission overwrites an earlier one, and a null
	 * identifier means nothing is pending.
	 */
	private String mPendingNotificationIdentifier;
	private String mPendingNotificationTitle;
	private String mPendingNotificationMessage;
	private int    mPendingNotificationTime;

	/**
	 * Returns true when the permission is granted. Otherwise it fires the one-time request, if
	 * Init registered a launcher, and returns false; the result arrives later in the callback set
	 * up in Init.
	 */
	public boolean hasNotificationPermission() {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		if (mAskNotificationPermission && mRequestPermissionLauncher != null) {
			mAskNotificationPermission = false;
			mRequestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		}

		return false;
	}

	public void cancelLocalNotifications(String id) {
		_log("cancelLocalNotifications id=" + id);
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		// Rebuilds the same broadcast intent and request code used when scheduling, without
		// extras, so the PendingIntent matches and the alarm for that identifier is cancelled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id.hashCode(), notificationIntent, modifyPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public void addLocalNotification(String identifier, int seconds, String title, String message) {
		// The permission check runs only on API 33+; older versions schedule straight away.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
				!hasNotificationPermission() ) {
			_log("addLocalNotification: don't have notification permission. stored as pending");
			mPendingNotificationIdentifier = identifier;
			mPendingNotificationTime       = seconds;
			mPendingNotificationTitle      = title;
			mPendingNotificationMessage    = message;
			return;
		}

		_log("addLocalNotification id=" + identifier + "  time = " + seconds + " title = " + title + " message = " + message);
		createNotificationChannel();

		// Tapping opens mainClass. Request code 0 is shared by every notification, so
		// FLAG_UPDATE_CURRENT makes them all use one content PendingIntent.
		Intent intentNotification = new Intent(activity, mainClass);
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intentNotification, modifyPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

		Notification notification = new NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentIntent(contentIntent)
				.setContentText(message)
				.build();
		// Adds the default sound to whatever defaults the builder set.
		notification.defaults |= Notification.DEFAULT_SOUND;

		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, identifier);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		_log("addLocalNotification intent=" + notificationIntent.toUri(0));

		// With FLAG_UPDATE_CURRENT and the identifier's hashCode as request code, scheduling the
		// same identifier again updates the extras and replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, identifier.hashCode(), notificationIntent, modifyPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

		Calendar calendar = Calendar.getInstance();
		// The trigger time is seconds from now on the wall clock; for example, 3600 fires one hour
		// later and wakes the device.
		calendar.add(Calendar.SECOND, seconds);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

    public String getCountryCode() { return Locale.getDefault().getCountry(); }

    /**
     * Must run before any method that uses activity. registerForActivityResult is valid only
     * before the activity reaches STARTED, and a failure here is only logged, leaving the launcher
     * null.
     */
    public void Init(ComponentActivity activity, Class<?> mainClass, int iconId) {
    	this.activity = activity;
    	this.icon = iconId;
    	this.mainClass = mainClass;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			_log("notification: registerForActivityResult");

			try {
				mRequestPermissionLauncher =
						this.activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
							if (isGranted) {
								_log("notification permission granted");

								// post the notification that was waiting for the permission
								if (mPendingNotificationIdentifier != null) {
									addLocalNotification(mPendingNotificationIdentifier, mPendingNotificationTime, mPendingNotificationTitle, mPendingNotificationMessage);
									mPendingNotificationIdentifier = null;
								}
							} else {
								_log("notification permission not granted");
							}
						});
			}
			catch (Exception ex) {
				_log("registerForActivityResult e:"+ex);
			}
		}

    	Log.i(TAG, "DeviceAndSystem - Init/icon: "+this.icon);
	}
	
    public void SetAutoPowerSave(boolean autoPowerSave) {
        _log("SetAutoPowerSave " + autoPowerSave);
		// Acts only when the value changes, so repeated calls with the same value do nothing.
		if(mAutoPowerSave != autoPowerSave) {
        	mAutoPowerSave = autoPowerSave;
	        
        	try {
        		// The wake lock is created once and reused across later toggles.
        		if(mWakeLock==null) mWakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
	   	        		"My WakeLock");
	        	_log("SetAutoPowerSave " + mWakeLock);

	        	if(!mAutoPowerSave){ 
	        		mWakeLock.acquire();
                	_log("SetAutoPowerSave wakeLockIsHeld" + mWakeLock.isHeld());
	        	}
	        	else {
	        		// release the wake lock after a short delay
	        		activity.runOnUiThread(new Runnable() {
        				public void run() {
        					try {
        						new Handler().postDelayed(new Runnable() {
        							public void run() {
        								try {
        									mWakeLock.release();
        								}catch(Exception ex){
        									Log.i(TAG,"SetAutoPowerSave - excep - "+ex.toString());
		                    			}
		                        	}
		                        }, 15000);
		                    }catch(Exception ex){
		                    	Log.i(TAG,"SetAutoPowerSave - excep - "+ex.toString());
		                    }
        				}
        			});
	        	}
        	}catch(Exception ex){
        		Log.i(TAG,"SetAutoPowerSave - excep - "+ex.toString());
        	}
        }
    }

	public void SetHighPerformanceWifiMode(boolean enable) {
		// Acts only when the request differs from whether a lock exists. Enabling creates and
		// acquires a new lock, disabling releases it and drops the reference, so the next enable
		// builds a fresh one.
		if(enable != (mWifiLock != null)) {
			try {
				if(mWifiLock==null) {
					mWifiLock = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
							WifiManager.WIFI_MODE_FULL_LOW_LATENCY :
							WifiManager.WIFI_MODE_FULL_HIGH_PERF,
							"My WifiLock");
					mWifiLock.acquire();
					_log("wifilock acquired. isHeld()" + mWifiLock.isHeld());
				}
				else {
					mWifiLock.release();
					_log("wifilock released. isHeld()" + mWifiLock.isHeld());
					mWifiLock = null;
				}
			}
			catch(Exception ex) {
				Log.i(TAG,"SetHighPerformanceWifiMode - excep - " + ex.toString());
			}
		}
	}

	/**
	 * Returns the text of the first clip item, or null when the clipboard is empty or that item
	 * has no text.
	 */
	public String getClipBoardText() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return null;
		CharSequence text = clip.getItemAt(0).getText();
		return text == null ? null : text.toString();
	}

	/**
	 * On API 33+ this fires the one-time permission request and ignores the returned status.
	 */
	public void askPermissionForNotifications() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		hasNotificationPermission();
		}
	}
 }
