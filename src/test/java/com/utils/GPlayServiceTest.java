/*
 * Robolectric tests of GPlayService as the native side uses it, with the player, scores, friends,
 * achievements and snapshots set up through LocalGamesService. A test usually starts
 * ExampleHostActivity, waits for onSignedInCallback after setNativeInit, calls a GPlayService
 * method, idles the main looper and reads the answer NativeSide recorded. As rows() checks it, the
 * error code is the next-to-last argument and the result array the last. Screens the service opens
 * are checked by action and request code, and their results are fed back through the activity.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.LocalGamesService;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The host's native side uses Play Games through GPlayService and the local games service. */
@RunWith(RobolectricTestRunner.class)
public class GPlayServiceTest {
    /**
     * One day in milliseconds, used to date scores in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private ActivityController<ExampleHostActivity> host;
    private ExampleHostActivity activity;
    private GPlayService games;

    @Before
    public void reset() throws Exception {
        NativeSide.reset();
        // Every test starts with the same local player, id me and name Me.
        LocalGamesService.setLocalPlayer("me", "Me");
    }

    private void start() {
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        activity = host.get();
        games = GPlayService.getInstance();
        idle();
    }

    /**
     * onSignedInCallback is expected only once setNativeInit has been called, so this helper calls
     * it and waits for that callback.
     */
    private void startSignedIn() throws Exception {
        start();
        games.setNativeInit();
        assertNotNull(NativeSide.await("onSignedInCallback"));
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The last answer of that name, once the main thread has run what was posted. */
    private static NativeSide.Call last(String name) {
        // If no answer of that name has arrived, the result is an index error rather than an
        // assertion failure.
        idle();
        List<NativeSide.Call> calls = NativeSide.calls(name);
        return calls.get(calls.size() - 1);
    }

    private static Object[] rows(String name, int errorCode) {
        // A wrong error code fails the test before the array is cast.
        NativeSide.Call call = last(name);
        assertEquals(errorCode, call.arg(call.args.length - 2));
        return (Object[]) call.arg(call.args.length - 1);
    }

    /**
     * Formats rows as rank:name=formatted score, separated by spaces, so a whole leaderboard fits
     * one assertion.
     */
    private static String ranks(Object[] rows) {
        StringBuilder s = new StringBuilder();
        for (Object o : rows) {
            GPLeaderboardEntry e = (GPLeaderboardEntry) o;
            s.append(e.mRank).append(':').append(e.mPlayerName).append('=').append(e.mFormattedScore).append(' ');
        }
        return s.toString().trim();
    }

    private ShadowActivity.IntentForResult started(String action, int requestCode) {
        // Takes the next activity started for a result, so each call uses up one started screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Plays the friends consent screen: grants access or not, and answers through the host. */
    private void consent(boolean granted) {
        LocalGamesService.grantFriendsAccess(granted);
        // The consent screen is started as an intent sender, and its request code is reused so the
        // host's onActivityResult recognises the answer.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Test
    public void signsInAtInitAndCallsBackAfterNativeInit() throws Exception {
        start();
        assertEquals("me", games.getLoggedInPlayerID());
        assertEquals("Me", games.getLoggedInPlayerName());
        // The pause shows that a sign-in completed at start does not call back on its own;
        // setNativeInit releases the callback.
        Thread.sleep(400);
        assertTrue(NativeSide.calls("onSignedInCallback").isEmpty());
        games.setNativeInit();
        assertNotNull(NativeSide.await("onSignedInCallback"));

        // Renaming the player and restarting the activity is expected to refresh the cached name.
        LocalGamesService.setLocalPlayer("me", "Renamed");
        host.pause().stop().restart();
        idle();
        assertEquals("Renamed", games.getLoggedInPlayerName());
    }

    @Test
    public void refusedSignInFailsLoadsAtOnceUntilThePlayerSignsIn() throws Exception {
        LocalGamesService.refuseSignIn(true);
        start();
        // With sign-in refused, the load is answered before any idle: failure, no data, error 0
        // and an empty device name.
        games.cloudLoadData("slot", 7);
        NativeSide.Call load = NativeSide.calls("onCloudDataLoadedCallback").get(0);
        assertEquals("onCloudDataLoadedCallback[7, false, null, 0, ]", load.toString());
        assertEquals("", games.getLoggedInPlayerID());

        LocalGamesService.refuseSignIn(false);
        // showSignIn tries sign-in again, and this time it succeeds.
        games.showSignIn();
        idle();
        assertEquals("me", games.getLoggedInPlayerID());
        games.setNativeInit();
        assertNotNull(NativeSide.await("onSignedInCallback"));
    }

    @Test
    public void savesThenLoadsByNameAndThroughThePicker() throws Exception {
        startSignedIn();
        byte[] save = {1, 2, 3};
        games.cloudSaveData("slot", "Level 3", 1, save);
        // The save is answered with its request id 1 and success.
        assertEquals("onCloudDataSavedCallback[1, true]", last("onCloudDataSavedCallback").toString());
        games.cloudLoadData("slot", 2);
        // A load by name returns the saved bytes, error 0 and Build.MODEL as the name of the
        // device that saved them.
        assertEquals("onCloudDataLoadedCallback[2, true, [1, 2, 3], 0, " + Build.MODEL + "]",
                last("onCloudDataLoadedCallback").toString());

        // An empty name opens the snapshot picker instead. Picking the first saved entry loads it
        // and answers under request id 3.
        games.cloudLoadData("", 3);
        idle();
        ShadowActivity.IntentForResult picker = started(SnapshotsClient.ACTION_SELECT_SNAPSHOT, 10004);
        ArrayList<SnapshotMetadata> saved = picker.intent.getParcelableArrayListExtra(SnapshotsClient.EXTRA_SNAPSHOTS);
        Intent picked = new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, saved.get(0));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        NativeSide.Call load = last("onCloudDataLoadedCallback");
        assertEquals(3, load.arg(0));
        assertArrayEquals(save, (byte[]) load.arg(2));
    }

    @Test
    public void aConflictIsRetriedWithAutomaticResolution() throws Exception {
        startSignedIn();
        games.cloudSaveData("slot", "", 1, new byte[] {9});
        idle();
        // Once the slot is marked conflicted, the load still succeeds with the saved byte, and the
        // expected answer carries a non-zero code in the error position.
        LocalGamesService.markConflicted("slot");
        games.cloudLoadData("slot", 2);
        assertEquals("onCloudDataLoadedCallback[2, true, [9], 790300, " + Build.MODEL + "]",
                last("onCloudDataLoadedCallback").toString());
    }

    @Test
    public void anOpenThatFailsIsAnsweredOnce() throws Exception {
        startSignedIn();
        // Opening the slot directly and never closing it keeps the slot busy, so the service's own
        // opens fail.
        PlayGames.getSnapshotsClient(activity).open("slot", true, 3); // still open elsewhere
        games.cloudLoadData("slot", 2);
        games.cloudSaveData("slot", "", 3, new byte[] {9});
        idle();
        // Each failed open is answered exactly once: the load with error 1013 and no data, the
        // save with false.
        assertEquals("[onCloudDataLoadedCallback[2, false, null, 1013, ]]", NativeSide.calls("onCloudDataLoadedCallback").toString());
        assertEquals("[onCloudDataSavedCallback[3, false]]", NativeSide.calls("onCloudDataSavedCallback").toString());
    }

    @Test
    public void ranksBestScoresAddsThePlayerAndLoadsMoreThan25() throws Exception {
        startSignedIn();
        long now = System.currentTimeMillis();
        // Seventy players score 100 to 7000, so P70 leads and P1 is last.
        for (int i = 1; i <= 70; i++) LocalGamesService.submitScore(new Player("p" + i, "P" + i, null), "board", i * 100, now);
        // Two rows are asked for with flag 2; the player has no score yet, so only the top two
        // come back.
        games.getLeaderboardScores("board", 2, 2);
        assertEquals("1:P70=7000 2:P69=6900", ranks(rows("onGetLeaderboardScoresFinished", 0)));
        // The lower second score does not replace 150.
        games.setHighScore("board", 150);
        games.setHighScore("board", 120);

        // Now that the player has a score, the same flag appends the player's own row at its rank,
        // 70, after the three rows asked for.
        games.getLeaderboardScores("board", 3, 2);
        assertEquals("1:P70=7000 2:P69=6900 3:P68=6800 70:Me=150", ranks(rows("onGetLeaderboardScoresFinished", 0)));

        // Flag 0 adds no player row, so the answer is 60 rows ending at rank 60.
        games.getLeaderboardScores("board", 60, 0);
        Object[] sixty = rows("onGetLeaderboardScoresFinished", 0);
        assertEquals(60, sixty.length);
        assertEquals(60, ((GPLeaderboardEntry) sixty[59]).mRank);

        // Asking for more rows than exist returns all 71; the player's 150 sits between P2's 200
        // and P1's 100.
        games.getLeaderboardScores("board", 100, 0);
        Object[] all = rows("onGetLeaderboardScoresFinished", 0);
        assertEquals(71, all.length);
        assertTrue(ranks(all).endsWith("69:P2=200 70:Me=150 71:P1=100"));

        games.showLeaderboards();
        idle();
        started(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, 10001);
    }

    @Test
    public void friendsScoresAfterConsentAndTimeSpans() throws Exception {
        Player friend = new Player("f", "Friend", null);
        LocalGamesService.addFriend(friend);
        long now = System.currentTimeMillis();
        LocalGamesService.submitScore(friend, "board", 500, now - 3 * DAY);
        LocalGamesService.submitScore(friend, "board", 50, now);
        LocalGamesService.submitScore(new Player("x", "Stranger", null), "board", 900, now);
        startSignedIn();
        games.setHighScore("board", 100);

        // Flag 1 alone, before friends access is granted, is expected to answer null with error
        // 2400.
        games.getLeaderboardScores("board", 10, 1);
        assertNull(rows("onGetLeaderboardScoresFinished", 2400));
        // Adding 16 starts the consent screen. Once consent is granted only the friend and the
        // player are ranked, the stranger's 900 is left out, and the friend shows the best score
        // of 500.
        games.getLeaderboardScores("board", 10, 1 | 16);
        idle();
        consent(true);
        assertEquals("1:Friend=500 2:Me=100", ranks(rows("onGetLeaderboardScoresFinished", 0)));

        // Flag 8 ranks everyone, the stranger included.
        games.getLeaderboardScores("board", 10, 8);
        assertEquals("1:Stranger=900 2:Friend=500 3:Me=100", ranks(rows("onGetLeaderboardScoresFinished", 0)));
        // Adding 4 to 1 keeps only recent scores: the friend's 500 from three days ago drops out,
        // and today's 50 ranks below the player's 100.
        games.getLeaderboardScores("board", 10, 1 | 4);
        assertEquals("1:Me=100 2:Friend=50", ranks(rows("onGetLeaderboardScoresFinished", 0)));
    }

    @Test
    public void achievementProgressAndScreen() throws Exception {
        LocalGamesService.defineAchievement("steps", 10);
        LocalGamesService.defineAchievement("badge", 0);
        LocalGamesService.defineAchievement("locked", 0);
        startSignedIn();
        // Progress keeps the higher count: 3 then 2 leaves 3 of 10 steps, reported as 0.3.
        games.setAchievementCounter("steps", 3);
        games.setAchievementCounter("steps", 2);
        // An unlocked achievement without steps reports 1.0 and a locked one 0.0; the list follows
        // definition order.
        games.unlockAchievement("badge");
        games.loadAchievementProgressList();
        StringBuilder progress = new StringBuilder();
        for (Object o : rows("onLoadAchievementProgressListFinished", 0)) {
            GPAchievementProgressEntry e = (GPAchievementProgressEntry) o;
            progress.append(e.mID).append('=').append(e.mProgress).append(' ');
        }
        assertEquals("steps=0.3 badge=1.0 locked=0.0", progress.toString().trim());

        games.showAchievements();
        idle();
        started(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, 10002);
    }

    @Test
    public void loadsAllPagesOfFriendsWithPhotosAfterConsent() throws Exception {
        // A 4×4 PNG is registered under the first friend's photo address, so the content resolver
        // can hand it back for decoding.
        Uri photo = Uri.parse("content://photos/f0");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // There are 201 friends and only the first has a photo; the answer is expected to hold
        // them all, in order.
        for (int i = 0; i < 201; i++) LocalGamesService.addFriend(new Player("f" + i, "F" + i, i == 0 ? photo : null));
        startSignedIn();

        games.loadFriends(false, true);
        idle();
        consent(true);
        Object[] friends = rows("onLoadFriendsFinished", 0);
        assertEquals(201, friends.length);
        assertEquals("f200", ((GPPlayerEntry) friends[200]).mPlayerID);
        // Only the friend with a photo is checked for a loaded bitmap.
        assertTrue(((GPPlayerEntry) friends[0]).mBitmapLoaded);
        assertNotNull(((GPPlayerEntry) friends[0]).mBitmap);
    }

    @Test
    public void noFriendsAnswersEmptyAndRefusedConsentGives2042() throws Exception {
        startSignedIn();
        games.loadFriends(false, true);
        idle();
        // Refusing consent answers null with error 2042.
        consent(false);
        assertNull(rows("onLoadFriendsFinished", 2042));

        // With access already granted no consent screen is needed, and having no friends gives an
        // empty array, not null.
        LocalGamesService.grantFriendsAccess(true);
        games.loadFriends(false, true);
        assertEquals(0, rows("onLoadFriendsFinished", 0).length);
    }

    @Test
    public void playerSearchOpensTheChosenPlayersProfile() throws Exception {
        // The player search screen is exercised with this package manager feature reported as
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        startSignedIn();
        games.showFriendRequestUI("");
        idle();
        ShadowActivity.IntentForResult search = started(PlayersClient.ACTION_PLAYER_SEARCH, 10008);
        ArrayList<Player> found = new ArrayList<>();
        found.add(new Player("p7", "P7", null));
        // The search comes back as a parcelable list of players under player_search_results, and
        // the first player's id opens the profile comparison screen.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("player_search_results", found));
        idle();
        assertEquals("p7", started(PlayersClient.ACTION_COMPARE_PROFILE, 10007).intent.getStringExtra(PlayersClient.EXTRA_PLAYER_ID));
    }

    @Test
    public void showMainOpensThePlayersPage() throws Exception {
        startSignedIn();
        games.showMain();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The expected page address ends with the player's name, Me.
        assertEquals("https://my.play/Me", page.getDataString());
    }
}
