/*
 * Robolectric tests of AppRater's rating prompt. They drive it by launching ExampleHostActivity
 * and by raising events, and they read and rewind the counters directly in the apprater
 * SharedPreferences file. Each test moves date_firstlaunch back to simulate days passing, then
 * checks which button resets, keeps or stops the count.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The host counts a launch on each start, as the game does. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * One day in milliseconds, used to age the stored first-launch time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences prefs;

    @Before
    public void reset() throws Exception {
        NativeSide.reset();
        // This is the same preferences file AppRater writes, so the test can read launch_count and
        // move date_firstlaunch back.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    private ExampleHostActivity launch() {
        return Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    private Button button(String text) {
        // Walks from the latest dialog's content view to its first child layout and scans that
        // layout's direct children for a Button with exactly this text; a missing button fails the
        // test.
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) buttons.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void theDialogComesAfterThreeLaunchesAndThreeDays() {
        launch();
        launch();
        launch();
        assertNull("three launches on the first day", ShadowDialog.getLatestDialog());

        // Moving the first launch back three days and one second puts it past the waiting period,
        // so the fourth launch shows the dialog.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY - 1000).commit();
        ExampleHostActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        button("Rate Example").performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExampleHostActivity.APP_LINK, store.getDataString());
        assertFalse(dialog.isShowing());
        // Rating resets the first-launch time to now but leaves launch_count at the four launches
        // made.
        assertTrue(System.currentTimeMillis() - prefs.getLong("date_firstlaunch", 0) < DAY);
        assertEquals(4, prefs.getLong("launch_count", 0));
    }

    @Test
    public void remindLaterRestartsTheCountAndNoThanksStopsIt() {
        // A launch count of 2 plus this launch gives 3, and four days have passed, so the dialog
        // appears at once.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).putLong("launch_count", 2).commit();
        launch();
        button("Remind me later").performClick();
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertTrue(System.currentTimeMillis() - prefs.getLong("date_firstlaunch", 0) < DAY);

        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        launch();
        // After the reset the count is 1. Each eventRaise is expected to add one, and the second
        // brings the count to 3 and reopens the dialog.
        AppRater.getInstance().eventRaise();
        AppRater.getInstance().eventRaise();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        button("No, thanks").performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // After No, thanks, neither this launch nor the event adds to the count, which stays at 3.
        launch();
        AppRater.getInstance().eventRaise();
        assertEquals(3, prefs.getLong("launch_count", 0));
    }

    @Test
    public void rateNowOpensTheStoreOnlyWithANetwork() {
        ExampleHostActivity activity = launch();
        assertTrue(AppRater.getInstance().rateNow());
        assertEquals(ExampleHostActivity.APP_LINK, shadowOf(activity).getNextStartedActivity().getDataString());

        // With no active network, rateNow returns false and starts nothing.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(AppRater.getInstance().rateNow());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
