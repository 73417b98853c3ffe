/*
 * Tests PlayGamesManager's sign-in, silent sign-in, sign-out, avatar and achievement flows under
 * Robolectric, with the game's activity as the main activity. Interactive steps go through
 * PlayGamesBridgeActivity. A manager call starts the bridge from the game's activity, the test
 * builds the bridge from that intent, and the bridge starts a Google screen for a result that the
 * test then answers. Outcomes are checked as the ordered names of the native callbacks recorded in
 * NativeCalls. Setup clears these after a sign-out, so each test begins signed out with an empty
 * record.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.hg.android.cocos2dx.Application;
import com.hg.example.NativeCalls;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Play Games sign-in, avatar and achievements, through the bridge activity. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	/**
	 * The controller is kept so that tests can pause and resume the game's activity.
	 */
	private ActivityController<Application> game;
	private Application app;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Application.class).setup();
		app = game.get();
		UnityPlayer.currentActivity = app;
		Platform.init();
		PlayGamesManager.init("user", 0, new String[] { "Drive.SCOPE_APPFOLDER", "Unknown.SCOPE" });
		ShadowLooper.idleMainLooper();
		// nobody is signed in on this device
		PlayGamesManager.signOut();
		ShadowLooper.idleMainLooper();
		NativeCalls.calls.clear();
	}

	/** The bridge activity that the last call started, with its request delivered. */
	private PlayGamesBridgeActivity bridge() {
		// getNextStartedActivity removes the intent it returns, so each call takes the next
		// activity started from the game.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(PlayGamesBridgeActivity.class, intent).setup().get();
	}

	private void signIn(String account, Uri photo) {
		PlayGamesManager.signIn();
		PlayGamesBridgeActivity bridge = bridge();
		ShadowActivity.IntentForResult request = shadowOf(bridge).getNextStartedActivityForResult();
		// The bridge's first request must be the sign-in client's sign-in screen.
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
		// the sign-in screen answers with the chosen account
		Intent answer = new Intent();
		// Leaving out authAccount makes the answer carry no account, which the manager reports as
		// fireOnSignInFailed.
		if (account != null) {
			answer.putExtra("authAccount", account);
		}
		if (photo != null) {
			// The photo is passed as a URL string under photoUrl and is later read back for the
			// avatar.
			answer.putExtra("photoUrl", photo.toString());
		}
		shadowOf(bridge).receiveResult(request.intent, Activity.RESULT_OK, answer);
		ShadowLooper.idleMainLooper();
		// The bridge finishes itself once it has passed the result on.
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void signInSilentSignInAndSignOut() {
		signIn("ann@example.org", null);
		// the answer granted the requested scopes, so coming back to the front keeps the game signed in
		game.pause();
		game.resume();
		ShadowLooper.idleMainLooper();
		// Only fireOnSignIn is recorded; the resume check adds no further callback.
		assertEquals(Arrays.asList("fireOnSignIn"), NativeCalls.names());
		assertTrue(PlayGamesManager.isSignedIn());

		// the next start signs in silently
		NativeCalls.calls.clear();
		// A second init while the account is still signed in reports fireOnSignIn before
		// fireOnInitFinished.
		PlayGamesManager.init("user", 0, new String[] { "Drive.SCOPE_APPFOLDER" });
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("fireOnSignIn", "fireOnInitFinished"), NativeCalls.names());

		PlayGamesManager.signOut();
		ShadowLooper.idleMainLooper();
		// Index 2 follows the two callbacks from the repeated init.
		assertEquals("fireOnSignOut", NativeCalls.names().get(2));
		assertFalse(PlayGamesManager.isSignedIn());
		// Signing out also clears the last signed-in account held by GoogleSignIn.
		assertNull(GoogleSignIn.getLastSignedInAccount(app));

		// the user backs out of the sign-in screen
		NativeCalls.calls.clear();
		signIn(null, null);
		assertEquals(Arrays.asList("fireOnSignInFailed"), NativeCalls.names());
	}

	@Test
	public void silentSignInWithoutAccountOnlyFinishesInit() {
		// With no scopes and no signed-in account, init reports only that it has finished.
		PlayGamesManager.init("user", 0, new String[0]);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("fireOnInitFinished"), NativeCalls.names());
		assertFalse(PlayGamesManager.isSignedIn());
	}

	@Test
	public void signOutElsewhereIsNoticedOnResume() {
		signIn("bob@example.org", null);
		game.pause();
		// The sign-out happens through the Google client directly, while the game is paused. On
		// resume the manager notices it and reports fireOnSignOut.
		GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
		game.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("fireOnSignIn", "fireOnSignOut"), NativeCalls.names());
		assertFalse(PlayGamesManager.isSignedIn());
	}

	@Test
	public void avatarIsThePlayersIconAsPng() throws Exception {
		// Before sign-in the avatar request fails at once, without idling the looper.
		PlayGamesManager.requestAvatar();
		assertEquals(Arrays.asList("fireOnAvatarFailed"), NativeCalls.names());

		// A 48 by 32 PNG is written to the files folder, and its file URI becomes the player's
		// photo.
		File icon = new File(app.getFilesDir(), "icon.png");
		FileOutputStream out = new FileOutputStream(icon);
		Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		signIn("cid@example.org", Uri.fromFile(icon));
		PlayGamesManager.requestAvatar();
		ShadowLooper.idleMainLooper();

		// The arguments are width, height and PNG bytes; decoding those bytes gives back the same
		// 48 by 32 size.
		Object[] avatar = NativeCalls.last("fireOnAvatarReceived");
		assertEquals(48, avatar[1]);
		assertEquals(32, avatar[2]);
		Bitmap decoded = BitmapFactory.decodeByteArray((byte[]) avatar[3], 0, ((byte[]) avatar[3]).length);
		assertEquals(48, decoded.getWidth());
		assertEquals(32, decoded.getHeight());
	}

	@Test
	public void playerWithoutIconHasNoAvatar() {
		signIn("dan@example.org", null);
		PlayGamesManager.requestAvatar();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("fireOnSignIn", "fireOnAvatarFailed"), NativeCalls.names());
	}

	/**
	 * The update runs on a separate thread and is joined, so it has finished before the
	 * achievements are requested.
	 */
	private static void updateFromGameThread(final String id, final int progress, final int max) throws Exception {
		Thread thread = new Thread(() -> PlayGamesManager.updateAchievement(id, progress, max));
		thread.start();
		thread.join();
	}

	@Test
	public void achievementsAreUpdatedAndReported() throws Exception {
		// Each achievement is defined with an id, a name and its number of steps.
		AchievementsClient.define("first_win", "First win", 1);
		AchievementsClient.define("collector", "Collector", 9);
		PlayGamesManager.requestAchievements();
		// Without a signed-in player the request fails at once.
		assertEquals(Arrays.asList("fireOnAchievementsFailed"), NativeCalls.names());

		signIn("eve@example.org", null);
		updateFromGameThread("first_win", 0, 1);
		updateFromGameThread("collector", 7, 9);
		PlayGamesManager.requestAchievements();
		ShadowLooper.idleMainLooper();
		// The report is a flat array of id, percentage and unlocked flag per achievement.
		// Collector at 7 of 9 gives 77, since 700 / 9 is 77.7 truncated.
		assertArrayEquals(new String[] { "first_win", "0", " false", "collector", "77", " false" },
				(String[]) NativeCalls.last("fireOnAchievementsReceived")[1]);

		updateFromGameThread("first_win", 1, 1);
		// 12 steps of 9 is capped, so collector reports 100 and is unlocked.
		updateFromGameThread("collector", 12, 9);
		PlayGamesManager.requestAchievements();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new String[] { "first_win", "100", "true", "collector", "100", "true" },
				(String[]) NativeCalls.last("fireOnAchievementsReceived")[1]);
	}

	@Test
	public void achievementsUiFinishesAndReportsSignOutInIt() {
		// Without a signed-in player the UI is not opened, and the failure is reported at once.
		PlayGamesManager.showAchievements();
		assertEquals(Arrays.asList("fireOnShowAchievementsFailed"), NativeCalls.names());

		signIn("fay@example.org", null);
		PlayGamesManager.showAchievements();
		ShadowLooper.idleMainLooper();
		PlayGamesBridgeActivity bridge = bridge();
		ShadowLooper.idleMainLooper();
		// The bridge opens the achievements screen for a result.
		ShadowActivity.IntentForResult ui = shadowOf(bridge).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", ui.intent.getAction());
		// A cancelled result still finishes the bridge and reports fireOnShowAchievementsFinished.
		shadowOf(bridge).receiveResult(ui.intent, Activity.RESULT_CANCELED, null);
		assertTrue(bridge.isFinishing());
		// Index 2 follows fireOnShowAchievementsFailed and fireOnSignIn.
		assertEquals("fireOnShowAchievementsFinished", NativeCalls.names().get(2));

		PlayGamesManager.showAchievements();
		bridge = bridge();
		ShadowLooper.idleMainLooper();
		ui = shadowOf(bridge).getNextStartedActivityForResult();
		// A sign-out made inside the achievements screen is reported after the finish callback and
		// leaves the manager signed out.
		shadowOf(bridge).receiveResult(ui.intent, GamesActivityResultCodes.RESULT_SIGN_OUT, null);
		assertEquals(Arrays.asList("fireOnShowAchievementsFinished", "fireOnSignOut"), NativeCalls.names().subList(3, 5));
		assertFalse(PlayGamesManager.isSignedIn());
	}
}
