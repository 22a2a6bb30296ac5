/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which no
 * registry serves for this pre-AndroidX app and which needs Google's servers. The push token is
 * made here (UUID-based) and kept for the life of the process until deleteInstanceId().
 */
package com.google.firebase.iid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    @NonNull
    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /** Returns the current token, making a new one if there is none. */
    @Nullable
    public synchronized String getToken() {
        if (token == null)
            token = "standin-" + UUID.randomUUID().toString();
        return token;
    }

    /** Drops the current token; the next getToken() makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
