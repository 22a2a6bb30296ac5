/*
 * Records a download as a select-content event with content type "download" and the item as its
 * id.
 */
package com.syrodor.firebase.analytics;

import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class DownloadEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SELECT_CONTENT;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;

    public DownloadEvent()
    { super(EVENT_NAME); }

    public DownloadEvent(String item)
    { this(); reset(item); }

    public void reset(@Nullable String item)
    {
        // A null item clears every parameter, including any left by an earlier reset, instead of
        // storing a null id.
        if(item != null)
        {
            setParam(PARAM_CONTENT_TYPE, "download");
            setParam(PARAM_ITEM_ID, item);
        }
        else
            param.clear();
    }
}
