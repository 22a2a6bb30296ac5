/*
 * Custom notif_not_registered event carrying the user's number under user_number. Reset overwrites
 * that one key, so an instance can be reused.
 */
package com.syrodor.firebase.analytics;

public class NotificationNotRegisteredEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = "notif_not_registered";
    private static final String PARAM_USER_NUMBER = "user_number";

    public NotificationNotRegisteredEvent()
    { super(EVENT_NAME); }

    public NotificationNotRegisteredEvent(String userNumber)
    { this(); reset(userNumber); }

    public void reset(String userNumber)
    {
        setParam(PARAM_USER_NUMBER, userNumber);
    }
}
