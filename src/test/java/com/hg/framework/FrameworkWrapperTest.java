/*
 * Robolectric tests of FrameworkWrapper's static calls against a started Application activity.
 * Each test registers a RecordingReceiver before building the activity and then calls the wrapper
 * as the game would. It checks either the Android side (logs, dialogs, toasts, started activities,
 * broadcasts) or the messages handed to the game, read as { callbackObject, callbackMethod, key,
 * stringParams, data }. Dialogs and toasts go through the main looper, so tests idle it before
 * looking. The default locale is saved and restored because one test changes it.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;
import com.hg.example.RecordingReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/** FrameworkWrapper's info, dialogs, permissions, URLs and device calls. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkWrapperTest {
	/**
	 * Records every message the wrapper hands to the game; index 1 is the callback method and
	 * index 3 the string parameters.
	 */
	private RecordingReceiver game;
	private Application app;
	/**
	 * The default locale at the start of the test, put back in restoreLocale.
	 */
	private Locale locale;

	@Before
	public void startGame() {
		locale = Locale.getDefault();
		// Registered before the activity is built, so every message sent from then on is recorded.
		game = RecordingReceiver.register();
		app = Robolectric.buildActivity(Application.class).setup().get();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void infoAboutPackageDeviceAndDisplay() {
		// The test app's package and version name, which later assertions in other tests rely on
		// too.
		assertEquals("com.hg.framework", FrameworkWrapper.getPackageName());
		assertEquals("1.0.0", FrameworkWrapper.getVersionNumber());
		assertEquals(android.os.Build.MODEL, FrameworkWrapper.getDeviceName());
		assertEquals(android.os.Build.VERSION.SDK_INT, FrameworkWrapper.getSDKVersion());
		assertEquals(app.getResources().getDisplayMetrics().densityDpi, FrameworkWrapper.getDisplayDensity());
		assertTrue(FrameworkWrapper.getDisplayMetrics().widthPixels > 0);
		assertTrue(FrameworkWrapper.getMemorySize() >= 0);
		// Called from the test thread, which Robolectric runs as the main thread, so the wrapper
		// reports the UI thread.
		assertEquals("UI Thread", FrameworkWrapper.getThreadInfo());
		String id = FrameworkWrapper.getUniqueInstallationID();
		// The ID has 36 characters and stays the same on a second call.
		assertEquals(36, id.length());
		assertEquals(id, FrameworkWrapper.getUniqueInstallationID());
		assertFalse(FrameworkWrapper.formatTimestampToLocalizedDate(0).isEmpty());
		// The long date format of the same timestamp must be longer than the short one.
		assertTrue(FrameworkWrapper.formatTimestampToLocalizedDateLong(0).length()
				> FrameworkWrapper.formatTimestampToLocalizedDate(0).length());

		FrameworkWrapper.logError("broken");
		FrameworkWrapper.logVerbose("chatty");
		// logError and then logVerbose both write under the tag unity, so the error entry is
		// second to last and the verbose entry is last.
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("unity").get(ShadowLog.getLogsForTag("unity").size() - 2).type);
		assertEquals("chatty", ShadowLog.getLogsForTag("unity").get(ShadowLog.getLogsForTag("unity").size() - 1).msg);
	}

	@Test
	public void legacyLanguageCodesAreMapped() {
		// The legacy code iw must be reported as he, written as language, underscore, country.
		Locale.setDefault(new Locale("iw", "IL"));
		assertEquals("he_IL", FrameworkWrapper.getCurrentLocale());
		Locale.setDefault(new Locale("in", ""));
		// in becomes id; with an empty country the underscore is still added, giving id_.
		assertEquals("id_", FrameworkWrapper.getCurrentLocale());
	}

	@Test
	public void propertiesFallBackToTheirDefaults() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("int", "12");
		// Too large for an int, so it is read through getLongProperty.
		p.put("long", "9000000000");
		p.put("float", "1.5");
		// Upper-case TRUE still counts as true.
		p.put("bool", "TRUE");
		p.put("bad", "twelve");
		p.put("null", null);

		assertEquals(12, FrameworkWrapper.getIntegerProperty("int", p, 0));
		assertEquals(9000000000L, FrameworkWrapper.getLongProperty("long", p, 0));
		assertEquals(1.5f, FrameworkWrapper.getFloatProperty("float", p, 0), 0);
		assertTrue(FrameworkWrapper.getBooleanProperty("bool", p, false));
		// twelve does not parse, so the given default 7 comes back; the same holds for the long
		// and for the missing float key.
		assertEquals(7, FrameworkWrapper.getIntegerProperty("bad", p, 7));
		assertEquals(7L, FrameworkWrapper.getLongProperty("bad", p, 7));
		assertEquals(7f, FrameworkWrapper.getFloatProperty("missing", p, 7), 0);
		// a value that is not "true" is false, not the default
		assertFalse(FrameworkWrapper.getBooleanProperty("bad", p, true));
		// A key present with a null value also yields the default.
		assertEquals("dflt", FrameworkWrapper.getStringProperty("null", p, "dflt"));
	}

	@Test
	public void systemDialogReportsTheButtonAndToastShows() {
		// Callback object 7 and method 3, with Yes as the positive button and No as the negative
		// one.
		FrameworkWrapper.displaySystemDialog(7, 3, "Quit", "Really?", "Yes", "No");
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		// The negative button reports 0 in stringParams, and the message goes to callback method
		// 3.
		assertEquals(Arrays.asList("0"), game.last(7)[3]);
		assertEquals(3, game.last(7)[1]);

		// without a back button, cancelling counts as the default
		FrameworkWrapper.displaySystemDialog(8, 3, "Info", "Done", "Ok", null);
		// A cancel instead of a click; the idle runs the cancel handling before the result is
		// read, which reports 1.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("1"), game.last(8)[3]);

		// callback object 0 wants no result
		int before = game.messages.size();
		FrameworkWrapper.displaySystemDialog(0, 3, "Info", "Done", "Ok", "No");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(before, game.messages.size());

		// 3500 ms maps to LENGTH_LONG and 2000 ms maps to LENGTH_SHORT; the toast is shown through
		// the main looper, hence the idle.
		FrameworkWrapper.displayToast("Saved", 3500);
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		FrameworkWrapper.displayToast("Quick", 2000);
		ShadowLooper.idleMainLooper();
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	/**
	 * The first idle lets the posted dialog show so that getLatestDialog finds it; the second runs
	 * the work the click posts, which sends the result to the game.
	 */
	private static void clickButton(int which) {
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Answers the latest permission request on the shadow activity with a single result and
	 * returns its request code, so a test can replay it.
	 */
	private int deliverPermissionResult(int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
		ShadowLooper.idleMainLooper();
		return request.requestCode;
	}

	@Test
	public void permissionRequestShowsExplanationAndRetries() {
		// With a rationale expected, a denial leads to the explanation dialog instead of a result.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		FrameworkWrapper.requestPermission(5, 1, Manifest.permission.CAMERA, "To take photos");
		// Nothing reaches the game while the system request is still open.
		assertNull(game.last(5));
		deliverPermissionResult(PackageManager.PERMISSION_DENIED);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To take photos", shadowOf(dialog).getMessage().toString());
		assertEquals("Permission needed", shadowOf(dialog).getTitle().toString());
		// Accepting the explanation makes a new permission request, which is answered as granted
		// below.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		int retry = deliverPermissionResult(PackageManager.PERMISSION_GRANTED);
		// stringParams holds the permission followed by 1 for granted.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, "1"), game.last(5)[3]);

		// the id is used up: a second result for it is ignored
		int before = game.messages.size();
		// The result 0 is PERMISSION_GRANTED, so even a grant under the spent id is dropped.
		app.onRequestPermissionsResult(retry, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
		assertEquals(before, game.messages.size());
	}

	@Test
	public void permissionDeniedPaths() {
		// the user refuses the explanation
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		FrameworkWrapper.requestPermission(5, 1, Manifest.permission.CAMERA, "To take photos");
		deliverPermissionResult(PackageManager.PERMISSION_DENIED);
		// Refusing the explanation reports the permission with 0.
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, "0"), game.last(5)[3]);

		// no explanation: denied at once
		FrameworkWrapper.requestPermission(6, 1, Manifest.permission.CAMERA, "");
		deliverPermissionResult(PackageManager.PERMISSION_DENIED);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, "0"), game.last(6)[3]);

		// can't ask again: denied without a dialog
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		FrameworkWrapper.requestPermission(9, 1, Manifest.permission.CAMERA, "To take photos");
		// The latest dialog before the request; it must still be the latest afterwards, showing
		// that no explanation appeared.
		Dialog shown = ShadowDialog.getLatestDialog();
		deliverPermissionResult(PackageManager.PERMISSION_DENIED);
		assertEquals(shown, ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, "0"), game.last(9)[3]);

		// already granted: answered at once
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The answer arrives without any permission result being delivered.
		FrameworkWrapper.requestPermission(10, 1, Manifest.permission.CAMERA, null);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, "1"), game.last(10)[3]);
	}

	@Test
	public void openUrlUsesABrowserOrTheWebView() {
		// No activity handles the URL yet, so it opens in a dialog holding a WebView; the idle
		// lets that dialog be shown.
		FrameworkWrapper.openURL("https://example.org/help");
		ShadowLooper.idleMainLooper();
		WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());

		// A browser activity with a VIEW filter for https in the default category, so the URL now
		// resolves and is started as an intent.
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		FrameworkWrapper.openURL("https://example.org/help");
		assertEquals(Uri.parse("https://example.org/help"), shadowOf(app).getNextStartedActivity().getData());

		FrameworkWrapper.openRateMe(null);
		assertEquals(Uri.parse("market://details?id=com.hg.framework"), shadowOf(app).getNextStartedActivity().getData());
		// A URL that is passed in is opened unchanged.
		FrameworkWrapper.openRateMe("https://example.org/rate");
		assertEquals(Uri.parse("https://example.org/rate"), shadowOf(app).getNextStartedActivity().getData());
	}

	/**
	 * Depth-first search of a view tree that returns the first WebView it finds, or null if there
	 * is none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void deviceCallsVibrateKeepScreenOnViewsGalleryAndAssets() {
		shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
		FrameworkWrapper.vibrate(0.25f);
		// 0.25 becomes 250 ms, so the argument is in seconds and is multiplied by 1000.
		assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		FrameworkWrapper.setKeepScreenOn(true);
		// The flag is set on the game layout.
		assertTrue(app.getLayout().getKeepScreenOn());

		View banner = new View(app);
		FrameworkWrapper.addView(banner);
		// addView attaches the view to the game layout, and removeView detaches it again.
		assertEquals(app.getLayout(), banner.getParent());
		FrameworkWrapper.removeView(banner);
		assertNull(banner.getParent());

		FrameworkWrapper.updateDeviceGallery("/sdcard/shot.png");
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.parse("file:///sdcard/shot.png"), scan.getData());

		assertNotNull(FrameworkWrapper.getAssetManager());
		// A missing asset yields null rather than an exception.
		assertNull(FrameworkWrapper.openAssetFileDescriptor("no/such/asset"));
	}
}
