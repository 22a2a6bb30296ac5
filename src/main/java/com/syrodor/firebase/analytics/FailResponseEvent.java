/*
 * Records a failed cloud response as a custom fail_response event. The request label and the error
 * response's code, reason and detail are copied into the bundle.
 */
package com.syrodor.firebase.analytics;

import android.support.annotation.NonNull;

import com.syrodor.cloud.ErrorResponse;

public class FailResponseEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = "fail_response";
    private static final String PARAM_REQUEST = "request";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_REASON = "reason";
    private static final String PARAM_DETAIL = "detail";

    public FailResponseEvent()
    { super(EVENT_NAME); }

    public FailResponseEvent(@NonNull ErrorResponse errResp, String request)
    { this(); reset(errResp, request); }

    public void reset(@NonNull ErrorResponse errResp, String request)
    {
        setParam(PARAM_REQUEST, request);
        // The setParam overload used for each value follows the declared type of that
        // ErrorResponse field.
        setParam(PARAM_CODE, errResp.responseCode);
        setParam(PARAM_REASON, errResp.reason);
        setParam(PARAM_DETAIL, errResp.detailedMessage);
    }
}
