package com.hg.example;

import com.hg.coreframework.ExpansionFileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's side of ExpansionFileManager's native method: records each call. */
@Implements(ExpansionFileManager.class)
public class ShadowExpansionFileManager {
	/**
	 * The name and parameters must match ExpansionFileManager's method exactly for the shadow to
	 * apply.
	 */
	@Implementation
	protected static void fireOnExpansionFileChecked(int resultCode, String path) {
		// The arguments are stored as resultCode at [0] and path at [1].
		NativeCalls.record("fireOnExpansionFileChecked", resultCode, path);
	}
}
