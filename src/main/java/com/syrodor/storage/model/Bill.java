/*
 * Holds one bill as stored on the device: the payer, the fund that receives it, its amount, and
 * its request, payment, rejection and transfer times. Instances come from a server record, from an
 * add-bill response, or from stored column values. The first two paths parse text dates with
 * System.dateTimeFormat and fill any gaps with the current time. When a bill is built from text,
 * its type is worked out from the user phone number and fund membership that Storage holds, so
 * Storage must already have them; refreshType repeats that check later.
 */
package com.syrodor.storage.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.Constants;
import com.syrodor.System;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.cloud.diff.data.RBill;
import com.syrodor.storage.Storage;

import java.text.ParseException;
import java.util.Date;

public class Bill {

    /**
     * Type values are distinct bits, so TYPE_ALL is 1 | 2 | 4 = 7. determineType only ever yields
     * one of them or TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_RECEIVE = 1;
    public static final int TYPE_PAY = 2;
    public static final int TYPE_LOOP = 4;
    public static final int TYPE_ALL = TYPE_RECEIVE | TYPE_PAY | TYPE_LOOP;

    /**
     * State values follow the same bit pattern, giving STATE_ALL = 7. convertStatus and
     * getStatusName map between these values and the Constants state strings.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_REQUEST = 1;
    public static final int STATE_PAY = 2;
    public static final int STATE_REJECT = 4;
    public static final int STATE_ALL = STATE_REQUEST | STATE_PAY | STATE_REJECT;

    private static final String LOG_TAG = Bill.class.getSimpleName();

    /**
     * No constructor here assigns it, so every instance built by this class reports -1 from getId.
     */
    private int id = -1;
    private int billId;
    private String code;
    private int fundId;
    private long amount;
    private String note;
    private String payerNumber;
    private String payerName;
    @Nullable
    private String requester;
    private Date requestTime;
    private int state;
    @Nullable
    private String rejecter;
    @Nullable
    private Date rejectTime;
    @Nullable
    private Date payTime;
    private long payWage;
    @Nullable
    private String payTrace;
    @Nullable
    private Date transferEstimate;
    @Nullable
    private String transferTrace;
    @Nullable
    private String fundName;
    @Nullable
    private String accountOwner;
    @Nullable
    private String iban;
    private int type;

    private Date created;
    private Date modified;
    private Date display;
    /**
     * The display date split into parts by ProcessedDate. It is either built from display or
     * restored from a stored day, date, month and year.
     */
    private ProcessedDate procDisply;

    /**
     * Builds a bill from text fields. amount must be a decimal long string: Long.parseLong throws
     * NumberFormatException on null or non-numeric input, and nothing here catches it. Fields not
     * passed in get empty strings, null times or the current time.
     */
    public Bill(int billId, String code, int fundId, String amount, String note, String payerNumber,
                String payerName, String requester, @Nullable String requestTime) {
        this.billId = billId;
        this.code = code;
        this.fundId = fundId;
        this.amount = Long.parseLong(amount);
        this.note = note;
        this.payerNumber = payerNumber;
        this.payerName = payerName;
        this.requester = requester;
        // A null requestTime takes the current time. An unparsable one leaves the field null after
        // the swallowed exception, and the finally block then fills in the current time.
        try {
            this.requestTime = requestTime != null ? System.dateTimeFormat.parse(requestTime) : new Date();
        } catch (ParseException e) {
        } finally {
            // fall back to the current time when the request time is missing or unparsable
            if (this.requestTime == null) {
                this.requestTime = new Date();
            }
        }
        this.state = STATE_UNKNOWN;
        this.rejecter = "";
        this.rejectTime = null;
        this.payTime = null;
        this.payWage = 0;
        this.payTrace = "";
        // Unlike rejectTime and payTime, the transfer estimate starts at the construction time
        // rather than null.
        this.transferEstimate = new Date();
        this.transferTrace = "";
        this.fundName = "";
        this.accountOwner = "";
        this.iban = "";
        this.created = new Date();
        this.modified = new Date();
        this.display = new Date();
        this.procDisply = new ProcessedDate(display);
        // Must run last because determineType reads payerNumber and fundId. payerNumber must be
        // non-null, or the equals call inside throws.
        this.type = determineType();
    }

