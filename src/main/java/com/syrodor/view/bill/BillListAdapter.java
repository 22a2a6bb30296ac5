/*
 * Turns a cursor of bill rows into list rows grouped under date headers. swapCursor refreshes a
 * set of static column indices before any row is bound, and readFromCursor uses them to build a
 * DataPack holding the Bill, its fund and the membership creation date. newView inflates a row and
 * caches its child views in a ViewHolder tag. bindView reads the current row and peeks at the
 * previous row to decide whether to show a date header. It then fills in the amount, unit, avatar,
 * info lines, payment-step icon and state colors, reading the Toman/Rial preference on every bind.
 */
package com.syrodor.view.bill;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.ProcessedDate;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Util;
import com.syrodor.util.ui.ContactAvatar;
import com.syrodor.util.ui.FundNameView;

import java.util.Date;

import org.jetbrains.annotations.Contract;

class BillListAdapter extends ResourceCursorAdapter {

    /**
     * Column alias under which the query exposes the membership's created time; refreshColumnIndex
     * looks it up by this name.
     */
    @NonNull
    private static String ALIAS_MEMBERSHIP_TABLE_COLUMN_CREATED = "Membership_created";
    /**
     * Column positions in the current cursor, -1 until refreshColumnIndex runs with a non-null
     * cursor. They are static, so every adapter instance shares them, and they describe whichever
     * cursor was last passed to swapCursor.
     */
    private static int COLUMN_INDEX_BILL_ID = -1;
    private static int COLUMN_INDEX_CODE = -1;
    private static int COLUMN_INDEX_FUND_ID = -1;
    private static int COLUMN_INDEX_AMOUNT = -1;
    private static int COLUMN_INDEX_NOTE = -1;
    private static int COLUMN_INDEX_PAYER_NUMBER = -1;
    private static int COLUMN_INDEX_PAYER_NAME = -1;
    private static int COLUMN_INDEX_REQUESTER = -1;
    private static int COLUMN_INDEX_REQUEST_TIME = -1;
    private static int COLUMN_INDEX_STATE = -1;
    private static int COLUMN_INDEX_REJECTER = -1;
    private static int COLUMN_INDEX_REJECT_TIME = -1;
    private static int COLUMN_INDEX_PAY_TIME = -1;
    private static int COLUMN_INDEX_PAY_WAGE = -1;
    private static int COLUMN_INDEX_PAY_TRACE = -1;
    private static int COLUMN_INDEX_TRANSFER_ESTIMATE = -1;
    private static int COLUMN_INDEX_TRANSFER_TRACE = -1;
    private static int COLUMN_INDEX_TYPE = -1;
    private static int COLUMN_INDEX_FUND_NAME = -1;
    private static int COLUMN_INDEX_ACCOUNT_OWNER = -1;
    private static int COLUMN_INDEX_IBAN = -1;
    private static int COLUMN_INDEX_CREATED = -1;
    private static int COLUMN_INDEX_MODIFIED = -1;
    private static int COLUMN_INDEX_DISPLAY = -1;
    private static int COLUMN_INDEX_PROC_DISP_DAY_OF_WEEK = -1;
    private static int COLUMN_INDEX_PROC_DISP_DAY_OF_MONTH = -1;
    private static int COLUMN_INDEX_PROC_DISP_MONTH = -1;
    private static int COLUMN_INDEX_PROC_DISP_YEAR = -1;
    private static int COLUMN_INDEX_MEMBERSHIP_CREATED = -1;

    /**
     * Inflater and row layout used by newView; the caller picks the layout, for example a
     * large-font variant.
     */
    protected LayoutInflater inflater;
    private int layoutRes;

    /**
     * Header text for a day; a null day gives "", which is what a missing previous row compares
     * as.
     */
    @NonNull
    private static String getGroupTitle(@Nullable ProcessedDate day) {
        return day != null ? day.format() : "";
    }

    /**
     * Storage singleton captured at construction; setAvatarAndInfoLines uses it to resolve the
     * bill's fund.
     */
    @Nullable
    protected Storage storage;

    /**
     * Theme colors resolved once in the constructor rather than on every bind.
     */
    private int colorNormalText;
    private int colorDimText;
    private int colorRequest;
    private int colorPay;
    private int colorReject;

