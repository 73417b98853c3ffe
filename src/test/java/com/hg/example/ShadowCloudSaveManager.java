/*
 * Robolectric shadow for CloudSaveManager. Every static method replaces one native callback and
 * records its name and arguments in NativeCalls, in the order the cloud-save code calls them. Each
 * callback carries a result code, a native code and a native domain. Slot callbacks add the slot
 * number, and the two data callbacks add a byte array.
 */
package com.hg.example;

import com.hg.coreframework.CloudSaveManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's side of CloudSaveManager's native methods: records each call. */
@Implements(CloudSaveManager.class)
public class ShadowCloudSaveManager {
	@Implementation
	protected static void fireOnInitFinished(int resultCode, int nativeCode, String nativeDomain) {
		NativeCalls.record("fireOnInitFinished", resultCode, nativeCode, nativeDomain);
	}

	@Implementation
	protected static void fireOnAccountStatusRecieved(int resultCode, int nativeCode, String nativeDomain, int status) {
		// The recorded name is exactly the method name, and NativeCalls.last matches names with
		// equals, so tests must look it up with this same spelling.
		NativeCalls.record("fireOnAccountStatusRecieved", resultCode, nativeCode, nativeDomain, status);
	}

	@Implementation
	protected static void fireOnRefreshFinished(int resultCode, int nativeCode, String nativeDomain) {
		NativeCalls.record("fireOnRefreshFinished", resultCode, nativeCode, nativeDomain);
	}

	@Implementation
	protected static void fireOnSlotSaved(int resultCode, int nativeCode, String nativeDomain, int slot) {
		NativeCalls.record("fireOnSlotSaved", resultCode, nativeCode, nativeDomain, slot);
	}

	@Implementation
	protected static void fireOnSlotDeleted(int resultCode, int nativeCode, String nativeDomain, int slot) {
		NativeCalls.record("fireOnSlotDeleted", resultCode, nativeCode, nativeDomain, slot);
	}

	@Implementation
	protected static void fireOnSlotMetaDataReceived(int resultCode, int nativeCode, String nativeDomain, int slot,
			byte[] data) {
		// The byte array is stored as passed; NativeCalls.describe shows it only as its length,
		// such as 12 bytes.
		NativeCalls.record("fireOnSlotMetaDataReceived", resultCode, nativeCode, nativeDomain, slot, data);
	}

	@Implementation
	protected static void fireOnSlotSaveDataReceived(int resultCode, int nativeCode, String nativeDomain, int slot,
			byte[] data) {
		NativeCalls.record("fireOnSlotSaveDataReceived", resultCode, nativeCode, nativeDomain, slot, data);
	}
}
