/*
 * Custom gms_update_required event that carries no parameters; reset does nothing.
 */
package com.syrodor.firebase.analytics;

public class GmsUpdateRequiredEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = "gms_update_required";

    public GmsUpdateRequiredEvent()
    { super(EVENT_NAME); }

    public void reset()
    { }
}
