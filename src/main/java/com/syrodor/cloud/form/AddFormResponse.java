/*
 * Holds the result of creating a form. The constructor calls clear, so every field starts at a
 * known default, with form_id set to -1 to mean no form yet. getAmount turns the stored amount
 * string into a number.
 */
package com.syrodor.cloud.form;

import com.syrodor.cloud.Response;

public class AddFormResponse extends Response {
    private static final int UNDEFINED_ID = -1;

    private int form_id;
    private int fund_id;
    private String remark;
    private String amount;
    private String note;
    private boolean active;
    private int code;
    private String url;
    private String created;
    private String modified;

    public AddFormResponse() {
        clear();
    }

    /**
     * Resets every field to its default and leaves strings empty rather than null.
     */
    public void clear() {
        form_id = UNDEFINED_ID;
        fund_id = 0;
        remark = "";
        amount = "";
        note = "";
        active = false;
        code = 0;
        url = "";
        created = "";
        modified = "";
    }

    public int getFormId() {
        return form_id;
    }

    public int getFundId() {
        return fund_id;
    }

    public String getRemark() {
        return remark;
    }

    public long getAmount() {
        long a = 0;
        try {
            // Text that is not a plain whole number falls back to 0. For example, "2500" gives
            // 2500, while "", "12.5" or a null field throw NumberFormatException, which is caught
            // and ignored.
            a = Long.parseLong(amount);
        } catch (NumberFormatException e) {

        }

        return a;
    }

    public String getNote() {
        return note;
    }

    public boolean isActive() {
        return active;
    }

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }
}
