/*
 * Amount input that keeps the typed number grouped with the '٬' delimiter while the user edits.
 * setup installs digit and amount filters, a 14-character limit and the text watcher. On each edit
 * the watcher keeps only digits and the delimiter, reparses and reformats the number, restores the
 * cursor and then notifies the listener. getAmountValue reads the number back, and
 * getAmountInNationalUnit scales it by the unit type.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.syrodor.util.Util;
import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import my.library.ui.UiUtil;

public class AmountField extends AppCompatEditText {
    public static final int UNIT_TYPE_RIAL = 1;
    public static final int UNIT_TYPE_TOMAN = 2;
    private String LOG_TAG = getClass().getSimpleName();
    private DecimalFormatSymbols dfs;

    public interface AmountChangeListener {
        void onAmountChanged();
    }

    private AmountChangeListener listener;
    private int unitType;

    public AmountField(@NonNull Context context) {
        super(context);
        setup();
    }

    public AmountField(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AmountField(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    protected void setup() {
        InputFilter[] filters =
                new InputFilter[]{Util.FILTER_TO_LATIN_DIGITS, Util.FILTER_AMOUNT, new InputFilter.LengthFilter(14)};
        getEditableText().setFilters(filters);

        dfs = new DecimalFormatSymbols();

        setTypeface(UiUtil.getTypeface("font/vazir-persian-digits.ttf"));

        addTextChangedListener(watcher);
    }

    public void setListener(AmountChangeListener listener) {
        this.listener = listener;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public int getUnitType() {
        return unitType;
    }

    /**
     * Returns -1 when the field is empty or when the text left after removing the delimiter does
     * not parse as a long.
     */
    public long getAmountValue() {
        long amount = -1;
        try {
            String temp = Util.toLatinDigits(getText().toString().trim()).replaceAll(delimiter, "");
            amount = Long.parseLong(!temp.equals("") ? temp : "-1");
        } catch (NumberFormatException e) {
        }
        return amount;
    }

    public long getAmountInNationalUnit() {
        long value = getAmountValue();
        // Toman amounts are multiplied by 10, e.g. 1500 becomes 15000; zero and the -1 "no amount"
        // value pass through unchanged.
        if (value > 0 && unitType == UNIT_TYPE_TOMAN)
            value *= 10;
        return value;
    }

    @NonNull
    private String delimiter = "٬";
    @NonNull
    private DecimalFormat formatter = new DecimalFormat("#,###,###");
    @NonNull
    private String nonValidChars = "[^0-9" + delimiter + "]";

    @Nullable
    TextWatcher watcher = new TextWatcher() {
        boolean isDelimiterBeingRemoved = false;

        @Override
        public void beforeTextChanged(@NonNull CharSequence s, int start, int count, int after) {
            isDelimiterBeingRemoved = count == 1 && after == 0 && start < s.length() && s.charAt(start) == '٬';
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(@NonNull Editable s) {
            // The watcher is detached while it rewrites s, otherwise clear and append would
            // re-enter afterTextChanged; it is reattached below even when an exception is caught.
            removeTextChangedListener(this);

            String text = "", formatted = "";
            int currentPos = -1;
            try {
                // record cursor position as setting the text in the textview
                // places the cursor at the end
                currentPos = getSelectionStart();

                // Deleting only a delimiter would be undone by reformatting, so the digit before
                // it goes too. Example: backspace just after the delimiter in "1٬234" leaves
                // "1234" with the cursor at 1; this deletes "1", giving "234" with the cursor at
                // 0.
                if (isDelimiterBeingRemoved) {
                    s.delete(currentPos - 1, currentPos);
                    currentPos--;
                }
                text = s.toString();
                text = text.replaceAll(nonValidChars, "");
                int delimiterCount;
                if (text.contains(delimiter)) {
                    // Delimiters before the cursor are counted in the old text so the cursor can
                    // be shifted by however many the reformatting adds or removes there.
                    delimiterCount = Util.countOccurrence(text, delimiter, 0, currentPos);
                    text = text.replaceAll(delimiter, "");
                } else {
                    delimiterCount = 0;
                }
                // Throws NumberFormatException when no digits remain, e.g. after the field is
                // cleared; that case is swallowed below and the text is left as it is.
                Long value = Long.parseLong(text);

                formatted = formatter.format(value);
                formatted = Util.toLatinDigits(formatted);
                formatted = formatted.replace(dfs.getGroupingSeparator(), '٬');

                int newDelimiterCount = Util.countOccurrence(formatted, delimiter, 0, currentPos);
                s.clear();
                s.append(formatted);

                // Example: 2 delimiters before the cursor in the old text and 1 in the new move a
                // cursor at 6 to 6 + 1 - 2 = 5.
                int newPos = currentPos + newDelimiterCount - delimiterCount;
                int len = formatted.length();
                // The cursor goes to the end when the computed position is at or past the text's
                // end, or when the value is 0.
                setSelection(newPos < len && value.longValue() > 0 ? newPos : len);
            } catch (NumberFormatException e) {
                // suppress
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log(
                        "Failed at editing amount field:\n" +
                                "current position: " + currentPos + "\n" +
                                "text: " + text + "\n" +
                                "formatted string: " + formatted + "\n" +
                                "error: " + e.getMessage()
                );
            }
            addTextChangedListener(this);

            // Called after every edit, including ones the watcher could not parse.
            if (listener != null)
                listener.onAmountChanged();
        }
    };
}
