/*
 * Result of adding a bill, with read-only getters for the bill id, fund id, code, amount, note,
 * payer and requester fields. The constructor calls clear, so a field that is never filled reads
 * as -1 or as an empty string instead of 0 or null.
 */
package com.syrodor.cloud.bill;

import android.support.annotation.NonNull;

import com.syrodor.cloud.Response;

public class AddBillResponse extends Response {

    private int    bill_id;
    private String code;
    private int    fund_id;
    private String amount;
    private String note;
    private String payer_number;
    private String payer_name;
    private String requester;
    private String requested;

    public AddBillResponse() {
        clear();
    }

    public void clear() {
        // -1 marks an id that was not filled in. The string fields are reset to empty so that the
        // getters never return null after clear.
        bill_id = -1;
        code = "";
        fund_id = -1;
        amount = "";
        note = "";
        payer_number = "";
        payer_name = "";
        requester = "";
        requested = "";
    }

    @NonNull
    @Override
    public String toString() {
        // Only the two ids are printed, for example "fund_id:[4] bill_id:[12]".
        return "fund_id:[" + fund_id + "] bill_id:[" + bill_id + "]";
    }

    public int getBillId() {
        return bill_id;
    }
    public String getCode() {
        return code;
    }
    public int getFundId() {
        return fund_id;
    }
    public String getAmount() {
        return amount;
    }
    public String getNote() {
        return note;
    }
    public String getPayerName() {
        return payer_name;
    }
    public String getPayerNumber() {
        return payer_number;
    }
    public String getRequester() {
        return requester;
    }
    public String getRequested() {
        return requested;
    }
}
