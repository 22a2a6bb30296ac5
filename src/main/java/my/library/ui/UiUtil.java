package my.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Font and text helpers shared by the views of this package. initialize must run first; until
 * then getTypeface returns null.
 */
public class UiUtil {

    private final static String LOG_TAG = "UiUtil";

    /**
     * The app's normal font, the same asset that replaces the SERIF family at start-up.
     */
    private final static String NORMAL_FONT = "font/vazir-persian-digits.ttf";

    @Nullable
    private static Context sContext;

    /**
     * One typeface per asset path; a path that failed to load is not stored, so it is tried again
     * on the next call.
     */
    @NonNull
    private static HashMap<String, Typeface> sTypefaces = new HashMap<>();

    public interface OnHyperLinkClick {
        void onClick(View v);
    }

    /**
     * Keeps the application context, so no activity is held by the static field.
     */
    public static void initialize(@NonNull Context context) {
        sContext = context.getApplicationContext();
    }

    @Nullable
    public static synchronized Typeface getTypeface(String assetPath) {
        Typeface typeface = sTypefaces.get(assetPath);
        if (typeface == null && sContext != null && assetPath != null) {
            try {
                typeface = Typeface.createFromAsset(sContext.getAssets(), assetPath);
                sTypefaces.put(assetPath, typeface);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Failed to load font '" + assetPath + "': " + e.getMessage());
            }
        }
        return typeface;
    }

    @Nullable
    public static Typeface getNormalTypeface() {
        return getTypeface(NORMAL_FONT);
    }

    /**
     * Shows fullText in textView with the first occurrence of clickablePart made clickable. When
     * clickablePart is not found, the text is shown without a link.
     */
    public static void makeHyperLink(@NonNull TextView textView, @NonNull String fullText,
                                     @Nullable String clickablePart, @Nullable final OnHyperLinkClick listener) {
        SpannableString text = new SpannableString(fullText);
        int start = (clickablePart == null || clickablePart.isEmpty()) ? -1 : fullText.indexOf(clickablePart);
        if (start >= 0) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (listener != null) {
                        listener.onClick(widget);
                    }
                }
            }, start, start + clickablePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without a movement method the span draws as a link but does not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
