/*
 * Static front for Firebase Analytics. initialize creates the single instance and sets its session
 * limits. After that, logEvent and setUserId forward to it. initialize must run first, because
 * sInstance is null until then.
 */
package com.syrodor.firebase.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SyrodorAnalytics
{
    /**
     * Both values are milliseconds: 10000 is a 10-second minimum session and 1800000 is a
     * 30-minute idle timeout.
     */
    private static final long DEFAULT_MIN_SESSION_DURATION = 10000L;
    private static final long DEFAULT_SESSION_TIMEOUT_DURATION = 1800000L;

    private static SyrodorAnalytics sInstance;
    private FirebaseAnalytics analytics;

    public static void initialize(@NonNull Context context)
    {
        // Calling initialize again replaces the instance and applies the session settings once
        // more.
        sInstance = new SyrodorAnalytics(context);
        sInstance.analytics.setMinimumSessionDuration(DEFAULT_MIN_SESSION_DURATION);
        sInstance.analytics.setSessionTimeoutDuration(DEFAULT_SESSION_TIMEOUT_DURATION);
    }

    public static void logEvent(@NonNull AnalyticEvent event)
    { sInstance.analytics.logEvent(event.getName(), event.getParam()); }

    public static void setUserId(String number)
    { sInstance.analytics.setUserId(number); }

    private SyrodorAnalytics(@NonNull Context context)
    {
        this.analytics = FirebaseAnalytics.getInstance(context);
    }
}
