/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging), which no
 * registry serves for this pre-AndroidX app and which needs Google's push servers: a plain
 * Service that the manifest can declare; a push is delivered by calling onMessageReceived with a
 * RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
