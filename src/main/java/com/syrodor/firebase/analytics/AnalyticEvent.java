/*
 * Base for the analytics events. It pairs an event name with a Bundle of parameters that
 * subclasses fill through the typed setParam overloads. SyrodorAnalytics.logEvent sends that pair.
 * Writing a key again overwrites its earlier value, whatever its type.
 */
package com.syrodor.firebase.analytics;

import android.os.Bundle;

public class AnalyticEvent
{
    protected String name;
    protected Bundle param;

    public AnalyticEvent(String name)
    {
        this.name = name;
        this.param = new Bundle();
    }

    public void setParam(String key, String value)
    { param.putString(key, value); }

    public void setParam(String key, int value)
    { param.putInt(key, value); }

    public void setParam(String key, long value)
    { param.putLong(key, value); }

    public void setParam(String key, boolean value)
    { param.putBoolean(key, value); }

    public String getName()
    { return name; }

    public Bundle getParam()
    { return param; }
}
