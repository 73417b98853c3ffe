/*
 * Robolectric tests for FrameworkWrapper's local notifications and its share call, each run
 * against a freshly started Application activity while a RecordingReceiver collects what is
 * reported back to the game. The notification tests schedule through FrameworkWrapper and read the
 * resulting alarms from the shadow AlarmManager. They fire one alarm by broadcasting its saved
 * intent, then launch the activity with the posted notification's tap intent. The share tests take
 * the chooser the activity started for a result and hand a result back to trigger the report and
 * any cleanup. FileProvider's per-process root cache is shared by all tests, so it is emptied
 * before each one.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hg.android.cocos2dx.Application;
import com.hg.example.RecordingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/** Local notifications and sharing. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAndShareTest {
	/**
	 * The share tests expect its last(3) entry to stay null until the chooser returns, then to
	 * hold the share's second argument as element 1.
	 */
	private RecordingReceiver game;
	private Application app;

	@Before
	public void startGame() throws Exception {
		game = RecordingReceiver.register();
		// setup() drives the activity through create, start and resume, so every call below talks
		// to a fully started activity.
		app = Robolectric.buildActivity(Application.class).setup().get();

		// FileProvider keeps its roots per process; each test has a data folder of its own
		Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it has to be opened first and is then read with a
		// null instance.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * Shadow of the app's AlarmManager, used to list and inspect the alarms that FrameworkWrapper
	 * scheduled.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void scheduledNotificationIsPostedAndStartsTheGameWithItsPayload() {
		// Two alarms, at delays 60 and 120, let the test check that firing the first one carries
		// only its own payload "refill" and not "daily=7".
		FrameworkWrapper.scheduleNotification("Energy", "Your energy is full", null, null, false, 60, "refill");
		FrameworkWrapper.scheduleNotification("Daily", "Your daily reward", null, null, false, 120, "daily=7");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// ELAPSED_REALTIME_WAKEUP counts the delay from time since boot and wakes the device when
		// the alarm fires.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

		// the alarm goes off: the receiver posts the notification under its id
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		app.sendBroadcast(fired);
		// The broadcast reaches the receiver only when the main looper runs, so the notification
		// exists only after this call.
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the id that the alarm intent carried, falling back
		// to 0 if the extra is missing.
		Notification posted = shadowOf(manager).getNotification(fired.getIntExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, 0));
		assertEquals("Energy", shadowOf(posted).getContentTitle().toString());
		// without an icon name it shows the application's icon
		assertEquals(R.drawable.app_icon, posted.icon);

		// tapping it starts the game, which reads its own payload, not the later one's
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		// Launching a new activity with the tap intent mimics the system starting the game from
		// the notification.
		Robolectric.buildActivity(Application.class, tap).setup();
		assertTrue(FrameworkWrapper.hasPendingNotification());
		assertEquals("refill", FrameworkWrapper.getNotificationData());

		// A plain launch without the notification's intent must clear the pending flag and the
		// data, so a payload never leaks into a later start.
		Robolectric.buildActivity(Application.class).setup();
		assertFalse(FrameworkWrapper.hasPendingNotification());
		assertNull(FrameworkWrapper.getNotificationData());
	}

	@Test
	public void removeAllCancelsEveryStoredAlarm() {
		FrameworkWrapper.scheduleNotification("A", "first", null, null, false, 60, null);
		FrameworkWrapper.scheduleNotification("B", "second", null, null, false, 120, null);
		String stored = app.getPreferences(Context.MODE_PRIVATE).getString("alarm", "");
		// The ids are stored as "id;id;", with each id possibly negative, for example "12;-7;".
		assertTrue(stored.matches("-?\\d+;-?\\d+;"));
		assertEquals(2, alarms().getScheduledAlarms().size());

		// an unreadable entry is skipped, the others are cancelled and the list is cleared
		app.getPreferences(Context.MODE_PRIVATE).edit().putString("alarm", "junk;" + stored).commit();
		FrameworkWrapper.removeAllNotifications();

		assertEquals(0, alarms().getScheduledAlarms().size());
		// The list is expected to be set to "" rather than removed; the null default is what tells
		// those two cases apart.
		assertEquals("", app.getPreferences(Context.MODE_PRIVATE).getString("alarm", null));
	}

	@Test
	public void shareTextStartsChooserAndReportsBack() {
		// With no image path, the share is expected to go out as text/plain with the subject and
		// text as extras.
		FrameworkWrapper.share(3, 2, "Look", "I scored 100", null);
		ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("I scored 100", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Nothing is reported back while the chooser is still open.
		assertNull(game.last(3));

		// Delivers the result for the chooser request, as if the user had finished sharing.
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertEquals(2, game.last(3)[1]);
	}

	@Test
	public void sharePrivateImageThroughFileProvider() throws Exception {
		// The image lives in the app's private files directory, so it can only be handed to other
		// apps through the FileProvider URI checked below.
		File image = new File(app.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		FrameworkWrapper.share(3, 2, null, null, image.getPath());
		ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is expected under the "shared" root of the com.hg.framework.fileprovider
		// authority, pointing at a copy in the cache directory's hgutil_shared folder.
		assertEquals("content://com.hg.framework.fileprovider/shared/shot.png", uri.toString());
		InputStream in = app.getContentResolver().openInputStream(uri);
		// Reading the three written bytes back through the content resolver shows that the URI
		// resolves to real content.
		assertEquals(3, in.read(new byte[8]));
		in.close();

		// the copy is removed once the share returns
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertFalse(new File(app.getCacheDir(), "hgutil_shared/shot.png").exists());
		assertEquals(2, game.last(3)[1]);
	}
}
