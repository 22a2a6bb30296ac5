/*
 * Text view that shows a fund's title and, for verified funds, a verification icon on its right
 * whose color follows the light-theme flag. The setters store title, verification and theme state
 * in fields, and update redraws both the text and the icon from them. Every public setter except
 * setTitleField ends by calling update; setTitleField only takes effect on the next setFund.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.syrodor.R;
import com.syrodor.storage.model.Fund;

import my.library.ui.TypefaceTextView;

public class FundNameView extends TypefaceTextView {
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
    public static final int TITLE_FIELD_NAME = 1;
    public static final int TITLE_FIELD_SUBTITLE = 2;
    public static final int TITLE_FIELD_ACCOUNT_OWNER = 3;

    private String title = "";
    private int titleField = TITLE_FIELD_SUBTITLE;
    private boolean isVerified = false;
    private boolean shouldUseLightTheme = false;

    public FundNameView(@NonNull Context context) {
        this(context, null);
    }

    public FundNameView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundNameView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The 5 px gap between text and icon applies only when the layout gave no
        // android:drawablePadding.
        if (attrs == null || attrs.getAttributeValue(NAMESPACE, "drawablePadding") == null)
            this.setCompoundDrawablePadding(5);
        this.setPadding(0, 0, 0, 0);
    }

    public void setFund(@NonNull Fund fund) {
        // A verified fund always shows its general name, whatever titleField is.
        isVerified = fund.getType() == Fund.TYPE_VERIFIED;

        if (isVerified) {
            _setName(fund.getGeneralName());
        } else {
            // An unknown titleField matches no case and keeps the previous title, which update
            // still redraws.
            switch (titleField) {
                case TITLE_FIELD_NAME:
                    _setName(fund.getName());
                    break;
                case TITLE_FIELD_SUBTITLE:
                    _setName(fund.getSubtitle());
                    break;
                case TITLE_FIELD_ACCOUNT_OWNER:
                    _setName(fund.getAccountOwner());
                    break;
            }
        }
        update();
    }

    public void setTitleField(int titleField) {
        this.titleField = titleField;
    }

    public void setTitle(String title) {
        // isVerified is not touched here, so the icon from the last setFund stays.
        _setName(title);
        update();
    }

    private void _setName(String title) {
        this.title = title;
    }

    public void useLightTheme(boolean shouldUseLightTheme) {
        _useLightTheme(shouldUseLightTheme);
        update();
    }

    private void _useLightTheme(boolean shouldUseLightTheme) {
        this.shouldUseLightTheme = shouldUseLightTheme;
    }

    private void update() {
        setText(title);
        // Only the right drawable slot is used; non-verified funds get 0 there, which removes any
        // earlier icon.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, isVerified ?
                (shouldUseLightTheme ? R.drawable.icons_verify_white_18 : R.drawable.icons_verify_18) : 0, 0);
    }
}
