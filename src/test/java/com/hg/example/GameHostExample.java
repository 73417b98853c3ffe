package com.hg.example;

import com.hg.android.cocos2dx.Application;
import com.hg.coreframework.CloudSaveManager;
import com.hg.coreframework.Platform;
import com.hg.coreframework.PlayGamesManager;
import com.hg.framework.FrameworkWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

/**
 * The host's part: starts the game's activity as Android would and calls the framework as the
 * game's native code does, printing what the game receives. Run alone with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
	@Test
	public void run() {
		// Registered before the activity starts, so no message sent during startup is missed.
		RecordingReceiver game = RecordingReceiver.register();
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		System.out.println("Application started: " + (Application.getInstance() == app) + ", resumed: "
				+ !app.isFinishing());

		HashMap<String, String> settings = new HashMap<String, String>();
		// The property comes from this map, and 0 is used when the key is missing.
		settings.put("example.count", "3");
		System.out.println("package " + FrameworkWrapper.getPackageName() + ", version "
				+ FrameworkWrapper.getVersionNumber() + ", locale " + FrameworkWrapper.getCurrentLocale()
				+ ", density " + FrameworkWrapper.getDisplayDensity() + ", count "
				+ FrameworkWrapper.getIntegerProperty("example.count", settings, 0));

		FrameworkWrapper.displaySystemDialog(7, 1, "Hello", "Continue?", "Yes", "No");
		ShadowLooper.idleMainLooper();
		// button1 is the dialog's positive button. Its click sends the answer to the receiver.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		for (Object[] m : game.messages) {
			// m[3] holds the string parameters in RecordingReceiver's layout.
			System.out.println("game received: object " + m[0] + " method " + m[1] + " params " + m[3]);
		}

		// the Unity engine's part: the game runs in this activity
		UnityPlayer.currentActivity = app;
		Platform.init();
		PlayGamesManager.init("player", 0, new String[] { "Drive.SCOPE_APPFOLDER" });
		CloudSaveManager.init(3);
		CloudSaveManager.getAccountStatus();
		// Runs the callbacks posted by init and getAccountStatus before the calls are printed.
		ShadowLooper.idleMainLooper();
		for (Object[] call : NativeCalls.calls) {
			System.out.println("game native call: " + NativeCalls.describe(call));
		}
	}
}
