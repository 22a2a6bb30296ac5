package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.syrodor.storage.Storage;
import com.syrodor.util.ContactUtil;

/**
 * General loading of contacts. The list also includes a generated item from user input.
 */
class ContactLoader extends CursorLoader {
    /**
     * Package-private so subclasses can reuse the search pattern in their own queries.
     */
    String pattern;

    /**
     * Initialize.
     *
     * @param context context
     * @param pattern used for searching in contacts
     */
    ContactLoader(@NonNull Context context, String pattern) {
        super(context, null, null, null, null, null);

        this.pattern = pattern;
    }

    @Override
    @NonNull
    public Cursor loadInBackground() {
        Cursor databaseCursor = getDatabaseCursor();

        Cursor extraCursor = null;
        // The typed text is offered as a contact only when the search found nothing and the text
        // matches an international or local phone number format.
        if (databaseCursor.getCount() == 0
                &&
                (   // Checking credibility of phone number
                    ContactUtil.sInternationalPhoneNumber.matcher(pattern).matches() ||
                    ContactUtil.sLocalPhoneNumber.matcher(pattern).matches()
                )
        ) {
            // Add a new item.
            MatrixCursor matrixCursor = new MatrixCursor(databaseCursor.getColumnNames(), databaseCursor.getCount() + 1);
            matrixCursor.addRow(getExtraItem());

            extraCursor = matrixCursor;
        }

        // MergeCursor skips null entries, so when no extra row was built the result is just the
        // database rows.
        return new MergeCursor(new Cursor[]{databaseCursor, extraCursor});
    }

    /**
     * Override this method to provide contacts source and refine contacts if necessary.
     *
     * @return cursor contains matched contacts
     */
    protected Cursor getDatabaseCursor() {
        return Storage.getInstance().getContactCursor(pattern);
    }

    /**
     * An extra item for the list.
     *
     * @return array of values for contact cursor
     */
    @NonNull
    protected Object[] getExtraItem() {
        // A leading "09" becomes "989" and a leading "+" is dropped. For example, "09121234567"
        // gives "989121234567" and "+989121234567" gives "989121234567".
        String fixedPhoneNumber = pattern.replaceFirst("^09", "989").replaceFirst("^\\+", "");
        // The values must follow the column order of the cursor from getDatabaseCursor, because
        // the extra row shares those columns.
        return new Object[]{-1, fixedPhoneNumber, pattern, ""};
    }
}
