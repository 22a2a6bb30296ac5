/*
 * Client configuration: supported versions for Android and iOS, a support contact, bill amount
 * limits and a URL prefix. Each nested object is read through its own type.
 */
package com.syrodor.cloud.clients;

import android.support.annotation.NonNull;

import com.syrodor.cloud.Response;

public class ClientsResponse extends Response {

    private SupportedVersions android;
    private SupportedVersions ios;
    private SupportContact support_tel;
    private BillLimits bill_amount_limits;
    private String url_prefix;

    public SupportedVersions getAndroid() {
        return android;
    }

    public SupportedVersions getIos() {
        return ios;
    }

    public SupportContact getSupportContact() {
        return support_tel;
    }

    public BillLimits getBillLimits() { return bill_amount_limits; }

    public String getUrlPrefix() { return url_prefix; }

    @NonNull
    @Override
    public String toString() {
        // toString is called directly on each nested object, so android, ios, support_tel and
        // bill_amount_limits must all be non-null here or a NullPointerException is thrown.
        return "android:\n" + android.toString() + "\n" +
                "ios:\n" + ios.toString() +
                "support_tel:\n" + support_tel.toString() +
                "bill_amount_limits:\n" + bill_amount_limits.toString() +
                "url_prefix:\n" + url_prefix;
    }
}
