/*
 * Connects the app to Google Play Games sign-in and achievements, keeping all state in static
 * fields. init records the user identifier and popup gravity, checks Play Services, builds the
 * sign-in options and tries a silent sign-in. A connection (onConnected) creates the achievements,
 * players and games clients, and onDisconnected clears them again. Interactive steps launch
 * PlayGamesBridgeActivity with a request code and a callback id, and startActivity and
 * handleActivityResult take that activity back and resolve the stored callback by id. Outcomes are
 * reported as UserManager events tagged with the user identifier.
 */
package com.hg.coreframework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public final class PlayGamesManager {
    public static final String LOG_TAG = "PlayGamesManager";

    /**
     * Intent extra keys that carry the request code and the callback id to
     * PlayGamesBridgeActivity.
     */
    public static final String INTENT_EXTRA_REQUEST_CODE = "request.code";
    public static final String INTENT_EXTRA_CALLBACK_ID = "callback.id";

    /**
     * Request codes sent in the intent, passed to startActivityForResult and switched on in
     * startActivity and handleActivityResult.
     */
    public static final int RC_GOOGLEPLAY_SIGNIN = 5001;
    public static final int RC_GOOGLEPLAY_ACHIEVEMENTS_UI = 5002;

    /**
     * Receives the outcome of one sign-in or achievements-UI request, true on success.
     */
    private interface ICallback {
        void handle(boolean success);
    }

    /**
     * Set once in init; while false, every operation reports failure or returns early.
     */
    private static boolean playServicesAvailable;
    /**
     * Set after the interactive sign-in activity is launched and cleared in handleActivityResult;
     * while set, signInInternal returns without calling its callback.
     */
    private static boolean signInRequestActive;
    /**
     * Account and player together define "signed in" (see isSignedIn); the clients below are built
     * from this account in onConnected.
     */
    private static GoogleSignInAccount signInAccount;
    private static GoogleSignInOptions signInOptions;
    private static Player player;
    private static AchievementsClient achievementsClient;
    private static PlayersClient playersClient;
    /**
     * Gravity for Play Games popups, applied to each new games client in onConnected.
     */
    private static int popupGravity;
    /**
     * Pending callbacks keyed by the ids handed out by addCallback.
     */
    private static SparseArray<ICallback> callbackObjects = new SparseArray<ICallback>();
    /**
     * Last id handed out; it starts at 0, so the first id is 1.
     */
    private static int callbackIndex;
    /**
     * Passed unchanged with every UserManager event this class fires.
     */
    private static String userIdentifier;

    // Makes sure that the listeners for images do not get deleted by the GC
    private static ArrayList<Object> listenerCache = new ArrayList<Object>();

    /**
     * Static-only class; no instances.
     */
    private PlayGamesManager() {}

    /**
     * Must run before the other methods, since it sets the identifier, gravity, availability flag
     * and sign-in options they rely on. Scopes other than the exact string "Drive.SCOPE_APPFOLDER"
     * are logged and skipped. When the silent sign-in callback runs, onSignIn fires first if it
     * succeeded, then onInitFinished in either case.
     */
    public static void init(String userIdentifier, int popupGravity, String[] scopes) {
        Log.d(LOG_TAG, "PlayGamesManager::init\n"
              + "    UserIdentifier: " + userIdentifier + "\n"
              + "    Gravity: " + popupGravity + "\n");
        PlayGamesManager.userIdentifier = userIdentifier;
        // A gravity of 0 selects top, horizontally centred popups.
        if (popupGravity == 0) {
            PlayGamesManager.popupGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else {
            PlayGamesManager.popupGravity = popupGravity;
        }
        // signInOptions is only built when Play Services is available, so it stays null otherwise
        // and the sign-in paths treat that as failure.
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Platform.getMainActivity()) == ConnectionResult.SUCCESS;
        if (playServicesAvailable) {
            // Starts from the default games sign-in and adds each requested scope.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            for (String scope : scopes) {
                if (scope.equals("Drive.SCOPE_APPFOLDER")) {
                    builder.requestScopes(Drive.SCOPE_APPFOLDER);
                } else {
                    Log.w(LOG_TAG, "Unknown scope '" + scope + "'");
                }
            }
            signInOptions = builder.build();
        }
        // On every resume the cached account is checked against the current Google account, so a
        // sign-out or account switch made outside the app is noticed.
        Platform.registerOnResumeCallback(new IResumeCallback() {
            public void handle() {
                onResume();
            }
        });

        // Silent attempt: it never shows UI, and a missing account simply reports false.
        signInInternal(true, new ICallback() {
            public void handle(boolean success) {
                if (success) {
                    UserManager.fireOnSignIn(PlayGamesManager.userIdentifier);
                }
                UserManager.fireOnInitFinished();
            }
        });
    }

    /**
     * Null whenever not connected, including after onDisconnected.
     */
    public static GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }

    /**
     * Only acts when already signed in. If the last Google account is gone or lacks any required
     * scope, it fires onSignOut and clears state. If it is a different account, it reconnects with
     * it and, once the new player loads, fires onSignOut followed by onSignIn so listeners see a
     * user switch; if loading fails it fires onSignOut and clears state.
     */
    private static void onResume() {
        Log.d(LOG_TAG, "PlayGamesManager::onResume");
        if (!playServicesAvailable) {
            return;
        }
        if (isSignedIn()) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());
            // Losing any of the option's scopes counts the same as a signed-out account.
            if (account == null || !GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
                Log.i(LOG_TAG, "PlayGamesManager::onResume: User has signed out while app was in background");
                UserManager.fireOnSignOut(userIdentifier);
                onDisconnected();
            } else if (!account.equals(signInAccount)) {
                // Clearing the player first makes isSignedIn return false until the new player has
                // loaded.
                player = null;
                onConnected(account);
                playersClient.getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        public void onSuccess(Player player) {
                            PlayGamesManager.player = player;
                            UserManager.fireOnSignOut(userIdentifier);
                            UserManager.fireOnSignIn(userIdentifier);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception e) {
                            Log.e(LOG_TAG, "PlayGamesManager::onResume", e);
                            UserManager.fireOnSignOut(userIdentifier);
                            onDisconnected();
                        }
                    });
            }
        }
    }

    /**
     * Logs a warning when Play Services is missing and returns the flag from init.
     */
    private static boolean checkPlayServicesApi() {
        if (!playServicesAvailable) {
            Log.w(LOG_TAG, "PlayServices API not avilable!");
        }
        return playServicesAvailable;
    }

    /**
     * Both values are needed: onConnected sets the account at once, but the player only arrives
     * later, so in between this returns false.
     */
    public static boolean isSignedIn() {
        Log.d(LOG_TAG, "PlayGamesManager::isSignedIn");
        return signInAccount != null &&
               player != null;
    }

    /**
     * Checks run in order: unavailable API fails, an existing session succeeds at once, missing
     * options fail. A silent request then reuses the last account if it still has every scope, or
     * else asks the sign-in client for a silent sign-in. A non-silent request launches the bridge
     * activity, and its callback runs later from handleActivityResult.
     */
    private static void signInInternal(final boolean silent, final ICallback callback) {
        Log.d(LOG_TAG, "PlayGamesManager::signInInternal\n"
              + "    Silent: " + silent + "\n");
        // While an interactive sign-in is pending, the request is dropped and the callback is not
        // invoked.
        if (signInRequestActive) {
            Log.w(LOG_TAG, "Another request already running");
            return;
        }
        if (!checkPlayServicesApi()) {
            callback.handle(false);
        } else if (isSignedIn()) {
            callback.handle(true);
        } else if (signInOptions == null) {
            Log.e(LOG_TAG, "SignInOptions not found!");
            callback.handle(false);
        } else if (silent) {
            // The cached account is reused only if it holds all scopes from the options; otherwise
            // the sign-in client is asked for a silent sign-in below.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());
            if (account != null && GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
                onConnected(account);
                playersClient.getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        public void onSuccess(Player player) {
                            PlayGamesManager.player = player;
                            callback.handle(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception e) {
                            // SIGN_IN_REQUIRED is the expected result when no user is logged in,
                            // so it is logged at info level instead of as an error.
                            if (e instanceof ApiException && ((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                // SignIn failed because there was no user logged in
                                Log.i(LOG_TAG, "Silent sign in failed. Explicit sign in required");
                            } else {
                                // An Error occoured
                                Log.e(LOG_TAG, "PlayGamesManager::signInInternal", new Exception(e));
                            }
                            // Undoes onConnected, so a failed player load leaves no half-connected
                            // state.
                            onDisconnected();
                            callback.handle(false);
                        }
                    });
            } else {
                GoogleSignIn.getClient(Platform.getMainActivity(), signInOptions).silentSignIn()
                    .continueWithTask(new Continuation<GoogleSignInAccount, Task<Player>>() {
                        public Task<Player> then(Task<GoogleSignInAccount> task) throws Exception {
                            if (task.isSuccessful()) {
                                GoogleSignInAccount account = task.getResult();
                                if (account != null) {
                                    onConnected(account);
                                    return playersClient.getCurrentPlayer();
                                }
                            }
                            Exception e = task.getException();
                            // Covers a task that failed without an exception or succeeded with a
                            // null account.
                            throw e != null ? e : new RuntimeException("Unknown Error");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        public void onSuccess(Player player) {
                            PlayGamesManager.player = player;
                            callback.handle(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception e) {
                            if (e instanceof ApiException && ((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                // SignIn failed because there was no user logged in
                                Log.i(LOG_TAG, "Silent sign in failed. Explicit sign in required");
                            } else {
                                // An Error occoured
                                Log.e(LOG_TAG, "PlayGamesManager::signInInternal", new Exception(e));
                            }
                            onDisconnected();
                            callback.handle(false);
                        }
                    });
            }
        } else {
            // The callback is stored under a fresh id that travels in the intent, so the later
            // activity result can find it.
            int callbackIndex = addCallback(callback);
            Intent intent = new Intent(Platform.getMainActivity(), PlayGamesBridgeActivity.class);
            intent.putExtra(INTENT_EXTRA_REQUEST_CODE, RC_GOOGLEPLAY_SIGNIN);
            intent.putExtra(INTENT_EXTRA_CALLBACK_ID, callbackIndex);
            Platform.getMainActivity().startActivity(intent);
            // Set after launch; handleActivityResult clears it on every sign-in outcome.
            PlayGamesManager.signInRequestActive = true;
        }
    }

    /**
     * Explicit sign-in that may show UI; reports onSignIn on success and onSignInFailed otherwise,
     * including when the API is missing.
     */
    public static void signIn() {
        Log.i(LOG_TAG, "PlayGamesManager::signIn");
        signInInternal(false, new ICallback() {
            public void handle(boolean success) {
                if (success) {
                    UserManager.fireOnSignIn(userIdentifier);
                } else {
                    UserManager.fireOnSignInFailed(userIdentifier);
                }
            }
        });
    }

    /**
     * A user who is not signed in counts as signed out and gets onSignOut right away. On a
     * successful sign-out the event fires before local state is cleared; on failure the state is
     * kept.
     */
    public static void signOut() {
        Log.i(LOG_TAG, "PlayGamesManager::signOut");
        if (!checkPlayServicesApi()) {
            UserManager.fireOnSignOutFailed(userIdentifier);
        } else if (!isSignedIn()) {
            UserManager.fireOnSignOut(userIdentifier);
        } else if (signInOptions == null) {
            Log.e(LOG_TAG, "SignInOptions not found!");
            UserManager.fireOnSignOutFailed(userIdentifier);
        } else {
            GoogleSignIn.getClient(Platform.getMainActivity(), signInOptions).signOut()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void ignored) {
                        UserManager.fireOnSignOut(userIdentifier);
                        onDisconnected();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception e) {
                        Log.e(LOG_TAG, "PlayGamesManager::signOut", e);
                        UserManager.fireOnSignOutFailed(userIdentifier);
                    }
                });
        }
    }

    /**
     * Reloads the current player by id, loads its icon image, and reports the PNG-encoded bytes
     * with the bitmap's width and height. A missing player, missing icon, non-bitmap drawable,
     * failed compression or load error each report onAvatarFailed.
     */
    public static void requestAvatar() {
        if (!checkPlayServicesApi()) {
            UserManager.fireOnAvatarFailed(userIdentifier);
        } else if (!isSignedIn()) {
            Log.e(LOG_TAG, "PlayGamesManager::requestAvatar: Not signed in");
            UserManager.fireOnAvatarFailed(userIdentifier);
        } else {
            playersClient.loadPlayer(player.getPlayerId())
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<Player>>() {
                    public void onSuccess(AnnotatedData<Player> result) {
                        Player player = result.get();
                        if (player == null) {
                            UserManager.fireOnAvatarFailed(userIdentifier);
                        } else if (!player.hasIconImage()) {
                            UserManager.fireOnAvatarFailed(userIdentifier);
                        } else {
                            // The listener removes itself from listenerCache in finally, whether
                            // the image was encoded or failed.
                            ImageManager.OnImageLoadedListener imageLoadedListener = new ImageManager.OnImageLoadedListener() {
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                                    try {
                                        // A drawable that is not a BitmapDrawable throws
                                        // ClassCastException here, which the catch below turns
                                        // into onAvatarFailed.
                                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                                            UserManager.fireOnAvatarFailed(userIdentifier);
                                        } else {
                                            UserManager.fireOnAvatarReceived(userIdentifier, bitmap.getWidth(), bitmap.getHeight(), stream.toByteArray());
                                        }
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "PlayGamesManager::requestAvatar", e);
                                        UserManager.fireOnAvatarFailed(userIdentifier);
                                    } finally {
                                        listenerCache.remove(this);
                                    }
                                }
                            };

                            // Added before loadImage so the listener stays referenced for the
                            // whole load.
                            listenerCache.add(imageLoadedListener);
                            Uri imageUri = player.getIconImageUri();
                            ImageManager.create(Platform.getMainActivity()).loadImage(imageLoadedListener, imageUri);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception e) {
                        Log.e(LOG_TAG, "PlayGamesManager::requestAvatar", e);
                        UserManager.fireOnAvatarFailed(userIdentifier);
                    }
                });
        }
    }

    /**
     * Opens the achievements UI through the bridge activity. The stored callback fires
     * onShowAchievementsFinished when the UI returns any result, and onShowAchievementsFailed only
     * if the UI intent cannot be obtained.
     */
    public static void showAchievements() {
        if (!checkPlayServicesApi()) {
            UserManager.fireOnShowAchievementsFailed(userIdentifier);
        } else if (!isSignedIn()) {
            Log.e(LOG_TAG, "PlayGamesManager::showAchievements: Not signed in");
            UserManager.fireOnShowAchievementsFailed(userIdentifier);
        } else {
            int callbackIndex = addCallback(new ICallback() {
                public void handle(boolean success) {
                    if (success) {
                        UserManager.fireOnShowAchievementsFinished(userIdentifier);
                    } else {
                        UserManager.fireOnShowAchievementsFailed(userIdentifier);
                    }
                }
            });
            Intent intent = new Intent(Platform.getMainActivity(), PlayGamesBridgeActivity.class);
            intent.putExtra(INTENT_EXTRA_REQUEST_CODE, RC_GOOGLEPLAY_ACHIEVEMENTS_UI);
            intent.putExtra(INTENT_EXTRA_CALLBACK_ID, callbackIndex);
            Platform.getMainActivity().startActivity(intent);
        }
    }

    /**
     * Loads all achievements with forced reload and reports them as one flat string array of
     * triples: id, progress percent, unlocked flag. A null buffer, any exception while copying, or
     * a load failure report onAchievementsFailed.
     */
    public static void requestAchievements() {
        if (!checkPlayServicesApi()) {
            UserManager.fireOnAchievementsFailed(userIdentifier);
        } else if (!isSignedIn()) {
            Log.e(LOG_TAG, "PlayGamesManager::requestAchievements: Not signed in");
            UserManager.fireOnAchievementsFailed(userIdentifier);
        } else {
            achievementsClient.load(true)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    public void onSuccess(AnnotatedData<AchievementBuffer> result) {
                        try {
                            AchievementBuffer achievements = result.get();
                            if (achievements == null) {
                                UserManager.fireOnAchievementsFailed(userIdentifier);
                            } else {
                                StringBuilder sb;
                                // Three slots per achievement; with 2 achievements the array is
                                // [id0, progress0, unlocked0, id1, progress1, unlocked1].
                                String[] achievementsData = new String[achievements.getCount() * 3];
                                for (int i = 0; i < achievements.getCount(); ++i) {
                                    Achievement achievement = achievements.get(i);
                                    sb = new StringBuilder();
                                    sb.append("Achievement: \n");
                                    sb.append("    ID:            ").append(achievement.getAchievementId()).append("\n");
                                    sb.append("    Name:          ").append(achievement.getName()).append("\n");
                                    if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                        sb.append("    Current Steps: ").append(achievement.getCurrentSteps()).append("\n");
                                        sb.append("    Max Steps:     ").append(achievement.getTotalSteps()).append("\n");
                                    }
                                    sb.append("    Unlocked:      ").append(achievement.getState() == Achievement.STATE_UNLOCKED).append("\n");
                                    sb.append("    Hidden:        ").append(achievement.getState() == Achievement.STATE_HIDDEN).append("\n");
                                    Log.i(LOG_TAG, sb.toString());

                                    String id = achievement.getAchievementId();
                                    String progress;
                                    if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                        // The percentage is truncated, not rounded: 3 of 8 steps
                                        // gives 0.375, so "37".
                                        float ratio = (float) achievement.getCurrentSteps() / (float) achievement.getTotalSteps();
                                        progress = String.valueOf((int) (ratio * 100.0f));
                                    } else if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                        progress = "100";
                                    } else {
                                        progress = "0";
                                    }
                                    String unlocked;
                                    if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                        unlocked = "true";
                                    } else {
                                        unlocked = " false";
                                    }

                                    achievementsData[i * 3 + 0] = id;
                                    achievementsData[i * 3 + 1] = progress;
                                    achievementsData[i * 3 + 2] = unlocked;
                                }
                                // The buffer is released only after every value has been copied
                                // into Strings, since each Achievement is read from it.
                                achievements.release();
                                UserManager.fireOnAchievementsReceived(userIdentifier, achievementsData);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "PlayGamesManager::requestAchievements", e);
                            UserManager.fireOnAchievementsFailed(userIdentifier);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception e) {
                        Log.e(LOG_TAG, "PlayGamesManager::requestAchievements", e);
                        UserManager.fireOnAchievementsFailed(userIdentifier);
                    }
                });
        }
    }

    /**
     * A maxProgress of exactly 1 marks a normal achievement, unlocked only when progress is at
     * least 1; lower progress does nothing. Any other maxProgress sets steps to progress capped at
     * maxProgress, e.g. progress 12 with max 10 sends 10. No UserManager event is fired either
     * way.
     */
    public static void updateAchievement(final String achievementId, final int progress, final int maxProgress) {
        Log.d(LOG_TAG, "PlayGamesManager::updateAchievement\n"
              + "    ID: " + achievementId + "\n"
              + "    Steps: " + progress + "\n"
              + "    Total: " + maxProgress + "\n");
        if (!checkPlayServicesApi()) {
            return;
        }
        if (!isSignedIn()) {
            Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Not signed in");
            return;
        }

        if (maxProgress == 1) { // normal achievement
            if (progress >= maxProgress) {
                Log.i(LOG_TAG, "Unlocking Achievement '" + achievementId + "'");

                // Tasks.await blocks the calling thread until the unlock finishes; failures and
                // interruption are only logged.
                Task<Void> task = achievementsClient.unlockImmediate(achievementId);
                try {
                    Tasks.await(task);
                } catch (ExecutionException e) {
                    Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Failed unlocking", e);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Failed unlocking", e);
                }
                // A cancelled or failed task reaches here without throwing, so the outcome is
                // checked again.
                if (!task.isSuccessful()) {
                    Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Failed unlocking\n"
                          + "    Cancelled: " + task.isCanceled() + "\n");
                }
            }
        } else { // multistep achievement
            Log.i(LOG_TAG, "Updating Progress for Achievement '" + achievementId + "': "  + Math.min(progress, maxProgress) + "/" + maxProgress);
            // The returned task is not awaited or checked.
            achievementsClient.setSteps(achievementId, Math.min(progress, maxProgress));
        }
    }

    /**
     * Runs inside the bridge activity. Sign-in launches the sign-in intent directly; the
     * achievements UI first fetches its intent asynchronously, and if that fails the activity
     * finishes and the callback gets false. Other request codes do nothing.
     */
    public static void startActivity(final PlayGamesBridgeActivity activity, final int requestCode, final int callbackId) {
        Log.d(LOG_TAG, "PlayGamesManager::startActivity\n"
              + "    Request Code: " + requestCode + "\n"
              + "    Callback Id:  " + callbackId + "\n");
        switch (requestCode) {
            case RC_GOOGLEPLAY_SIGNIN: {
                Intent intent = GoogleSignIn.getClient(activity, signInOptions).getSignInIntent();
                activity.startActivityForResult(intent, requestCode);
                break;
            }
            case RC_GOOGLEPLAY_ACHIEVEMENTS_UI: {
                achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception e) {
                            Log.e(LOG_TAG, "PlayGamesManager::startActivity", e);
                            activity.finish();
                            handleCallback(callbackId, false);
                        }
                    });
                break;
            }
        }
    }

    /**
     * Sign-in results connect the account, then load the player before reporting success. Every
     * sign-in outcome clears signInRequestActive, resolves the callback and finishes the activity.
     * Unknown request codes only finish the activity.
     */
    public static void handleActivityResult(PlayGamesBridgeActivity activity, int callbackId, int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            case RC_GOOGLEPLAY_SIGNIN: {
                // A null result, an unsuccessful result and a missing account all take the failure
                // branch below.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                    onConnected(result.getSignInAccount());
                    playersClient.getCurrentPlayer()
                        .addOnSuccessListener(new OnSuccessListener<Player>() {
                            public void onSuccess(Player player) {
                                PlayGamesManager.player = player;
                                // The flag is cleared before the callback runs, so a sign-in
                                // started from inside the callback is not dropped.
                                PlayGamesManager.signInRequestActive = false;
                                handleCallback(callbackId, true);
                                activity.finish();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            public void onFailure(Exception e) {
                                Log.e(LOG_TAG, "PlayGamesManager::handleActivityResult", e);
                                onDisconnected();
                                PlayGamesManager.signInRequestActive = false;
                                handleCallback(callbackId, false);
                                activity.finish();
                            }
                        });
                } else {
                    if (result != null) {
                        Log.e(LOG_TAG, "PlayGamesManager::handleActivityResult: signInFailed\n"
                              + "    Status Code: " + result.getStatus().getStatusCode() + "\n"
                              + "    Message:     " + result.getStatus().getStatusMessage() + "\n");
                    } else {
                        Log.e(LOG_TAG, "PlayGamesManager::handleActivityResult: signInFailed\n");
                    }
                    PlayGamesManager.signInRequestActive = false;
                    onDisconnected();
                    handleCallback(callbackId, false);
                    activity.finish();
                }
                break;
            }
            // Any return from the achievements UI counts as finished. A RESULT_SIGN_OUT response
            // also fires onSignOut and clears state, after the finished callback.
            case RC_GOOGLEPLAY_ACHIEVEMENTS_UI: {
                handleCallback(callbackId, true);
                activity.finish();
                if (responseCode == GamesActivityResultCodes.RESULT_SIGN_OUT) {
                    Log.d(LOG_TAG, "PlayGamesManager::handleActivityResult: Player logged out in the achievements UI");
                    UserManager.fireOnSignOut(userIdentifier);
                    onDisconnected();
                }
                break;
            }
            default: {
                activity.finish();
                break;
            }
        }
    }

    /**
     * Pre-increment yields ids 1, 2, 3, and so on, so 0 never names a callback.
     */
    private static int addCallback(ICallback callback) {
        callbackObjects.put(++callbackIndex, callback);
        return callbackIndex;
    }

    /**
     * An unknown id is ignored, so no callback runs for it.
     */
    private static void handleCallback(int callbackId, boolean result) {
        ICallback callback = callbackObjects.get(callbackId);
        if (callback != null) {
            callback.handle(result);
        }
    }

    /**
     * Sets the account and builds all three clients from it, but not the player, so callers must
     * load and store the player before isSignedIn reports true. Popups are attached to the main
     * activity's content view with the configured gravity.
     */
    private static void onConnected(GoogleSignInAccount signInAccount) {
        PlayGamesManager.signInAccount = signInAccount;
        achievementsClient = Games.getAchievementsClient(Platform.getMainActivity(), PlayGamesManager.signInAccount);
        playersClient = Games.getPlayersClient(Platform.getMainActivity(), PlayGamesManager.signInAccount);
        GamesClient gamesClient = Games.getGamesClient(Platform.getMainActivity(), PlayGamesManager.signInAccount);
        gamesClient.setViewForPopups(Platform.getMainActivity().findViewById(android.R.id.content));
        gamesClient.setGravityForPopups(popupGravity);
    }

    /**
     * Only clears state and fires no events; callers fire onSignOut or report failure themselves.
     */
    private static void onDisconnected() {
        signInAccount = null;
        player = null;
        achievementsClient = null;
        playersClient = null;
    }
}