    /**
     * Starts from the text constructor, so type is computed there from the record's payer and
     * fund. It is not recomputed after the extra fields below are copied in.
     */
    public Bill(@NonNull RBill rBill) {
        this(rBill.bill_id, rBill.code, rBill.fund_id, rBill.amount, rBill.note, rBill.payer_number,
                rBill.payer_name, rBill.requester, rBill.request_time);
        // Status text is matched case-insensitively; anything unmatched becomes STATE_UNKNOWN.
        state = convertStatus(rBill.state);
        rejecter = rBill.rejecter;
        // A missing wage means 0; a present one must parse as a long.
        payWage = rBill.pay_wage != null ? Long.parseLong(rBill.pay_wage) : 0;
        payTrace = rBill.pay_trace;
        transferTrace = rBill.transfer_trace;
        fundName = rBill.fund_name;
        accountOwner = rBill.account_owner;
        iban = rBill.iban;
        // The dates are parsed in order inside one try, so one parse failure skips the rest. For
        // example, an unparsable reject_time leaves payTime null, and transferEstimate, created,
        // modified and display keep the values the delegated constructor set.
        try {
            rejectTime = rBill.reject_time != null ? System.dateTimeFormat.parse(rBill.reject_time)
                    : null;
            payTime = rBill.pay_time != null ? System.dateTimeFormat.parse(rBill.pay_time) : null;
            transferEstimate = rBill.transfer_estimate != null
                    ? System.dateTimeFormat.parse(rBill.transfer_estimate)
                    : null;
            // A missing modified falls back to created, and a missing display to modified, so a
            // record with only created gets all three equal.
            created = rBill.created != null ? System.dateTimeFormat.parse(rBill.created)
                    : new Date();
            modified = rBill.modified != null ? System.dateTimeFormat.parse(rBill.modified)
                    : created;
            display = rBill.display != null ? System.dateTimeFormat.parse(rBill.display) : modified;
        } catch (ParseException e) {
        } finally {
            // fall back to the current time for dates that could not be parsed
            if (created == null) created = new Date();
            if (modified == null) modified = new Date();
            if (display == null) display = new Date();
        }
        // Rebuilt here because display may have changed since the delegated constructor made
        // procDisply.
        procDisply = new ProcessedDate(display);
    }

    /**
     * Restores a stored bill from millisecond times. A value of 0 for rejectTime, payTime or
     * transferEstimate means absent and becomes null. The other times are always wrapped, so 0
     * there becomes the epoch. type is taken as given rather than recomputed, and procDisply comes
     * from the stored parts.
     */
    public Bill(int billId, String code, int fundId, long amount, String note, String payerNumber,
                String payerName, String requester, long requestTime, int state,
                String rejecter, long rejectTime, long payTime, long payWage, String payTrace,
                long transferEstimate, String transferTrace, int type, String fundName,
                String accountOwner, String iban, long created, long modified, long display,
                int procDay, int procDate, int procMonth, int procYear) {
        this.billId = billId;
        this.code = code;
        this.fundId = fundId;
        this.amount = amount;
        this.note = note;
        this.payerNumber = payerNumber;
        this.payerName = payerName;
        this.requester = requester;
        this.requestTime = new Date(requestTime);
        this.state = state;
        this.rejecter = rejecter;
        this.rejectTime = rejectTime != 0 ? new Date(rejectTime) : null;
        this.payTime = payTime != 0 ? new Date(payTime) : null;
        this.payWage = payWage;
        this.payTrace = payTrace;
        this.transferEstimate = transferEstimate != 0 ? new Date(transferEstimate) : null;
        this.transferTrace = transferTrace;
        this.type = type;
        this.fundName = fundName;
        this.accountOwner = accountOwner;
        this.iban = iban;
        this.created = new Date(created);
        this.modified = new Date(modified);
        this.display = new Date(display);
        procDisply = new ProcessedDate(procYear, procMonth, procDate, procDay);
    }

    /**
     * Passes zeros for the date parts to the full stored-value constructor, then replaces
     * procDisply with one derived from display.
     */
    public Bill(int billId, String code, int fundId, long amount, String note, String payerNumber,
                String payerName, String requester, long requestTime, int state,
                String rejecter, long rejectTime, long payTime, long payWage, String payTrace,
                long transferEstimate, String transferTrace, int type, String fundName,
                String accountOwner, String iban, long created, long modified, long display) {
        this(billId, code, fundId, amount, note, payerNumber, payerName, requester, requestTime,
                state, rejecter, rejectTime, payTime, payWage, payTrace, transferEstimate,
                transferTrace, type, fundName, accountOwner, iban, created, modified, display,
                0, 0, 0, 0);
        procDisply = new ProcessedDate(this.display);
    }

    /**
     * Delegates to the nine-argument text constructor, so the response's amount and request time
     * go through the same parsing and fallbacks.
     */
    public Bill(@NonNull AddBillResponse addResponse) {
        this(addResponse.getBillId(), addResponse.getCode(), addResponse.getFundId(),
                addResponse.getAmount(), addResponse.getNote(), addResponse.getPayerNumber(),
                addResponse.getPayerName(), addResponse.getRequester(), addResponse.getRequested());
    }

