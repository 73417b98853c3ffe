package com.hg.play_expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.hg.android.cocos2dx.Application;
import com.hg.coreframework.ExpansionFileManager;
import com.hg.coreframework.NotificationActivity;
import com.hg.coreframework.Platform;
import com.hg.example.NativeCalls;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;

/** The game's expansion file, checked, asked for and downloaded through the bridge activity. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private Application app;
	private File obb;

	@Before
	public void startGame() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		UnityPlayer.currentActivity = app;
		Platform.init();
		obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.hg.framework/main.3.com.hg.framework.obb");
		obb.getParentFile().mkdirs();
		obb.delete();
		NativeCalls.calls.clear();
	}

	private void writeObb(long size) throws Exception {
		RandomAccessFile file = new RandomAccessFile(obb, "rw");
		file.setLength(size);
		file.close();
	}

	/** The game's call, and the bridge activity it starts. */
	private ActivityController<ExpansionFileBridgeActivity> check() {
		ExpansionFileManager.checkForExpansionFiles("PUBLIC-KEY", 3, 1024);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ExpansionFileBridgeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ExpansionFileBridgeActivity.class, intent).setup();
	}

	/** The user answers the system's permission screen. */
	private static void answerPermissions(Activity activity, int result) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
			request = shadowOf(activity).getNextStartedActivityForResult();
		}
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result, result });
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		ShadowLooper.idleMainLooper();
	}

	private static String status(Activity bridge) {
		return ((TextView) bridge.findViewById(R.id.expansion_file_status_text)).getText().toString();
	}

	/** Which of progress, pause, resume, retry and settings show. */
	private static String controls(Activity bridge) {
		int[] ids = { R.id.expansion_file_progress_bar, R.id.expansion_file_pause_button,
				R.id.expansion_file_resume_button, R.id.expansion_file_retry_button,
				R.id.expansion_file_settings_button };
		StringBuilder shown = new StringBuilder();
		for (int id : ids) {
			shown.append(bridge.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
		}
		return shown.toString();
	}

	@Test
	public void presentFileIsHandedToTheGame() throws Exception {
		writeObb(1024);
		ExpansionFileBridgeActivity bridge = check().get();
		assertTrue(bridge.isFinishing());
		assertArrayEquals(new Object[] { 0, obb.getAbsolutePath() }, NativeCalls.last("fireOnExpansionFileChecked"));
	}

	@Test
	public void missingFileIsDownloadedAndTheLicenceIsRefused() throws Exception {
		writeObb(10);
		ActivityController<ExpansionFileBridgeActivity> controller = check();
		ExpansionFileBridgeActivity bridge = controller.get();
		assertFalse(bridge.isFinishing());
		// no download state yet: no progress and no buttons
		assertEquals("00000", controls(bridge));
		answerPermissions(bridge, PackageManager.PERMISSION_GRANTED);
		assertEquals(bridge.getString(R.string.text_validation_failed), status(bridge));

		runStartedService();

		// back from the permission screen the bridge connects and hears the refused licence
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(bridge.getString(R.string.state_failed_unlicensed), status(bridge));
		assertEquals("00100", controls(bridge));
		assertNull(NativeCalls.last("fireOnExpansionFileChecked"));
	}

	/** The host runs the download service the bridge started. */
	private void runStartedService() {
		Intent started = shadowOf(app.getApplication()).getNextStartedService();
		assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
		ServiceController<ObbDownloaderService> service = Robolectric.buildService(ObbDownloaderService.class, started);
		service.create();
		assertEquals("PUBLIC-KEY", service.get().getPublicKey());
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class),
				service.get().onBind(started));
		service.startCommand(0, 1);
	}

	@Test
	public void retryInTheForegroundHearsTheNewDownload() throws Exception {
		writeObb(10);
		ActivityController<ExpansionFileBridgeActivity> controller = check();
		ExpansionFileBridgeActivity bridge = controller.get();
		answerPermissions(bridge, PackageManager.PERMISSION_GRANTED);
		shadowOf(app.getApplication()).grantPermissions(STORAGE);
		runStartedService();
		controller.pause().resume();
		ShadowLooper.idleMainLooper();

		// still in the foreground, retry starts over and hears the service again
		bridge.findViewById(R.id.expansion_file_retry_button).performClick();
		assertEquals(bridge.getString(R.string.text_validation_failed), status(bridge));
		ShadowLooper.idleMainLooper();
		assertEquals(bridge.getString(R.string.state_failed_unlicensed), status(bridge));
	}

	@Test
	public void deniedStorageOffersSettingsAndRetry() throws Exception {
		writeObb(10);
		ExpansionFileBridgeActivity bridge = check().get();
		answerPermissions(bridge, PackageManager.PERMISSION_DENIED);
		assertEquals(bridge.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED), status(bridge));
		assertEquals("00011", controls(bridge));

		bridge.findViewById(R.id.expansion_file_settings_button).performClick();
		Intent settings = shadowOf(bridge).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.hg.framework", settings.getDataString());

		// retry drops the broken file and asks again
		bridge.findViewById(R.id.expansion_file_retry_button).performClick();
		assertFalse(obb.exists());
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
				shadowOf(bridge).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void storageRefusedBeforeIsExplainedFirst() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		ExpansionFileBridgeActivity bridge = check().get();
		android.app.AlertDialog explanation = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(bridge.getString(R.string.T_ANDROIDM_PERMISSION_OBB_TEXT), shadowOf(explanation).getMessage().toString());
		assertTrue(explanation.isShowing());

		explanation.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		answerPermissions(bridge, PackageManager.PERMISSION_GRANTED);
		assertEquals(bridge.getString(R.string.text_validation_failed), status(bridge));
	}

	@Test
	public void downloadStatesShowTheirControls() throws Exception {
		ExpansionFileBridgeActivity bridge = check().get();
		int[][] states = { { 1, 0b10000 }, { 3, 0b10000 }, { 4, 0b11000 }, { 7, 0b00100 }, { 9, 0b00100 },
				{ 15, 0b00100 }, { 17, 0b00010 }, { 19, 0b00010 }, { 20, 0b00011 }, { 99, 0b10000 } };
		for (int[] state : states) {
			bridge.onDownloadStateChanged(state[0]);
			assertEquals("state " + state[0], String.format("%5s", Integer.toBinaryString(state[1])).replace(' ', '0'),
					controls(bridge));
		}
		assertEquals(bridge.getString(R.string.state_unknown), status(bridge));

		bridge.onDownloadProgress(new DownloadProgressInfo(157286400L, 52428800L, 0, 0));
		assertEquals(bridge.getString(R.string.state_downloading) + " (50.0 MB / 150.0 MB)", status(bridge));

		// completed, but the file is not there
		bridge.onDownloadStateChanged(5);
		assertEquals(bridge.getString(R.string.text_validation_failed), status(bridge));
		assertEquals("00010", controls(bridge));
	}

	@Test
	public void completedDownloadIsCheckedAndHandedToTheGame() throws Exception {
		ExpansionFileBridgeActivity bridge = check().get();
		writeObb(1024);
		bridge.onDownloadStateChanged(5);
		assertEquals(bridge.getString(R.string.state_completed), status(bridge));
		assertFalse(bridge.isFinishing());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(bridge.isFinishing());
		assertArrayEquals(new Object[] { 0, obb.getAbsolutePath() }, NativeCalls.last("fireOnExpansionFileChecked"));
	}

	@Test
	public void alarmRestartsTheServiceAndTheNotificationBringsTheGameBack() {
		new ObbAlarmReceiver().onReceive(app, new Intent());
		assertEquals(ObbDownloaderService.class.getName(), shadowOf(app.getApplication()).getNextStartedService().getComponent().getClassName());

		Activity tapped = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		assertTrue(tapped.isFinishing());
		assertEquals(Application.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
	}
}
