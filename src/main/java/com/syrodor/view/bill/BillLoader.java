/*
 * Loads bill rows in the background by asking Storage for a cursor matching the filter and search
 * pattern captured at construction; CursorLoader's own query arguments are all null.
 */
package com.syrodor.view.bill;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.syrodor.storage.Filter;
import com.syrodor.storage.Storage;

class BillLoader extends CursorLoader {

    private Filter filter;
    private String searchPattern;

    BillLoader(@NonNull Context context, Filter filter, String searchPattern) {
        super(context, null, null, null, null, null);
        this.filter = filter;
        this.searchPattern = searchPattern;
    }

    @Override
    public Cursor loadInBackground() {
        return Storage.getInstance().getBillCursor(filter, searchPattern);
    }
}
