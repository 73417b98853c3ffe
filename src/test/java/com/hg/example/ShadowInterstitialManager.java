/*
 * Robolectric shadow for InterstitialManager. Every static method replaces one native ad callback
 * and records its name and arguments in NativeCalls. The init callbacks carry no placement, while
 * the load and show callbacks carry the placement id.
 */
package com.hg.example;

import com.hg.coreframework.ads.InterstitialManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's side of InterstitialManager's native methods: records each call. */
@Implements(InterstitialManager.class)
public class ShadowInterstitialManager {
	@Implementation
	protected static void fireOnInitComplete() { NativeCalls.record("fireOnInitComplete"); }

	@Implementation
	protected static void fireOnInitFailure(int errorCode, String message) {
		NativeCalls.record("fireOnInitFailure", errorCode, message);
	}

	@Implementation
	protected static void fireOnLoadSuccess(String placementId) { NativeCalls.record("fireOnLoadSuccess", placementId); }

	/**
	 * Recorded as placement, code, message, the order in which NativeCalls.last returns them.
	 */
	@Implementation
	protected static void fireOnLoadFailure(String placementId, int errorCode, String message) {
		NativeCalls.record("fireOnLoadFailure", placementId, errorCode, message);
	}

	@Implementation
	protected static void fireOnShowStart(String placementId) { NativeCalls.record("fireOnShowStart", placementId); }

	@Implementation
	protected static void fireOnShowComplete(String placementId) { NativeCalls.record("fireOnShowComplete", placementId); }
}