    /**
     * Starts with no cursor, so rows appear only once swapCursor receives one.
     * FLAG_REGISTER_CONTENT_OBSERVER makes the base adapter listen for content changes on the
     * cursor it holds.
     */
    BillListAdapter(@NonNull Context context, int layoutResource) {
        super(context, layoutResource, null, FLAG_REGISTER_CONTENT_OBSERVER);
        inflater = LayoutInflater.from(context);
        layoutRes = layoutResource;
        storage = Storage.getInstance();

        final Resources resources = context.getResources();
        colorNormalText = ResourcesCompat.getColor(resources, R.color.textNormal, null);
        colorDimText = ResourcesCompat.getColor(resources, R.color.textDim, null);
        colorRequest = ResourcesCompat.getColor(resources, R.color.request, null);
        colorPay = ResourcesCompat.getColor(resources, R.color.pay, null);
        colorReject = ResourcesCompat.getColor(resources, R.color.reject, null);
    }

    /**
     * Resolves every column by name against the new cursor. A null cursor leaves the previous
     * indices in place, and a column the query lacks gets -1 from getColumnIndex.
     */
    private static void refreshColumnIndex(@Nullable final Cursor cursor) {
        if (cursor != null) {
            COLUMN_INDEX_BILL_ID = cursor.getColumnIndex("billId");
            COLUMN_INDEX_CODE = cursor.getColumnIndex("code");
            COLUMN_INDEX_FUND_ID = cursor.getColumnIndex("fundId");
            COLUMN_INDEX_AMOUNT = cursor.getColumnIndex("amount");
            COLUMN_INDEX_NOTE = cursor.getColumnIndex("note");
            COLUMN_INDEX_PAYER_NUMBER = cursor.getColumnIndex("payerNumber");
            COLUMN_INDEX_PAYER_NAME = cursor.getColumnIndex("payerName");
            COLUMN_INDEX_REQUESTER = cursor.getColumnIndex("requester");
            COLUMN_INDEX_REQUEST_TIME = cursor.getColumnIndex("requestTime");
            COLUMN_INDEX_STATE = cursor.getColumnIndex("state");
            COLUMN_INDEX_REJECTER = cursor.getColumnIndex("rejecter");
            COLUMN_INDEX_REJECT_TIME = cursor.getColumnIndex("rejectTime");
            COLUMN_INDEX_PAY_TIME = cursor.getColumnIndex("payTime");
            COLUMN_INDEX_PAY_WAGE = cursor.getColumnIndex("payWage");
            COLUMN_INDEX_PAY_TRACE = cursor.getColumnIndex("payTrace");
            COLUMN_INDEX_TRANSFER_ESTIMATE = cursor.getColumnIndex("transferEstimate");
            COLUMN_INDEX_TRANSFER_TRACE = cursor.getColumnIndex("transferTrace");
            COLUMN_INDEX_TYPE = cursor.getColumnIndex("type");
            COLUMN_INDEX_FUND_NAME = cursor.getColumnIndex("fundName");
            COLUMN_INDEX_ACCOUNT_OWNER = cursor.getColumnIndex("accountOwner");
            COLUMN_INDEX_IBAN = cursor.getColumnIndex("iban");
            COLUMN_INDEX_CREATED = cursor.getColumnIndex("created");
            COLUMN_INDEX_MODIFIED = cursor.getColumnIndex("modified");
            COLUMN_INDEX_DISPLAY = cursor.getColumnIndex("display");
            COLUMN_INDEX_PROC_DISP_DAY_OF_WEEK = cursor.getColumnIndex("ProcDispDayOfWeek");
            COLUMN_INDEX_PROC_DISP_DAY_OF_MONTH = cursor.getColumnIndex("ProcDispDayOfMonth");
            COLUMN_INDEX_PROC_DISP_MONTH = cursor.getColumnIndex("ProcDispMonth");
            COLUMN_INDEX_PROC_DISP_YEAR = cursor.getColumnIndex("ProcDispYear");
            COLUMN_INDEX_MEMBERSHIP_CREATED = cursor.getColumnIndex(ALIAS_MEMBERSHIP_TABLE_COLUMN_CREATED);
        }
    }

