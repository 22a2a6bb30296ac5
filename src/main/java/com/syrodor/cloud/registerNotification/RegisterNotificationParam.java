/*
 * Carries a type and an id, set only by the constructor, with no getters.
 */
package com.syrodor.cloud.registerNotification;

public class RegisterNotificationParam
{
    private String type;
    private String id;

    public RegisterNotificationParam(String type, String id)
    {
        this.type = type;
        this.id = id;
    }
}
