/*
 * Wraps one number string, set in the constructor and not exposed by any getter.
 */
package com.syrodor.cloud.requestToken;

public class RequestTokenParam
{
    private String number;

    public RequestTokenParam(String number)
    {
        this.number = number;
    }
}
