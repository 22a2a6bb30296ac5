/*
 * Stand-in for GoogleApiAvailability (com.google.android.gms.common). Google Play services is a
 * program on the phone that no host here has; this stand-in reports it present and up to date.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
