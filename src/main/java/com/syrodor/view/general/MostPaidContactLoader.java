/*
 * Contact loader that replaces the parent's query with the storage's most-paid contact cursor,
 * filtered by the shared search pattern and by a minimum bill count fixed at construction.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.syrodor.storage.Storage;

class MostPaidContactLoader extends ContactLoader {

    private int minBillCount;

    MostPaidContactLoader(@NonNull Context context, String pattern, int minBillCount) {
        super(context, pattern);
        this.minBillCount = minBillCount;
    }

    @Override
    protected Cursor getDatabaseCursor() {
        return Storage.getInstance().getMostPaidContactCursor(pattern, minBillCount);
    }

}
