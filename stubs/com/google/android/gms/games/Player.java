// Stand-in for Google Play Games' Player: the player of a signed-in account.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final Uri iconImageUri;

    Player(String playerId, Uri iconImageUri) {
        this.playerId = playerId;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public boolean hasIconImage() {
        return iconImageUri != null;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
