/*
 * Application subclass that publishes itself through a static instance in onCreate, replaces the
 * serif typeface with the default app font, and holds the current activity plus a background flag.
 * startActivityTransitionTimer sets wasInBackground after two seconds unless
 * stopActivityTransitionTimer runs first, which cancels the timer and clears the flag.
 */
package com.syrodor;

import android.app.Application;
import android.content.Context;

import com.syrodor.view.SyrodorActivity;

import java.util.Timer;
import java.util.TimerTask;

import my.library.ui.TypefaceUtil;

public class SyrodorApp extends Application {

    private static SyrodorApp sInstance;

    private SyrodorActivity currentActivity;
    private Timer activityTransitionTimer;
    private TimerTask activityTransitionTimerTask;
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * volatile because the TimerTask sets it on the Timer's own thread while other threads read
     * it.
     */
    public volatile boolean wasInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", Constants.DEFAULT_FONT_NAME);
    }

    public static synchronized SyrodorApp getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public void setCurrentActivity(SyrodorActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public SyrodorActivity getCurrentActivity() {
        return currentActivity;
    }

    public void startActivityTransitionTimer() {
        activityTransitionTimer = new Timer();
        activityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;
            }
        };

        // Runs once after MAX_ACTIVITY_TRANSITION_TIME_MS; each call creates a new Timer thread.
        activityTransitionTimer.schedule(activityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (activityTransitionTimer != null) {
            activityTransitionTimer.cancel();
        }

        if (activityTransitionTimerTask != null) {
            activityTransitionTimerTask.cancel();
        }

        wasInBackground = false;
    }

}
