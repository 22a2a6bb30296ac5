/*
 * Records sharing a bill as a share event. The content type is "bill_" followed by the bill's
 * status name. The item id is the preferences URL prefix joined to the bill link, and state,
 * amount and fund id are added.
 */
package com.syrodor.firebase.analytics;

import android.support.annotation.Nullable;

import com.syrodor.System;
import com.syrodor.storage.model.Bill;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ShareBillEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SHARE;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;
    private static final String PARAM_STATE = "state";
    private static final String PARAM_AMOUNT = "amount";
    private static final String PARAM_FUND_ID = "fund_id";

    public ShareBillEvent()
    { super(EVENT_NAME); }

    public ShareBillEvent(Bill bill)
    { this(); reset(bill); }

    public void reset(@Nullable Bill bill)
    {
        // A null bill clears the bundle, so no values from an earlier bill remain.
        if(bill != null)
        {
            // For example, a status name of "paid" yields the content type "bill_paid".
            setParam(PARAM_CONTENT_TYPE, "bill_" + bill.getStatusName());
            setParam(PARAM_ITEM_ID, System.getPreferences().getUrlPrefix() + bill.getLink());
            setParam(PARAM_STATE, bill.getState());
            setParam(PARAM_AMOUNT, bill.getAmount());
            setParam(PARAM_FUND_ID, bill.getFundId());
        }
        else
            param.clear();
    }
}
