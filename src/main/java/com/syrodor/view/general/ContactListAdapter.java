/*
 * Binds contact rows from a cursor to list items. readFromCursor turns the current row into a
 * ContactRow, and updateView writes its name, formatted number and avatar into the row views.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.ui.ContactAvatar;

/**
 * General adapter for contacts.
 */
class ContactListAdapter extends ResourceCursorAdapter {
    /**
     * Initialize.
     *
     * @param context        context
     * @param layoutResource layout for views
     */
    ContactListAdapter(Context context, int layoutResource) {
        // No cursor at first; the list stays empty until one is swapped in.
        super(context, layoutResource, null, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
        updateView(view, context, readFromCursor(cursor));
    }

    public void updateView(@NonNull View view, Context context, @NonNull ContactListAdapter.ContactRow contact) {
        // Name
        TextView txtName = (TextView) view.findViewById(R.id.txtName);

        // Number
        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);

        // Avatar
        ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
        TextView txtAvatar = (TextView) view.findViewById(R.id.txtAvatar);
        // Unlike the fund adapter, every view here is required, so the layout must contain
        // txtName, txtNumber, imgAvatar and txtAvatar.
        ContactAvatar avatar = new ContactAvatar(context, imgAvatar, txtAvatar);

        //=== Setting Data ===//
        txtName.setText(contact.name);
        // The number is shown in separated, local form; both ContactUtil flags are combined with a
        // bitwise OR.
        txtNumber.setText(ContactUtil.formatNumber(contact.number, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL));

        avatar.setAvatar(contact.name, contact.photoUri);
    }

    @NonNull
    private ContactRow readFromCursor(@NonNull Cursor cursor) {
        ContactRow row = new ContactRow();

        row.number = cursor.getString(cursor.getColumnIndex("number"));
        row.name = cursor.getString(cursor.getColumnIndex("name"));
        // A null or empty name falls back to the number, so a contact without a name is listed,
        // and its avatar drawn, under its number.
        if (row.name == null || row.name.equals("")) {
            row.name = row.number;
        }
        row.photoUri = cursor.getString(cursor.getColumnIndex("thumbnailUri"));

        return row;
    }

    //========== ContactRow ==========//

    static class ContactRow {
        String name;
        String number;
        String photoUri;
    }
}
