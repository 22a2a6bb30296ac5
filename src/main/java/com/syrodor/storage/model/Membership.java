/*
 * Records one phone number's permission on a fund, with creation and modification times. It is
 * built from stored values, from a server record whose permission text is mapped to the PERMISSION
 * constants, or from an Android Bundle. toBundle writes the same keys that from reads.
 * Bill.determineType compares a permission value against PERMISSION_NONE.
 */
package com.syrodor.storage.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syrodor.System;
import com.syrodor.cloud.diff.data.RMembership;

import java.text.ParseException;
import java.util.Date;

public class Membership {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Plain sequential codes, not bit flags. UNKNOWN marks server text that matched none of the
     * names below.
     */
    public static final int PERMISSION_UNKNOWN = 0;
    public static final int PERMISSION_NONE = 1;
    public static final int PERMISSION_OWNER = 2;
    public static final int PERMISSION_EDITOR = 3;
    public static final int PERMISSION_VIEWER = 4;

    /**
     * Server permission names, matched case-insensitively in the server-record constructor.
     */
    public static final String PERMISSION_NONE_STR = "none";
    public static final String PERMISSION_OWNER_STR = "owner";
    public static final String PERMISSION_EDITOR_STR = "editor";
    public static final String PERMISSION_VIEWER_STR = "viewer";

    public static final String DATA_FUND_ID = "FundId";
    public static final String DATA_NUMBER = "Number";
    public static final String DATA_PERMISSION = "Permission";
    public static final String DATA_CREATED = "Created";
    public static final String DATA_MODIFIED = "Modified";

    /**
     * Set to -1 by every constructor here, and no getter exposes it.
     */
    private int _id;
    private int fundId;
    private String number;
    private int permission;

    private Date created;
    private Date modified;

    //Implicitly sets _id as -1
    public Membership(int fundId, String number, int permission, long created, long modified) {
        this._id = -1;
        this.fundId = fundId;
        this.number = number;
        this.permission = permission;
        this.created = new Date(created);
        this.modified = new Date(modified);
    }

    public Membership(@NonNull RMembership rMembership) {
        this._id = -1;
        this.fundId = rMembership.getFundId();
        this.number = rMembership.getNumber();
        this.permission = PERMISSION_UNKNOWN;
        String permissionStr = rMembership.getPermission();
        // Example: "Owner" matches PERMISSION_OWNER_STR ignoring case and gives 2. Null or any
        // other text leaves PERMISSION_UNKNOWN.
        if (PERMISSION_NONE_STR.equalsIgnoreCase(permissionStr))
            permission = PERMISSION_NONE;
        else if (PERMISSION_OWNER_STR.equalsIgnoreCase(permissionStr))
            permission = PERMISSION_OWNER;
        else if (PERMISSION_EDITOR_STR.equalsIgnoreCase(permissionStr))
            permission = PERMISSION_EDITOR;
        else if (PERMISSION_VIEWER_STR.equalsIgnoreCase(permissionStr))
            permission = PERMISSION_VIEWER;
        // As in Fund, a failed parse leaves that date and any later one null, and toBundle needs
        // both dates set.
        try {
            created = System.dateTimeFormat.parse(rMembership.getCreated());
            modified = System.dateTimeFormat.parse(rMembership.getModified());
        } catch (ParseException e) {
        }
    }

    /**
     * A missing permission key reads as PERMISSION_NONE, not PERMISSION_UNKNOWN. A missing fund id
     * reads as -1 and missing times as the epoch.
     */
    @NonNull
    public static Membership from(@NonNull Bundle data) {
        return new Membership(data.getInt(DATA_FUND_ID, -1), data.getString(DATA_NUMBER, ""),
                data.getInt(DATA_PERMISSION, PERMISSION_NONE), data.getLong(DATA_CREATED, 0),
                data.getLong(DATA_MODIFIED, 0));
    }

    @NonNull
    public Bundle toBundle() {
        final Bundle data = new Bundle();
        toBundle(data);
        return data;
    }

    /**
     * Fills the caller's bundle with the five keys that from reads back.
     */
    public void toBundle(@NonNull Bundle data) {
        data.putInt(DATA_FUND_ID, fundId);
        data.putString(DATA_NUMBER, number);
        data.putInt(DATA_PERMISSION, permission);
        data.putLong(DATA_CREATED, created.getTime());
        data.putLong(DATA_MODIFIED, modified.getTime());
    }

    public int getFundId() {
        return fundId;
    }

    public String getNumber() {
        return number;
    }

    public int getPermission() {
        return permission;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }
}
