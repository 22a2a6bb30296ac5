/*
 * Loads a cursor of funds for one user number through the storage in the background, filtered by a
 * set of permissions and sorted by one of the two ORDER constants.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.syrodor.storage.Storage;

/**
 * Loading list of {@link com.syrodor.storage.model.Fund Fund}.
 */
public class AccountLoader extends CursorLoader {
    public static final int ORDER_NAME = 1;
    public static final int ORDER_LAST_ISSUED_BILL = 2;

    private String userNumber;
    private int[] permissions;
    private int order;

    public AccountLoader(@NonNull Context context, String userNumber, @NonNull int[] permissions) {
        // Callers outside the package always get name ordering; only code in this package can
        // choose ORDER_LAST_ISSUED_BILL.
        this(context, userNumber, permissions, ORDER_NAME);
    }

    AccountLoader(@NonNull Context context, String userNumber, @NonNull int[] permissions, int order) {
        super(context, null, null, null, null, null);

        this.userNumber = userNumber;
        // The array is cloned so that later changes to the caller's array do not alter a loader
        // that is already configured.
        this.permissions = permissions.clone();
        this.order = order;
    }

    @Override
    public Cursor loadInBackground() {
        return Storage.getInstance().getFundCursor(userNumber, permissions, order);
    }
}
