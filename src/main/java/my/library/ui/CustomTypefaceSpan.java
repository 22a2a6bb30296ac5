/*
 * A text span that draws and measures text with a typeface looked up by font name through UiUtil.
 * It fakes bold or italic when the text's previous style had them and the new typeface lacks them.
 * It can be parcelled: only the font name is written, and the typeface is looked up again when the
 * span is rebuilt.
 */
package my.library.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private String fontName;
    @Nullable
    private Typeface typeface;

    public CustomTypefaceSpan(String text, String fontName) {
        // text goes to TypefaceSpan as its family name, but drawing and measuring use the
        // looked-up typeface instead.
        super(text);
        this.fontName = fontName;
        typeface = UiUtil.getTypeface(this.fontName);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        applyCustomTypeFace(textPaint, typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint textPaint) {
        // Measuring and drawing must use the same typeface, or the measured widths would not match
        // the drawn glyphs.
        applyCustomTypeFace(textPaint, typeface);
    }

    private static void applyCustomTypeFace(@NonNull Paint paint, Typeface typeface) {
        // With no typeface, the paint keeps its current face and style.
        if (typeface == null) {
            return;
        }

        int oldStyle;
        Typeface oldTypeface = paint.getTypeface();
        if (oldTypeface == null) {
            oldStyle = 0;
        } else {
            oldStyle = oldTypeface.getStyle();
        }

        // These are the style bits the old paint had and the new face lacks: an old BOLD_ITALIC
        // style with a BOLD face gives fake = ITALIC, so only the skew is added.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The superclass part comes first, as the Parcel constructor reads it back through super;
        // the typeface is looked up again from the font name on read.
        super.writeToParcel(dest, flags);
        dest.writeString(fontName);
    }

    /**
     * Android finds this static field by name to rebuild spans from a Parcel.
     */
    public static final Parcelable.Creator<CustomTypefaceSpan> CREATOR = new Parcelable.Creator<CustomTypefaceSpan>() {
        @Override
        @NonNull
        public CustomTypefaceSpan createFromParcel(@NonNull Parcel source) {
            return new CustomTypefaceSpan(source);
        }

        @Override
        @NonNull
        public CustomTypefaceSpan[] newArray(int size) {
            return new CustomTypefaceSpan[size];
        }
    };

    protected CustomTypefaceSpan(@NonNull Parcel in) {
        super(in);
        fontName = in.readString();
        typeface = UiUtil.getTypeface(fontName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