    /**
     * Indices are refreshed before the cursor reaches the base class, so any bind against the new
     * cursor uses that cursor's column positions.
     */
    @Override
    public Cursor swapCursor(Cursor c) {
        refreshColumnIndex(c);
        return super.swapCursor(c);
    }

    /**
     * Builds the row's Bill from the cursor's current position without moving the cursor, using
     * the indices set by refreshColumnIndex. The fund is fetched from storage by the row's fund
     * id. The membership created column is read as epoch milliseconds and wrapped in a Date.
     */
    @NonNull
    private static DataPack readFromCursor(@NonNull final Cursor cursor) {
        final DataPack data = new DataPack();
        final int fundId = cursor.getInt(COLUMN_INDEX_FUND_ID);
        data.bill = new Bill(
                cursor.getInt(COLUMN_INDEX_BILL_ID),
                cursor.getString(COLUMN_INDEX_CODE),
                fundId,
                cursor.getLong(COLUMN_INDEX_AMOUNT),
                cursor.getString(COLUMN_INDEX_NOTE),
                cursor.getString(COLUMN_INDEX_PAYER_NUMBER),
                cursor.getString(COLUMN_INDEX_PAYER_NAME),
                cursor.getString(COLUMN_INDEX_REQUESTER),
                cursor.getLong(COLUMN_INDEX_REQUEST_TIME),
                cursor.getInt(COLUMN_INDEX_STATE),
                cursor.getString(COLUMN_INDEX_REJECTER),
                cursor.getLong(COLUMN_INDEX_REJECT_TIME),
                cursor.getLong(COLUMN_INDEX_PAY_TIME),
                cursor.getInt(COLUMN_INDEX_PAY_WAGE),
                cursor.getString(COLUMN_INDEX_PAY_TRACE),
                cursor.getLong(COLUMN_INDEX_TRANSFER_ESTIMATE),
                cursor.getString(COLUMN_INDEX_TRANSFER_TRACE),
                cursor.getInt(COLUMN_INDEX_TYPE),
                cursor.getString(COLUMN_INDEX_FUND_NAME),
                cursor.getString(COLUMN_INDEX_ACCOUNT_OWNER),
                cursor.getString(COLUMN_INDEX_IBAN),
                cursor.getLong(COLUMN_INDEX_CREATED),
                cursor.getLong(COLUMN_INDEX_MODIFIED),
                cursor.getLong(COLUMN_INDEX_DISPLAY),
                cursor.getInt(COLUMN_INDEX_PROC_DISP_DAY_OF_WEEK),
                cursor.getInt(COLUMN_INDEX_PROC_DISP_DAY_OF_MONTH),
                cursor.getInt(COLUMN_INDEX_PROC_DISP_MONTH),
                cursor.getInt(COLUMN_INDEX_PROC_DISP_YEAR)
        );

        data.fund = Storage.getInstance().getFund(fundId);
        data.membershipCreated = new Date(cursor.getLong(COLUMN_INDEX_MEMBERSHIP_CREATED));
        return data;
    }

    /**
     * Reads only the display timestamp at the cursor's current position and wraps it as a
     * ProcessedDate. bindView uses this for the previous row, where it needs the day but not a
     * full Bill.
     */
    @NonNull
    @Contract("_ -> !null")
    private static ProcessedDate readProcDateFromCursor(@NonNull final Cursor cursor) {
        Date date = new Date(cursor.getLong(COLUMN_INDEX_DISPLAY));
        return new ProcessedDate(date);
    }

