/*
 * Robolectric shadow for UserManager. Every static method replaces one native callback of sign-in,
 * avatar or achievement handling and records its name and arguments in NativeCalls. Most callbacks
 * carry only the user string, so tests tell them apart by name through NativeCalls.last, which
 * returns the arguments of the latest call with that name.
 */
package com.hg.example;

import com.hg.coreframework.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's side of UserManager's native methods: records each call. */
@Implements(UserManager.class)
public class ShadowUserManager {
	@Implementation
	protected static void fireOnInitFinished() { NativeCalls.record("fireOnInitFinished"); }

	@Implementation
	protected static void fireOnInitFailed() { NativeCalls.record("fireOnInitFailed"); }

	@Implementation
	protected static void fireOnSignIn(String user) { NativeCalls.record("fireOnSignIn", user); }

	@Implementation
	protected static void fireOnSignInFailed(String user) { NativeCalls.record("fireOnSignInFailed", user); }

	@Implementation
	protected static void fireOnSignOut(String user) { NativeCalls.record("fireOnSignOut", user); }

	@Implementation
	protected static void fireOnSignOutFailed(String user) { NativeCalls.record("fireOnSignOutFailed", user); }

	@Implementation
	protected static void fireOnAvatarReceived(String user, int width, int height, byte[] buffer) {
		// Width, height and buffer are recorded as passed; describe shows the buffer only as its
		// byte count.
		NativeCalls.record("fireOnAvatarReceived", user, width, height, buffer);
	}

	@Implementation
	protected static void fireOnAvatarFailed(String user) { NativeCalls.record("fireOnAvatarFailed", user); }

	@Implementation
	protected static void fireOnAchievementsReceived(String user, String[] achievements) {
		// With the user placed before it, the String array stays one argument, which describe
		// prints through Arrays.toString.
		NativeCalls.record("fireOnAchievementsReceived", user, achievements);
	}

	@Implementation
	protected static void fireOnAchievementsFailed(String user) { NativeCalls.record("fireOnAchievementsFailed", user); }

	@Implementation
	protected static void fireOnShowAchievementsFinished(String user) {
		NativeCalls.record("fireOnShowAchievementsFinished", user);
	}

	@Implementation
	protected static void fireOnShowAchievementsFailed(String user) {
		NativeCalls.record("fireOnShowAchievementsFailed", user);
	}
}
