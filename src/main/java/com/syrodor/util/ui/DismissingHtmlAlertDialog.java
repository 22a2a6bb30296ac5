/*
 * Alert dialog showing an HTML message with a "not show any more" checkbox whose visibility
 * callers can toggle and whose state they can read.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;

import com.syrodor.R;

import my.library.ui.HtmlAlertDialog;

public class DismissingHtmlAlertDialog extends HtmlAlertDialog {
    public DismissingHtmlAlertDialog(@NonNull Context context) {
        super(context, R.layout.html_alert_dialog, R.id.txtHtmlMessage);
    }

    public void setNotShowAnyMoreCheckVisible(boolean visible) {
        ((CheckBox) root.findViewById(R.id.chkNotShowAnyMore)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * True while the checkbox is unchecked, so the dialog stays wanted until the user ticks it.
     */
    public boolean shouldShowAnyMore() {
        return !((CheckBox) root.findViewById(R.id.chkNotShowAnyMore)).isChecked();
    }
}
