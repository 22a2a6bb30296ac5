/*
 * Bundles the iban, subtitle, nid and birthdate strings used to add a fund, stored as given
 * without checks.
 */
package com.syrodor.cloud.fund;

public class AddFundParam {
    private String iban;
    private String subtitle;
    private String nid;
    private String birthdate;

    public AddFundParam(String iban, String subtitle, String nid, String birthdate) {
        this.iban = iban;
        this.subtitle = subtitle;
        this.nid = nid;
        this.birthdate = birthdate;
    }
}
