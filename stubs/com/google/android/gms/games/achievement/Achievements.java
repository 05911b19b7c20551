/*
 * Stand-in for Play games services' achievements: unlocks and increments kept in memory for the
 * process, read back with isUnlocked and getCurrentSteps.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {
    private final Set<String> mUnlocked = new HashSet<>();
    private final Map<String, Integer> mSteps = new HashMap<>();

    public synchronized void unlock(GoogleApiClient client, String id) {
        client.checkConnected();
        mUnlocked.add(id);
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        client.checkConnected();
        // Steps grow here without cap or unlock; Play games services caps them at the
        // achievement's total, then unlocks it.
        mSteps.put(id, getCurrentSteps(id) + numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public synchronized boolean isUnlocked(String id) {
        return mUnlocked.contains(id);
    }

    public synchronized int getCurrentSteps(String id) {
        Integer steps = mSteps.get(id);
        return steps == null ? 0 : steps;
    }
}
