/*
 * Popup that shows a news item with a title, a body and an optional clickable label. setupView
 * must run before onShow, since it looks up the three text views and builds the single link span
 * that onShow attaches. Taps on the close button and on the link go to the listener as
 * COMMAND_CLOSE and COMMAND_BROWSE_LINK, and the link command carries the popup's data.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.util.ui.SyrodorPopup;

public class NewsPopup extends SyrodorPopup {

    public static final int COMMAND_BROWSE_LINK = 2;
    public static final int COMMAND_CLOSE = 1;
    private static final String LOG_TAG = "NewsPopup";

    private ClickableSpan linkSpan;
    private TextView vTitle;
    private TextView vBody;
    private TextView vLink;

    public NewsPopup(Context context) {
        super(context, R.layout.news_popup);
    }

    @Override
    protected void setupView(@NonNull View view) {

        vTitle = (TextView) view.findViewById(R.id.txtTitle);
        vBody = (TextView) view.findViewById(R.id.txtBody);
        vLink = (TextView) view.findViewById(R.id.txtLink);

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommand(COMMAND_CLOSE, null);
            }
        });

        // One span is reused for every show, and it reports whatever data the popup holds at the
        // moment it is tapped.
        linkSpan = new ClickableSpan() {

            @Override
            public void onClick(View v) {
                listener.onCommand(COMMAND_BROWSE_LINK, data);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour the parent span applies but drops its underline.
                ds.setUnderlineText(false);
            }
        };
    }

    @Override
    protected void onShow(@NonNull Bundle data) {
        vTitle.setText(data.getString("subject"));
        vBody.setText(data.getString("body"));

        String label = data.getString("label");
        if (label != null) {
            SpannableString link = new SpannableString(label);
            // The span covers the whole label. LinkMovementMethod is what lets the span receive
            // clicks, and the transparent highlight hides the press background.
            link.setSpan(linkSpan, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vLink.setText(link);
            vLink.setMovementMethod(LinkMovementMethod.getInstance());
            vLink.setHighlightColor(Color.TRANSPARENT);
        } else {
            // Without a label the text is cleared so that a previous item's link does not stay
            // visible.
            vLink.setText("");
        }
    }


}
