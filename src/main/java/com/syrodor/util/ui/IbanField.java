/*
 * Edit text for IBAN digits, built on the library's separated-digits watcher with both of its
 * formatting hooks overridden. setup creates the watcher first, because its maximum length sizes
 * the length filter, then sets the filters and the typeface. getIban returns the entered text with
 * every non-digit removed.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syrodor.util.Util;

import my.library.ui.SeparatedDigitsWatcher;
import my.library.ui.UiUtil;

public class IbanField extends AppCompatEditText {
    private String LOG_TAG = getClass().getSimpleName();

    public IbanField(@NonNull Context context) {
        super(context);
        setup();
    }

    public IbanField(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public IbanField(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    protected void setup() {
        watcher = new IbanWatcher(this);
        InputFilter[] filters =
                new InputFilter[] {Util.FILTER_TO_LATIN_DIGITS, Util.FILTER_IBAN_ONLY, new InputFilter.LengthFilter(watcher.getMaxLength())};
        getEditableText().setFilters(filters);

        setTypeface(UiUtil.getTypeface("font/vazir.ttf"));
    }

    public void setChangeListener(SeparatedDigitsWatcher.FieldChangeListener listener) {
        watcher.setListener(listener);
    }

    @Nullable
    public String getIban() {
        // Digits are normalized to Latin before stripping, so anything other than 0-9, such as
        // spaces or letters, is dropped.
        return Util.toLatinDigits(getText().toString().trim()).replaceAll("[^0-9]", "");
    }

    private SeparatedDigitsWatcher watcher;

    public class IbanWatcher extends SeparatedDigitsWatcher {
        private static final int MAX_DIGITS = 24;
        private static final int SEPARATOR_INTERVAL = 4;

        public IbanWatcher(EditText input) {
            // 24 is the digit limit handed to the base watcher, with a space as its separator
            // character.
            super(input, MAX_DIGITS, ' ');
        }

        @Override
        protected int calculateNumberOfRequiredDelimiter(int totalDigits) {
            return 0;
        }

        @NonNull
        @Override
        protected String formatDigits(@NonNull String text) {
            return text;
        }
    }
}
