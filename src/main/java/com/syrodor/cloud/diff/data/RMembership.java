/*
 * Holds a number's permission string within one fund as private fields, read only through getters;
 * unlike the form, fund and terminal types, it has no JSON helper of its own.
 */
package com.syrodor.cloud.diff.data;

import android.support.annotation.NonNull;

public class RMembership {
    private int fund_id;
    private String created;
    private String modified;
    private String number;
    private String permission;

    public int getFundId() {
        return fund_id;
    }

    public String getNumber() {
        return number;
    }

    public String getPermission() {
        return permission;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    @Override
    @NonNull
    public String toString() {
        return number + " - " + permission;
    }
}
