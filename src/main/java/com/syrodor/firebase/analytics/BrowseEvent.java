/*
 * Records opening a URL as a select-content analytics event. The content type is "url", the URL is
 * the item id, and a custom from parameter is added.
 */
package com.syrodor.firebase.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BrowseEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SELECT_CONTENT;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;
    private static final String PARAM_FROM = "from";

    public BrowseEvent()
    { super(EVENT_NAME); }

    public BrowseEvent(String url, String from)
    { this(); reset(url, from); }

    /**
     * All three keys are overwritten on each call, so one instance can be reused for another URL.
     * Null arguments are stored as given.
     */
    public void reset(String url, String from)
    {
        setParam(PARAM_CONTENT_TYPE, "url");
        setParam(PARAM_ITEM_ID, url);
        setParam(PARAM_FROM, from);
    }
}
