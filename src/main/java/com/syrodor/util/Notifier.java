/*
 * Holds a Vibrator obtained in initialize, which must run before vibrate; vibrate passes on a
 * duration in milliseconds.
 */
package com.syrodor.util;

import android.content.Context;
import android.os.Vibrator;
import android.support.annotation.NonNull;

public class Notifier {
    private static Vibrator sVibrator;

    public static void initialize(@NonNull Context context) {
        sVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void vibrate(int time) {
        sVibrator.vibrate(time);
    }
}
