/*
 * Holds one bill's record as public fields that callers read directly, with no accessors; every
 * field is a nullable string except bill_id and fund_id, which are ints.
 */
package com.syrodor.cloud.diff.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Data class of a bill in a fund.
 */
public class RBill {
    public int bill_id;
    @Nullable
    public String account_owner;
    @Nullable
    public String payer_name;
    @Nullable
    public String payer_number;
    @Nullable
    public String iban;
    @Nullable
    public String amount;
    @Nullable
    public String note;
    @Nullable
    public String display;
    @Nullable
    public String code;
    @Nullable
    public String state;
    @Nullable
    public String request_time;
    @Nullable
    public String pay_time;
    @Nullable
    public String reject_time;
    @Nullable
    public String requester;
    @Nullable
    public String rejecter;
    @Nullable
    public String created;
    @Nullable
    public String modified;
    public int fund_id;
    @Nullable
    public String transfer_estimate;
    @Nullable
    public String transfer_trace;
    @Nullable
    public String pay_wage;
    @Nullable
    public String pay_trace;
    @Nullable
    public String fund_name;

    @Override
    @NonNull
    public String toString() {
        // Builds a one-line summary shaped like "owner -> payer: amount [state]"; any null field
        // prints as the text "null", since string concatenation does not skip nulls.
        return account_owner + " -> " + payer_name + ": " + amount + " [" + state + "]";
    }

}
