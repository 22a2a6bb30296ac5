/*
 * Reports runtime permission status, both as a plain granted test and as a change since the last
 * checkPermission call for the same permission. Each instance remembers those results in
 * permissionList. Below API 23 every permission counts as granted.
 */
package com.syrodor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

public class PermissionChecker {
    /**
     * Differs from both PERMISSION_GRANTED and PERMISSION_DENIED, so the first checkPermission for
     * a permission always reports a change.
     */
    static final int STATUS_UNDEFINED = -9;

    /**
     * NOT_CHANGED has the same value as PERMISSION_GRANTED, so results must not be compared with
     * PackageManager constants.
     */
    public static final int NOT_CHANGED = 0;
    public static final int CHANGED_TO_GRANTED = 1;
    public static final int CHANGED_TO_DENIED = 2;

    private Context context;
    @NonNull
    private HashMap<String, Integer> permissionList = new HashMap<>();

    public PermissionChecker(@NonNull Context context) {
        this.context = context;
    }

    /**
     * @param permission permission name
     * @return {@link PermissionChecker#NOT_CHANGED} {@link PermissionChecker#CHANGED_TO_GRANTED},
     * {@link PermissionChecker#CHANGED_TO_DENIED}
     */
    public int checkPermission(String permission) {
        int oldStatus = permissionList.containsKey(permission) ?
                permissionList.get(permission) :
                STATUS_UNDEFINED;
        int newStatus = getStatus(permission);
        // Stores the new status before comparing, so a second call with no change in between
        // returns NOT_CHANGED.
        permissionList.put(permission, newStatus);
        if (oldStatus != newStatus) {
            return newStatus == PackageManager.PERMISSION_GRANTED ? CHANGED_TO_GRANTED : CHANGED_TO_DENIED;
        }
        return NOT_CHANGED;
    }

    private int getStatus(@NonNull String permission) {
        return getStatus(permission, context);
    }

    public boolean hasPermission(@NonNull String permission) {
        return hasPermission(permission, context);
    }

    /**
     * Runtime permissions start at API 23, and older versions grant permissions at install, so
     * they are reported as granted.
     */
    private static int getStatus(@NonNull String permission, @NonNull Context context) {
        return Build.VERSION.SDK_INT < 23 ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(context,
                permission);
    }

    public static boolean hasPermission(@NonNull String permission, @NonNull Context context) {
        return getStatus(permission, context) == PackageManager.PERMISSION_GRANTED;
    }
}
