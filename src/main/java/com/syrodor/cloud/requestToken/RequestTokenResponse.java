/*
 * Holds the request_token value of a response and shows it in brackets in toString. The
 * constructor calls clear(), so the token starts as the empty string rather than null.
 */
package com.syrodor.cloud.requestToken;

import android.support.annotation.NonNull;

import com.syrodor.cloud.Response;

public class RequestTokenResponse extends Response
{
    private String request_token;

    public RequestTokenResponse()
    {
        clear();
    }

    public void clear()
    {
        request_token = "";
    }

    @Override
    @NonNull
    public String toString()
    {
        return "request_token: [" + request_token + "]";
    }

    public String getRequestToken()
    {
        return request_token;
    }
}
