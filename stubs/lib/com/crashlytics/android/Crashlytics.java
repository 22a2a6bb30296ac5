/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-reporting service,
 * which no registry serves for this pre-AndroidX app. It sends nothing anywhere: each call is
 * written to the Android log instead.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String LOG_TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(LOG_TAG, message);
    }

    public static void setUserName(String name) {
        Log.i(LOG_TAG, "user name: " + name);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(LOG_TAG, "user identifier: " + identifier);
    }
}
