package my.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    private final static String LOG_TAG = "TypefaceUtil";

    /**
     * Replaces the static Typeface field named typefaceFieldName (for example "SERIF") with the
     * font at assetPath, so views that use that family draw with the app font. Failures are only
     * logged and leave the system font in place.
     */
    public static void overrideFont(@NonNull Context context, @NonNull String typefaceFieldName, @NonNull String assetPath) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            final Field field = Typeface.class.getDeclaredField(typefaceFieldName);
            field.setAccessible(true);
            field.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can not set custom font " + assetPath + " instead of " + typefaceFieldName + ": " + e);
        }
    }
}
