/*
 * Bridges the game's native layer to Play Games services for sign-in, achievements, leaderboards,
 * friends and saved-game snapshots. A single instance from getInstance holds the activity, the
 * crash handler, the sign-in state and the cached player name and id. init starts an
 * authentication check that leads either to onSignInSucceeded, which fetches the player and then
 * marks the state Succeeded, or to signIn. Public requests act only once the state is Succeeded;
 * cloudLoadData and loadFriends queue themselves in mRunWhenSigninFinished while sign-in is
 * unsettled, and the queue runs when sign-in ends either way. Load, save and score results go back
 * through the static native methods with integer codes where 0 means success, and screens launched
 * for a result come back only if the host activity forwards onActivityResult here.
 */
package com.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient.LeaderboardScores;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.CrashHandlerInterface;

public class GPlayService {
    /**
     * Request codes for the screens started for a result, matched again in onActivityResult; all
     * lie between START_OF_CODES and END_OF_CODES (10001 to 10001 + 8 = 10009), the range a host
     * can test to route results to this class.
     */
    private static final int ACHIEVEMENTS_UI_CODE = 10002;
    private static final int SHOW_PLAYER_PROFILE_CODE = 10007;
    private static final int SHOW_PLAYER_SEARCH_CODE = 10008;
    private static final int LEADERBOARD_UI_CODE = 10001;
    private static final int SAVED_GAMES_UI_CODE = 10004;
    private static final int SETTINGS_UI_CODE = 10003;
	/**
	 * Preferences key set to 1 whenever a friends consent screen returns, whatever the user chose;
	 * while it reads 0, a consent screen may be shown without a force flag.
	 */
	private static final String SOCIAL_GAMING_ASKED_FRIEND_LIST_CONSENT = "SocialGaming_askedFriendListConsent";
    private static final int SHOW_SHARING_FRIENDS_CONSENT_CODE 				= 10005;
    private static final int SHOW_SHARING_FRIENDS_CONSENT_WITH_PHOTOS_CODE 	= 10006;
    private static final int SHOW_LEADERBOARD_FRIENDS_CONSENT_CODE 			= 10009;
    public static final int START_OF_CODES = 10001;
    public static final int END_OF_CODES = START_OF_CODES + 8;

	/**
	 * A compile-time false, so _log writes nothing; only _crashLog and _crashRecordException reach
	 * the crash handler.
	 */
	protected final static boolean mDebugLog = false;

	/**
	 * Created lazily by getInstance; _crashLog and _crashRecordException check it for null instead
	 * of creating it.
	 */
	private static GPlayService _instance = null;

	public Activity mActivity = null;
	protected CrashHandlerInterface mCrashHandler = null;
	
	/**
	 * Set once by setNativeInit and read from the polling thread started in onSignInSucceeded and
	 * from task callbacks, hence volatile.
	 */
	private static volatile boolean sNativeInitialized = false;

    /**
     * isSignedIn accepts only Succeeded, while signIn refuses to start again while the state is
     * InProgress or Succeeded.
     */
    private SigninState mSigninState = SigninState.Unknown;
    /**
     * Holds calls that arrived before sign-in settled; callSigninFinishedCallbacks drains it after
     * both success and failure, so each queued call runs once and checks the state again.
     */
    private Vector<Runnable> mRunWhenSigninFinished = new Vector<Runnable>();
	private String mPlayerName = "";
	private String mPlayerID = "";
    
	/**
	 * The id given to cloudLoadData when the saved-games picker was opened; onActivityResult
	 * reuses it to load the snapshot the user picked.
	 */
	public int mLastSavedGamesUILoadID = 0;
	
	/**
	 * Reported as the error code by cloudLoadData when sign-in has failed.
	 */
	private int mSigninErrorCode = 0;

	/**
	 * Bits of the inFlags argument of getLeaderboardScores; they combine, e.g. 3 = friends only
	 * plus the local player, and Flag_LastWeek takes precedence over Flag_LastDay when both are
	 * set.
	 */
	private final int Flag_FriendsOnly = 1;
	private final int Flag_AddLocalPlayer = 2;
	private final int Flag_LastDay = 4;
	private final int Flag_LastWeek = 8;
	private final int Flag_AskFriendAccess = 16;
	private final int Flag_AskFriendAccessForce = 32;
	
	/**
	 * Codes sent to onGetLeaderboardScoresFinished when the player is not signed in or friends
	 * list access is refused; the leaderboard chain also reports small numeric codes for its own
	 * stages.
	 */
	private final int GET_LEADERBOARD_SCORES_ERROR_NOT_LOGGED_IN = 2300;
	private final int GET_SG_LEADERBOARD_SCORES_ERROR_NO_FRIEND_ACCESS = 2400;

	/**
	 * Arguments of the latest getLeaderboardScores call, kept so onActivityResult can repeat the
	 * request after the leaderboard friends consent screen.
	 */
	private int lastGetLeaderboardScores_count = 0;
	private int lastGetLeaderboardScores_flags = 0;
	private String lastGetLeaderboardScores_leaderboardId;

	protected enum SigninState {
        Unknown,
        InProgress,
        Failed,
        Succeeded
    }

	/**
	 * Writes only when mDebugLog is set, and reaches the handler through getInstance rather than
	 * checking _instance as the two helpers below do.
	 */
	private static void _log(String inText) {
		if (mDebugLog) {
			CrashHandlerInterface theCrashHandler = GPlayService.getInstance().mCrashHandler;
			if (theCrashHandler != null) {
				theCrashHandler.crashLog(inText);
			}
		}
	}
	/**
	 * Writes whenever a crash handler has been given to init, regardless of mDebugLog.
	 */
	private static void _crashLog(String inText) {
		if (_instance != null) {
			CrashHandlerInterface theCrashHandler = _instance.mCrashHandler;
			if (theCrashHandler != null) {
				theCrashHandler.crashLog(inText);
			}
		}
	}
	private static void _crashRecordException(Throwable e) {
		if (_instance != null) {
			CrashHandlerInterface theCrashHandler = _instance.mCrashHandler;
			if (theCrashHandler != null) {
				theCrashHandler.crashRecordException(e);
			}
		}
	}

