/*
 * Tests Platform on the game's activity started under Robolectric. The activity is made
 * UnityPlayer's current activity before Platform.init, after which Platform returns it as the main
 * activity. The tests cover resume callbacks, locale strings, display metrics, and how openURL
 * chooses between an external activity and a WebView dialog inside the app. The default locale is
 * saved before each test and restored after, because the locale test changes it for the whole JVM.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.NewsPageActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/** Platform on the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	/**
	 * The controller is kept so that tests can pause and resume the game's activity.
	 */
	private ActivityController<Application> game;
	private Locale locale;

	@Before
	public void startGame() {
		locale = Locale.getDefault();
		game = Robolectric.buildActivity(Application.class).setup();
		UnityPlayer.currentActivity = game.get();
		Platform.init();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void resumeCallbacksRunOnlyForTheMainActivity() {
		// A one-element array lets the anonymous callback increment a counter that the test can
		// then read.
		final int[] resumes = new int[1];
		IResumeCallback callback = new IResumeCallback() {
			public void handle() {
				resumes[0]++;
			}
		};
		Platform.registerOnResumeCallback(callback);
		assertSame(game.get(), Platform.getMainActivity());

		// A pause and resume of the main activity runs the callback exactly once.
		game.pause().resume();
		assertEquals(1, resumes[0]);
		// Starting and resuming a different activity must not trigger the callback.
		Robolectric.buildActivity(NewsPageActivity.class).setup();
		assertEquals(1, resumes[0]);

		Platform.unregisterOnResumeCallback(callback);
		// Once unregistered, the callback does not run on resume.
		game.pause().resume();
		assertEquals(1, resumes[0]);
	}

	@Test
	public void localeAndDisplayMetrics() {
		Locale.setDefault(new Locale("ji", "US"));
		// The locale built from ji is expected back as yi_US, with language and country joined by
		// an underscore.
		assertEquals("yi_US", Platform.getSystemLocale());
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de_DE", Platform.getSystemLocale());
		// The metrics come from the running activity's resources.
		assertEquals(game.get().getResources().getDisplayMetrics().densityDpi, Platform.getDisplayMetrics().densityDpi);
		assertTrue(Platform.getDisplayMetrics().heightPixels > 0);
	}

	@Test
	public void openUrlFallsBackToTheWebViewDialog() {
		// No activity resolves the VIEW intent here, so openURL starts nothing and instead shows a
		// dialog whose WebView loads the URL.
		Platform.openURL("https://example.org/terms");
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(game.get()).getNextStartedActivity());
		// The WebView is found by searching the dialog window's view tree.
		WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals("https://example.org/terms", shadowOf(web).getLastLoadedUrl());
		// links inside stay in the dialog
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/more"));
		// Returning true from the client means the dialog's WebView loads the link itself.
		assertEquals("https://example.org/more", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void openUrlUsesTheBrowserWhenOneResolves() {
		// This registers a match for the VIEW intent of exactly this URL, so openURL hands the URL
		// to that activity.
		shadowOf(game.get().getPackageManager()).addResolveInfoForIntent(
				new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://example.org/terms")),
				browserInfo());
		Platform.openURL("https://example.org/terms");
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("https://example.org/terms"), shadowOf(game.get()).getNextStartedActivity().getData());
	}

	/**
	 * A minimal ResolveInfo; the package and activity names are enough for the shadow package
	 * manager to resolve the intent.
	 */
	private static android.content.pm.ResolveInfo browserInfo() {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "org.browser";
		info.activityInfo.name = "org.browser.Main";
		return info;
	}

	/**
	 * Searches depth first in child order and returns the first WebView found, or null if the tree
	 * has none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