    public int getId() {
        return id;
    }

    public int getBillId() {
        return billId;
    }

    public String getCode() {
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

    public String getPayerNumber() {
        return payerNumber;
    }

    public String getPayerName() {
        return payerName;
    }

    @Nullable
    public String getRequester() {
        return requester;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public int getState() {
        return state;
    }

    @Nullable
    public String getRejecter() {
        return rejecter;
    }

    @Nullable
    public Date getRejected() {
        return rejectTime;
    }

    @Nullable
    public Date getPayTime() {
        return payTime;
    }

    public long getPayWage() {
        return payWage;
    }

    @Nullable
    public String getPayTrace() {
        return payTrace;
    }

    @Nullable
    public Date getTransferEstimate() {
        return transferEstimate;
    }

    @Nullable
    public String getTransferTrace() {
        return transferTrace;
    }

    @Nullable
    public String getFundName() {
        return fundName;
    }

    @Nullable
    public String getAccountOwner() {
        return accountOwner;
    }

    @Nullable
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

    public Date getDisplay() {
        return display;
    }

    public ProcessedDate getProcessedDisplay() {
        return procDisply;
    }

    /**
     * Paid means payTime is set, regardless of the state field. A bill built from text without a
     * pay time reports false.
     */
    public boolean isPaid() {
        return payTime != null;
    }

    public boolean mustBeTransferredTill(@NonNull Date date) {
        return mustBeTransferredTill(date.getTime());
    }

    /**
     * True when the given time is at or after the transfer estimate; for example, an estimate of
     * 1000 ms and an argument of 1000 give true. transferEstimate must be non-null here, but the
     * stored-value and server-record paths set it to null when it is absent.
     */
    public boolean mustBeTransferredTill(long timeInMilis) {
        return timeInMilis >= transferEstimate.getTime();
    }

    /**
     * Reports only whether a reject time is recorded; getRejected returns the date itself.
     */
    public boolean getRejectTime() {
        if (rejectTime == null)
            return false;
        return true;
    }

    /**
     * Matches the server status text case-insensitively against the Constants state names. Null or
     * any other text gives STATE_UNKNOWN.
     */
    static private int convertStatus(String statusStr) {
        if (Constants.BILL_STATE_REQUEST.equalsIgnoreCase(statusStr))
            return STATE_REQUEST;
        if (Constants.BILL_STATE_PAY.equalsIgnoreCase(statusStr))
            return STATE_PAY;
        if (Constants.BILL_STATE_REJECT.equalsIgnoreCase(statusStr))
            return STATE_REJECT;
        return STATE_UNKNOWN;
    }

    /**
     * type is otherwise fixed when the bill is built, so this recomputes it from whatever Storage
     * holds now.
     */
    public void refreshType() {
        type = determineType();
    }

    /**
     * The user can pay when the payer number equals the user phone number. The user can receive
     * when Storage reports any permission other than PERMISSION_NONE for this fund. Both together
     * give TYPE_LOOP, for example a fund owner who is also the payer; neither gives TYPE_UNKNOWN.
     */
    private int determineType() {
        Storage storage = Storage.getInstance();
        String userPhoneNumber = storage.getUserPhoneNumber();
        boolean rightToPay = payerNumber.equals(userPhoneNumber);
        boolean rightToReceive = storage.getMembershipPermission(fundId, userPhoneNumber)
                != Membership.PERMISSION_NONE;
        if (rightToPay && rightToReceive) {
            return Bill.TYPE_LOOP;
        } else if (rightToReceive) {
            return Bill.TYPE_RECEIVE;
        } else if (rightToPay) {
            return Bill.TYPE_PAY;
        }
        return Bill.TYPE_UNKNOWN;
    }

    /**
     * Example: fundId 12, billId 345 and code "ab" give "/12/345-ab".
     */
    @NonNull
    public String getLink() {
        return "/" + fundId + "/" + billId + "-" + code;
    }

    /**
     * Inverse of convertStatus. It returns the Constants name for a single known state and
     * "unknown" otherwise, including for combined values such as STATE_ALL.
     */
    @NonNull
    public String getStatusName() {
        if (state == STATE_REQUEST)
            return Constants.BILL_STATE_REQUEST;
        else if (state == STATE_PAY)
            return Constants.BILL_STATE_PAY;
        else if (state == STATE_REJECT)
            return Constants.BILL_STATE_REJECT;

        return "unknown";
    }

    /**
     * Changes only state and leaves payTime, rejectTime and type as they are, so isPaid does not
     * follow this.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * True for bills the user pays, whether or not the user can also receive them.
     */
    public boolean shouldBeConsideredAsPayingBill() {
        return type == Bill.TYPE_PAY || type == Bill.TYPE_LOOP;
    }
}
