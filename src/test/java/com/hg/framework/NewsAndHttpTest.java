/*
 * Robolectric tests that run FrameworkWrapper's HTTP GET, news count and news page code against a
 * WebServer serving files from a temporary folder. A test writes a file with serve, asks the
 * wrapper for it, and waits through RecordingReceiver.await. That call runs the main looper until
 * the game's message for the callback object arrives. The news page tests build NewsPageActivity
 * from the intent that showNewsPage starts and drive its WebViewClient directly.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.android.cocos2dx.Application;
import com.hg.example.RecordingReceiver;
import com.hg.webserver.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** News against a server on this machine, and plain http requests. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndHttpTest {
	private RecordingReceiver game;
	private Application app;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Started for each test on the temporary folder and stopped in stop.
	 */
	private WebServer server;
	/**
	 * The server's base URL; file names are appended to it directly.
	 */
	private String base;

	@Before
	public void start() throws Exception {
		game = RecordingReceiver.register();
		app = Robolectric.buildActivity(Application.class).setup().get();
		server = new WebServer(folder.getRoot());
		base = server.getBaseUrl();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Writes the content as UTF-8 to a file in the served folder, replacing any earlier file of
	 * that name.
	 */
	private void serve(String name, String content) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes("UTF-8"));
	}

	@Test
	public void httpGetHandsCodeAndBodyToTheGame() throws Exception {
		serve("data", "body of data");
		// without a scheme, http:// is used
		FrameworkWrapper.httpGetRequest(6, 1, base.substring("http://".length()) + "data");
		// The answer comes later, so await polls until the message for object 6 arrives.
		Object[] message = game.await(6);
		// stringParams holds the HTTP status as text; data is a list whose first entry is the body
		// bytes.
		assertEquals(Arrays.asList("200"), message[3]);
		assertArrayEquals("body of data".getBytes("UTF-8"), (byte[]) ((java.util.List<?>) message[4]).get(0));

		FrameworkWrapper.httpGetRequest(7, 1, base + "missing");
		// A missing file reports 0 and no data at all.
		assertEquals(Arrays.asList("0"), game.await(7)[3]);
		assertNull(game.last(7)[4]);
	}

	/**
	 * Serves the JSON as the news file, asks for the counts and returns stringParams: the news
	 * count, then the updates count.
	 */
	private Object newsCounts(int callbackObject, String json) throws Exception {
		serve("news", json);
		FrameworkWrapper.checkNewsItems(callbackObject, 1, "android", base + "news");
		return game.await(callbackObject)[3];
	}

	@Test
	public void newsItemCountsComeFromTheServer() throws Exception {
		// Quoted counts come back as 3 news and 1 update.
		assertEquals(Arrays.asList("3", "1"), newsCounts(4, "{\"news\" : \"3\", \"updates\":\"1\"}"));
		String since = app.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed", null);
		// The page URL adds webview, platform, lang, the app package, the version and since, which
		// is the last-viewed value stored in preferences.
		assertEquals(base + "news?webview&platform=android&lang=" + FrameworkWrapper.getCurrentLocale()
				+ "&app=com.hg.framework&version=1.0.0&since=" + since,
				FrameworkWrapper.getNewsPageUrl(base + "news", "android"));
	}

	@Test
	public void newsCountsThatCannotBeReadAreZero() throws Exception {
		// unquoted numbers are not read
		assertEquals(Arrays.asList("0", "2"), newsCounts(4, "{\"news\":3,\"updates\":\"2\"}"));
		// a count too large for an int resets only that count
		assertEquals(Arrays.asList("5", "0"), newsCounts(5, "{\"news\":\"5\",\"updates\":\"99999999999\"}"));
		// an answer of 255 bytes or more is ignored
		char[] padding = new char[260];
		Arrays.fill(padding, ' ');
		// 260 spaces push the answer past 255 bytes, so both counts are 0 even though news itself
		// is valid.
		assertEquals(Arrays.asList("0", "0"), newsCounts(6, "{\"news\":\"5\"" + new String(padding) + "}"));
	}

	/**
	 * The web view is the first child of the first child of the content view.
	 */
	private WebView newsWebView(NewsPageActivity page) {
		return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void newsPageOpensAndClosesWithCallback() {
		// Seeds the last-viewed value as 5 to see showNewsPage replace it.
		app.getSharedPreferences("frameworkData", 0).edit().putString("framework.news.lastviewed", "5").commit();
		FrameworkWrapper.showNewsPage(9, 2, "android", base);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsPageActivity.class.getName(), intent.getComponent().getClassName());
		long since = Long.parseLong(app.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed", null));
		// Opening the page stored a last-viewed value that parses as a long larger than 5.
		assertTrue(since > 5);

		// The news activity is built from the started intent, as the system would build it.
		NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
		WebView web = newsWebView(page);
		// The page loads the same URL that getNewsPageUrl builds.
		assertEquals(FrameworkWrapper.getNewsPageUrl(base, "android"), shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// links go to openURL (here the web-view dialog, as no browser is installed), the page itself stays
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/article"));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The page's own URL is not overridden, so the web view loads it itself.
		assertEquals(false, client.shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl()));
		// unknown actions are swallowed
		assertTrue(client.shouldOverrideUrlLoading(web, "action://other"));
		// Neither the link nor the unknown action sent anything to the game.
		assertNull(game.last(9));

		client.shouldOverrideUrlLoading(web, "action://close");
		assertEquals(2, game.last(9)[1]);
		assertTrue(page.isFinishing());
	}

	@Test
	public void backKeyClosesTheNewsPageOnce() {
		FrameworkWrapper.showNewsPage(9, 2, "android", base);
		NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		WebView web = newsWebView(page);
		// the host's web view hands its keys to the view's key listener
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The key listener is read from View's private fields; both down and up are consumed, yet
		// only one message is sent, so the page closes once.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, game.messages.size());
		assertEquals(2, game.last(9)[1]);
		assertTrue(page.isFinishing());
	}

	@Test
	public void newsPageLoadErrorShowsDialogThenCloses() {
		FrameworkWrapper.showNewsPage(9, 2, "android", base);
		NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		WebView web = newsWebView(page);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// errors of other resources are ignored
		client.onReceivedError(web, -2, "lookup", base + "style.css");
		// An error for the page URL itself shows the failure dialog, still without any message to
		// the game.
		client.onReceivedError(web, -2, "lookup", shadowOf(web).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Failed to load the news page!", shadowOf(dialog).getMessage().toString());
		assertNull(game.last(9));
		// Only after OK does the game get method 2 and the page finish.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, game.last(9)[1]);
		assertTrue(page.isFinishing());
	}
}
