/*
 * Extends the shared error response with an error text and an until value taken from the response
 * JSON. The override of updateFromRetrofitError runs the superclass step first, then reads both
 * keys from responseJson.
 */
package com.syrodor.cloud.requestToken;

import android.support.annotation.NonNull;

import com.syrodor.cloud.ErrorResponse;

public class RequestTokenErrorResponse extends ErrorResponse
{
    private String error;
    private String until;

    public RequestTokenErrorResponse(@NonNull Throwable error)
    {
        super(error);
    }

    public RequestTokenErrorResponse(int responseCode)
    {
        super(responseCode);
    }

    public RequestTokenErrorResponse(@NonNull ErrorResponse errorResponse)
    {
        super(errorResponse);
    }

    public String getError()
    {
        return error;
    }

    public String getUntil()
    {
        return until;
    }

    @Override
    @NonNull
    public String toString()
    {
        return error + " until " + until;
    }

    @Override
    protected void updateFromRetrofitError(@NonNull Throwable t)
    {
        super.updateFromRetrofitError(t);

        // With no JSON body both fields keep their null defaults, so toString yields "null until
        // null".
        if(responseJson == null) return;
        this.error = "";
        this.until = "";

        // A missing key or a parse failure is swallowed. A failure on until leaves error filled
        // and until as the empty string.
        try
        {
            this.error = responseJson.getString("error");
            this.until = responseJson.getString("until");
        }
        catch(Exception e) { }
    }
}
