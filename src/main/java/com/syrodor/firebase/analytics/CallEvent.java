/*
 * Records a call as a select-content event whose content type is "call" and whose item id is the
 * number.
 */
package com.syrodor.firebase.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CallEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SELECT_CONTENT;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;

    public CallEvent()
    { super(EVENT_NAME); }

    public CallEvent(String number)
    { this(); setNumber(number); }

    /**
     * Both keys are rewritten on each call, so a reused instance reports only the latest number.
     */
    public void setNumber(String number)
    {
        setParam(PARAM_CONTENT_TYPE, "call");
        setParam(PARAM_ITEM_ID, number);
    }
}
