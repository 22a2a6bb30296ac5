package com.syrodor.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Calls its listener once, on the main thread, after trig() has not been called for delayMs.
 * Every trig() starts the quiet period again.
 */
public class Debouncer {

    public interface Listener {
        void onCall();
    }

    private final int delayMs;
    @NonNull
    private final Listener listener;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    private final Runnable call = new Runnable() {
        @Override
        public void run() {
            listener.onCall();
        }
    };

    public Debouncer(int delayMs, @NonNull Listener listener) {
        this.delayMs = delayMs;
        this.listener = listener;
    }

    public void trig() {
        handler.removeCallbacks(call);
        handler.postDelayed(call, delayMs);
    }
}
