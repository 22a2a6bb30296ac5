/*
 * Holds a filter made of three status flags and one chosen fund id, where -1 stands for no fund.
 * The state is passed as Intent extras and is saved and restored through a Bundle. Both use the
 * same four public string constants as keys, and each read method falls back to the default value
 * for any key that is absent. getDefault and reset give the same state: not-paid and paid on,
 * canceled off, no fund. isReset tests for exactly that state.
 */
package com.syrodor.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.Contract;

public class Filter {

    public static final String DATA_IS_SELECTED_NOT_PAID = "IsSelectedNotPaid";
    public static final String DATA_IS_SELECTED_PAID = "IsSelectedPaid";
    public static final String DATA_IS_SELECTED_CANCELED = "IsSelectedCanceled";
    public static final String DATA_SELECTED_FUND_ID = "SelectedFundId";
    /**
     * These defaults feed getDefault, reset and the fallbacks in both read methods, so changing
     * one changes all four paths at once.
     */
    private static final boolean DEFAULT_SELECTED_NOT_PAID = true;
    private static final boolean DEFAULT_SELECTED_PAID = true;
    private static final boolean DEFAULT_SELECTED_CANCELED = false;

    private boolean isSelectedNotPaid;
    private boolean isSelectedPaid;
    private boolean isSelectedCanceled;
    /**
     * -1 means no fund is chosen; toggleSelectedFund, reset and both read methods rely on that
     * value.
     */
    private int selectedFundId;

    @NonNull
    @Contract(" -> !null")
    public static Filter getDefault() {
        return new Filter(
                DEFAULT_SELECTED_NOT_PAID,
                DEFAULT_SELECTED_PAID,
                DEFAULT_SELECTED_CANCELED,
                -1);
    }

    public Filter(boolean isSelectedNotPaid,
                  boolean isSelectedPaid,
                  boolean isSelectedCanceled,
                  int selectedFundId) {
        this.isSelectedNotPaid = isSelectedNotPaid;
        this.isSelectedPaid = isSelectedPaid;
        this.isSelectedCanceled = isSelectedCanceled;
        this.selectedFundId = selectedFundId;
    }

    /**
     * Starts with all three flags off, unlike getDefault, so a filter built here returns false
     * from isDefaultStatus and isReset until reset or a read method runs.
     */
    public Filter() {
        this(false, false, false, -1);
    }

    public boolean isSelectedNotPaid() {
        return isSelectedNotPaid;
    }

    public void setSelectedNotPaid(boolean isSelectedNotPaid) {
        this.isSelectedNotPaid = isSelectedNotPaid;
    }

    public boolean isSelectedPaid() {
        return isSelectedPaid;
    }

    public void setSelectedPaid(boolean isSelectedPaid) {
        this.isSelectedPaid = isSelectedPaid;
    }

    public boolean isSelectedCanceled() {
        return isSelectedCanceled;
    }

    public void setSelectedCanceled(boolean isSelectedCanceled) {
        this.isSelectedCanceled = isSelectedCanceled;
    }

    public int getSelectedFundId() {
        return selectedFundId;
    }

    public void setSelectedFund(int selectedFundId) {
        this.selectedFundId = selectedFundId;
    }

    /**
     * Picking the fund that is already chosen clears the choice: with selectedFundId 5,
     * toggleSelectedFund(5) sets -1 and toggleSelectedFund(7) sets 7.
     */
    public void toggleSelectedFund(int fundId) {
        this.selectedFundId = (selectedFundId == fundId)? -1 : fundId;
    }

    public void putToIntent(@NonNull Intent intent) {
        intent.putExtra(DATA_IS_SELECTED_NOT_PAID, isSelectedNotPaid);
        intent.putExtra(DATA_IS_SELECTED_PAID, isSelectedPaid);
        intent.putExtra(DATA_IS_SELECTED_CANCELED, isSelectedCanceled);
        intent.putExtra(DATA_SELECTED_FUND_ID, selectedFundId);
    }

    /**
     * An Intent without these extras yields the default filter, not the all-false state of the
     * no-argument constructor.
     */
    public void readFromIntent(@NonNull Intent intent) {
        isSelectedNotPaid = intent.getBooleanExtra(DATA_IS_SELECTED_NOT_PAID, DEFAULT_SELECTED_NOT_PAID);
        isSelectedPaid = intent.getBooleanExtra(DATA_IS_SELECTED_PAID, DEFAULT_SELECTED_PAID);
        isSelectedCanceled = intent.getBooleanExtra(DATA_IS_SELECTED_CANCELED, DEFAULT_SELECTED_CANCELED);
        selectedFundId = intent.getIntExtra(DATA_SELECTED_FUND_ID, -1);
    }

    public void putToBundle(@NonNull Bundle bundle) {
        bundle.putBoolean(DATA_IS_SELECTED_NOT_PAID, isSelectedNotPaid);
        bundle.putBoolean(DATA_IS_SELECTED_PAID, isSelectedPaid);
        bundle.putBoolean(DATA_IS_SELECTED_CANCELED, isSelectedCanceled);
        bundle.putInt(DATA_SELECTED_FUND_ID, selectedFundId);
    }

    /**
     * A Bundle missing any of the four keys gets the same defaults as readFromIntent, so a fresh
     * Bundle restores the default filter.
     */
    public void readFromBundle(@NonNull Bundle bundle) {
        isSelectedNotPaid = bundle.getBoolean(DATA_IS_SELECTED_NOT_PAID, DEFAULT_SELECTED_NOT_PAID);
        isSelectedPaid = bundle.getBoolean(DATA_IS_SELECTED_PAID, DEFAULT_SELECTED_PAID);
        isSelectedCanceled = bundle.getBoolean(DATA_IS_SELECTED_CANCELED, DEFAULT_SELECTED_CANCELED);
        selectedFundId = bundle.getInt(DATA_SELECTED_FUND_ID, -1);
    }

    public void reset() {
        isSelectedNotPaid = DEFAULT_SELECTED_NOT_PAID;
        isSelectedPaid = DEFAULT_SELECTED_PAID;
        isSelectedCanceled = DEFAULT_SELECTED_CANCELED;
        selectedFundId = -1;
    }

    /**
     * Ignores the fund choice; only the three flags are compared with their defaults.
     */
    public boolean isDefaultStatus() {
        return isSelectedNotPaid && isSelectedPaid && !isSelectedCanceled;
    }

    public boolean isReset() {
        return isDefaultStatus() && selectedFundId == -1;
    }

}
