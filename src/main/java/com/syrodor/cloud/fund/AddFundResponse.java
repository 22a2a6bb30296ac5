/*
 * Holds the result of adding a fund. The constructor runs clear, which sets fund_id to -1 as its
 * not-set marker and every string to empty, so before any data is filled in the getters return
 * those defaults and not null.
 */
package com.syrodor.cloud.fund;

import com.syrodor.cloud.Response;

public class AddFundResponse extends Response {
    private static final int UNDEFINED_ID = -1;

    private int fund_id;
    private String iban;
    private String subtitle;
    private String name;
    private String account_owner;

    public AddFundResponse() {
        clear();
    }

    public void clear() {
        fund_id = UNDEFINED_ID;
        iban = "";
        subtitle = "";
        name = "";
        account_owner = "";
    }

    public int getFundId() {
        return fund_id;
    }

    public String getIban() {
        return iban;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getName() {
        return name;
    }

    public String getAccountOwner() {
        return account_owner;
    }
}
