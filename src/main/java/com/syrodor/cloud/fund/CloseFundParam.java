/*
 * Carries only the id of the fund to close.
 */
package com.syrodor.cloud.fund;

public class CloseFundParam {
    private int fund_id;

    public CloseFundParam(int fundId) {
        this.fund_id = fundId;
    }
}
