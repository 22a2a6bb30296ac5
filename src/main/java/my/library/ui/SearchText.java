package my.library.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Edit text that reports every change of its text, and a backspace pressed while it is empty, to
 * a SearchTextListener.
 */
public class SearchText extends AppCompatEditText {

    @Nullable
    private SearchTextListener searchTextListener;

    public SearchText(@NonNull Context context) {
        super(context);
        addTextChangedListener(watcher);
    }

    public void setSearchTextListener(@Nullable SearchTextListener listener) {
        this.searchTextListener = listener;
    }

    /**
     * Clears the text; the listener hears of it as a change to "".
     */
    public void reset() {
        Editable text = getText();
        if (text != null) {
            text.clear();
        }
    }

    private boolean isEmpty() {
        return length() == 0;
    }

    private void notifyDelWhenEmpty() {
        if (searchTextListener != null) {
            searchTextListener.onDelWhenEmpty();
        }
    }

    @NonNull
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(@NonNull Editable s) {
            if (searchTextListener != null) {
                searchTextListener.onPatternChanged(s.toString());
            }
        }
    };

    /**
     * Hardware keys and most soft keyboards send backspace on an empty field as a key event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && isEmpty()) {
            notifyDelWhenEmpty();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Some soft keyboards delete through the input connection instead of sending a key event.
     */
    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (isEmpty() && beforeLength > 0) {
                    notifyDelWhenEmpty();
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
