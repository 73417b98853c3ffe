// Stand-in for Google Play Games' Achievement: one achievement and the player's progress on it.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final String name;
    private final int type;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String id, String name, int type, int currentSteps, int totalSteps) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getState() {
        // The state comes from the steps alone, so it is never STATE_HIDDEN here; the real
        // Achievement returns the state the service stores.
        return currentSteps >= totalSteps ? STATE_UNLOCKED : STATE_REVEALED;
    }
}
