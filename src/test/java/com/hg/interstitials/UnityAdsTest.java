/*
 * Robolectric tests for interstitials served through InterstitialManager with the UnityAds
 * backend, and for that backend's own listener callbacks. Each test makes a started Application
 * activity UnityPlayer's current activity, initialises Platform and empties NativeCalls, which
 * records each native callback by name with its arguments. Results show up only after the main
 * looper is idled, so each step idles it before checking what was recorded.
 */
package com.hg.interstitials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.android.cocos2dx.Application;
import com.hg.coreframework.Platform;
import com.hg.coreframework.ads.InterstitialManager;
import com.hg.example.NativeCalls;
import com.unity3d.ads.UnityAds.UnityAdsInitializationError;
import com.unity3d.ads.UnityAds.UnityAdsLoadError;
import com.unity3d.ads.UnityAds.UnityAdsShowError;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;

/** Interstitials through InterstitialManager and the UnityAds backend. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdsTest {
	/**
	 * The backend is passed to InterstitialManager.create by its fully qualified class name.
	 */
	private static final String BACKEND = "com.hg.interstitials.UnityAds";

	@Before
	public void startGame() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Application.class).setup().get();
		Platform.init();
		// Clearing the recorded calls keeps one test's callbacks out of the next test's
		// assertions.
		NativeCalls.calls.clear();
	}

	/**
	 * A null id leaves its key out of the map entirely, which is how the tests simulate a missing
	 * setting.
	 */
	private static HashMap<String, String> settings(String gameId, String unitId) {
		HashMap<String, String> settings = new HashMap<String, String>();
		if (gameId != null) {
			settings.put("interstitialmanager.game.id", gameId);
		}
		if (unitId != null) {
			settings.put("interstitialmanager.item.id", unitId);
		}
		return settings;
	}

	@Test
	public void createNeedsGameAndAdUnitIds() {
		// Missing either the game id or the ad unit id makes create fail, and no ad ever becomes
		// ready.
		assertFalse(InterstitialManager.create(BACKEND, settings(null, "Interstitial_Android")));
		assertFalse(InterstitialManager.create(BACKEND, settings("1234567", null)));
		assertFalse(InterstitialManager.isInterstitialReady());
	}

	@Test
	public void initRequestAndShow() {
		assertTrue(InterstitialManager.create(BACKEND, settings("1234567", "Interstitial_Android")));
		// before init completes a request is dropped
		InterstitialManager.requestInterstitial();
		ShadowLooper.idleMainLooper();
		// Only the init callback is recorded, so the request made before init completed was
		// dropped and not queued.
		assertEquals(Arrays.asList("fireOnInitComplete"), NativeCalls.names());

		InterstitialManager.requestInterstitial();
		ShadowLooper.idleMainLooper();
		// A successful load reports the ad unit id as its only argument.
		assertArrayEquals(new Object[] { "Interstitial_Android" }, NativeCalls.last("fireOnLoadSuccess"));
		assertTrue(InterstitialManager.isInterstitialReady());

		InterstitialManager.showInterstitial();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("fireOnInitComplete", "fireOnLoadSuccess", "fireOnShowStart", "fireOnShowComplete"),
				NativeCalls.names());
		// Once an ad has been shown, it no longer counts as ready.
		assertFalse(InterstitialManager.isInterstitialReady());
		// nothing loaded: show does nothing
		InterstitialManager.showInterstitial();
		ShadowLooper.idleMainLooper();
		// Still four calls: a show with nothing loaded adds no callback.
		assertEquals(4, NativeCalls.calls.size());
		// InterstitialManager keeps its backend in static state, so it is disposed here before the
		// next test runs.
		InterstitialManager.dispose();
	}

	@Test
	public void errorsMapToInterstitialErrors() {
		// The backend is constructed directly so the test can call its listener methods, and
		// idling lets its startup finish first.
		UnityAds ads = new UnityAds(settings("1234567", "Interstitial_Android"));
		ShadowLooper.idleMainLooper();
		ads.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "bad");
		// Init failures pass the message along, with INVALID_ARGUMENT mapped to 1,
		// AD_BLOCKER_DETECTED to 6 and INTERNAL_ERROR to 0.
		assertArrayEquals(new Object[] { 1, "bad" }, NativeCalls.last("fireOnInitFailure"));
		ads.onInitializationFailed(UnityAdsInitializationError.AD_BLOCKER_DETECTED, "blocked");
		assertEquals(6, NativeCalls.last("fireOnInitFailure")[0]);
		ads.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR, "x");
		assertEquals(0, NativeCalls.last("fireOnInitFailure")[0]);

		// Each pair holds a load error and the code expected in element 1 of the fireOnLoadFailure
		// arguments; TIMEOUT falls through to 0.
		Object[][] load = { { UnityAdsLoadError.INVALID_ARGUMENT, 1 }, { UnityAdsLoadError.NO_FILL, 3 },
				{ UnityAdsLoadError.INITIALIZE_FAILED, 4 }, { UnityAdsLoadError.TIMEOUT, 0 } };
		for (Object[] pair : load) {
			ads.onUnityAdsFailedToLoad("unit", (UnityAdsLoadError) pair[0], "m");
			assertEquals(pair[1], NativeCalls.last("fireOnLoadFailure")[1]);
		}
		// Show failures are also reported through fireOnLoadFailure; NOT_INITIALIZED and NOT_READY
		// share code 4, and VIDEO_PLAYER_ERROR gives 0.
		Object[][] show = { { UnityAdsShowError.INVALID_ARGUMENT, 1 }, { UnityAdsShowError.NO_CONNECTION, 2 },
				{ UnityAdsShowError.NOT_INITIALIZED, 4 }, { UnityAdsShowError.NOT_READY, 4 },
				{ UnityAdsShowError.ALREADY_SHOWING, 5 }, { UnityAdsShowError.VIDEO_PLAYER_ERROR, 0 } };
		for (Object[] pair : show) {
			ads.onUnityAdsShowFailure("unit", (UnityAdsShowError) pair[0], "m");
			assertEquals(pair[1], NativeCalls.last("fireOnLoadFailure")[1]);
		}
	}

	@Test
	public void showFailureClearsTheLoadedAd() {
		UnityAds ads = new UnityAds(settings("1234567", "Interstitial_Android"));
		ShadowLooper.idleMainLooper();
		ads.requestInterstitial();
		ShadowLooper.idleMainLooper();
		assertTrue(ads.isInterstitialReady());
		// A failed show must drop the loaded ad, so a later show does not reuse it.
		ads.onUnityAdsShowFailure("Interstitial_Android", UnityAdsShowError.NO_CONNECTION, "offline");
		assertFalse(ads.isInterstitialReady());
	}
}
