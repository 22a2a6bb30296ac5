/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid), which no registry
 * serves for this pre-AndroidX app: a plain Service that the manifest can declare, with the
 * onTokenRefresh() hook that subclasses override. Nothing here calls the hook by itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