    /**
     * Inflates the row with no parent and stores a ViewHolder as its tag, so bindView can reuse
     * the looked-up child views when the row is recycled.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = inflater.inflate(layoutRes, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.loContactInfo = (LinearLayout) rowView.findViewById(R.id.loContactInfo);
        viewHolder.txtFullName = (TextView) rowView.findViewById(R.id.txtFullName);
        viewHolder.fundName = (FundNameView) rowView.findViewById(R.id.fundName);
        viewHolder.loAmount = (LinearLayout) rowView.findViewById(R.id.loAmount);
        viewHolder.txtAmount = (TextView) rowView.findViewById(R.id.txtAmount);
        viewHolder.txtUnit = (TextView) rowView.findViewById(R.id.txtUnit);
        viewHolder.txtNote = (TextView) rowView.findViewById(R.id.txtNote);
        viewHolder.txtAccount = (TextView) rowView.findViewById(R.id.txtAccount);
        viewHolder.loFirstSpace = (RelativeLayout) rowView.findViewById((R.id.loFirstSpace));
        viewHolder.loGroupTitle = (RelativeLayout) rowView.findViewById((R.id.loBillGroup));
        viewHolder.txtGroupTitle = (TextView) rowView.findViewById(R.id.txtGroupTitle);
        viewHolder.imgPaymentStep = (ImageView) rowView.findViewById(R.id.imgPaymentStep);
        viewHolder.imgRequest = (ImageView) rowView.findViewById(R.id.imgRequest);
        viewHolder.imgPay = (ImageView) rowView.findViewById(R.id.imgPay);
        ImageView imgAvatar = (ImageView) rowView.findViewById(R.id.imgAvatar);
        TextView txtAvatar = (TextView) rowView.findViewById((R.id.txtAvatar));
        // ContactAvatar drives both the image and the text avatar views of the row.
        viewHolder.avatar = new ContactAvatar(context, imgAvatar, txtAvatar);
        viewHolder.data = null;

        rowView.setTag(viewHolder);

        return rowView;
    }

    /**
     * Binds the cursor's current row into a possibly recycled view. Every visibility is set
     * explicitly because a recycled view still carries the previous row's state.
     */
    @Override
    public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        final DataPack data = readFromCursor(cursor);

        // Only the first row gets the top spacer; recycled views must have it hidden again.
        holder.loFirstSpace.setVisibility(cursor.isFirst() ? View.VISIBLE : View.GONE);

        holder.data = data;
        Bill bill = data.bill;
        if (bill == null) return;

        ProcessedDate procDisp = bill.getProcessedDisplay();
        ProcessedDate previousProcDisp = null;
        // Peeks back one row and returns with moveToNext so later reads stay on this row. On the
        // first row moveToPrevious fails, the old title is "", and the header shows. If rows 4 and
        // 5 format to the same day, row 5's header is hidden.
        if (cursor.moveToPrevious()) {
            previousProcDisp = readProcDateFromCursor(cursor);
            cursor.moveToNext();
        }

        String titleNew = getGroupTitle(procDisp);
        String titleOld = getGroupTitle(previousProcDisp);

        if (!titleNew.equals(titleOld)) {
            holder.loGroupTitle.setVisibility(View.VISIBLE);
            holder.txtGroupTitle.setText(titleNew);
        } else {
            holder.loGroupTitle.setVisibility(View.GONE);
        }

        holder.txtAmount.setText(getAmount(bill));
        // The unit label follows the same preference as getAmount, so amount and unit switch
        // together.
        holder.txtUnit.setText(Preferences.getInstance().shouldUseToman() ? R.string.currency_in_toman : R.string.currency_in_rial);

        setAvatarAndInfoLines(data, holder);

        // A paid bill shows done_all once mustBeTransferredTill holds for the current time,
        // otherwise done. Unpaid bills set the icon INVISIBLE, so its space in the layout is kept.
        if (bill.isPaid()) {
            long current = System.currentTimeMillis();
            holder.imgPaymentStep.setVisibility(View.VISIBLE);
            holder.imgPaymentStep.setImageResource(
                    data.bill.mustBeTransferredTill(current)
                            ? R.drawable.done_all
                            : R.drawable.done
            );
        } else {
            holder.imgPaymentStep.setVisibility(View.INVISIBLE);
        }


        // The request and pay markers are mutually exclusive, both driven by
        // shouldBeConsideredAsPayingBill; INVISIBLE keeps each slot's width.
        holder.imgRequest.setVisibility(data.bill.shouldBeConsideredAsPayingBill() ? View.INVISIBLE : View.VISIBLE);
        holder.imgPay.setVisibility(data.bill.shouldBeConsideredAsPayingBill() ? View.VISIBLE : View.INVISIBLE);

