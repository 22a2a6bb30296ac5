/*
 * Holds arrays of users, funds, memberships, bills, forms and terminals, together with an until
 * string. fromData builds a response with one bill and one fund from string entries in an Android
 * Bundle. The private count helpers treat a null array as empty, so getTotalRecordCount works on a
 * response where only some arrays are set.
 */
package com.syrodor.cloud.diff;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syrodor.cloud.Response;
import com.syrodor.cloud.diff.data.RBill;
import com.syrodor.cloud.diff.data.RForm;
import com.syrodor.cloud.diff.data.RFund;
import com.syrodor.cloud.diff.data.RMembership;
import com.syrodor.cloud.diff.data.RTerminal;
import com.syrodor.cloud.diff.data.RUser;

public class DiffResponse extends Response {

    private String until;

    private RUser[] users;

    private RFund[] funds;

    private RMembership[] memberships;

    private RBill[] bills;

    private RForm[] forms;

    private RTerminal[] terminals;

    // builds a response holding the single bill and fund carried in the bundle
    @NonNull
    public static DiffResponse fromData(@NonNull Bundle data) {
        DiffResponse response = new DiffResponse();
        RBill bill = new RBill();
        // Both ids are parsed in one try block, so if either fails both become -1. For example,
        // fund_id "7" with bill_id "x" gives -1 and -1, not 7 and -1. A missing key yields null,
        // which Integer.parseInt also rejects with NumberFormatException.
        try {
            bill.fund_id = Integer.parseInt(data.getString("fund_id"));
            bill.bill_id = Integer.parseInt(data.getString("bill_id"));
        } catch (NumberFormatException nfe) {
            bill.fund_id = -1;
            bill.bill_id = -1;
        }
        // The remaining bill fields are copied as raw Bundle strings with no checks, so any
        // missing key leaves that field null.
        bill.code = data.getString("code");
        bill.amount = data.getString("amount");
        bill.note = data.getString("note");
        bill.payer_number = data.getString("payer_number");
        bill.payer_name = data.getString("payer_name");
        bill.requester = data.getString("requester");
        bill.request_time = data.getString("request_time");
        bill.state = data.getString("state");
        bill.rejecter = data.getString("rejecter");
        bill.reject_time = data.getString("reject_time");
        bill.pay_time = data.getString("pay_time");
        bill.pay_wage = data.getString("pay_wage");
        bill.pay_trace = data.getString("pay_trace");
        bill.transfer_estimate = data.getString("transfer_estimate");
        bill.transfer_trace = data.getString("transfer_trace");
        bill.fund_name = data.getString("fund_name");
        bill.account_owner = data.getString("account_owner");
        bill.iban = data.getString("iban");
        bill.created = data.getString("created");
        bill.modified = data.getString("modified");
        bill.display = data.getString("display");

        // The fund arrives as a JSON string under the key "fund" and is parsed by RFund.fromJson.
        RFund fund = RFund.fromJson(data.getString("fund"));

        // Users, memberships, forms and terminals stay null here, so getTotalRecordCount on this
        // response returns 2.
        response.bills = new RBill[]{bill};
        response.funds = new RFund[]{fund};

        return response;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the user count is reported, and a null users array counts as 0.
        int len = (users != null) ? users.length : 0;
        return "number of users: " + len;
    }

    public String getUntil() {
        return until;
    }

    public RUser[] getUsers() {
        return users;
    }

    public RFund[] getFunds() {
        return funds;
    }

    public RMembership[] getMemberships() {
        return memberships;
    }

    public RBill[] getBills() {
        return bills;
    }

    public RForm[] getForms() {
        return forms;
    }

    public RTerminal[] getTerminals() {
        return terminals;
    }

    /**
     * Adds the six array lengths, counting each null array as zero. For example, 3 users, 1 fund,
     * 2 bills and all other arrays null give 6.
     */
    public int getTotalRecordCount() {
        return getUsersCount() + getFundsCount() + getMembershipsCount() + getBillsCount() + getFormsCount() + getTerminalsCount();
    }

    private int getUsersCount() {
        return (users != null) ? users.length : 0;
    }
    private int getFundsCount() {
        return (funds != null) ? funds.length : 0;
    }
    private int getMembershipsCount() {
        return (memberships != null) ? memberships.length : 0;
    }
    private int getBillsCount() {
        return (bills != null) ? bills.length : 0;
    }
    private int getFormsCount() {
        return (forms != null) ? forms.length : 0;
    }
    private int getTerminalsCount() {
        return (terminals != null) ? terminals.length : 0;
    }
}
