/*
 * Holds a fund's id, name, subtitle, account owner, IBAN, type, and creation and modification
 * times. It can be built from stored values, from a server record whose type text is mapped to the
 * TYPE constants, or from an Android Bundle. toBundle writes the same keys that from reads, so the
 * two round-trip every field except id.
 */
package com.syrodor.storage.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syrodor.Constants;
import com.syrodor.System;
import com.syrodor.cloud.diff.data.RFund;

import java.text.ParseException;
import java.util.Date;

public class Fund {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Type values are distinct bits 1, 2 and 4; convertType yields one of them or TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GENERIC = 1;
    public static final int TYPE_VERIFIED = 2;
    public static final int TYPE_DIRECT = 4;

    /**
     * Bundle keys shared by from and toBundle. Renaming one stops from reading bundles written
     * with the old key.
     */
    public static final String DATA_FUND_ID = "FundId";
    public static final String DATA_NAME = "Name";
    public static final String DATA_SUBTITLE = "Subtitle";
    public static final String DATA_ACCOUNT_OWNER = "AccountOwner";
    public static final String DATA_IBAN = "Iban";
    public static final String DATA_TYPE = "Type";
    public static final String DATA_CREATED = "Created";
    public static final String DATA_MODIFIED = "Modified";

    private int id;
    private int fundId;
    private String name;
    private String subtitle;
    private String accountOwner;
    private String iban;
    private int type;

    private Date created;
    private Date modified;

    //Implicitly sets Id as -1
    public Fund(int fundId, String name, String subtitle, String accountOwner, String iban, int type,
                long created, long modified) {
        this.id = -1;
        this.fundId = fundId;
        this.name = name;
        this.subtitle = subtitle;
        this.accountOwner = accountOwner;
        this.iban = iban;
        this.type = type;
        // Times are milliseconds since the epoch, so the 0 default from a Bundle becomes the
        // epoch.
        this.created = new Date(created);
        this.modified = new Date(modified);
    }

    public Fund(@NonNull RFund rFund) {
        this.id = -1;
        this.fundId = rFund.getFundId();
        this.name = rFund.getName();
        this.subtitle = rFund.getSubtitle();
        this.accountOwner = rFund.getAccountOwner();
        this.iban = rFund.getIban();
        this.type = convertType(rFund.getType());
        // If a date fails to parse, that date and any later one stay null, with no fallback to the
        // current time. toBundle needs both dates set.
        try {
            created = System.dateTimeFormat.parse(rFund.getCreated());
            modified = System.dateTimeFormat.parse(rFund.getModified());
        } catch (ParseException e) {
        }
    }

    /**
     * Missing keys default to fund id -1, empty strings, TYPE_GENERIC and epoch times. The id
     * always comes back as -1 because it is not stored in the bundle.
     */
    @NonNull
    public static Fund from(@NonNull Bundle data) {
        return new Fund(data.getInt(DATA_FUND_ID, -1), data.getString(DATA_NAME, ""),
                data.getString(DATA_SUBTITLE, ""), data.getString(DATA_ACCOUNT_OWNER, ""),
                data.getString(DATA_IBAN, ""), data.getInt(DATA_TYPE, TYPE_GENERIC),
                data.getLong(DATA_CREATED, 0), data.getLong(DATA_MODIFIED, 0));
    }

    @NonNull
    public Bundle toBundle() {
        Bundle data = new Bundle();
        toBundle(data);
        return data;
    }

    /**
     * Writes into the caller's bundle, replacing only keys with the same names. created and
     * modified must be non-null because getTime is called on both.
     */
    public void toBundle(@NonNull Bundle data) {
        data.putInt(DATA_FUND_ID, fundId);
        data.putString(DATA_NAME, name);
        data.putString(DATA_SUBTITLE, subtitle);
        data.putString(DATA_ACCOUNT_OWNER, accountOwner);
        data.putString(DATA_IBAN, iban);
        data.putInt(DATA_TYPE, type);
        data.putLong(DATA_CREATED, created.getTime());
        data.putLong(DATA_MODIFIED, modified.getTime());
    }

    public int getId() {
        return id;
    }

    public int getFundId() {
        return fundId;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Verified funds show their name; every other type, including TYPE_UNKNOWN, shows the
     * subtitle.
     */
    public String getGeneralName() {
        return type == TYPE_VERIFIED ? name : subtitle;
    }

    public String getAccountOwner() {
        return accountOwner;
    }

    public String getIban() {
        return iban;
    }

    public int getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Matches case-insensitively against the Constants fund type names. Null or unmatched text
     * gives TYPE_UNKNOWN.
     */
    private int convertType(String typeName) {
        if (Constants.FUND_TYPE_GENERIC.equalsIgnoreCase(typeName))
            return TYPE_GENERIC;
        if (Constants.FUND_TYPE_VERIFIED.equalsIgnoreCase(typeName))
            return TYPE_VERIFIED;
        if (Constants.FUND_TYPE_DIRECT.equalsIgnoreCase(typeName))
            return TYPE_DIRECT;
        return TYPE_UNKNOWN;
    }
}
