package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.syrodor.storage.Storage;

/**
 * Loading contacts of a specific {@link com.syrodor.storage.model.Fund Fund} on the base of given
 * pattern to match names or number of them.
 */
class ContactOfFundLoader extends ContactLoader {
    private int fundId;
    private int minBillCount;

    ContactOfFundLoader(@NonNull Context context, String pattern, int fundId, int minBillCount) {
        super(context, pattern);

        this.fundId = fundId;
        this.minBillCount = minBillCount;
    }

    @Override
    protected Cursor getDatabaseCursor() {
        // Only the data source changes; ContactLoader still appends the typed-number row when this
        // query finds nothing.
        return Storage.getInstance().getContactOfFundCursor(pattern, fundId, minBillCount);
    }
}
