/*
 * Stand-in for Play games services' Games entry point: the API and scope names, sign-out, and
 * the in-memory Snapshots and Achievements services.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Snapshots Snapshots = new Snapshots();
    public static final Achievements Achievements = new Achievements();

    /**
     * Returns void here, not Play's PendingResult.
     */
    public static void signOut(GoogleApiClient client) {
        client.checkConnected();
    }
}
