/*
 * Robolectric shadow for MoregamesManager that records each native callback in NativeCalls.
 */
package com.hg.example;

import com.hg.coreframework.moregames.MoregamesManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's side of MoregamesManager's native methods: records each call. */
@Implements(MoregamesManager.class)
public class ShadowMoregamesManager {
	@Implementation
	protected static void fireOnPlayButtonClickedJNI() { NativeCalls.record("fireOnPlayButtonClickedJNI"); }

	@Implementation
	protected static void fireOnInitCompleted() { NativeCalls.record("fireOnInitCompleted"); }

	/**
	 * The cast keeps the array as one varargs argument, so describe prints it as its byte count.
	 */
	@Implementation
	protected static void fireOnIconLoaded(byte[] data) { NativeCalls.record("fireOnIconLoaded", (Object) data); }
}
