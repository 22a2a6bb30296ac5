/*
 * Describes an edit to a form in which a null field stands for a value not given; active is a
 * primitive boolean, so it always carries a value.
 */
package com.syrodor.cloud.form;

import android.support.annotation.Nullable;

public class EditFormParam {
    @Nullable
    private Integer fund_id;
    @Nullable
    private Long amount;
    @Nullable
    private String note;
    @Nullable
    private String remark;
    private boolean active;

    /**
     * Leaves every other field null, so only active carries a value.
     */
    public EditFormParam(boolean active) {
        fund_id = null;
        amount = null;
        note = null;
        remark = null;
        this.active = active;
    }

    public EditFormParam(@Nullable Integer fundId, @Nullable Long amount, @Nullable String note, @Nullable String remark, boolean active) {
        this.fund_id = fundId;
        this.amount = amount;
        this.note = note;
        this.remark = remark;
        this.active = active;
    }
}
