/*
 * Loads the cursor of forms for one user number off the main thread, taking it from the storage
 * instead of a content provider query.
 */
package com.syrodor.view.form;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.syrodor.storage.Storage;

/**
 * Loading all forms.
 */
class FormLoader extends CursorLoader {
    private String userNumber;

    public FormLoader(@NonNull Context context) {
        super(context);
    }

    /**
     * The query arguments are all null because loadInBackground never uses them; the one-argument
     * constructor leaves userNumber null.
     */
    FormLoader(@NonNull Context context, String userNumber) {
        super(context, null, null, null, null, null);

        this.userNumber = userNumber;
    }

    @Override
    public Cursor loadInBackground() {
        return Storage.getInstance().getFormCursor(userNumber);
    }
}
