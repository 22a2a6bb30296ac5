/*
 * Records cancelling a bill as a select-content event. The content type is "cancel_bill" and the
 * item id is the preferences URL prefix joined to the bill link. Amount and fund id are added, and
 * the return type of each Bill getter decides which setParam overload runs.
 */
package com.syrodor.firebase.analytics;

import android.support.annotation.Nullable;

import com.syrodor.System;
import com.syrodor.storage.model.Bill;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CancelBillEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SELECT_CONTENT;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;

    private static final String PARAM_AMOUNT = "amount";
    private static final String PARAM_FUND_ID = "fund_id";

    public CancelBillEvent()
    { super(EVENT_NAME); }

    public CancelBillEvent(Bill bill)
    { this(); reset(bill); }

    public void reset(@Nullable Bill bill)
    {
        // A null bill empties the bundle, so logging the event then sends only its name.
        if(bill != null)
        {
            setParam(PARAM_CONTENT_TYPE, "cancel_bill");
            setParam(PARAM_ITEM_ID, System.getPreferences().getUrlPrefix() + bill.getLink());
            setParam(PARAM_AMOUNT, bill.getAmount());
            setParam(PARAM_FUND_ID, bill.getFundId());
        }
        else
            param.clear();
    }
}
