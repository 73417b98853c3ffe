/*
 * Robolectric tests of the game activity Application and the framework parts it drives. Each test
 * builds a fresh activity through Robolectric, which runs its startup, and then checks one area.
 * The areas are the singleton and layout after startup, how PluginRegistry passes lifecycle
 * events, keys and activity results to listeners, how LibraryLoader unpacks native libraries from
 * the APK, and how an install referrer broadcast is passed on. PluginRegistry is reached through
 * static calls, so the tests take their listeners out again when done.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.KeyEvent;

import com.hg.android.cocos2dx.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start, plugin dispatch, library loading and install referrer forwarding. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Test
	public void applicationStartsAndRunsStartup() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		// setup() runs create, start, post-create and resume, so the activity is fully started
		// before the asserts.
		Application app = Robolectric.buildActivity(Application.class, launch).setup().get();

		assertSame(app, Application.getInstance());
		// The view returned by getLayout must be the first child of the content view.
		assertSame(app.getLayout(), ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
		// The launch intent must come back from getApplicationIntent; assertSame compares the
		// action strings by identity.
		assertSame(launch.getAction(), app.getApplicationIntent().getAction());
		// startup() seeded the news preferences
		assertNotEquals("-1", app.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed", "-1"));
		// The stored version is the app's version name, the same 1.0.0 that
		// FrameworkWrapper.getVersionNumber reports.
		assertEquals("1.0.0", app.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed.version", null));
	}

	@Test
	public void pluginRegistryReceivesLifecycleKeysAndResults() {
		final List<String> events = new ArrayList<String>();
		IActivityLifecycleListener lifecycle = new IActivityLifecycleListener() {
			public void onCreate() { events.add("create"); }
			public void onStart() { events.add("start"); }
			public void onRestart() { events.add("restart"); }
			public void onResume() { events.add("resume"); }
			public void onPause() { events.add("pause"); }
			public void onStop() { events.add("stop"); }
			public void onDestroy() { events.add("destroy"); }
		};
		PluginRegistry.registerActivityLifecycleListener(lifecycle);
		IKeyListener keys = new IKeyListener() {
			public boolean onKeyPressed(int keyCode) {
				events.add("key " + keyCode);
				return keyCode == KeyEvent.KEYCODE_BUTTON_A;
			}
		};
		PluginRegistry.registerKeyListener(keys);
		// The returned code is the request code that routes a result back to this listener.
		int code = PluginRegistry.registerActivityResultListener(new IActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				events.add("result " + resultCode);
			}
		});
		try {
			ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
			Application app = controller.get();
			// The key listener returns true for BUTTON_A, and onKeyDown must pass that answer on.
			assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
			Intent request = new Intent("test.PICK");
			app.startActivityForResult(request, code);
			// Delivers RESULT_OK for the request made with the listener's code, so PluginRegistry
			// hands it to that listener.
			shadowOf(app).receiveResult(request, Activity.RESULT_OK, null);
			// restart dispatches restart and then start, as the expected list shows, before
			// resume, pause, stop and destroy follow.
			controller.pause().stop().restart().resume().pause().stop().destroy();
			// an unregistered code reaches nobody
			PluginRegistry.unregisterActivityResultListener(code);
			PluginRegistry.onActivityResult(code, 5, null);

			// setup gives create, start and resume; the key and the result fall between resume and
			// the first pause; result code 5 never appears.
			assertArrayEquals(new String[] { "create", "start", "resume", "key " + KeyEvent.KEYCODE_BUTTON_A,
					"result " + Activity.RESULT_OK, "pause", "stop", "restart", "start", "resume", "pause", "stop",
					"destroy" }, events.toArray());
		} finally {
			// Removing the listeners in finally keeps them from receiving events in later tests.
			PluginRegistry.unregisterActivityLifecycleListener(lifecycle);
			PluginRegistry.unregisterKeyListener(keys);
		}
	}

	@Test
	public void listenerLeavingOnDestroyDoesNotSkipTheNext() {
		final List<String> events = new ArrayList<String>();
		class Leaving implements IActivityLifecycleListener {
			final String name;
			Leaving(String name) { this.name = name; }
			public void onCreate() {}
			public void onStart() {}
			public void onRestart() {}
			public void onResume() {}
			public void onPause() {}
			public void onStop() {}
			public void onDestroy() {
				events.add(name);
				// The listener removes itself while PluginRegistry is still dispatching onDestroy.
				PluginRegistry.unregisterActivityLifecycleListener(this);
			}
		}
		PluginRegistry.registerActivityLifecycleListener(new Leaving("first"));
		PluginRegistry.registerActivityLifecycleListener(new Leaving("second"));
		Robolectric.buildActivity(Application.class).setup().destroy();
		// Both names appear, so a listener removing itself during dispatch must not cause the next
		// one to be skipped.
		assertArrayEquals(new String[] { "first", "second" }, events.toArray());
	}

	@Test
	public void libraryLoaderExtractsLibrariesFromTheApk() throws Exception {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		// A fake APK in the cache directory, with each library stored as a zip entry under lib/,
		// the ABI and the name from System.mapLibraryName.
		File apk = new File(app.getCacheDir(), "game.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		for (String lib : new String[] { "gnustl_shared", "main" }) {
			zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(lib)));
			zip.write(("code of " + lib).getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		// Points the app at the fake APK, which is where LibraryLoader reads the libraries from.
		app.getApplicationInfo().sourceDir = apk.getPath();
		File libDir = app.getDir("lib", Context.MODE_PRIVATE);
		// A file that is not in the APK and must be gone after unpacking.
		new File(libDir, "stale.so").createNewFile();

		// Clears LibraryLoader's static unpacked flag so that this call unpacks, even if another
		// test already ran the loader.
		resetLibraryLoader();
		LibraryLoader.loadLibraries(app, "main");

		libDir = app.getDir("lib", Context.MODE_PRIVATE);
		// The unpacked file must hold exactly the text written into its zip entry.
		assertEquals("code of main", new String(Files.readAllBytes(new File(libDir, System.mapLibraryName("main")).toPath()), "UTF-8"));
		assertTrue(new File(libDir, System.mapLibraryName("gnustl_shared")).exists());
		assertFalse(new File(libDir, "stale.so").exists());
		// only the first call unpacks
		assertFalse(LibraryLoader.loadLibraries(app, "main"));

		// a required library missing from the APK fails the load
		zip = new ZipOutputStream(new FileOutputStream(apk));
		// The new APK holds only an empty main entry and lacks gnustl_shared, which the first APK
		// had.
		zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/" + System.mapLibraryName("main")));
		zip.closeEntry();
		zip.close();
		resetLibraryLoader();
		// With the flag cleared again, the load must now report false.
		assertFalse(LibraryLoader.loadLibraries(app, "main"));
	}

	/**
	 * Sets the private static unpackedLibraries field to false through reflection; the receiver is
	 * null because the field is static.
	 */
	private static void resetLibraryLoader() throws Exception {
		Field unpacked = LibraryLoader.class.getDeclaredField("unpackedLibraries");
		unpacked.setAccessible(true);
		unpacked.setBoolean(null, false);
	}

	/** A receiver registered for the forwarded referrer broadcast. */
	public static class ReferrerTarget extends BroadcastReceiver {
		/**
		 * Static so the test can read the intent after it is delivered to a receiver instance that
		 * the system creates.
		 */
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	public void installReferrerIsForwardedToRegisteredReceivers() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		ComponentName target = new ComponentName(app, ReferrerTarget.class);
		// Registers ReferrerTarget with the shadow package manager under the framework's action,
		// so a broadcast of that action resolves to it.
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(target);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(target,
				new IntentFilter("com.hg.framework.INSTALL_REFERRER"));

		// The store's referrer action, addressed to this package, with a referrer extra that must
		// arrive unchanged.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=test");
		app.sendBroadcast(referrer);
		// Runs queued main-thread work so the broadcast and its forwarded copy are delivered
		// before the check.
		ShadowLooper.idleMainLooper();

		assertEquals("utm_source=test", ReferrerTarget.received.getStringExtra("referrer"));
	}
}