        setColors(data, holder);
    }

    /**
     * Fills the name, note, account line and avatar. For a paying bill the account line is hidden
     * and the avatar gets only pearName. Otherwise the avatar also gets the payer number, and the
     * name line shows pearName formatted as a local number. The account line then shows the fund's
     * general name, or "" when storage has no fund for the id.
     */
    private void setAvatarAndInfoLines(@NonNull final DataPack data, @NonNull final ViewHolder holder) {
        @NonNull Bill bill = data.bill;

        final int fundId = bill.getFundId();
        @Nullable Fund fund = storage.getFund(fundId);

        holder.txtNote.setText(bill.getNote());
        final String pearName = Util.getPearName(bill);
        if (data.bill.shouldBeConsideredAsPayingBill()) {
            holder.txtAccount.setVisibility(View.GONE);
            if (fund != null) {
                // A verified fund is shown through fundName; any other type, or no fund at all,
                // shows pearName as plain text.
                if (fund.getType() != Fund.TYPE_VERIFIED) {
                    holder.txtFullName.setVisibility(View.VISIBLE);
                    holder.fundName.setVisibility(View.GONE);
                    holder.txtFullName.setText(pearName);
                } else {
                    holder.txtFullName.setVisibility(View.GONE);
                    holder.fundName.setVisibility(View.VISIBLE);
                    holder.fundName.setFund(fund);
                }
                holder.avatar.setNumberAndName(null, pearName);
            } else {
                holder.txtFullName.setVisibility(View.VISIBLE);
                holder.fundName.setVisibility(View.GONE);
                holder.txtFullName.setText(pearName);
                holder.avatar.setNumberAndName(null, pearName);
            }
        } else {
            holder.fundName.setVisibility(View.GONE);
            holder.txtFullName.setVisibility(View.VISIBLE);
            holder.txtAccount.setVisibility(View.VISIBLE);
            holder.avatar.setNumberAndName(bill.getPayerNumber(), pearName);
            holder.txtFullName.setText(ContactUtil.formatNumber(pearName, ContactUtil.FORMAT_LOCAL));
            holder.txtAccount.setText(fund != null ? fund.getGeneralName() : "");
        }
    }

    /**
     * A paid bill uses the pay background, a requested one the request background, and every other
     * state the reject background. A rejected bill dims the avatar and step icon to half opacity;
     * other states restore full opacity so recycled rows don't stay dimmed.
     */
    private void setColors(@NonNull final DataPack data, @NonNull final ViewHolder holder) {
        final int state = data.bill.getState();
        holder.loAmount.setBackgroundResource(
                state == Bill.STATE_PAY ?
                        R.drawable.amount_pay
                        : state == Bill.STATE_REQUEST
                        ? R.drawable.amount_request
                        : R.drawable.amount_reject
        );

        holder.avatar.setAlpha(state == Bill.STATE_REJECT ? 0.5f : 1f);
        holder.imgPaymentStep.setAlpha(state == Bill.STATE_REJECT ? 0.5f : 1f);
    }

    /**
     * Formats the bill amount in Toman or Rial according to the current preference; subclasses can
     * override how the amount reads.
     */
    @NonNull
    protected String getAmount(@NonNull Bill bill) {
        return Util.formatCurrency(bill.getAmount(), Preferences.getInstance().shouldUseToman() ? Util.FORMAT_TOMAN : Util.FORMAT_RIAL);
    }

    /**
     * Child views looked up once in newView; data holds the DataPack last bound into the row.
     */
    private static class ViewHolder {
        LinearLayout loContactInfo;
        FundNameView fundName;
        LinearLayout loAmount;
        TextView txtFullName;
        TextView txtAmount;
        TextView txtUnit;
        TextView txtNote;
        TextView txtAccount;
        RelativeLayout loFirstSpace;
        RelativeLayout loGroupTitle;
        TextView txtGroupTitle;
        ImageView imgPaymentStep;
        ImageView imgRequest;
        ImageView imgPay;
        ContactAvatar avatar;
        @Nullable
        DataPack data;
    }

    /**
     * Values read from one cursor row; fund is null when storage has no fund for the row's id.
     */
    private static class DataPack {
        Bill bill;
        @Nullable
        Fund fund;
        Date membershipCreated;
    }
}
