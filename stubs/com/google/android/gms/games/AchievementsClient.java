// Stand-in for Google Play Games' achievements client: one account's progress, in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    /** The game's achievements as set up for it on the service: id, name and total steps (1 for a plain one). */
    private static final Map<String, Object[]> DEFINED = new LinkedHashMap<String, Object[]>();

    private final Map<String, Integer> steps = new LinkedHashMap<String, Integer>();

    AchievementsClient() {}

    /** Sets up one of the game's achievements, as its publisher does on the service. */
    public static synchronized void define(String id, String name, int totalSteps) {
        DEFINED.put(id, new Object[] { name, totalSteps });
    }

    /**
     * forceReload is ignored and data is never stale; the service may answer from a stale cache.
     */
    public synchronized Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ArrayList<Achievement> list = new ArrayList<Achievement>();
        for (Map.Entry<String, Object[]> entry : DEFINED.entrySet()) {
            int total = (Integer) entry.getValue()[1];
            Integer current = steps.get(entry.getKey());
            list.add(new Achievement(entry.getKey(), (String) entry.getValue()[0],
                    total > 1 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                    current == null ? 0 : current, total));
        }
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(list), false));
    }

    public synchronized Task<Void> unlockImmediate(String id) {
        if (!DEFINED.containsKey(id)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        steps.put(id, (Integer) DEFINED.get(id)[1]);
        return Tasks.forResult(null);
    }

    /** Raises the steps to at least the given count, up to the total. */
    public synchronized void setSteps(String id, int numSteps) {
        if (DEFINED.containsKey(id)) {
            int total = (Integer) DEFINED.get(id)[1];
            Integer current = steps.get(id);
            steps.put(id, Math.max(current == null ? 0 : current, Math.min(numSteps, total)));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
