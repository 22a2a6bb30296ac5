/*
 * Bundles payer number and name, amount, due, note and a silent flag for adding a bill. The
 * constructor overwrites every empty-string default, so any null argument leaves that field null.
 */
package com.syrodor.cloud.bill;

public class AddBillParam {

    private String payer_number = "";
    private String payer_name   = "";
    private String amount       = "";
    private String due          = "";
    private String note         = "";
    private boolean silent;

    public AddBillParam(String payerNumber, String payerName, String amount, String due, String note, boolean silent) {
        payer_number = payerNumber;
        payer_name   = payerName;
        this.amount  = amount;
        this.due     = due;
        this.note    = note;
        this.silent  = silent;
    }
}
