/*
 * Records sharing a form as a share event with content type "form" and the form's URL as item id,
 * adding its form id, amount and fund id. Unlike the bill events, the item id is the URL exactly
 * as the form returns it, with no prefix added.
 */
package com.syrodor.firebase.analytics;

import android.support.annotation.Nullable;

import com.syrodor.storage.model.Form;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ShareFormEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SHARE;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;
    private static final String PARAM_FORM_ID = "form_id";
    private static final String PARAM_AMOUNT = "amount";
    private static final String PARAM_FUND_ID = "fund_id";

    public ShareFormEvent()
    { super(EVENT_NAME); }

    public ShareFormEvent(Form form)
    { this(); reset(form); }

    public void reset(@Nullable Form form)
    {
        // A null form clears the bundle instead of leaving stale values.
        if(form != null)
        {
            setParam(PARAM_CONTENT_TYPE, "form");
            setParam(PARAM_ITEM_ID, form.getUrl());
            setParam(PARAM_FORM_ID, form.getFormId());
            setParam(PARAM_AMOUNT, form.getAmount());
            setParam(PARAM_FUND_ID, form.getFundId());
        }
        else
            param.clear();
    }
}
