package com.syrodor.cloud.bill;

public class AddBillParam {

    private String payer_number = "";
    private String payer_name   = "";
    private String amount       = "";
    private String due          = "";
    private String note         = "";
    private boolean silent;

    /**
     * arguments go in order to payer number, payer name, amount, due, note and silent
     */
    public AddBillParam(String pn, String op, String a, String d, String n, boolean s) {
        payer_number = pn;
        payer_name   = op;
        amount       = a;
        due          = d;
        note         = n;
        silent       = s;
    }
}
