/*
 * Packs the values for creating a form into snake_case fields that have no accessors.
 */
package com.syrodor.cloud.form;

public class AddFormParam {
    private int fund_id;
    private String amount;
    private String note;
    private String remark;
    private boolean active;

    public AddFormParam(int fundId, long amount, String note, String remark, boolean active) {
        this.fund_id = fundId;
        // Non-positive amounts become "0", so 1500 gives "1500", while 0 or -20 give "0".
        this.amount = amount > 0 ? Long.toString(amount) : "0";
        this.note = note;
        this.remark = remark;
        this.active = active;
    }
}
