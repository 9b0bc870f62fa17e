/*
 * Counts app launches or events in a private "apprater" preferences file and, once both thresholds
 * are met, shows a three-button rating dialog on the UI thread. init must run first to set the
 * activity and title, and appLaunched stores the link that both the rate button and rateNow open.
 * The dialog's buttons write back through the editor they are given. Rating or "Remind me later"
 * restarts the day count, and "No, thanks" sets a flag that makes both counting methods return at
 * once from then on. isOpened keeps a second dialog from being built while one is pending.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	/**
	 * Set when a dialog is requested and cleared only inside the three button handlers, so while
	 * it stays true, showRateDialog returns without doing anything.
	 */
	private boolean            				isOpened = false;
    private final static String            TAG = "xgame";
	/**
	 * The wait works out to 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int
	 * before it is added to the long timestamp.
	 */
	private static final int 				DAYS_UNTIL_PROMPT = 3;//Min number of days
	private static final int 				LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
	private static boolean 					mDebug = false;
	public Activity 						mActivity = null;

	private static void _log(String message) {
    	if(mDebug){
			Log.i(TAG,"Apprater Java - "+message);
    	}
	}	
	
	private String APP_TITLE = "";
	private String APP_LINK = "";

	private static AppRater _instance;
    
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AppRater getInstance(){
        if (_instance == null) {
            _instance = new AppRater();
        }
        return _instance;
    }


    //////////////////////////////////////////////////////////////////
    private void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
    	_log("showRateDialog");
		if(!isOpened)
		{
			isOpened = true;
			try {
				// The Dialog and its views are built inside the posted Runnable, so this method
				// returns before the dialog exists.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							final Dialog dialog = new Dialog(mContext);
							dialog.setTitle("Rate " + APP_TITLE);

							
							LinearLayout ll = new LinearLayout(mContext);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll.setGravity(Gravity.CENTER);

							TextView tv = new TextView(mContext);
							tv.setText("If you enjoy playing " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
							tv.setPadding(10, 10, 10, 10);
							// The text and all three buttons use a fixed width of 450 pixels.
							tv.setLayoutParams(new LayoutParams(450, LayoutParams.WRAP_CONTENT));
							ll.addView(tv);

							Button b1 = new Button(mContext);
							b1.setText("Rate " + APP_TITLE);
							b1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK)));
										dialog.dismiss();
										isOpened = false;
										// Rating stores the current time as the first-launch time,
										// so the 3-day wait starts again, but launch_count keeps
										// its value.
										if (editor != null) {
											editor.putLong("date_firstlaunch", System.currentTimeMillis());
											editor.commit();
										}
									} catch (Exception ex) {
									}
								}
							});
							b1.setLayoutParams(new LayoutParams(450, LayoutParams.WRAP_CONTENT));
							ll.addView(b1);

							Button b2 = new Button(mContext);
							b2.setText("No, thanks");
							b2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										if (editor != null) {
											// This flag is the first thing appLaunched and
											// eventRaise check, so the prompt never returns once
											// it is committed.
											editor.putBoolean("dontshowagain", true);
											editor.commit();
										}
										isOpened = false;
										dialog.dismiss();
									} catch (Exception ex) {
									}
								}
							});
							b2.setLayoutParams(new LayoutParams(450, LayoutParams.WRAP_CONTENT));
							ll.addView(b2);

							Button b3 = new Button(mContext);
							b3.setText("Remind me later");
							b3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Zeroing the count and resetting the date means at least
										// 3 more counts and 3 more days must pass before the next
										// prompt.
										editor.putLong("date_firstlaunch", System.currentTimeMillis());
										editor.putLong("launch_count", 0);
										editor.commit();
										isOpened = false;
										dialog.dismiss();
									} catch (Exception ex) {
									}
								}
							});
							b3.setLayoutParams(new LayoutParams(450, LayoutParams.WRAP_CONTENT));
							ll.addView(b3);

							dialog.setContentView(ll);
							dialog.show();
						}
						catch (Exception e) {_log("showRateDialog1 - exception: " + e.toString());}
					}
				});
			}
			catch (Exception e) {_log("showRateDialog2 - exception: " + e.toString());}
		}
    }

    /**
     * Does nothing until init has set mActivity. For example, on the third launch with a first
     * launch stored 4 days ago, the count reaches 3, the 3-day window has passed, and the dialog
     * is shown.
     */
    public void appLaunched(String sAppLink) {
		if(mActivity != null) {
			APP_LINK = sAppLink;
			final SharedPreferences prefs = mActivity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			if (prefs.getBoolean("dontshowagain", false)) {
				return;
			}

			final SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			long launchCount = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launchCount);

			// Get date of first launch
			long dateOfFirstLaunch = prefs.getLong("date_firstlaunch", 0);
			// A stored 0 means no first-launch time was recorded yet, so the current time is
			// saved. On that same call the 3-day check cannot pass.
			if (dateOfFirstLaunch == 0) {
				dateOfFirstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", dateOfFirstLaunch);
			}

			// Wait for minimum launch and days until prompt
			if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
				if (System.currentTimeMillis() >= dateOfFirstLaunch +
						(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					// showRateDialog only posts work to the UI thread, so the commit below runs
					// before any button handler writes through the same editor.
					showRateDialog(mActivity, editor);
				}
			}

			// The incremented count and any new first-launch time are committed whether or not a
			// dialog was requested.
			editor.commit();
		}
    }

	/**
	 * Counts an event the same way appLaunched counts a launch, but commits the new count right
	 * away and does not change APP_LINK.
	 */
	public void eventRaise() {
		{
			_log("eventRaise - 1");
			final SharedPreferences prefs = mActivity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			if (prefs.getBoolean("dontshowagain", false)) { return ; }

			final SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			long launchCount = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launchCount);
			editor.commit();

			// Get date of first launch
			long dateOfFirstLaunch = prefs.getLong("date_firstlaunch", 0);
			// When no first-launch time is stored, the current time is used only for this check
			// and is never saved. The day condition therefore fails until appLaunched has stored a
			// time.
			if (dateOfFirstLaunch == 0) {
				dateOfFirstLaunch = System.currentTimeMillis();
			}

			// Wait for minimum launch and days until prompt
			if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
				if (System.currentTimeMillis() >= dateOfFirstLaunch +
						(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					showRateDialog(mActivity, editor);
				}
			}
		}
    }
    
    /**
     * Must be called before the other methods, since they read mActivity, and APP_TITLE fills the
     * dialog texts.
     */
    public void init(Activity activity, String title){
        _log("AppRater.java inited");
    	mActivity = activity;
        APP_TITLE = title;
    }
    public boolean isActiveNetworkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return networkInfo != null && networkInfo.isConnected();
	}


    /**
     * Returns false when offline. Otherwise it returns true as soon as the open request is posted,
     * even if starting the activity then fails inside the Runnable.
     */
    public boolean rateNow() {
        if(!isActiveNetworkConnection()){
            return false;
        }

        try{            
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK)));
                    }catch(Exception ex){}
                }

            });
            return true;    
        }catch(Exception ex){}        
        return false;
    }
}
