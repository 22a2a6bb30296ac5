/*
 * Binds fund rows from a cursor to list items. readFromCursor turns each row into a Fund, and
 * updateView, which subclasses may override, draws that Fund into the row views.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.storage.model.Fund;
import com.syrodor.util.ui.FundNameView;

import my.library.ui.Avatar;

/**
 * General adapter for funds.
 */
public class AccountListAdapter extends ResourceCursorAdapter {
    protected Resources resources;

    public AccountListAdapter(@NonNull Context context, int layoutResource) {
        // The adapter starts with no cursor and is given one later. FLAG_REGISTER_CONTENT_OBSERVER
        // makes it watch whichever cursor it holds for content changes.
        super(context, layoutResource, null, FLAG_REGISTER_CONTENT_OBSERVER);

        resources = context.getResources();
    }

    @Override
    public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
        updateView(view, context, readFromCursor(cursor));
    }

    /**
     * The name view and the avatar views are optional in the row layout and are skipped when
     * absent, but txtSubtitle must exist.
     */
    protected void updateView(@NonNull View view, Context context, @NonNull Fund fund) {
        // Name
        FundNameView vName = (FundNameView) view.findViewById(R.id.txtFund);
        if (vName != null) {
            vName.setFund(fund);
        }

        // Subtitle
        TextView vSubtitle = (TextView) view.findViewById(R.id.txtSubtitle);
        vSubtitle.setText(String.format(resources.getString(R.string.b_fund_detail_id_present), fund.getFundId()));

        //=== Avatar ===//
        ImageView vAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
        TextView vAvatarText = (TextView) view.findViewById(R.id.txtAvatar);
        if (vAvatar != null && vAvatarText != null) {
            Avatar avatar = new Avatar(context, vAvatar, vAvatarText);

            avatar.setFullName(fund.getGeneralName());

            String iban = fund.getIban();
            // The length check keeps substring(4, 7) in range. For an iban of "AB12345678",
            // indices 4 to 6 give "345" and the resource name "bank_345". Shorter values keep the
            // avatar without a thumbnail.
            if (iban.length() > 7) {
                String bankCode = "bank_" + iban.substring(4, 7);
                avatar.setThumbnailUri(Uri.parse("android.resource://com.syrodor/drawable/" + bankCode).toString());
            }
        }
    }

    /**
     * Columns are looked up by name, so the cursor must carry fundId, name, subtitle,
     * accountOwner, iban, type, created and modified.
     */
    @NonNull
    public Fund readFromCursor(@NonNull Cursor cursor) {
        return new Fund(
                cursor.getInt(cursor.getColumnIndex("fundId")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("subtitle")),
                cursor.getString(cursor.getColumnIndex("accountOwner")),
                cursor.getString(cursor.getColumnIndex("iban")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getLong(cursor.getColumnIndex("created")),
                cursor.getLong(cursor.getColumnIndex("modified"))
        );
    }
}
