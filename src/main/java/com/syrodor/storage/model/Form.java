/*
 * Holds a payment form tied to a fund: its amount, note, remark, active flag, and creation and
 * modification times. It is built from stored values with millisecond times, from a server record,
 * or from an add-form response. The last two paths parse text dates with System.dateTimeFormat and
 * fall back to the current time. getUrl and getName derive display text from these fields.
 */
package com.syrodor.storage.model;

import android.support.annotation.NonNull;

import com.syrodor.System;
import com.syrodor.cloud.diff.data.RForm;
import com.syrodor.cloud.form.AddFormResponse;
import com.syrodor.util.Util;

import java.text.ParseException;
import java.util.Date;

public class Form {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Set to -1 by every constructor here.
     */
    private int id;
    private int formId;
    private int code;
    private int fundId;
    private long amount;
    private String note;
    private String remark;
    private boolean active;
    private String url;

    private Date created;
    private Date modified;

    public Form(int formId, int code, int fundId, long amount, String note, String remark,
                boolean active, String url, long created, long modified) {
        this.id = -1;
        this.formId = formId;
        this.code = code;
        this.fundId = fundId;
        this.amount = amount;
        this.note = note;
        this.remark = remark;
        this.active = active;
        this.url = url;
        this.created = new Date(created);
        this.modified = new Date(modified);
    }

    public Form(@NonNull RForm rForm) {
        this.id = -1;
        this.formId = rForm.getFormId();
        this.code = rForm.getCode();
        this.fundId = rForm.getFundId();
        // The amount arrives as text and must parse as a long, or NumberFormatException
        // propagates.
        this.amount = Long.parseLong(rForm.getAmount());
        this.note = rForm.getNote();
        this.remark = rForm.getRemark();
        this.active = rForm.isActive();
        this.url = rForm.getUrl();
        // modified is parsed after created, so if created fails to parse, modified is never read
        // and both end up as the current time.
        try {
            this.created = System.dateTimeFormat.parse(rForm.getCreated());
            this.modified = System.dateTimeFormat.parse(rForm.getModified());
        } catch (ParseException e) {
        } finally {
            // fall back to the current time for dates that could not be parsed
            if (created == null) created = new Date();
            if (modified == null) modified = new Date();
        }
    }

    public Form(@NonNull AddFormResponse addRes) {
        this.id = -1;
        this.formId = addRes.getFormId();
        this.code = addRes.getCode();
        this.fundId = addRes.getFundId();
        // Unlike the server-record path, the response amount is used directly without text
        // parsing.
        this.amount = addRes.getAmount();
        this.note = addRes.getNote();
        this.remark = addRes.getRemark();
        this.active = addRes.isActive();
        this.url = addRes.getUrl();

        try {
            this.created = System.dateTimeFormat.parse(addRes.getCreated());
            this.modified = System.dateTimeFormat.parse(addRes.getModified());
        } catch (ParseException e) {
        } finally {
            // fall back to the current time for dates that could not be parsed
            if (created == null) created = new Date();
            if (modified == null) modified = new Date();
        }
    }

    public int getId() {
        return id;
    }

    public int getFormId() {
        return formId;
    }

    public int getCode() {
        return code;
    }

    public int getFundId() {
        return fundId;
    }

    public long getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Builds the link from the preferences URL prefix, formId and code, not from the stored url
     * field. For example, formId 7 and code 42 give the prefix followed by "/7-42".
     */
    public String getUrl() {
        return System.getPreferences().getUrlPrefix() + "/" + formId + "-" + code;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Picks the first usable label: a non-empty note, else the formatted amount when it is
     * positive, else a non-empty remark, else the stored url. For example, an empty note, an
     * amount of 0 and a remark of "x" give "x".
     */
    public String getName() {
        if (note != null && !note.equals("")) {
            return note;
        } else if (amount > 0) {
            return Util.formatCurrency(amount);
        } else if (remark != null && !remark.equals("")) {
            return remark;
        }
        return url;
    }
}
