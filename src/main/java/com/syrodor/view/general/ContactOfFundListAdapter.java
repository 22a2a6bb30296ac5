package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.util.ContactUtil;

import java.util.HashMap;

/**
 * Display contacts with a top label like 'issued x bills to'.
 */
class ContactOfFundListAdapter extends SelectingContactListAdapter {

    /**
     * Initialize.
     *
     * @param context           context
     * @param layoutResource    layout for views
     * @param selectedMap       data set which is under control
     */
    ContactOfFundListAdapter(Context context, int layoutResource, HashMap<String, ContactUtil.Contact> selectedMap) {
        super(context, layoutResource, selectedMap);
    }

    @Override
    public void bindView(@NonNull View view, @NonNull Context context, @NonNull Cursor cursor) {
        // The contact row is bound first; this method only adds the bill-count separator.
        super.bindView(view, context, cursor);

        //========== Showing information ==========//

        // Separator layout
        LinearLayout loSeparator = (LinearLayout) view.findViewById(R.id.loSeparator);
        // Title of separator
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);


        // The current row is read before the cursor is moved to peek at the previous one.
        ContactOfFundRow currentContact = readFromCursor(cursor);
        ContactOfFundRow previousContact = null;

        // Retrieving the previous data record. If the current row is not the first one, there is previous data.
        if (cursor.moveToPrevious()) {
            // moveToPrevious is false on the first row, so only the first row has no previous
            // contact.
            previousContact = readFromCursor(cursor);

            // Return the cursor to the current record
            cursor.moveToNext();
        }

        // Number of bills is equal to the previous one. We don't need to show separator on NORMAL items.
        if (   previousContact != null
                && previousContact.billCount == currentContact.billCount) {
            loSeparator.setVisibility(View.GONE);
        } else {
            // Display separator
            loSeparator.setVisibility(View.VISIBLE);

            // If there is no previous row and the value of bill count is 0 we want to exclude proper title from users.
            if (previousContact == null && currentContact.billCount == 0) {
                // Just showing separator without any title.
                txtTitle.setVisibility(View.GONE);

            } else {
                txtTitle.setVisibility(View.VISIBLE);

                // Determine which title we should show
                String titleWording;
                // A positive count uses the count wording; zero uses the zero-bill wording. Both
                // are formatted with the count.
                if (currentContact.billCount > 0) {
                    titleWording = context.getString(R.string.b_issue_bill_contact_of_fund_bill_count);
                } else {
                    titleWording = context.getString(R.string.b_issue_bill_contact_of_fund_zero_bill);
                }

                txtTitle.setText(String.format(titleWording, currentContact.billCount));
            }
        }
    }

    @NonNull
    private ContactOfFundRow readFromCursor(@NonNull Cursor cursor) {
        ContactOfFundRow row = new ContactOfFundRow();

        int index = cursor.getColumnIndex("bill_count");

        // Without a bill_count column every row counts 0, so all rows form one group whose first
        // row has an untitled separator.
        row.billCount = index >= 0 ? cursor.getInt(index) : 0;

        return row;
    }

    /**
     * Holds the only value needed to decide on the separator.
     */
    private static class ContactOfFundRow {
        int billCount;
    }
}
