/*
 * Extends the selecting contact list adapter so each row also shows how many bills the contact has
 * paid. bindView lets the parent bind the row first. It then reads the optional "bill_count"
 * column from the same cursor position, hides the count view when the value is zero, and otherwise
 * fills it with the formatted number.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Util;

import java.util.HashMap;

class MostPaidContactListAdapter extends SelectingContactListAdapter {

    MostPaidContactListAdapter(Context context, int layout, HashMap<String, ContactUtil.Contact> databaseContacts) {
        super(context, layout, databaseContacts);
    }

    @Override
    public void bindView(@NonNull View view, @NonNull Context context, @NonNull Cursor cursor) {
        super.bindView(view, context, cursor);
        TextView txtPaidCount = (TextView) view.findViewById(R.id.txtPaidCount);
        ContactRow row = readFromCursor(cursor);

        // Zero covers both a real count of zero and a cursor that lacks the column, so rows from
        // other queries simply hide the count.
        if (row.billCount == 0) {
            txtPaidCount.setVisibility(View.GONE);
        } else {
            txtPaidCount.setVisibility(View.VISIBLE);
            txtPaidCount.setText(String.format(context.getString(R.string.b_select_contact_paid_bill_count), Util.numberFormatter.format(row.billCount)));
        }
    }

    @NonNull
    private ContactRow readFromCursor(@NonNull Cursor cursor) {
        ContactRow row = new ContactRow();

        // getColumnIndex returns -1 when the column is absent, which falls back to a count of 0.
        int index = cursor.getColumnIndex("bill_count");
        row.billCount = (index >= 0) ? cursor.getInt(index) : 0;

        return row;
    }

    private static class ContactRow {
        int billCount;
    }
}
