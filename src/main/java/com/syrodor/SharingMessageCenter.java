package com.syrodor;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Form;
import com.syrodor.util.Util;

/**
 * SharingMessageCenter is a class that calculates a proper sharing message according to given
 * parameters and returns the message easily.
 */
public class SharingMessageCenter {

    /**
     * Set by initialize. getSharingMessage for a bill reads it, so initialize must run first.
     */
    private static Resources resources;

    public static void initialize(@NonNull Context context) {
        resources = context.getResources();
    }

    /**
     * This method calculates a proper sharing message for a given bill.
     *
     * @param bill The given bill
     * @return A properly crafted sharing message
     */
    @NonNull
    public static String getSharingMessage(@Nullable Bill bill) {
        String messageText = "";
        if (bill == null) {
            return messageText;
        }

        // A bill whose fund is not found in Storage gets an empty message.
        if (Storage.getInstance().getFund(bill.getFundId()) == null) {
            return messageText;
        }

        String formatString = null;
        int state = bill.getState();
        String amountFormatted = Util.formatCurrency(bill.getAmount());
        // bill states: 2 paid, 1 issued, 4 canceled
        if (state == Bill.STATE_PAY) {
            formatString =
                    resources.getString(R.string.b_bill_detail_sharing_message_paid);
        } else if (state == Bill.STATE_REQUEST) {
            formatString =
                    resources.getString(R.string.b_bill_detail_sharing_message_issued);
        } else if (state == Bill.STATE_REJECT) {
            formatString =
                    resources.getString(R.string.b_bill_detail_sharing_message_canceled);
        }

        // Any other state yields "". The format arguments, in order, are the normalized amount,
        // the note, and the URL prefix joined with the bill's link.
        if (formatString != null) {
            messageText = String.format(formatString, Util.getNormalizedPersian(amountFormatted),
                    bill.getNote(),
                    Preferences.getInstance().getUrlPrefix() + bill.getLink());
        }
        return messageText;
    }

    /**
     * This method calculates a proper sharing message for a given Form.
     *
     * @param form The given Form
     * @return A properly crafted sharing message
     */
    public static String getSharingMessage(@Nullable Form form) {
        String messageText = "";
        if (form == null) {
            return messageText;
        }

        // A form's message is only its URL, with no prefix added, unlike bills.
        messageText = form.getUrl();

        return messageText;
    }
}
