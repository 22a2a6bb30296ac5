package my.library.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrodor.R;

import my.library.GeneralUtil;

/**
 * HTML alert for an action that can not be undone: below the message the user has to type the
 * confirm code, and the positive button stays disabled until the typed text equals it.
 */
public class SafeConfirmDialog extends HtmlAlertDialog {

    @NonNull
    private String confirmCode = "";
    private EditText codeInput;

    public SafeConfirmDialog(@NonNull Context context) {
        super(context, R.layout.html_message_popup, R.id.txtHtmlMessage);

        codeInput = new AppCompatEditText(context);
        codeInput.setSingleLine(true);
        // Persian and Arabic digits are turned into Latin ones, so a code of digits matches
        // whatever keyboard the user types it on.
        codeInput.setFilters(new InputFilter[]{GeneralUtil.FILTER_TO_LATIN_DIGITS});
        if (UiUtil.getNormalTypeface() != null) {
            codeInput.setTypeface(UiUtil.getNormalTypeface());
        }
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enablePositiveButton(isCodeMatched());
            }
        });

        // The message layout and the code field are shown together; show() still finds the
        // message view by textViewId inside this new root.
        int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams inputParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(margin, 0, margin, 0);
        box.addView(codeInput, inputParams);
        root = box;
    }

    /**
     * A code of digits only brings up the number keyboard.
     */
    public void setConfirmCode(@Nullable String confirmCode) {
        this.confirmCode = confirmCode != null ? confirmCode : "";
        codeInput.setInputType(TextUtils.isDigitsOnly(this.confirmCode)
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public void setCodeHint(String hint) {
        codeInput.setHint(hint);
    }

    private boolean isCodeMatched() {
        return codeInput.getText() != null && codeInput.getText().toString().trim().equals(confirmCode);
    }

    /**
     * Every show starts with an empty code field, so the positive button starts disabled.
     */
    @Override
    public void show(String html, boolean cancel) {
        codeInput.setText("");
        super.show(html, cancel);
        enablePositiveButton(isCodeMatched());
    }
}
