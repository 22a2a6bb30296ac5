/*
 * Carries only the permission string for a member being added.
 */
package com.syrodor.cloud.member;

public class AddMemberParam {
    private String permission;

    public AddMemberParam(String permission) {
        this.permission = permission;
    }
}
