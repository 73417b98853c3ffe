/*
 * Tests MoregamesManager in its two modes. Given a page URL, it loads that URL in
 * MoregamesActivity. Given "android", it shows a catalogue kept in a cache folder, which is
 * downloaded as a zip plus an MD5 file from a local WebServer and served to the WebView through a
 * FileProvider authority. The tests also check which banner icons are passed to the game, and how
 * MoregamesCacheUpdater stores, skips or rejects a download. Static state in the manager and
 * FileProvider's root cache are reset by reflection before each test. After each test the server
 * is stopped and the catalogue URL property is cleared.
 */
package com.hg.coreframework.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.coreframework.Platform;
import com.hg.coreframework.R;
import com.hg.example.NativeCalls;
import com.hg.webserver.WebServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** More games, from the cache or a URL, with its icon and play button. */
@RunWith(RobolectricTestRunner.class)
public class MoregamesTest {
	private static final String AUTHORITY = "com.hg.framework.fileprovider";
	private Application app;
	private File cache;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private WebServer server;

	@Before
	public void startGame() throws Exception {
		app = Robolectric.buildActivity(Application.class).setup().get();
		UnityPlayer.currentActivity = app;
		Platform.init();
		// The moregames folder inside the app's cache directory, where the tests write catalogue
		// files directly.
		cache = new File(app.getCacheDir().getCanonicalPath(), "moregames");
		// a new process: no icon list, no update running
		((List<?>) field("iconNames").get(null)).clear();
		field("mIsCacheUpdating").set(null, false);
		// FileProvider keeps its roots per process; each test has a data folder of its own
		Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		NativeCalls.calls.clear();
		// The server serves whatever the test writes into the temporary folder.
		server = new WebServer(folder.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("moregames.catalog.url");
	}

	private static Field field(String name) throws Exception {
		Field field = MoregamesManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void waitForUpdater() throws Exception {
		// Polls every 10 ms, up to 3000 times (about 30 seconds), until the background update
		// clears its flag.
		for (int i = 0; i < 3000 && field("mIsCacheUpdating").getBoolean(null); i++) {
			Thread.sleep(10);
		}
		assertFalse(field("mIsCacheUpdating").getBoolean(null));
	}

	private void write(String name, String content) throws Exception {
		// The folder is created here because a test may write the catalogue before any update has
		// run.
		cache.mkdirs();
		Files.write(new File(cache, name).toPath(), content.getBytes("UTF-8"));
	}

	private MoregamesActivity display() {
		// displayMoregames starts MoregamesActivity from the game's activity; the page is built
		// from that intent.
		MoregamesManager.displayMoregames();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(MoregamesActivity.class, intent).setup().get();
	}

	@Test
	public void urlModeShowsThePageAndPlayReturnsToTheGame() {
		MoregamesManager.init("https://games.example/more", AUTHORITY);
		// In URL mode init reports completion at once, with no download and no icon.
		assertEquals(Arrays.asList("fireOnInitCompleted"), NativeCalls.names());

		MoregamesActivity page = display();
		WebView web = page.findViewById(R.id.webView);
		assertEquals("https://games.example/more", shadowOf(web).getLastLoadedUrl());
		// The play button tells the game through fireOnPlayButtonClickedJNI and closes the page.
		page.findViewById(R.id.playButton).performClick();
		assertEquals(Arrays.asList("fireOnInitCompleted", "fireOnPlayButtonClickedJNI"), NativeCalls.names());
		assertTrue(page.isFinishing());
	}

	@Test
	public void gamepadKeyOnThePlayButtonReturnsToTheGameOnce() {
		MoregamesManager.init("https://games.example/more", AUTHORITY);
		MoregamesActivity page = display();
		View play = page.findViewById(R.id.playButton);
		// Both the key down and key up events are consumed, yet only one play click reaches the
		// game.
		assertTrue(play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
		assertTrue(play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)));
		assertEquals(Arrays.asList("fireOnInitCompleted", "fireOnPlayButtonClickedJNI"), NativeCalls.names());
		assertTrue(page.isFinishing());
	}

	@Test
	public void cacheModeDownloadsTheCatalogueAndShowsItThroughTheAuthority() throws Exception {
		// The published zip holds the page, the catalogue and one icon for banner a.
		publish("index.html", "<html>more games</html>",
				"data.json", "{\"groups\":[{\"packages\":[],\"fixedBanners\":[\"a\"]}],\"banners\":{\"a\":{\"packages\":[]}}}",
				"icon_a.png", "icon a");
		// Points the catalogue download at the local server.
		System.setProperty("moregames.catalog.url", server.getBaseUrl());
		MoregamesManager.init("android", AUTHORITY);
		waitForUpdater();
		// the icon follows once the catalogue is stored
		assertEquals(Arrays.asList("fireOnInitCompleted", "fireOnIconLoaded"), NativeCalls.names());
		// The icon's bytes are the raw contents of icon_a.png, passed as the first argument.
		assertEquals("icon a", new String((byte[]) NativeCalls.last("fireOnIconLoaded")[0], "UTF-8"));

		MoregamesActivity page = display();
		WebView web = page.findViewById(R.id.webView);
		String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		assertEquals("content://" + AUTHORITY + "/moregames/", base);
		// The WebView gets generated data that refers to index.html, with source set to
		// com.hg.framework.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("URL=index.html?source=com.hg.framework"));
		// Reading the page through the content resolver shows that the authority serves files from
		// the cache folder.
		InputStream in = app.getContentResolver().openInputStream(Uri.parse(base + "index.html"));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			read.write(b);
		}
		in.close();
		assertEquals("<html>more games</html>", read.toString("UTF-8"));
		// the page's own links stay inside, others go out
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "index.html?source=x"));

		page.findViewById(R.id.playButton).performClick();
		assertEquals("fireOnPlayButtonClickedJNI", NativeCalls.names().get(2));
		assertTrue(page.isFinishing());
		// Waiting here keeps an update thread from running into the next test.
		waitForUpdater();
	}

	@Test
	public void iconsRotateOverTheBannersOfThisGame() throws Exception {
		// The catalogue is written straight into the cache, so init finds it without a download.
		write("index.html", "<html/>");
		write("data.json", "{\"groups\":["
				+ "{\"packages\":[],\"fixedBanners\":[\"all\"]},"
				+ "{\"packages\":[\"com.other\",\"com.hg.framework\"],\"fixedBanners\":[\"a\",\"b\",\"c\"]},"
				+ "{\"packages\":[\"com.hg\"],\"fixedBanners\":[\"late\"]}],"
				+ "\"banners\":{\"a\":{\"packages\":[]},\"b\":{\"packages\":[\"com.hg\"]},\"c\":{\"packages\":[\"org.x\"]},"
				+ "\"all\":{\"packages\":[]},\"late\":{\"packages\":[]}}}");
		for (String id : new String[] { "a", "b", "c", "all", "late" }) {
			write("icon_" + id + ".png", id);
		}
		// init loads one icon and each of the three calls loads another, giving four icons in all.
		MoregamesManager.init("android", AUTHORITY);
		MoregamesManager.loadNextMoregamesIcon();
		MoregamesManager.loadNextMoregamesIcon();
		MoregamesManager.loadNextMoregamesIcon();

		List<String> icons = new ArrayList<String>();
		// Each recorded call holds the callback name and then its argument array, whose first
		// element is the icon's bytes.
		for (Object[] call : NativeCalls.calls) {
			if (call[0].equals("fireOnIconLoaded")) {
				icons.add(new String((byte[]) ((Object[]) call[1])[0], "UTF-8"));
			}
		}
		// b is excluded for this package; the matching group replaces the catch-all one
		assertEquals(Arrays.asList("a", "c", "a", "c"), icons);
	}

	/**
	 * Zips the name and content pairs into android.zip in the server folder. It also writes the
	 * zip's MD5 as upper-case hex, followed by a newline, to android.md5.
	 */
	private void publish(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes.toByteArray())) {
			hex.append(String.format("%02x", b));
		}
		Files.write(new File(folder.getRoot(), "android.zip").toPath(), bytes.toByteArray());
		Files.write(new File(folder.getRoot(), "android.md5").toPath(), (hex.toString().toUpperCase() + "\n").getBytes("UTF-8"));
	}

	/** Runs one update and returns how it ended. */
	private String update(String url) {
		// The array records which listener method ran; it stays null if none did.
		final String[] outcome = new String[1];
		// run() is called directly, so the update finishes on the test thread before outcome is
		// read.
		new MoregamesCacheUpdater(true, url, cache, new IMoregamesCacheUpdaterListener() {
			public void onMoregamesCacheUpdateSuccess() { outcome[0] = "stored"; }
			public void onMoregamesCacheUpdateFailed() { outcome[0] = "failed"; }
			public void onMoregamesCacheUpdateSkipped() { outcome[0] = "skipped"; }
		}).run();
		return outcome[0];
	}

	@Test
	public void updaterStoresSkipsAndRejects() throws Exception {
		String url = server.getBaseUrl() + "android.zip";
		write("old.html", "old");
		// The entry named ../outside.txt points outside the cache folder and must not be written
		// there.
		publish("index.html", "<html>new</html>", "../outside.txt", "escape");
		assertEquals("stored", update(url));
		assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(cache, "index.html").toPath()), "UTF-8"));
		// A stored update replaces the whole folder, so a file the zip does not contain is
		// removed.
		assertFalse(new File(cache, "old.html").exists());
		assertFalse(new File(cache.getParentFile(), "outside.txt").exists());

		// same hash: nothing is downloaded again
		assertEquals("skipped", update(url));

		// a zip that does not match its hash leaves the cache as it was
		publish("index.html", "<html>newer</html>");
		// The hash file is overwritten with a value that does not match the new zip.
		Files.write(new File(folder.getRoot(), "android.md5").toPath(), "0123456789abcdef0123456789abcdef".getBytes("UTF-8"));
		assertEquals("failed", update(url));
		// The rejected download leaves the earlier index.html in place.
		assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(cache, "index.html").toPath()), "UTF-8"));
	}
}
