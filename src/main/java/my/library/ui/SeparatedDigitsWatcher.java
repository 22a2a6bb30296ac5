package my.library.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches an edit text that holds up to maxDigits digits and shows them in groups of four joined
 * by separator, for example "1234-5678-90". It attaches itself to the input when created.
 * Subclasses change the grouping through calculateNumberOfRequiredDelimiter and formatDigits.
 */
public class SeparatedDigitsWatcher implements TextWatcher {

    private static final int DIGITS_PER_GROUP = 4;

    public interface FieldChangeListener {
        /**
         * called after every change of the field's text
         */
        void onFieldChanged();

        /**
         * called after a change that leaves exactly maxDigits digits in the field, right after
         * onFieldChanged
         */
        void onMaxDigits();
    }

    private EditText input;
    private int maxDigits;
    private char separator;
    @Nullable
    private FieldChangeListener listener;

    public SeparatedDigitsWatcher(@NonNull EditText input, int maxDigits, char separator) {
        this.input = input;
        this.maxDigits = maxDigits;
        this.separator = separator;
        input.addTextChangedListener(this);
    }

    /**
     * The length of a full field: the digits plus the separators between their groups.
     */
    public int getMaxLength() {
        return maxDigits + calculateNumberOfRequiredDelimiter(maxDigits);
    }

    public void setListener(@Nullable FieldChangeListener listener) {
        this.listener = listener;
    }

    /**
     * One separator between each two groups: 16 digits need 3, 17 digits need 4.
     */
    protected int calculateNumberOfRequiredDelimiter(int totalDigits) {
        return totalDigits > 0 ? (totalDigits - 1) / DIGITS_PER_GROUP : 0;
    }

    /**
     * Drops everything but the digits of text and puts the separator between the groups.
     */
    @NonNull
    protected String formatDigits(@NonNull String text) {
        StringBuilder sb = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                if (digits > 0 && digits % DIGITS_PER_GROUP == 0) {
                    sb.append(separator);
                }
                sb.append(c);
                digits++;
            }
        }
        return sb.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(@NonNull Editable s) {
        String text = s.toString();
        String formatted = formatDigits(text);
        if (!formatted.equals(text)) {
            // The cursor stays after the same number of digits as before the rewrite.
            int digitsBeforeCursor = countDigits(text, Math.max(0, input.getSelectionEnd()));

            // Detached while the text is rewritten, so the rewrite does not re-enter this method.
            input.removeTextChangedListener(this);
            s.replace(0, s.length(), formatted);
            input.addTextChangedListener(this);

            input.setSelection(Math.min(positionAfterDigits(s, digitsBeforeCursor), s.length()));
        }

        if (listener != null) {
            listener.onFieldChanged();
            if (countDigits(s, s.length()) == maxDigits) {
                listener.onMaxDigits();
            }
        }
    }

    private static int countDigits(@NonNull CharSequence text, int end) {
        int count = 0;
        for (int i = 0, len = Math.min(end, text.length()); i < len; i++) {
            if (Character.isDigit(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    private static int positionAfterDigits(@NonNull CharSequence text, int digits) {
        int i = 0;
        for (int seen = 0; i < text.length() && seen < digits; i++) {
            if (Character.isDigit(text.charAt(i))) {
                seen++;
            }
        }
        return i;
    }
}
