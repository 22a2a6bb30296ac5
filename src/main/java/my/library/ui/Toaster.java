/*
 * Static helpers that show a short message as a toast in the app's look. The overloads that take a
 * string resource look up the text first and pass it on. Every call ends in show with an info or
 * error background colour.
 */
package my.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts in the app font: info on a dark grey background, errors on a red one. duration is
 * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
public class Toaster {

    /**
     * The colours are ARGB, and the top byte 0xE6 (230 of 255) makes both backgrounds slightly
     * see-through.
     */
    private final static int COLOR_INFO_BACKGROUND = 0xE6323232;
    private final static int COLOR_ERROR_BACKGROUND = 0xE6C62828;

    public static void toastInfo(@NonNull Context context, int resId, int duration) {
        toastInfo(context, context.getString(resId), duration);
    }

    public static void toastInfo(@NonNull Context context, String message, int duration) {
        show(context, message, duration, COLOR_INFO_BACKGROUND);
    }

    public static void toastError(@NonNull Context context, int resId, int duration) {
        toastError(context, context.getString(resId), duration);
    }

    public static void toastError(@NonNull Context context, String message, int duration) {
        show(context, message, duration, COLOR_ERROR_BACKGROUND);
    }

    /**
     * The toast is made with makeText, so it keeps its text, and then gets a coloured view of its
     * own.
     */
    private static void show(@NonNull Context context, String message, int duration, int backgroundColor) {
        Toast toast = Toast.makeText(context, message, duration);

        // Corner radius and padding are in dp and are scaled to pixels here: at density 2.0 the
        // radius is 16 px and the padding is 32 by 20 px.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(8 * density);

        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(background);
        view.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        Typeface typeface = UiUtil.getNormalTypeface();
        if (typeface != null) {
            view.setTypeface(typeface);
        }

        // The custom view replaces the toast's default view, so the background, padding and font
        // below are what the user sees.
        toast.setView(view);
        toast.show();
    }
}