	/**
	 * Copies and clears the queue before running it, so a callback that queues new work adds to
	 * the fresh list instead of changing the one being iterated.
	 */
	private void callSigninFinishedCallbacks() {
		Vector<Runnable> theCallbacks = (Vector<Runnable>) mRunWhenSigninFinished.clone();
		mRunWhenSigninFinished.clear();
		for (int i = 0; i < theCallbacks.size(); ++i) {
			Runnable theCallback = theCallbacks.get(i);
			theCallback.run();
		}
	}
	/**
	 * Makes sure the local player appears in the result. If the list already holds the player's
	 * id, it is reported unchanged. Otherwise the player's own score is loaded and appended, if
	 * there is one. Every caller passes a non-null vector. Error codes 11, 12 and 13 mark the stage that failed.
	 */
	private void continueWithLeaderboardCurrentPlayerScore(final String inLeaderboardId, final int inTimeSpan, final int inCollection, final Vector<GPLeaderboardEntry> inOutTopScores) {
		try {
			if(inOutTopScores != null) {
				// getLoggedInPlayerID returns an empty string when not signed in, so no row can
				// match and the own-score request follows.
				String playerId = this.getLoggedInPlayerID();
				for (GPLeaderboardEntry theEntry : inOutTopScores) {
					if(theEntry.mPlayerID.equals(playerId)) {
						GPlayService._log("continueWithLeaderboardCurrentPlayerScore: found current player in list.");
						GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 0, inOutTopScores.toArray());
						return;
					}
				}
			}
			GPlayService._log("continueWithLeaderboardCurrentPlayerScore: calling loadPlayerCenteredScores");
			PlayGames.getLeaderboardsClient(this.mActivity)
			.loadCurrentPlayerLeaderboardScore(inLeaderboardId, inTimeSpan, inCollection)
			.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
				@Override
				public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
					try {
						GPlayService._log("continueWithLeaderboardCurrentPlayerScore success:" + task.isSuccessful());
						if (task.isSuccessful()) {
							LeaderboardScore score = task.getResult().get();
							// A player with no score on this board has no row to add.
							if(score == null) {
								GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 0, inOutTopScores.toArray());
								return;
							}

							GPLeaderboardEntry theEntry = parseScore(score);
							
							GPlayService.this._log(theEntry);
							
							// A rank of 0 or below is treated as unknown; the fallback then
							// borrows the rank of the nearest entry around the player.
							if(theEntry.mRank > 0) {
								inOutTopScores.add(theEntry);
								GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 0, inOutTopScores.toArray());
							}
							else {
								GPlayService._log("continueWithLeaderboardCurrentPlayerScore:  continueWithLeaderboardCurrentPlayerScoreFallback");
								GPlayService.this.continueWithLeaderboardCurrentPlayerScoreFallback(inLeaderboardId, inTimeSpan, inCollection, inOutTopScores, theEntry);
							}
						}
						else {
							GPlayService._log("continueWithLeaderboardCurrentPlayerScore exc:" + task.getException());
							// Code 11 here is a failed request; 12 is an exception while handling
							// the result and 13 an exception while starting the request.
							GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 11, null);
						}
					} catch (Exception e) {
						GPlayService._crashRecordException(e);
						GPlayService._log("loadCurrentPlayerLeaderboardScore - excp: " + e.toString());
						GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 12, null);
					}
				}
			});
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("getLeaderboardScores - excp: " + e.toString());
			GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 13, null);
		}
	}
	/**
	 * Loads up to 25 scores centred on the player and copies one rank onto inPlayerEntry: the
	 * player's own row if present, otherwise the row whose raw score is closest. Example: player
	 * score 500, rows 520 at rank 7 and 490 at rank 8; |490 - 500| = 10 beats |520 - 500| = 20, so
	 * inPlayerEntry gets rank 8 and is appended. Here 11 means an empty page, 12 a failed request
	 * and 13 an exception.
	 */
	private void continueWithLeaderboardCurrentPlayerScoreFallback(final String inLeaderboardId, final int inTimeSpan, final int inCollection, final Vector<GPLeaderboardEntry> inOutTopScores, final GPLeaderboardEntry inPlayerEntry) {
		try {
			GPlayService._log("continueWithLeaderboardCurrentPlayerScoreFallback: calling loadPlayerCenteredScores");
			PlayGames.getLeaderboardsClient(this.mActivity)
			.loadPlayerCenteredScores(
					inLeaderboardId,
					inTimeSpan,
					inCollection,
					25
					)
			.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScores>>() {
				@Override
				public void onComplete(Task<AnnotatedData<LeaderboardScores>> task) {
					try {
						GPlayService._log("continueWithLeaderboardCurrentPlayerScoreFallback success:" + task.isSuccessful());
						if (task.isSuccessful()) {
							LeaderboardScores scores = task.getResult().get();
							GPlayService._log("loadPlayerCenteredScores count:" + scores.getScores().getCount());

							String playerId = GPlayService.this.getLoggedInPlayerID();
							
							// the current player's entry, or else the one with the nearest score
							GPLeaderboardEntry playerScore = null;
							// Stops at the player's own row; until then it keeps the closest score
							// seen so far.
							for (LeaderboardScore score : scores.getScores()) {
								GPLeaderboardEntry theEntry = GPlayService.this.parseScore(score);
								if(theEntry.mPlayerID.equals(playerId)) {
									GPlayService._log("found score for current player");
									playerScore = theEntry;
									break;
								}
								// The strict comparison keeps the earlier row when two rows are
								// equally close.
								if(playerScore == null || Math.abs(theEntry.mScore - inPlayerEntry.mScore) < Math.abs(playerScore.mScore - inPlayerEntry.mScore)) {
									playerScore = theEntry;
								}
							}
							if(playerScore != null) {
								GPlayService._log("settings rank from nearest entry. rank:" + playerScore.mRank);
								// Only the rank is borrowed; the appended row keeps the player's
								// own id, name and score.
								inPlayerEntry.mRank = playerScore.mRank;
								inOutTopScores.add(inPlayerEntry);
								GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 0, inOutTopScores.toArray());
							}
							else {
								GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 11, null);
							}
						}
						else {
							GPlayService._log("continueWithLeaderboardCurrentPlayerScoreFallback exc:" + task.getException());
							GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 12, null);
						}
					} catch (Exception e) {
						GPlayService._crashRecordException(e);
						GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 13, null);
						GPlayService._log("loadPlayerCenteredScores - excp: " + e.toString());
					}
				}
			});
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("loadPlayerCenteredScores - excp: " + e.toString());
			GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 13, null);
		}
	}
	/**
	 * Requests further pages of up to min(25, countLeft) scores each. Each returned buffer holds the
	 * rows already loaded plus the new page. It recurses while countLeft stays positive and the new
	 * page holds exactly 25 scores. A shorter page is taken as the end of the board. Only the buffer
	 * from the last call is turned into the result list. Error codes are 21, 22 and 23.
	 */
	private void continueWithLeaderboardMoreScores(final String inLeaderboardId, final int inTimeSpan, final int inCollection, final LeaderboardScoreBuffer inTopScores, final int inCountLeft, final boolean inSquared) {
		try {
			// read now: the caller releases inTopScores before this page arrives
			final int loadedCount = inTopScores.getCount();
			GPlayService._log("continueWithLeaderboardMoreScores");
			PlayGames.getLeaderboardsClient(this.mActivity)
			.loadMoreScores(
					inTopScores,
					Math.min(25, inCountLeft),
					0
					)
			.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScores>>() {
				@Override
				public void onComplete(Task<AnnotatedData<LeaderboardScores>> task) {
					try {
						GPlayService._log("loadMoreScores success:" + task.isSuccessful());
						if (task.isSuccessful()) {
							LeaderboardScores scores = task.getResult().get();
							// The buffer returned by loadMoreScores holds all rows loaded so far,
							// so subtracting the earlier count gives the size of the new page: 25
							// loaded, now 50, gives 25.
							int count = scores.getScores().getCount() - loadedCount;
							GPlayService._log("loadMoreScores count:" + count);

							// Worked case, inCount 60: the top page gives 25 and leaves 35, this
							// call asks for min(25, 35) = 25 and leaves 10, the next asks for 10,
							// gets 10 and leaves 0, so the combined buffer of 60 rows is
							// converted.
							int countLeft = inCountLeft - count;
							if(countLeft > 0 && count == 25) {
								continueWithLeaderboardMoreScores(inLeaderboardId, inTimeSpan, inCollection, scores.getScores(), countLeft, inSquared);
							}
							else {
								Vector<GPLeaderboardEntry> theScoreList = new Vector<GPLeaderboardEntry>();
								for (LeaderboardScore score : scores.getScores()) {
									GPLeaderboardEntry theEntry = GPlayService.this.parseScore(score);
									theScoreList.add(theEntry);
								}
								if(inSquared) {
									// With Flag_AddLocalPlayer the finished list still passes
									// through the local-player step, which reports the result
									// itself.
									continueWithLeaderboardCurrentPlayerScore(inLeaderboardId, inTimeSpan, inCollection, theScoreList);
								}
								else {
									GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 0, theScoreList.toArray());
								}
							}
							// Released only after its rows have been copied into
							// GPLeaderboardEntry objects or handed to the next page request.
							scores.release();
						}
						else {
							GPlayService._log("continueWithLeaderboardMoreScores exc:" + task.getException());
							// Code 21 is a failed page request, 22 an exception while handling the
							// page, 23 an exception while starting it.
							GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 21, null);
						}
					} catch (Exception e) {
						GPlayService._crashRecordException(e);
						GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 22, null);
						GPlayService._log("loadMoreScores - excp: " + e.toString());
					}
				}
			});
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("loadMoreScores - excp: " + e.toString());
			GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 23, null);
		}
	}
	/**
	 * Opens the named snapshot, creating it if missing, reads all of its bytes and the device name
	 * from its metadata, then discards and closes it since nothing is written.
	 * inConflictResolutionPolicy -1 is the mode the catch block treats as manual, where a conflict
	 * throws; any failure in that mode retries once with policy 3, and success under policy 3 is
	 * reported with code 790300 instead of 0.
	 */
	private void _doCloudLoadData(String theName, int theId, final int inConflictResolutionPolicy) {
		SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mActivity);
		int successCode = 0;
		if(inConflictResolutionPolicy == 3) {
			successCode = 790300;
		}
		_log("opening Snapshot.");
		final int successErrorCode = successCode;
		// A one-element array gives the anonymous listeners a mutable flag they can share, since
		// captured locals must be effectively final.
		final boolean[] openFailed = {false};
		snapshotsClient.open(theName, true, inConflictResolutionPolicy)
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				GPlayService._log("Error while opening Snapshot." + exception);
				int sgErrorCode = -1;
				if (exception instanceof ApiException) {
					ApiException apiException = (ApiException) exception;
					sgErrorCode = apiException.getStatusCode();
				}
				// An ApiException is reported as its status code plus 1000 (status 4 gives 1004),
				// and any other exception as 101. An open failure also fails every later stage of
				// the chain, so onComplete below runs too and reaches its catch block, which then
				// reports nothing more.
				openFailed[0] = true;
				GPlayService.onCloudDataLoadedCallback(theId, false, null, sgErrorCode == -1 ? 101 : sgErrorCode + 1000, "");
			}
		})
		.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, CloudLoadDataAndDeviceName>() {
			@Override
			public CloudLoadDataAndDeviceName then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception
			{
		        // getResult throws if the open failed, which fails this continuation too; under
		        // policy -1 a conflict throws on purpose so the catch below retries with policy 3.
		        if(task.getResult().isConflict() && inConflictResolutionPolicy == -1)
		        {
		        	_log("snapshotsClient data is in conflict");
		        	throw new Exception();
		        }
				_log("reading Snapshot data");
		        Snapshot snapshot = task.getResult().getData();
		        CloudLoadDataAndDeviceName loadDataAndDeviceName = new CloudLoadDataAndDeviceName();
		        loadDataAndDeviceName.mData = snapshot.getSnapshotContents().readFully();
		        loadDataAndDeviceName.mDeviceName = "";
		        SnapshotMetadata metadata = snapshot.getMetadata();
		        if(metadata != null) {
		        	_log("reading Snapshot device name:" + metadata.getDeviceName());
		        	loadDataAndDeviceName.mDeviceName = metadata.getDeviceName();
		        }
		        // Only reading happened, so the snapshot is discarded rather than committed.
		        snapshotsClient.discardAndClose(snapshot);
				return loadDataAndDeviceName;
			}
		})
		.addOnCompleteListener(new OnCompleteListener<CloudLoadDataAndDeviceName>() {
			@Override
			public void onComplete(Task<CloudLoadDataAndDeviceName> task) {
				try {
					// getResult throws when the chain failed, which sends failures into the catch
					// block.
					CloudLoadDataAndDeviceName loadDataAndDeviceName = task.getResult();
					_log("CloudLoad onComplete:" + loadDataAndDeviceName.mDeviceName);
					if (task.isSuccessful()) {
						_log("snapshotsClient OnCompleteListener success:" + task.isSuccessful() + " size:" + task.getResult().mData.length);
						GPlayService.onCloudDataLoadedCallback(theId, task.isSuccessful(), loadDataAndDeviceName.mData, successErrorCode, loadDataAndDeviceName.mDeviceName);
					}
					else {
						_log("snapshotsClient OnCompleteListener failed");
						GPlayService.onCloudDataLoadedCallback(theId, false, null, 102, "");
					}
				} catch (Exception e) {
					if(openFailed[0]) return; // reported by onFailure above
					if(inConflictResolutionPolicy == -1) {
					
						// Maybe the data are in conflict. Considering that we got an exception here. 
						// retrying with auto merge.
						
						_log("cloud load data exception with manual mode. maybe conflict. re-trying with auto merge"+ e);
						// The retry uses policy 3, whose failures take the other branch and report
						// 103, so the recursion runs at most once.
						_doCloudLoadData(theName, theId, 3);
					}
					else {
						_log("Error while getting result:" + e);
						GPlayService.onCloudDataLoadedCallback(theId, false, null, 103, "");
				    }
				}
			}
		});
	}

	/**
	 * Stores the activity and crash handler, initializes the SDK and asks whether the player is
	 * already authenticated; other methods use mActivity, so this has to run first. Authenticated
	 * leads to onSignInSucceeded; otherwise the state becomes Failed and signIn is called, its
	 * boolean argument only reaching the log.
	 */
	public void init(Activity inActivity, CrashHandlerInterface inCrashHandler) {
        this.mActivity = inActivity;
        this.mCrashHandler = inCrashHandler;
        _crashLog("GPlayService(JAVA) is initializing");
        PlayGamesSdk.initialize(this.mActivity);

        GamesSignInClient client = PlayGames.getGamesSignInClient(this.mActivity);

        client.isAuthenticated().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                _log("isAuthenticated Succeeded");
                onSignInSucceeded();
            }
            else {
                mSigninState = SigninState.Failed;
                _log("isAuthenticated Failed");
                signIn(true);
            }
        });
	}
	/**
	 * A result that arrives before setNativeInit is dropped, not delivered later.
	 */
	private static void callOnLoadFriendsFinished(int errorCode, Object[] theList) {
		if(sNativeInitialized) {
			onLoadFriendsFinished(errorCode, theList);
		}
	}
    /**
     * Queued calls run after the state is set to Failed, so cloudLoadData reports mSigninErrorCode
     * and loadFriends reports 2002 instead of queueing again.
     */
    private void onSignInFailed() {
        mSigninState = SigninState.Failed;
        callSigninFinishedCallbacks();
    }
    /**
     * Runs in two passes: with no cached name and id it fetches the current player and calls
     * itself again; with both cached it marks Succeeded before running the queue, so queued calls
     * pass their isSignedIn check. signIn clears the cache, so each sign-in goes through the
     * fetch.
     */
    private void onSignInSucceeded() {
        if((this.mPlayerName != null) && (this.mPlayerID != null) && !this.mPlayerName.equals("") && !this.mPlayerID.equals("")) {
	        GPlayService._log("signed in successfully. and have user info.");
	        mSigninState = SigninState.Succeeded;
	        callSigninFinishedCallbacks();
			// onSignedInCallback is native, so a background thread polls every 250 ms, with no
			// time limit, until setNativeInit has run; any exception there is ignored.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!sNativeInitialized) {
							Thread.sleep(250);
						}
						onSignedInCallback();
					} catch (Exception e) {

					}
				}
			}).start();
        }
        else {
        	GPlayService._log("signed in. getting user infos.");
			PlayersClient client = PlayGames.getPlayersClient(mActivity);

			Task<Player> task = client.getCurrentPlayer();
			task.addOnCompleteListener(new OnCompleteListener<Player>() {
				@Override
				public void onComplete(Task<Player> task) {
					_log("getCurrentPlayer() onComplete success:" + task.isSuccessful());
					if (task.isSuccessful()) {
						Player p = task.getResult();

						if(p.getDisplayName() != null)
							mPlayerName = p.getDisplayName();
						if(p.getPlayerId() != null)
							mPlayerID = p.getPlayerId();
						
					    _log("Player Name: " + mPlayerName);
					    _log("Player Id: " + mPlayerID);

						GPlayService.this.onSignInSucceeded();
					} else {
						// A failed player fetch counts as a failed sign-in even though
						// authentication succeeded.
						GPlayService.this.onSignInFailed();
					}
				}
			});
        }
    } 
    /**
     * Returns at once while a sign-in is running or done. Otherwise it clears the cached player so
     * onSignInSucceeded fetches it anew; the listener is activity-scoped, so the Tasks API removes
     * it when the activity stops.
     */
    private void signIn(boolean inSilent) {
        _log("signIn useUIIfNeeded:" + inSilent + " state:" + this.mSigninState);
        if(this.mSigninState == SigninState.InProgress || this.mSigninState == SigninState.Succeeded) {
        	return;
        }
        _log("signing in...");
        
        mSigninState = SigninState.InProgress;
        mPlayerName = "";
        mPlayerID = "";
      	GamesSignInClient client = PlayGames.getGamesSignInClient(mActivity);

	    client.signIn().addOnCompleteListener(mActivity, new OnCompleteListener<AuthenticationResult>() {
	      @Override
	      public void onComplete(Task<AuthenticationResult> task) {
	        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
	          _log("SignInTask Succeeded");
	          GPlayService.this.onSignInSucceeded();
	        } else {
				_log("SignInTask Failed");
				GPlayService.this.onSignInFailed();
	        }
	      }
	    });
	}

    /**
     * Instance overload that formats one leaderboard entry for the debug log.
     */
    void _log(GPLeaderboardEntry theEntry) {
		_log("Rank:" + theEntry.mRank + " playerID:" + theEntry.mPlayerID + " playerName:" + theEntry.mPlayerName + " score:" + theEntry.mScore + " formattedScore:" + theEntry.mFormattedScore);
    }

	/**
	 * An empty name opens the saved-games picker; the chosen snapshot comes back to
	 * onActivityResult with SAVED_GAMES_UI_CODE and is loaded under the same id. Any other name is
	 * loaded directly with policy -1. Before sign-in settles the call is queued and re-entered
	 * later.
	 */
	public void cloudLoadData(String theName, final int theId) {
		GPlayService._log("cloudLoadData name: '" + theName + "' id = " + theId);
		if(!this.isSignedIn()) {
			if(this.mSigninState == SigninState.Failed) {
				GPlayService._log("cloudLoadData signin failed. cloudloaddata failed too.");
				GPlayService.onCloudDataLoadedCallback(theId, false, null, this.mSigninErrorCode, "");
			}
			else {
				GPlayService._log("cloudLoadData was called before gplay is initialized. delaying call");
				this.mRunWhenSigninFinished.add(new Runnable() {
					@Override
					public void run() {
						GPlayService.this.cloudLoadData(theName, theId  );
					}				
				});
			}
			return;
		} else {
			GPlayService._log("cloudLoadData signIn succeeded");
		}

    	if(theName.isEmpty()) {
			// Let the player pick a saved game
			PlayGames.getSnapshotsClient(this.mActivity)
					   .getSelectSnapshotIntent("My Saves", false, false, SnapshotsClient.DISPLAY_LIMIT_NONE)
					   .addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							try {
								// Stored before the picker opens, because onActivityResult has no
								// other way to recover the id.
								mLastSavedGamesUILoadID = theId;
								GPlayService.this.mActivity.startActivityForResult(intent, SAVED_GAMES_UI_CODE);
							} catch (Exception e) {
								GPlayService._crashRecordException(e);
								GPlayService._log("settings - excp: " + e.toString());
							}
						}
					});
    		
    	} else {
    		_doCloudLoadData(theName, theId, -1);
    	}
    }
    
	/**
	 * Silently skips when not signed in, with no callback. Otherwise opens or creates the snapshot
	 * with policy 3, replaces its contents with theData, sets only the description and reports
	 * whether the commit succeeded.
	 */
	public void cloudSaveData(final String theName, final String theDescription, final int theId, final byte[] theData)
    {
    	GPlayService._log("cloudSaveData name: '" + theName + "' desc = '" + theDescription + "' id = " + theId);
		if(!this.isSignedIn()) {
			GPlayService._log("cloudSave skipped because not logged in");
			return;
		}
    	SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mActivity);
		snapshotsClient.open(theName, true, 3)
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				GPlayService._log("Error while opening Snapshot." + exception);
				GPlayService.onCloudDataSavedCallback(theId, false);
			}
		})
		.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
			@Override
			public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
				if(!task.isSuccessful()) return; // reported by onFailure above
				try {
					Snapshot snapshot = task.getResult().getData();
					
			    	snapshot.getSnapshotContents().writeBytes(theData);
					_log("cloudSaveData writeBytes");

			        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
			                .setDescription(theDescription)
			                .build();

			        snapshotsClient.commitAndClose(snapshot, metadataChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
						@Override
						public void onComplete(Task<SnapshotMetadata> task) {
							GPlayService.onCloudDataSavedCallback(theId, task.isSuccessful());
							_log("cloudSaveData finished success = " + task.isSuccessful());		
						}
			        });
				} catch (Exception e) {
					GPlayService._log("Error while getting result:" + e);
					GPlayService.onCloudDataSavedCallback(theId, false);
				}
			}
		});
    }

	/**
	 * Returns true when a request was started. False means nothing will load: not signed in (also
	 * reported with 2300), a count of 0 or less without Flag_AddLocalPlayer, or an exception while
	 * starting, which reports nothing. Pages are fetched 25 at a time up to inCount.
	 */
	public boolean getLeaderboardScores(final String inLeaderboardId, final int inCount, final int inFlags) {
		this.lastGetLeaderboardScores_leaderboardId = inLeaderboardId;
		this.lastGetLeaderboardScores_count = inCount;
		this.lastGetLeaderboardScores_flags = inFlags;
		
		if(!this.isSignedIn()) {
			GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, GET_LEADERBOARD_SCORES_ERROR_NOT_LOGGED_IN, null);
			return false;
		}
		GPlayService._log("getLeaderboardsData leaderboardId:" + inLeaderboardId + " count: " + inCount + " flags: " + inFlags);

		int collection = LeaderboardVariant.COLLECTION_PUBLIC;
		SharedPreferences sharedPref = this.mActivity.getPreferences(Context.MODE_PRIVATE);

        // Read once per call, so a consent given meanwhile only counts for later calls.
        int askedFriendListConsent = sharedPref.getInt(SOCIAL_GAMING_ASKED_FRIEND_LIST_CONSENT, 0);

		if((inFlags & Flag_FriendsOnly) != 0) {
			collection = LeaderboardVariant.COLLECTION_FRIENDS;
		}
		final int theCollection = collection;
		int timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		// Flags 12 (4 | 8) select the weekly span, since Flag_LastWeek is tested first.
		if((inFlags & Flag_LastWeek) != 0) {
			timeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
		} else if((inFlags & Flag_LastDay) != 0) {
			timeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
		}
		final int theTimeSpan = timeSpan;
		boolean theSquared = (inFlags & Flag_AddLocalPlayer) != 0;
		// Example: flags 16 with the key already at 1 gives false, while flags 32 gives true
		// whatever the key holds.
		boolean theShowFriendAccessUI = ((inFlags & Flag_AskFriendAccessForce) != 0) || (((askedFriendListConsent == 0) && ((inFlags & Flag_AskFriendAccess) != 0)));
		
		// A count of 0 or less skips the top list; with Flag_AddLocalPlayer only the player's own
		// row is loaded into an empty list.
		if(inCount > 0) {
			try {
				PlayGames.getLeaderboardsClient(this.mActivity)
				.loadTopScores(inLeaderboardId, theTimeSpan, theCollection, Math.min(25, inCount))
				.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScores>>() {
					@Override
					public void onComplete(Task<AnnotatedData<LeaderboardScores>> task) {
						try {
							GPlayService._log("loadTopScores success:" + task.isSuccessful());
							if (task.isSuccessful()) {
								LeaderboardScores scores = task.getResult().get();
								int count = scores.getScores().getCount();
								GPlayService._log("loadTopScores count:" + count);

								int countLeft = inCount - count;
								
								// A first page shorter than 25 is taken as the whole board, even
								// if inCount asked for more.
								if(countLeft > 0 && count == 25) {
									continueWithLeaderboardMoreScores(inLeaderboardId, theTimeSpan, theCollection, scores.getScores(), countLeft, theSquared);
								}
								else {
									Vector<GPLeaderboardEntry> theScoreList = new Vector<GPLeaderboardEntry>();		
									for (LeaderboardScore score : scores.getScores()) {
										GPLeaderboardEntry theEntry = GPlayService.this.parseScore(score);
										theScoreList.add(theEntry);
									}
									if(theSquared) {
										continueWithLeaderboardCurrentPlayerScore(inLeaderboardId, theTimeSpan, theCollection, theScoreList);
									}
									else {
										GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 0, theScoreList.toArray());
									}
								}
								scores.release();
							}
							else {
								// A friends collection without friends list access fails this way.
								// When the screen is shown, nothing is reported now: the outcome
								// follows from onActivityResult with
								// SHOW_LEADERBOARD_FRIENDS_CONSENT_CODE. A screen that can't be
								// shown reports no friend access.
								if(task.getException() instanceof FriendsResolutionRequiredException) {
									if(!theShowFriendAccessUI) {
										GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, GET_SG_LEADERBOARD_SCORES_ERROR_NO_FRIEND_ACCESS, null);
									}
									else {
										FriendsResolutionRequiredException friendsResolution = (FriendsResolutionRequiredException)task.getException();
										PendingIntent pendingIntent = friendsResolution.getResolution();
										try {
											GPlayService.this.mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), SHOW_LEADERBOARD_FRIENDS_CONSENT_CODE, null, 0, 0, 0);
										} catch(Exception e) {
											GPlayService._log("FriendsResolutionRequiredException exc:" + task.getException());
											GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, GET_SG_LEADERBOARD_SCORES_ERROR_NO_FRIEND_ACCESS, null);
										}
									}
								}
								else {
									GPlayService._log("getLeaderboardScores exc:" + task.getException());
									// Code 1 is a failed request other than missing friends
									// access, 2 an exception while handling the page.
									GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 1, null);
								}
							}
						} catch (Exception e) {
							GPlayService._crashRecordException(e);
							GPlayService.onGetLeaderboardScoresFinished(inLeaderboardId, 2, null);
							GPlayService._log("loadTopScores - excp: " + e.toString());
						}
					}
				});
				return true;
			} catch (Exception e) {
				GPlayService._crashRecordException(e);
				GPlayService._log("getLeaderboardScores - excp: " + e.toString());
				return false;
			}
		}
		if(theSquared) {
			continueWithLeaderboardCurrentPlayerScore(inLeaderboardId, theTimeSpan, theCollection, new Vector<GPLeaderboardEntry>());
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns an empty string unless signed in, even when an id is still cached.
	 */
	public String getLoggedInPlayerID() {
		try {
			if(this.isSignedIn()) {
				return this.mPlayerID;
			}
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("getLoggedInPlayerID - excp: " + e.toString());
		}
		return "";
	}

	public String getLoggedInPlayerName() {
		try {
			GPlayService._log("getLoggedInPlayerName returns:" + mPlayerName);
			if(this.isSignedIn()) {
				return mPlayerName;
			}
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("getLoggedInPlayerName - excp: " + e.toString());
		}
		return "";
	}

	/**
	 * Unknown, InProgress and Failed all count as not signed in.
	 */
	protected boolean isSignedIn() {
		return this.mSigninState == SigninState.Succeeded;
	}

    /**
     * Reports each achievement's progress from 0 to 1: 0 for success, 4 for a failed request, 3
     * for an exception while reading, 2 for one while starting. When not signed in nothing is
     * requested or reported.
     */
    public void loadAchievementProgressList() {
    	try {

			if(this.isSignedIn()) {
				PlayGames.getAchievementsClient(this.mActivity)
				.load(false)
				.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
					@Override
					public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
						try {
							GPlayService._log("loadAchievementProgressList success:" + task.isSuccessful());
							if (task.isSuccessful()) {
								AchievementBuffer buffer = task.getResult().get();
								GPlayService._log("loadAchievementProgressList achievements count:" + buffer.getCount() );
								
								Vector<GPAchievementProgressEntry> theList = new Vector<GPAchievementProgressEntry>();
								
								for (Achievement achievement : buffer) {
									GPAchievementProgressEntry theEntry = new GPAchievementProgressEntry();
									theEntry.mID = achievement.getAchievementId();
									if(achievement.getType() == Achievement.TYPE_INCREMENTAL) {
										// The float cast comes before the division; 3 of 10 steps
										// gives 0.3, where integer division would give 0.
										theEntry.mProgress = (float)achievement.getCurrentSteps() / achievement.getTotalSteps();
									}
									else {
										theEntry.mProgress = (achievement.getState() == Achievement.STATE_UNLOCKED) ? 1.0f : 0.0f;
									}
									GPlayService._log(theEntry.mID + " " + theEntry.mProgress);
									theList.add(theEntry);
								}
								
								buffer.release();
								GPlayService.callOnLoadAchievementProgressListFinished(0, theList.toArray());
							}
							else {
								GPlayService.callOnLoadAchievementProgressListFinished(4, null);
							}
						} catch (Exception e) {
							GPlayService._crashRecordException(e);
							GPlayService.callOnLoadAchievementProgressListFinished(3, null);
							GPlayService._log("loadAchievementProgressList - excp: " + e.toString());
						}
					}
				});
			}
    	} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService.callOnLoadAchievementProgressListFinished(2, null);
			GPlayService._log("loadAchievementProgressList - excp: " + e.toString());
    	}
    }

	/**
	 * count starts at the list size and drops once per entry: straight away when there is no icon,
	 * otherwise when its image has loaded. The friends callback fires when count reaches zero.
	 */
	private void downloadPhotos(final Vector<GPPlayerEntry> theList) {
		try {
			ImageManager imageManager = ImageManager.create(this.mActivity);
			final AtomicInteger count = new AtomicInteger(theList.size());
			// An empty list has no entry to bring the counter to zero, so it is reported here.
			if(theList.isEmpty()) callOnLoadFriendsFinished(0, theList.toArray());
			for (GPPlayerEntry theEntry : theList) {
				if(theEntry.mBitmapUri != null) {
					imageManager.loadImage(new ImageManager.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
						{
							for (GPPlayerEntry theEntry : theList) {
								if(theEntry.mBitmapUri == uri) {
									theEntry.mBitmapLoaded = true;
									theEntry.mBitmap = drawableToBitmap(drawable);
								}
							}
							if(count.decrementAndGet() == 0) {
								callOnLoadFriendsFinished(0, theList.toArray());
							}
						}
					}, theEntry.mBitmapUri);
				}
				else {
					if(count.decrementAndGet() == 0) {
						callOnLoadFriendsFinished(0, theList.toArray());
					}
				}
			}
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService.callOnLoadFriendsFinished(2002, null);
			GPlayService._log("loadPhotos - excp: " + e.toString());
		}
	}
	/**
	 * A BitmapDrawable hands back its own bitmap; other drawables are drawn into a new ARGB_8888
	 * bitmap of their intrinsic size, raised to at least 1 by 1 because Bitmap.createBitmap
	 * rejects sizes of zero or less (a drawable reporting -1 by -1 gives 1 by 1).
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			return bitmapDrawable.getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		width = width > 0 ? width : 1;
		int height = drawable.getIntrinsicHeight();
		height = height > 0 ? height : 1;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * The latest loadFriends arguments, read by the shared listener on every page and when
	 * choosing the consent request code.
	 */
	private boolean loadFriendsLoadPhotos = false;
	private boolean loadFriendsForceShowConsentUIIfNeeded = false;
	/**
	 * Loads all friends page by page, without forcing a reload from the server, and optionally
	 * their photos. Before sign-in settles the call is queued; after a failed sign-in it reports
	 * 2002.
	 */
	public void loadFriends(final boolean forceShowConsentUIIfNeeded, final boolean loadPhotos) {
		_log("loadFriends forceShowConsentUIIfNeeded=" + forceShowConsentUIIfNeeded + " loadPhotos=" + loadPhotos);
		if(!this.isSignedIn()) {
			if(this.mSigninState == SigninState.Failed) {
				GPlayService._log("gplay signin failed. loadFriends failed too.");
				GPlayService.callOnLoadFriendsFinished(2002, null);
			}
			else {
				GPlayService._log("loadFriends was called before gplay is initialized. delaying call");
				this.mRunWhenSigninFinished.add(new Runnable() {
					@Override
					public void run() {
						GPlayService.this.loadFriends(forceShowConsentUIIfNeeded, loadPhotos);
					}				
				});
			}
			return;
		}
		loadFriendsForceShowConsentUIIfNeeded = forceShowConsentUIIfNeeded;
		loadFriendsLoadPhotos = loadPhotos;

		PlayGames.getPlayersClient(mActivity)
		.loadFriends(LOAD_FRIENDS_PAGE_SIZE, false)
		.addOnCompleteListener(onLoadFriendsCompleteListener);
	}
	private final int LOAD_FRIENDS_PAGE_SIZE = 200;	// all pages are loaded, one page at a time
	/**
	 * Shared by the first request and by each loadMoreFriends request. While another page exists
	 * it releases the buffer and asks for more, so the list is built only from the buffer of the
	 * final page. Codes: 2001 for a failed request, 2042 when consent is needed but not asked for,
	 * 2010 for an exception.
	 */
	private OnCompleteListener<AnnotatedData<PlayerBuffer>> onLoadFriendsCompleteListener = new OnCompleteListener<AnnotatedData<PlayerBuffer>>() {
		@Override
		public void onComplete(Task<AnnotatedData<PlayerBuffer>> task) {
			GPlayService._log("loadFriends() onComplete success:" + task.isSuccessful());
			try {
				if (task.isSuccessful()) {
					PlayerBuffer buffer = task.getResult().get();
					GPlayService._log("loadFriends() playerBuffer size:" + buffer.getCount() );
					if (DataBufferUtils.hasNextPage(buffer)) {
                        GPlayService._log("loadFriends() loadMore");
						buffer.release();
						PlayGames.getPlayersClient(mActivity)
                                .loadMoreFriends(LOAD_FRIENDS_PAGE_SIZE)
                                .addOnCompleteListener(mActivity, onLoadFriendsCompleteListener);
                        return;
                    }

					Vector<GPPlayerEntry> theList = new Vector<GPPlayerEntry>();
					for (Player player : buffer) {
						GPPlayerEntry theEntry = new GPPlayerEntry();
						theEntry.mPlayerID = player.getPlayerId();
						theEntry.mPlayerName = player.getDisplayName();
						theEntry.mBitmapUri = player.getIconImageUri();
						theEntry.mBitmapLoaded = false;
						theList.add(theEntry);
					}
					buffer.release();
					
					if(loadFriendsLoadPhotos) {
						downloadPhotos(theList);
					}
					else {
						GPlayService.callOnLoadFriendsFinished(0, theList.toArray());
					}
				}
				else {
					GPlayService._log("loadFriends failed ex:" + task.getException().toString());
					if(task.getException() instanceof FriendsResolutionRequiredException) {
						SharedPreferences sharedPref = GPlayService.this.mActivity.getPreferences(Context.MODE_PRIVATE);
						int askedFriendListConsent = sharedPref.getInt(SOCIAL_GAMING_ASKED_FRIEND_LIST_CONSENT, 0);
						GPlayService._log("loadFriends consent needed forceShowConsentUIIfNeeded= " + loadFriendsForceShowConsentUIIfNeeded + " asked= " + askedFriendListConsent);

						// The consent screen appears when forced or when it has never returned
						// before; the request code records whether photos were wanted, so the
						// retry in onActivityResult keeps that choice.
						if(loadFriendsForceShowConsentUIIfNeeded || (askedFriendListConsent == 0)) {
							FriendsResolutionRequiredException friendsResolution = (FriendsResolutionRequiredException)task.getException();
							PendingIntent pendingIntent = friendsResolution.getResolution();
							mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), loadFriendsLoadPhotos ? SHOW_SHARING_FRIENDS_CONSENT_WITH_PHOTOS_CODE : SHOW_SHARING_FRIENDS_CONSENT_CODE, null, 0, 0, 0, null);
						}
						else {
							GPlayService.callOnLoadFriendsFinished(2042, null);
						}
					}
					else {
						if(task.getException() != null) {
							GPlayService._log("loadFriends() exception" + task.getException().toString());
						}
						GPlayService.callOnLoadFriendsFinished(2001, null);
					}
				}
			} catch (Exception e) {
				GPlayService._crashRecordException(e);
				GPlayService._log("loadFriends ex:" + e.toString());
				GPlayService.callOnLoadFriendsFinished(2010, null);
			}
		}
	};

    /**
     * Handles only the request codes listed here; the host activity must forward its results for
     * the saved-games picker, the consent screens and player search to complete.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	GPlayService._log("onActivityResult: " + requestCode + " , " + resultCode);

		if (requestCode == SAVED_GAMES_UI_CODE) {
			 // Load a snapshot.
			try {
				// A result without snapshot metadata, such as a cancelled picker, loads nothing
				// and reports nothing.
				if ((data != null) && data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
				    // Load a snapshot.
				    SnapshotMetadata snapshotMetadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
				    String currentSaveName = snapshotMetadata.getUniqueName();

			        GPlayService._log("currentSaveName:" + currentSaveName);

				    // ... load the game data
			        GPlayService._log("currentSave loadID:" + this.mLastSavedGamesUILoadID);
				    this.cloudLoadData(currentSaveName, this.mLastSavedGamesUILoadID);
				}
			} catch (Exception e) {
				GPlayService._crashRecordException(e);
				GPlayService._log("onActivityResult saved games ui failed: " + e.getMessage());
			}
		}
		else if(requestCode == SHOW_SHARING_FRIENDS_CONSENT_CODE || requestCode == SHOW_SHARING_FRIENDS_CONSENT_WITH_PHOTOS_CODE) {
            GPlayService._log("onActivityResult show sharing friends");
            GPlayService._crashLog("onActivityResult show sharing friends");
    		SharedPreferences sharedPref = this.mActivity.getPreferences(Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = sharedPref.edit();
    	    // Marked as asked whatever the user chose, so later loadFriends calls without the
    	    // force flag report 2042 instead of showing the screen again.
    	    editor.putInt(SOCIAL_GAMING_ASKED_FRIEND_LIST_CONSENT, 1);
    	    editor.apply();

			if(resultCode == Activity.RESULT_OK) {
				GPlayService._log("onActivityResult loadFriends called");
				// The retry passes false for the force flag, so a second refusal reports 2042
				// instead of reopening the screen.
				this.loadFriends(false, requestCode == SHOW_SHARING_FRIENDS_CONSENT_WITH_PHOTOS_CODE);
			}
			else {
				try {
					callOnLoadFriendsFinished(2042, null);
				} catch (Error e) {
					GPlayService._crashRecordException(e);
					GPlayService._log("onActivityResult show sharing friends - excp: " + e.toString());
				}
			}
		}
		else if(requestCode == SHOW_LEADERBOARD_FRIENDS_CONSENT_CODE) {
			SharedPreferences sharedPref = this.mActivity.getPreferences(Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putInt(SOCIAL_GAMING_ASKED_FRIEND_LIST_CONSENT, 1);
		    editor.apply();
			if(resultCode == Activity.RESULT_OK) {
				// The repeat uses the stored flags; since the key is now 1, it shows the screen
				// again only when Flag_AskFriendAccessForce is set.
				this.getLeaderboardScores(this.lastGetLeaderboardScores_leaderboardId, this.lastGetLeaderboardScores_count, this.lastGetLeaderboardScores_flags);
			}
			else {
				GPlayService._log("onActivityResult SHOW_LEADERBOARD_FRIENDS_CONSENT not accepted");
				GPlayService.onGetLeaderboardScoresFinished(this.lastGetLeaderboardScores_leaderboardId, 	 GET_SG_LEADERBOARD_SCORES_ERROR_NO_FRIEND_ACCESS, null);
			}
		}
		else if(requestCode == SHOW_PLAYER_SEARCH_CODE) {
			GPlayService._log("onActivityResult SHOW_PLAYER_SEARCH_CODE result=" + resultCode);
			if(resultCode == Activity.RESULT_OK) {
				// Only the first player found is used; it opens the compare-profile screen through
				// showFriendRequestUI.
				if (data.hasExtra("player_search_results")) {
					ArrayList<Player> players = data.getParcelableArrayListExtra("player_search_results");
				    if(!players.isEmpty()) {
				    	showFriendRequestUI(players.get(0).getPlayerId());
				    }
				}
			}
		}
	}

	/**
	 * When signed in, refreshes the cached name and id with a forced reload; a failed request
	 * keeps the cached values.
	 */
	public void onStart() {
    	try {

			if(this.isSignedIn()) {
				PlayGames.getPlayersClient(this.mActivity)
				.getCurrentPlayer(true)
				.addOnCompleteListener(new OnCompleteListener<AnnotatedData<Player>>() {
					@Override
					public void onComplete(Task<AnnotatedData<Player>> task) {
						GPlayService._log("getCurrentPlayer() onComplete success:" + task.isSuccessful());
						if (task.isSuccessful()) {
							Player p = task.getResult().get();

							if(p.getDisplayName() != null)
								mPlayerName = p.getDisplayName();
							if(p.getPlayerId() != null)
								mPlayerID = p.getPlayerId();
							
						    GPlayService._log("Player Name: " + mPlayerName);
						    GPlayService._log("Player Id: " + mPlayerID);
						} 
					}
				});
			}
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("showSignIn - excp: " + e.toString());
		}
    }

    /**
     * getRank and getRawScore return long values that are cast to int here.
     */
    GPLeaderboardEntry parseScore(LeaderboardScore score) {
		GPLeaderboardEntry theEntry = new GPLeaderboardEntry();
		theEntry.mPlayerID = score.getScoreHolder().getPlayerId();
		theEntry.mPlayerName = score.getScoreHolderDisplayName();
		theEntry.mRank = (int)score.getRank();
		theEntry.mFormattedScore = score.getDisplayScore();
		theEntry.mScore = (int)score.getRawScore();
		return theEntry;
	}

    /**
     * Sets the achievement's step count to inValue without awaiting the result; when not signed in
     * the value is dropped.
     */
    public void setAchievementCounter(String inID, int inValue) {
		GPlayService._log("setAchievementCounter - " + inID + " " + inValue);
    	try {

			if(this.isSignedIn()) {
				PlayGames.getAchievementsClient(this.mActivity).setSteps(inID, inValue);
			}
    	} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("setAchProgress - excp: " + e.toString());
    	}
    }

    /**
     * Submits without awaiting the result; when not signed in the score is dropped.
     */
    public void setHighScore(String theId, int hiscore) {
    	try {
			if(this.isSignedIn()) {
				PlayGames.getLeaderboardsClient(this.mActivity).submitScore(theId, hiscore);
			}
    	} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("setHighScore - excp: " + e.toString());
    	}
    }
    
    /**
     * From here on the friends and achievement results are delivered, and the thread waiting in
     * onSignInSucceeded calls onSignedInCallback.
     */
    public void setNativeInit() {
        sNativeInitialized = true;
    	GPlayService._log("setNativeInit");
    }
    
    /**
     * When not signed in it starts a sign-in instead of the screen, so the caller must ask again
     * once signed in.
     */
    public void showAchievements() {
		try {
			if(!this.isSignedIn()) {
				this.signIn(true);
				return;
			}

			PlayGames.getAchievementsClient(mActivity)
			.getAchievementsIntent()
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					try {
						GPlayService.this.mActivity.startActivityForResult(intent, ACHIEVEMENTS_UI_CODE);
					} catch (Exception e) {
						GPlayService._crashRecordException(e);
						GPlayService._log("showAchievements - excp: " + e.toString());
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception ex) {
					GPlayService._log("showAchievements failed - excp: " + ex.toString());
				}
			});

		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("showAchievements - excp: " + e.toString());
		}
    }

	/**
	 * An empty id opens player search, whose result returns to onActivityResult; any other id
	 * opens the compare-profile screen. Devices without the named system feature get showMain
	 * instead.
	 */
	public void showFriendRequestUI(String playerId) { 
		if(!isSignedIn()) {
    		return;
        }
        if(!this.mActivity.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
			this.showMain();
    		return;
    	}

		if (playerId.equals("")) {
			PlayGames.getPlayersClient(mActivity)
			.getPlayerSearchIntent()
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					GPlayService.this.mActivity.startActivityForResult(intent, SHOW_PLAYER_SEARCH_CODE);
				}
			});
		} else {
			PlayGames.getPlayersClient(mActivity)
			.getCompareProfileIntent(playerId)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						GPlayService.this.mActivity.startActivityForResult(intent, SHOW_PLAYER_PROFILE_CODE);
					}
				});
		}
    }
	/**
	 * Same pattern as showAchievements: a sign-in replaces the screen when not signed in.
	 */
	public void showLeaderboards() {
		try {
			if(!this.isSignedIn()) {
				this.signIn(true);
				return;
			}

			PlayGames.getLeaderboardsClient(mActivity)
			.getAllLeaderboardsIntent()
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					try {
						GPlayService.this.mActivity.startActivityForResult(intent, LEADERBOARD_UI_CODE);
					} catch (Exception e) {
						GPlayService._crashRecordException(e);
						GPlayService._log("showLeaderboards - excp: " + e.toString());
					}
				}
			});

		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("showLeaderboards - excp: " + e.toString());
		}
    }
    
	/**
	 * Opens, through DeviceAndSystem, a web address ending in the player's display name; nothing
	 * happens when not signed in.
	 */
	public void showMain() {
        if(!this.isSignedIn()) {
    		return;
        }
        
        DeviceAndSystem.getInstance().OpenURL("https://my.play/" + this.getLoggedInPlayerName());
    }
	/**
	 * Does nothing when already signed in; signIn itself ignores a call while one is running.
	 */
	public void showSignIn() {
    	try {
    		if(this.isSignedIn()) {
				return;
    		}
    		this.signIn(true);
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("showSignIn - excp: " + e.toString());
		}
    }
    public void unlockAchievement(String theID) {
    	try {
    		if(this.isSignedIn()) {
				PlayGames.getAchievementsClient(this.mActivity).unlock(theID);
    		}
		} catch (Exception e) {
			GPlayService._crashRecordException(e);
			GPlayService._log("unlockAchievement - excp: " + e.toString());
		}
    }

	/**
	 * Drops the result, like callOnLoadFriendsFinished, until setNativeInit has run.
	 */
	private static void callOnLoadAchievementProgressListFinished(int errorCode, Object[] theList) {
		if(sNativeInitialized) {
			onLoadAchievementProgressListFinished(errorCode, theList);
		}
	}
	/**
	 * Creates the shared instance on first use; the static helpers and the native callbacks all
	 * work with this one object.
	 */
	public static GPlayService getInstance() {
	    if(_instance == null)
	    	_instance = new GPlayService();
		return _instance;
	}

	/**
	 * Implemented on the native side; the cloud and leaderboard callbacks are called directly,
	 * without the sNativeInitialized check that guards the friends and achievement results.
	 */
	private static native void onCloudDataSavedCallback(final int theId, final boolean success);
	private static native void onCloudDataLoadedCallback(final int theId, final boolean success, final byte[] inData, final int inErrorCode, final String inDeviceName);
	public native void onSignedInCallback();
	private static native void onLoadAchievementProgressListFinished(final int errorCode, final Object[] theList);
	private static native void onLoadFriendsFinished(int errorCode, Object[] friends);
	private static native void onGetLeaderboardScoresFinished(String inLeaderboardId, int errorCode, Object[] friends);
}
