/*
 * Declares the events that PlayGamesManager reports; each is implemented in native code through
 * JNI and returns nothing. All but the two init events take the user identifier given to
 * PlayGamesManager.init.
 */
package com.hg.coreframework;

public final class UserManager {

    private UserManager() {}

    public static native void fireOnInitFinished();

    public static native void fireOnInitFailed();

    public static native void fireOnSignIn(String userIdentifier);

    public static native void fireOnSignInFailed(String userIdentifier);

    public static native void fireOnSignOut(String userIdentifier);

    public static native void fireOnSignOutFailed(String userIdentifier);

    /**
     * The buffer holds PNG-encoded avatar bytes, with the bitmap's width and height.
     */
    public static native void fireOnAvatarReceived(String userIdentifier, int width, int height, byte[] buffer);

    public static native void fireOnAvatarFailed(String userIdentifier);

    /**
     * Flat triples per achievement: id, progress percent, unlocked flag.
     */
    public static native void fireOnAchievementsReceived(String userIdentifier, String[] achievements);

    public static native void fireOnAchievementsFailed(String userIdentifier);

    public static native void fireOnShowAchievementsFinished(String userIdentifier);

    public static native void fireOnShowAchievementsFailed(String userIdentifier);
}
