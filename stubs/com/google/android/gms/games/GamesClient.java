// Stand-in for Google Play Games' games client: where the service's popups would show.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View popupView;
    private int popupGravity;

    GamesClient() {}

    /**
     * Only stored; nothing pops up here.
     */
    public void setViewForPopups(View view) {
        popupView = view;
    }

    public void setGravityForPopups(int gravity) {
        popupGravity = gravity;
    }
}
