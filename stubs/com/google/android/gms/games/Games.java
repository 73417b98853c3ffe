// Stand-in for Google Play Games' entry point: one set of in-memory clients per signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;

public final class Games {
    private static final HashMap<GoogleSignInAccount, AchievementsClient> ACHIEVEMENTS = new HashMap<GoogleSignInAccount, AchievementsClient>();
    private static final HashMap<GoogleSignInAccount, SnapshotsClient> SNAPSHOTS = new HashMap<GoogleSignInAccount, SnapshotsClient>();

    private Games() {}

    /**
     * Returns the same in-memory client for an account and ignores the activity, while the real
     * Games builds a new service-backed client on each call.
     */
    public static synchronized AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        if (!ACHIEVEMENTS.containsKey(account)) {
            ACHIEVEMENTS.put(account, new AchievementsClient());
        }
        return ACHIEVEMENTS.get(account);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static synchronized SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        if (!SNAPSHOTS.containsKey(account)) {
            SNAPSHOTS.put(account, new SnapshotsClient());
        }
        return SNAPSHOTS.get(account);
    }
}
