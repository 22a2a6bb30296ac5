package my.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view drawn with the app's normal font. The style from the layout (bold, italic) is kept.
 */
public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Typeface typeface = UiUtil.getNormalTypeface();
        // A null font, for example before UiUtil.initialize, leaves the default font in place.
        if (typeface != null) {
            Typeface current = getTypeface();
            setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }
}
