/*
 * Stand-in for Firebase instance ID, which no reachable registry serves: one token for this
 * install, made on first use and kept in memory.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance = null;

    private String mToken = null;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            // Never null here and lost on restart, unlike Firebase's token, which persists and can
            // be null.
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
