/*
 * Binds rows of form records from a database cursor into list item views. For each row, bindView
 * reads the cursor into a Form, looks up its fund in shared Storage, and fills in the fund name,
 * note, amount in the preferred currency unit and a bank avatar. The cursor starts as null and is
 * supplied later. The content observer flag makes the adapter react to changes in the data behind
 * the cursor.
 */
package com.syrodor.view.form;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Form;
import com.syrodor.storage.model.Fund;
import com.syrodor.util.Util;
import com.syrodor.util.ui.FundNameView;

import my.library.ui.Avatar;

class FormListAdapter extends ResourceCursorAdapter {

    FormListAdapter(Context context, int layoutResId) {
        super(context, layoutResId, null,
                FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
        // Builds a full Form from the current cursor row, then fills the recycled view from it.
        final Form form = readFromCursor(cursor);
        updateView(view, context, form);
    }

    private void updateView(@NonNull View view, Context context, @NonNull Form form) {
        FundNameView vtFundName = (FundNameView) view.findViewById(R.id.txtFundName);
        TextView vtNote = (TextView) view.findViewById(R.id.txtNote);
        TextView vtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView vtUnit = (TextView) view.findViewById(R.id.txtUnit);
        LinearLayout loAmount = (LinearLayout) view.findViewById(R.id.loAmount);
        int fundId = form.getFundId();
        final Fund fund = Storage.getInstance().getFund(fundId);
        // Rows are filled only when the fund is found in storage.
        if (fund != null) {
            vtFundName.setFund(fund);
            vtNote.setText(form.getNote());
            long amount = form.getAmount();
            // Amounts of zero or less hide the amount area, and positive amounts are formatted in
            // toman or rial according to the preference.
            if (amount > 0) {
                loAmount.setVisibility(View.VISIBLE);
                vtAmount.setText(Util.formatCurrency(amount,
                        (Preferences.getInstance().shouldUseToman() ?
                                Util.FORMAT_TOMAN :
                                Util.FORMAT_RIAL)));
                vtUnit.setText(Preferences.getInstance().shouldUseToman() ?
                        R.string.currency_in_toman : R.string.currency_in_rial);
            } else
                loAmount.setVisibility(View.GONE);
            ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
            TextView txtAvatar = (TextView) view.findViewById(R.id.txtAvatar);
            if (imgAvatar != null && txtAvatar != null) {
                Avatar avatar = new Avatar(context, imgAvatar, txtAvatar);
                avatar.setFullName(fund.getGeneralName());
                final String iban = fund.getIban();
                // Uses the same bank thumbnail rule as the form screen: the three IBAN characters
                // at index 4 to 6 name a drawable, and IBANs of 7 characters or fewer get no
                // thumbnail.
                if (iban.length() > 7) {
                    final String bankThumbnail = "bank_" + iban.substring(4, 7);
                    avatar.setThumbnailUri(Uri.parse(
                            ContentResolver.SCHEME_ANDROID_RESOURCE +
                                    "://com.syrodor/drawable/" + bankThumbnail).toString());
                }
            }
        }
    }

    @NonNull
    private Form readFromCursor(@NonNull Cursor cursor) {
        // Reads the columns by name, so the query must include every column listed here. "active"
        // counts as true only when it equals 1.
        return new Form(
                cursor.getInt(cursor.getColumnIndex("formId")),
                cursor.getInt(cursor.getColumnIndex("code")),
                cursor.getInt(cursor.getColumnIndex("fundId")),
                cursor.getLong(cursor.getColumnIndex("amount")),
                cursor.getString(cursor.getColumnIndex("note")),
                cursor.getString(cursor.getColumnIndex("remark")),
                cursor.getInt(cursor.getColumnIndex("active")) == 1,
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getLong(cursor.getColumnIndex("created")),
                cursor.getLong(cursor.getColumnIndex("modified")));
    }
}
