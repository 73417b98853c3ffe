/*
 * Checks the cloud save slots against the Play Games service as run under Robolectric. Each test
 * starts the game's activity, makes it UnityPlayer's current activity, initialises Platform and
 * PlayGamesManager, and then signs out so that no account carries over between tests. Results are
 * read from NativeCalls, which records each native callback with its argument array. The
 * assertions expect the first argument to be 0 on success and 1 on failure, the second to be a
 * status code and the third to be a message. Slot calls that go through the service only report
 * once the main looper is idled, so each such call is followed by ShadowLooper.idleMainLooper().
 */
package com.hg.coreframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.hg.android.cocos2dx.Application;
import com.hg.example.NativeCalls;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Cloud save slots kept in Play Games saved games. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveManagerTest {
	private Application app;

	@Before
	public void startGame() throws Exception {
		// setup() runs the activity through create, start and resume, so Platform.init below sees
		// a running activity.
		app = Robolectric.buildActivity(Application.class).setup().get();
		UnityPlayer.currentActivity = app;
		Platform.init();
		PlayGamesManager.init("user", 0, new String[] { "Drive.SCOPE_APPFOLDER" });
		// Idling lets init's own sign-in attempt finish before signOut, so the sign-out is not
		// overtaken by it.
		ShadowLooper.idleMainLooper();
		PlayGamesManager.signOut();
		ShadowLooper.idleMainLooper();
		// CloudSaveManager is set up once per process; each test starts from a new process's state
		for (String name : new String[] { "numSlots", "snapshots", "metaData", "saveData" }) {
			// These static fields survive between tests in one JVM. Resetting numSlots to 0 and
			// the other three to null lets CloudSaveManager.init run again instead of answering
			// AlreadyInitialized.
			Field field = CloudSaveManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("numSlots") ? (Object) 0 : null);
		}
		// Cleared so that NativeCalls.last only sees callbacks from the test that follows.
		NativeCalls.calls.clear();
	}

	/**
	 * Runs the whole sign-in round trip. signIn starts the bridge activity, which is built from
	 * that intent, and the bridge starts the sign-in screen for a result. The answer carries the
	 * account name under authAccount, and idling hands the result on to PlayGamesManager.
	 */
	private void signIn(String account) {
		PlayGamesManager.signIn();
		Intent intent = shadowOf(app).getNextStartedActivity();
		PlayGamesBridgeActivity bridge = Robolectric.buildActivity(PlayGamesBridgeActivity.class, intent).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(bridge).getNextStartedActivityForResult();
		shadowOf(bridge).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("authAccount", account));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void saveRefreshReadBackAndDelete() {
		// init answers at once with success; no looper idle is needed.
		CloudSaveManager.init(3);
		assertArrayEquals(new Object[] { 0, 0, null }, NativeCalls.last("fireOnInitFinished"));
		CloudSaveManager.getAccountStatus();
		// The fourth argument is 3 while signed out and 1 once an account is signed in.
		assertEquals(3, NativeCalls.last("fireOnAccountStatusRecieved")[3]);
		signIn("saver@example.org");
		CloudSaveManager.getAccountStatus();
		assertEquals(1, NativeCalls.last("fireOnAccountStatusRecieved")[3]);

		// The setters only stage bytes locally and return true for a slot in range. The slot does
		// not exist on the service until saveSlot has finished.
		assertTrue(CloudSaveManager.setSaveData(1, new byte[] { 4, 5, 6 }));
		assertTrue(CloudSaveManager.setMetaData(1, "level 3".getBytes()));
		assertFalse(CloudSaveManager.slotExists(1));
		CloudSaveManager.saveSlot(1);
		ShadowLooper.idleMainLooper();
		// The fourth argument of fireOnSlotSaved is the slot index.
		assertArrayEquals(new Object[] { 0, 0, null, 1 }, NativeCalls.last("fireOnSlotSaved"));
		assertTrue(CloudSaveManager.slotExists(1));
		assertTrue(CloudSaveManager.getModifiedTime(1) > 0);

		// local changes are replaced by what the refresh reads from the service
		CloudSaveManager.setSaveData(1, new byte[] { 9 });
		// The staged { 9 } is dropped by refresh, so slot 1 reads back as the saved { 4, 5, 6 }.
		CloudSaveManager.refresh();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] { 0, 0, null }, NativeCalls.last("fireOnRefreshFinished"));
		// Slot 0 was never saved, so the refresh does not list it.
		assertFalse(CloudSaveManager.slotExists(0));
		CloudSaveManager.getSaveData(1);
		// The fifth argument carries the slot's bytes.
		assertArrayEquals(new byte[] { 4, 5, 6 }, (byte[]) NativeCalls.last("fireOnSlotSaveDataReceived")[4]);
		CloudSaveManager.getMetaData(1);
		assertEquals("level 3", new String((byte[]) NativeCalls.last("fireOnSlotMetaDataReceived")[4]));

		CloudSaveManager.deleteSlot(1);
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] { 0, 0, null, 1 }, NativeCalls.last("fireOnSlotDeleted"));
		assertFalse(CloudSaveManager.slotExists(1));
		CloudSaveManager.getSaveData(1);
		// Once deleted, reading the slot reports failure (first argument 1).
		assertEquals(1, NativeCalls.last("fireOnSlotSaveDataReceived")[0]);
		// Refreshing again confirms that the service no longer holds slot 1.
		CloudSaveManager.refresh();
		ShadowLooper.idleMainLooper();
		assertFalse(CloudSaveManager.slotExists(1));
	}

	@Test
	public void secondInitAndSlotsOutOfRangeFail() {
		CloudSaveManager.init(2);
		CloudSaveManager.init(2);
		// A second init fails with code 0 and the message AlreadyInitialized.
		assertArrayEquals(new Object[] { 1, 0, "AlreadyInitialized" }, NativeCalls.last("fireOnInitFinished"));

		// With 2 slots only indexes 0 and 1 are valid. Out-of-range saves and deletes fail at
		// once, with an empty message and no service call.
		CloudSaveManager.saveSlot(2);
		assertArrayEquals(new Object[] { 1, 0, "", 2 }, NativeCalls.last("fireOnSlotSaved"));
		CloudSaveManager.deleteSlot(-1);
		assertArrayEquals(new Object[] { 1, 0, "", -1 }, NativeCalls.last("fireOnSlotDeleted"));
		CloudSaveManager.getMetaData(5);
		// An out-of-range metadata read still answers the game, with an empty array.
		assertEquals(0, ((byte[]) NativeCalls.last("fireOnSlotMetaDataReceived")[4]).length);
		assertFalse(CloudSaveManager.setSaveData(2, new byte[1]));
		assertFalse(CloudSaveManager.setMetaData(-1, new byte[1]));
		assertFalse(CloudSaveManager.slotExists(2));
		// getModifiedTime returns 0 for a slot it cannot know.
		assertEquals(0L, CloudSaveManager.getModifiedTime(7));
		// a slot in range that was never saved has no data
		CloudSaveManager.getSaveData(0);
		assertEquals(1, NativeCalls.last("fireOnSlotSaveDataReceived")[0]);
	}

	@Test
	public void slotsWithoutDataOrSnapshotAnswerTheGame() {
		CloudSaveManager.init(2);
		signIn("fresh@example.org");
		// Right after sign-in, with no refresh or save, no slot has a modification time.
		assertEquals(0L, CloudSaveManager.getModifiedTime(0));
		// never refreshed or saved: nothing to delete, nothing to save
		CloudSaveManager.deleteSlot(0);
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] { 1, 0, "", 0 }, NativeCalls.last("fireOnSlotDeleted"));
		// saveSlot on a slot with no staged data fails with an empty message.
		CloudSaveManager.saveSlot(0);
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] { 1, 0, "", 0 }, NativeCalls.last("fireOnSlotSaved"));
		// save data without metadata is saved
		CloudSaveManager.setSaveData(1, new byte[] { 7 });
		CloudSaveManager.saveSlot(1);
		ShadowLooper.idleMainLooper();
		// Metadata is optional; staged save data alone is enough for a successful save.
		assertArrayEquals(new Object[] { 0, 0, null, 1 }, NativeCalls.last("fireOnSlotSaved"));
	}

	@Test
	public void serviceErrorsCarryTheirStatusCode() {
		CloudSaveManager.init(1);
		signIn("keeper@example.org");
		CloudSaveManager.setSaveData(0, new byte[] { 1 });
		CloudSaveManager.saveSlot(0);
		ShadowLooper.idleMainLooper();
		// deleting a slot that another account's service does not have
		PlayGamesManager.signOut();
		ShadowLooper.idleMainLooper();
		signIn("nosave@example.org");
		CloudSaveManager.deleteSlot(0);
		ShadowLooper.idleMainLooper();
		Object[] deleted = NativeCalls.last("fireOnSlotDeleted");
		assertEquals(1, deleted[0]);
		// The status code reported by the service is passed through as the second argument.
		assertEquals(26004, deleted[1]);
	}
}
