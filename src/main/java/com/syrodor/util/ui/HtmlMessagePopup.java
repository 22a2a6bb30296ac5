/*
 * HTML alert dialog that passes the html_message_popup layout and its txtHtmlMessage view to
 * HtmlAlertDialog.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrodor.R;

import my.library.ui.HtmlAlertDialog;

public class HtmlMessagePopup extends HtmlAlertDialog {
    public static final String DATA_HTML_MESSAGE = "html_message";

    public HtmlMessagePopup(@NonNull Context context) {
        super(context, R.layout.html_message_popup, R.id.txtHtmlMessage);
    }
}
